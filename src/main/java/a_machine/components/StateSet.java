package a_machine.components;

import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * This class is the dictionary of states. The class has a {@link LinkedHashMap} for state with
 * string representation for the key and {@link State} objects as the value, and an
 * {@link ObservableList} of the states. The class also holds {@link State} object for the initial
 * state of the machine.
 */
public class StateSet {

    /**
     * Dictionary of the states.
     */
    private LinkedHashMap<String, State> map;

    /**
     * List of the states.
     */
    private ObservableList<State> states;

    /**
     * State object. Initial state of the machine.
     */
    private State initialState;

    /**
     * Default constructor. Inits the class members (map, observable list) to default values.
     */
    public StateSet() {
        // The map and the list must hold the same states, so every mutator below updates both.
        map = new LinkedHashMap<>();
        states = FXCollections.observableArrayList();
    }

    /**
     * This function return State from the map given his symbol.
     *
     * @param name The symbol of the state.
     * @return The state object from the map with the given symbol.
     */
    public State get(String name) {
        return map.get(name);
    }

    /**
     * This function add a new state into the dictionary and the observable list.
     *
     * @param state State object to add to the list and map.
     */
    public void add(State state) {
        // Adding a name already present replaces the map entry, but the list then holds both
        // objects.
        map.put(state.getState(), state);
        states.add(state);
    }

    /**
     * This function adds a state into the list and the dictionary on certain index.
     *
     * @param index Index to add it in the list.
     * @param state State object to add to the list and dictionary.
     */
    public void add(int index, State state) {
        map.put(state.getState(), state);
        states.add(index, state);
    }

    /**
     * This function removes State object from the list and the dictionary.
     *
     * @param state State object to remove.
     */
    public void remove(State state) {
        map.remove(state.getState());
        // The list drops the first element equal to state. State does not override equals, so that
        // is this exact object.
        states.remove(state);
    }

    /**
     * This function removes states objects from the list and the dictionary.
     *
     * @param selectedItems List of states to remove.
     */
    public void remove(ObservableList<State> selectedItems) {
        // Map entries are removed by name first, then removeAll drops every listed object from the
        // list.
        for (State state : selectedItems) {
            map.remove(state.getState());
        }

        states.removeAll(selectedItems);
    }

    /**
     * This function sorts the list of states. Use the compareTo() of {@link State}.
     */
    public void sort() {
        // Only the list is reordered. The map keeps its insertion order.
        states.sort(State::compareTo);
    }

    /**
     * This function getter of the states list.
     *
     * @return Observable list of states.
     */
    public ObservableList<State> getStates() {
        return states;
    }

    /**
     * This function getter of the initial state of the machine.
     *
     * @return State object of the initial state.
     */
    public State getInitialState() {
        return initialState;
    }

    /**
     * This function size of the states.
     *
     * @return state size.
     */
    public int getSize() {
        return states.size();
    }

    /**
     * This function setter of the initial state.
     *
     * @param initialState The state to set as initial.
     */
    public void setInitialState(State initialState) {
        this.initialState = initialState;
    }

    /**
     * This function updates a string key of a state.
     *
     * @param oldKey Old state symbol.
     * @param newKey New state symbol.
     */
    public void updateKey(String oldKey, String newKey) {
        // The entry moves to the end of the map's insertion order, and the list is untouched. If
        // oldKey is absent, newKey is mapped to null.
        map.put(newKey, map.remove(oldKey));
    }
}
