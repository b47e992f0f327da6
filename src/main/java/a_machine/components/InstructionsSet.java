/*
 * Stores a machine's instructions in two levels of LinkedHashMap, from state to a map from
 * configuration key to instruction, so a step finds its instruction with two lookups. Adding,
 * removing and updating instructions also move the use counters of the shared Alphabet's
 * AlphabetChar objects. Keys are built from the head strings, so the methods that rename a symbol
 * or add or drop a tape column first change each instruction and then rebuild both levels from the
 * collected instructions. preventDuplicates checks, before a column is dropped, whether two keys
 * of one state would collide.
 */
package a_machine.components;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public class InstructionsSet {
    private Alphabet alphabet;
    /**
     * The insertion order of both levels is the iteration order that forEach sees;
     * sortInstructions rewrites it. Every stored state keeps at least one instruction, since
     * emptied buckets are dropped.
     */
    private Map<State, Map<String, Instruction>> instructionsSet;
    /**
     * Instructions added minus instructions removed; the rebuild loops stop after visiting this
     * many.
     */
    private int size;

    public InstructionsSet(Alphabet alphabet) {
        this.alphabet = alphabet;
        this.instructionsSet = new LinkedHashMap<>();
        this.size = 0;
    }

    public int getSize() {
        return this.instructionsSet.size();
    }

    public void forEach(BiConsumer<? super State, ? super Map<String, Instruction>> action) {
        // Hands out the live inner maps, so changes the consumer makes land in the set.
        this.instructionsSet.forEach(action);
    }


    public void addInstruction(Instruction instruction) {
        Map<String, Instruction> map = this.instructionsSet.get(instruction.getCurrentState());
        if(map == null) {
            map = new LinkedHashMap<>();
        }
        // A second instruction with the same state and key replaces the first in the bucket.
        map.put(instruction.getConfiguration().getConfigurationKey(), instruction);
        this.instructionsSet.put(instruction.getCurrentState(), map);
        this.size ++;

        // Counts the new instruction's symbols, read and written, as used in the alphabet.
        instruction.getConfiguration().increaseCounters(this.alphabet);
        instruction.getAction().increaseCounters(this.alphabet);
    }

    public void removeInstruction(Instruction instruction) {
        // The state must already have a bucket; once it is empty it is dropped, so no stored state
        // is left without instructions.
        this.instructionsSet.get(instruction.getCurrentState()).remove(instruction.getConfiguration().getConfigurationKey());
        if(this.instructionsSet.get(instruction.getCurrentState()).size() == 0) {
            this.instructionsSet.remove(instruction.getCurrentState());
        }
        this.size --;

        instruction.getConfiguration().decreaseCounters(this.alphabet);
        instruction.getAction().decreaseCounters(this.alphabet);
    }

    public Instruction getInstruction(State currentState, String heads) {
        Map<String, Instruction> stateInstructions = this.instructionsSet.get(currentState);
        // heads is used as the configuration key directly; the result is null when either the
        // state or the key is unknown.
        return stateInstructions == null ? null : stateInstructions.get(heads);
    }

    public Instruction getInstruction(MachineConfiguration configuration) {
        Map<String, Instruction> stateInstructions = this.instructionsSet.get(configuration.getCurrentState());
        return stateInstructions == null ? null : stateInstructions.get(configuration.getConfigurationKey());
    }

    public void sortInstructions() {
        List<Map.Entry<State, Map<String, Instruction>>> list = new LinkedList<>(this.instructionsSet.entrySet());
        // Orders states by State's own ordering; the outer LinkedHashMap is cleared and refilled
        // because that is how its order changes.
        list.sort(Comparator.comparing(Map.Entry::getKey));
        this.instructionsSet.clear();
        for(Map.Entry<State, Map<String, Instruction>> entry : list){
            this.instructionsSet.put(entry.getKey(), entry.getValue());
        }

        this.instructionsSet.forEach((state, stringInstructionMap) -> {
            // Inside the outer forEach only the inner maps are cleared and refilled, never the
            // outer map's keys, so the outer iteration is not disturbed.
            List<Map.Entry<String, Instruction>> list1 = new LinkedList<>(this.instructionsSet.get(state).entrySet());
            list1.sort((o1, o2) -> {
                String h1 = o1.getKey();
                String h2 = o2.getKey();
                return this.compareKeys(h1, h2);
            });

            stringInstructionMap.clear();
            for(Map.Entry<String, Instruction> entry : list1){
                stringInstructionMap.put(entry.getKey(), entry.getValue());
            }

        });
    }

    /**
     * Decides at the first position where the keys differ: the alphabet's first symbol is lowest,
     * then the blank, then char code. With blank '_', "a_" against "ab" differs at position 1,
     * where '_' is the blank, so the result is -1. Equal keys give 0, and key2 must be at least as
     * long as key1.
     */
    private int compareKeys(String key1, String key2){
        int result = 0;
        for(int i = 0; i < key1.length() && result == 0; i ++) {
            if(key1.charAt(i) != key2.charAt(i)) {
                if (key1.charAt(i) == this.alphabet.getFirst()) result = -1;
                else if (key2.charAt(i) == this.alphabet.getFirst()) result = 1;
                else if (key1.charAt(i) == this.alphabet.getBlank()) result = -1;
                else if (key2.charAt(i) == this.alphabet.getBlank()) result = 1;
                else result = key1.charAt(i) > key2.charAt(i) ? 1 : -1;
            }
        }
        return result;
    }

    /**
     * Moves a stored instruction from oldKey to newKey: its own configuration takes the new state
     * and heads, and the input and output heads only when they are given, and it is then refiled
     * under the new state and key. oldKey must name a stored instruction.
     */
    public void updateKey(MachineConfiguration oldKey, MachineConfiguration newKey) {
        Map<String, Instruction> oldMap = this.instructionsSet.get(oldKey.getCurrentState());
        Map<String, Instruction> newMap = this.instructionsSet.get(newKey.getCurrentState());

        // Key and state are read before the setters run, so the lookups below stay correct even
        // when oldKey is the stored configuration object itself.
        String oldConfigurationKey = oldKey.getConfigurationKey();
        State oldState = oldKey.getCurrentState();
        oldMap.get(oldConfigurationKey).getConfiguration().setCurrentState(newKey.getCurrentState());
        oldMap.get(oldConfigurationKey).getConfiguration().setHeads(newKey.getHeads());
        if(newKey.getInputHead() != null) {
            oldMap.get(oldConfigurationKey).getConfiguration().setInputHead(newKey.getInputHead());
        }
        if(newKey.getOutputHead() != null) {
            oldMap.get(oldConfigurationKey).getConfiguration().setOutputHead(newKey.getOutputHead());
        }
        if(newMap == null) {
            newMap = new LinkedHashMap<>();
            // A state seen for the first time gets a fresh bucket.
            this.instructionsSet.put(newKey.getCurrentState(), newMap);
        }

        // remove runs before put, so this also works when old and new state share one map. An
        // emptied state bucket is dropped, as in removeInstruction.
        newMap.put(newKey.getConfigurationKey(), oldMap.remove(oldConfigurationKey));
        if(oldMap.isEmpty()) {
            this.instructionsSet.remove(oldState);
        }

        // The old configuration's symbols count one use fewer and the new configuration's one use
        // more.
        oldKey.decreaseCounters(this.alphabet);
        newKey.increaseCounters(this.alphabet);
    }

    public void updateValue(MachineConfiguration key, MachineAction oldAction, MachineAction newAction) {
        // The key must be stored; the action is swapped on the existing instruction object, and
        // the counters move from the old action to the new.
        this.instructionsSet.get(key.getCurrentState()).get(key.getConfigurationKey()).setAction(newAction);
        oldAction.decreaseCounters(this.alphabet);
        newAction.increaseCounters(this.alphabet);
    }

    public void updateDescription(MachineConfiguration key, String description) {
        this.instructionsSet.get(key.getCurrentState()).get(key.getConfigurationKey()).setDescription(description);
    }

    /**
     * Renames oldChar to newChar inside every instruction's heads and write symbols, then refiles
     * all of them because their keys change. Counters are left as they are. If two instructions
     * end up with the same state and key, putIfAbsent keeps the one met first and leaves the other
     * out. Nothing happens when both characters are equal.
     */
    public void updateCharacters(char oldChar, char newChar) {
        if(oldChar != newChar) {
            Iterator<Map.Entry<State, Map<String, Instruction>>> it = this.instructionsSet.entrySet().iterator();
            ArrayList<Instruction> instructions = new ArrayList<>();
            int i = 0;
            // Visits at most size instructions across all buckets, collecting them before the map
            // is cleared.
            while (i < this.size && it.hasNext()) {
                Map.Entry<State, Map<String, Instruction>> entry = it.next();
                Map<String, Instruction> map = entry.getValue();
                Iterator<Map.Entry<String, Instruction>> it1 = map.entrySet().iterator();
                while (i < this.size && it1.hasNext()) {
                    Map.Entry<String, Instruction> entry1 = it1.next();
                    Instruction instruction = entry1.getValue();
                    instruction.getConfiguration().updateHeads(oldChar, newChar);
                    instruction.getAction().updateWriteChars(oldChar, newChar);
                    instructions.add(instruction);
                    i++;
                }
            }
            this.instructionsSet.clear();
            for (Instruction instruction : instructions) {
                this.instructionsSet.putIfAbsent(instruction.getCurrentState(), new LinkedHashMap<>());
                this.instructionsSet.get(instruction.getCurrentState()).putIfAbsent(instruction.getConfiguration().getConfigurationKey(), instruction);
            }

        }
    }

    /**
     * Adds a tape at the end: every heads string and every non-null write string gains the first
     * symbol, and every non-null directions string gains 'R'. Heads "ab" become "ab" followed by
     * the first symbol, and directions "LR" become "LRR".
     */
    public void refreshCharacters() {
        Iterator<Map.Entry<State, Map<String, Instruction>>> it = this.instructionsSet.entrySet().iterator();
        ArrayList<Instruction> instructions = new ArrayList<>();
        int i = 0;
        while (i < this.size && it.hasNext()) {
            Map.Entry<State, Map<String, Instruction>> entry = it.next();
            Map<String, Instruction> map = entry.getValue();
            Iterator<Map.Entry<String, Instruction>> it1 = map.entrySet().iterator();
            while (i < this.size && it1.hasNext()) {
                Map.Entry<String, Instruction> entry1 = it1.next();
                Instruction instruction = entry1.getValue();
                instruction.getConfiguration().setHeads(instruction.getConfiguration().getHeads() + this.alphabet.getFirst());
                if(instruction.getAction().getWriteChars() != null) {
                    instruction.getAction().setWriteChars(instruction.getAction().getWriteChars() + this.alphabet.getFirst());
                }
                if(instruction.getAction().getDirections() != null) {
                    instruction.getAction().setDirections(instruction.getAction().getDirections() + 'R');
                }

                instructions.add(instruction);
                i ++;
            }
        }
        // Keys now carry one more column, so both levels are rebuilt from the collected
        // instructions.
        this.instructionsSet.clear();
        for (Instruction instruction : instructions) {
            this.instructionsSet.putIfAbsent(instruction.getCurrentState(), new LinkedHashMap<>());
            this.instructionsSet.get(instruction.getCurrentState()).putIfAbsent(instruction.getConfiguration().getConfigurationKey(), instruction);
        }
    }

    /**
     * Inserts a tape at tapeIndex. Each instruction's value in map holds three characters: the
     * read symbol, the write symbol and the move, at positions 0, 1 and 2. An instruction without
     * a value is not collected, so it is gone from the set after the rebuild. Instructions are
     * looked up by identity, since Instruction keeps Object equality.
     */
    public void refreshCharacters(Map<Instruction, String> map, int tapeIndex) {
        Iterator<Map.Entry<State, Map<String, Instruction>>> it = this.instructionsSet.entrySet().iterator();
        ArrayList<Instruction> instructions = new ArrayList<>();
        int i = 0;
        while (i < this.size && it.hasNext()) {
            Map.Entry<State, Map<String, Instruction>> entry = it.next();
            Map<String, Instruction> entryMap = entry.getValue();
            Iterator<Map.Entry<String, Instruction>> it1 = entryMap.entrySet().iterator();
            while (i < this.size && it1.hasNext()) {
                Map.Entry<String, Instruction> entry1 = it1.next();
                Instruction instruction = entry1.getValue();
                if(map.get(instruction) != null) {
                    char head = map.get(instruction).charAt(0);
                    char write = map.get(instruction).charAt(1);
                    char direction = map.get(instruction).charAt(2);

                    // insertChar puts the symbol before position tapeIndex: heads "ab" with 'x' at
                    // 1 become "axb", and at 2 become "abx".
                    instruction.getConfiguration().setHeads(this.insertChar(instruction.getHeads(), head, tapeIndex));
                    if (instruction.getAction().getWriteChars() != null) {
                        instruction.getAction().setWriteChars(this.insertChar(instruction.getAction().getWriteChars(), write, tapeIndex));
                    }
                    if (instruction.getAction().getDirections() != null) {
                        instruction.getAction().setDirections(this.insertChar(instruction.getAction().getDirections(), direction, tapeIndex));
                    }

                    instructions.add(instruction);
                    // Both inserted symbols must exist in the alphabet, since getChar's result is
                    // used without a null check.
                    this.alphabet.getChar(head).increaseCounter();
                    this.alphabet.getChar(write).increaseCounter();
                }
                i ++;
            }
        }
        this.instructionsSet.clear();
        for (Instruction instruction : instructions) {
            this.instructionsSet.putIfAbsent(instruction.getCurrentState(), new LinkedHashMap<>());
            this.instructionsSet.get(instruction.getCurrentState()).putIfAbsent(instruction.getConfiguration().getConfigurationKey(), instruction);
        }

    }

    /**
     * Drops tape tapeIndex from every instruction. The removed read and write symbols each lose
     * one use before the column is cut out, because afterwards they can no longer be read. Heads
     * "axb" at index 1 become "ab". Instructions whose keys match after the cut collapse to the
     * one met first, which preventDuplicates can detect beforehand.
     */
    public void refreshCharacters(int tapeIndex) {
        Iterator<Map.Entry<State, Map<String, Instruction>>> it = this.instructionsSet.entrySet().iterator();
        ArrayList<Instruction> instructions = new ArrayList<>();
        int i = 0;
        while (i < this.size && it.hasNext()) {
            Map.Entry<State, Map<String, Instruction>> entry = it.next();
            Map<String, Instruction> map = entry.getValue();
            Iterator<Map.Entry<String, Instruction>> it1 = map.entrySet().iterator();
            while (i < this.size && it1.hasNext()) {
                Map.Entry<String, Instruction> entry1 = it1.next();
                String heads = entry1.getValue().getConfiguration().getHeads();
                Instruction instruction = entry1.getValue();
                this.alphabet.getChar(heads.charAt(tapeIndex)).decreaseCounter();
                if(instruction.getAction().getWriteChars() != null) {
                    this.alphabet.getChar(instruction.getAction().getWriteChars().charAt(tapeIndex)).decreaseCounter();
                }
                instruction.getConfiguration().setHeads(this.removeChar(heads, tapeIndex));
                if (instruction.getAction().getWriteChars() != null) {
                    instruction.getAction().setWriteChars(this.removeChar(instruction.getAction().getWriteChars(), tapeIndex));
                }
                if (instruction.getAction().getDirections() != null) {
                    instruction.getAction().setDirections(this.removeChar(instruction.getAction().getDirections(), tapeIndex));
                }

                instructions.add(instruction);
                i ++;
            }
        }
        this.instructionsSet.clear();
        for (Instruction instruction : instructions) {
            this.instructionsSet.putIfAbsent(instruction.getCurrentState(), new LinkedHashMap<>());
            this.instructionsSet.get(instruction.getCurrentState()).putIfAbsent(instruction.getConfiguration().getConfigurationKey(), instruction);
        }
    }

    /**
     * Sorts the set, then returns false at the first two configurations of one state, input and
     * output symbols included, that match once the tapeIndex column is removed. An empty set gives
     * true.
     */
    public boolean preventDuplicates(int tapeIndex) {
        boolean good = true;
        this.sortInstructions();
        Iterator<Map.Entry<State, Map<String, Instruction>>> it = this.instructionsSet.entrySet().iterator();
        int i = 0;
        while (i < this.size && it.hasNext() && good) {
            Map.Entry<State, Map<String, Instruction>> entry = it.next();
            Map<String, Instruction> map = entry.getValue();
            Iterator<Map.Entry<String, Instruction>> it1 = map.entrySet().iterator();
            Set<String> keys = new HashSet<>();
            while (i < this.size && it1.hasNext() && good) {
                MachineConfiguration configuration = it1.next().getValue().getConfiguration();
                // add returns false for a string already seen in this state, and good turning
                // false ends both loops at once.
                good = keys.add(configuration.getInputHead() + this.removeChar(configuration.getHeads(), tapeIndex)
                        + configuration.getOutputHead());
            }
        }
        return good;
    }

    private String removeChar(String s, int index) {
        StringBuilder sb = new StringBuilder(s);
        // index must lie between 0 and length - 1, or deleteCharAt throws.
        sb.deleteCharAt(index);
        return sb.toString();
    }

    private String insertChar(String s, char c, int index) {
        // index may equal the length, in which case c is appended.
        return s.substring(0,index) + c + (index == s.length() ? "" : s.substring(index));
    }


}
