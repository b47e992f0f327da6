/*
 * Saves a Turing machine as a tag-based text file and rebuilds one from such a file, reporting
 * problems through a numeric code and a translated message. toFile builds the whole text in memory
 * from the machine's flag, tape count, alphabet, states, instructions and tapes, then writes it in
 * one call. fromFile joins the file's lines, matches the outer layout with one regular expression,
 * then parses states, tapes and instructions in that order, each step running only while
 * validMachine is still true. All steps share static error state through setError, and an
 * instruction that calls another machine file loads it through a recursive fromFile call, which
 * resets that shared state.
 */
package a_machine;

import a_machine.boxes.ErrorBox;
import a_machine.components.Alphabet;
import a_machine.components.Instruction;
import a_machine.components.InstructionsSet;
import a_machine.components.MachineAction;
import a_machine.components.MachineConfiguration;
import a_machine.components.State;
import a_machine.components.StateSet;
import a_machine.components.Tape;
import a_machine.util.Commands;
import a_machine.util.Common;
import a_machine.util.Translations;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has only static methods and static state, so loads are not independent: each fromFile leaves its
 * outcome in errId, error and validMachine, which the caller reads afterward through getErrId and
 * getError.
 */
public class TuringMachineFiles {

    /**
     * Collects the instructions block in toFile; it is a field because the lambda passed to
     * forEach could not reassign a local String.
     */
    private static String instructions;

    /**
     * Codes stored in errId by setError, with 0 meaning no error after fromFile starts;
     * parseExtInstruction compares errId with FILE_NOT_FOUND after a nested load to tell a missing
     * file from an invalid one.
     */
    private static final int DUPLICATE_SYMBOLS = 1;
    private static final int INVALID_SYMBOLS = 2;
    private static final int NO_UNIQUE_INITIAL_STATE = 3;
    private static final int MISSING_INITIAL_STATE = 4;
    private static final int DUPLICATE_STATES = 5;
    private static final int STATES_SYNTAX_ERROR = 6;
    private static final int EMPTY_STATES_SET = 7;
    private static final int DUPLICATE_INSTRUCTIONS = 8;
    private static final int INSTRUCTIONS_SYNTAX_ERROR = 9;
    private static final int EMPTY_INSTRUCTIONS_SET = 10;
    private static final int INVALID_EXTERNAL_MACHINE = 11;
    private static final int EXTERNAL_MACHINE_NOT_FOUND = 12;
    private static final int INCOMPATIBLE_EXTERNAL_MACHINE = 13;
    private static final int INVALID_TAPES_CONFIGURATION = 14;
    private static final int TAPES_CONFIGURATION_SYNTAX_ERROR = 15;
    private static final int TAPES_SYNTAX_ERROR = 16;
    private static final int TAPES_NUMBER_ERROR = 17;
    private static final int FILE_NOT_FOUND = 18;
    private static final int SYNTAX_ERROR = 19;

    /**
     * Messages paired with the codes above, looked up once when the class is initialised; the two
     * tape-count messages share TAPES_NUMBER_ERROR, the first for a declared count out of range
     * and the second for a count that differs from the tapes found.
     */
    private static final String DUPLICATE_SYMBOLS_STR = Translations.get(Translations.DUPLICATE_SYMBOLS);
    private static final String INVALID_SYMBOLS_STR = Translations.get(Translations.INVALID_SYMBOLS);
    private static final String NO_UNIQUE_INITIAL_STATE_STR = Translations.get(Translations.NO_UNIQUE_INITIAL_STATE);
    private static final String MISSING_INITIAL_STATE_STR = Translations.get(Translations.MISSING_INITIAL_STATE);
    private static final String DUPLICATE_STATES_STR = Translations.get(Translations.DUPLICATE_STATES);
    private static final String STATES_SYNTAX_ERROR_STR = Translations.get(Translations.STATES_SYNTAX_ERROR);
    private static final String EMPTY_STATES_SET_STR = Translations.get(Translations.EMPTY_STATES_SET);
    private static final String DUPLICATE_INSTRUCTIONS_STR = Translations.get(Translations.DUPLICATE_INSTRUCTIONS);
    private static final String INSTRUCTIONS_SYNTAX_ERROR_STR = Translations.get(Translations.INSTRUCTIONS_SYNTAX_ERROR);
    private static final String EMPTY_INSTRUCTIONS_SET_STR = Translations.get(Translations.EMPTY_INSTRUCTIONS_SET);
    private static final String INVALID_EXTERNAL_MACHINE_STR = Translations.get(Translations.INVALID_EXTERNAL_MACHINE);
    private static final String EXTERNAL_MACHINE_NOT_FOUND_STR = Translations.get(Translations.EXTERNAL_MACHINE_NOT_FOUND);
    private static final String INCOMPATIBLE_EXTERNAL_MACHINE_STR = Translations.get(Translations.INCOMPATIBLE_EXT_MACHINE);
    private static final String INVALID_TAPES_CONFIGURATION_STR = Translations.get(Translations.INVALID_TAPES_CONFIGURATION);
    private static final String TAPES_CONFIGURATION_SYNTAX_ERROR_STR = Translations.get(Translations.TAPES_CONFIGURATION_SYNTAX_ERROR);
    private static final String TAPES_SYNTAX_ERROR_STR = Translations.get(Translations.TAPES_SYNTAX_ERROR);
    private static final String TAPES_NUMBER_ERROR1_STR = Translations.get(Translations.TAPES_NUMBER_ERROR1);
    private static final String TAPES_NUMBER_ERROR2_STR = Translations.get(Translations.TAPES_NUMBER_ERROR2);
    private static final String FILE_NOT_FOUND_STR = Translations.get(Translations.FILE_NOT_FOUND);
    private static final String SYNTAX_ERROR_STR = Translations.get(Translations.SYNTAX_ERROR);


    /**
     * Code of the last error set; a nested load through parseExtInstruction overwrites it too.
     */
    private static int errId;
    private static String error;

    /**
     * Set true at the start of fromFile and false by every setError call; each parsing step and
     * loop checks it, and fromFile returns null when it ends false.
     */
    private static boolean validMachine;

    /*
     * scrive una macchina di Turing a file, con la formattazione:
     *  <machine>
     *     <io_machine>bit-booleano-IOMachine</io_machine>
     *     <tapes_number>numero-dei-nastri</tapes_number>
     *     <alphabet>
     *         <blank>carattere-segnaposto</blank>
     *         <symbols>sequenza-dei-caratteri-dell'alfabeto</symbols>
     *     </alphabet>
     *     <states>
     *         <state>
     *             <name>nome-stato-1</name>
     *             <initial>bit-booleano-initialState</initial>
     *             <final>bit-booleano-final</final>
     *             <description>descrizione-dello-stato-1</description>
     *         </state>
     *         <state>
     *             ...
     *         </state>
     *     </states>
     *     <instructions>
     *         <instruction>
     *             <value>instruzione-della-macchina-1</value>
     *             <description>descrizione-dell'instruzione-1</description>
     *         </instruction>
     *         <instruction>
     *             ...
     *         </instruction>
     *     </instructions>
     *     <tapes>
     *         <input_tape>configurazione-del-primo-nastro-se-macchina-IOMachine</input_tape>
     *         <tape>configurazione-di-uno-dei-nastri-macchina</tape>
     *         <output_tape>configurazione-dell'ultimo-nastro-se-macchina-IOMachine</output_tape>
     *     </tapes>
     *  </machine>
     * il contenuto dei vari campi è ottenuto dai metodi di conversione a stringa dei componenti corrispondenti.
     */
    public static boolean toFile(TuringMachine machine, Path path) {
        // The flag and tape count come first so fromFile can check the count before parsing the
        // rest; getTapes holds only the ordinary tapes, as the input and output tapes of an IO
        // machine are written separately below.
        String isIOMachine = "\t<io_machine>" + machine.isIOMachine() + "</io_machine>\n";
        String tapesNumber = "\t<tapes_number>" + machine.getTapes().size() + "</tapes_number>\n";

        // The blank goes in its own tag because fromFile reads it as exactly one character, apart
        // from the symbols string.
        String alphabet = "\t<alphabet>\n";
        alphabet += "\t\t<blank>" + machine.getAlphabet().getBlank() + "</blank>\n";
        alphabet += "\t\t<symbols>" + machine.getAlphabet().toFileString() + "</symbols>\n";
        alphabet += "\t</alphabet>\n";

        StringBuilder states = new StringBuilder("\t<states>\n");
        // The initial flag is computed by comparing each state with the set's initial state, so it
        // is true only for states equal to it; fromFile rejects a file with two true flags or
        // none.
        for (State state : machine.getStateSet().getStates())
            states.append("\t\t<state>\n").append("\t\t\t<name>").append(state.getState())
                    .append("</name>\n").append("\t\t\t<initial>")
                    .append(state.equals(machine.getStateSet().getInitialState()))
                    .append("</initial>\n").append("\t\t\t<final>").append(state.isFinal())
                    .append("</final>\n").append("\t\t\t<description>")
                    .append(state.getDescription()).append("</description>\n")
                    .append("\t\t</state>\n");
        states.append("\t</states>\n");


        // Reset here because the field is static and would otherwise still hold the text of the
        // previous save.
        instructions = "\t<instructions>\n";
        // Walks a map from state to a map of instructions, writing each instruction's toStringFile
        // text and description; the order in the file follows the maps' iteration order.
        machine.getInstructionsSet().forEach((state1, stringInstructionMap) -> stringInstructionMap.forEach((s, instruction) -> instructions +=   "\t\t<instruction>\n"
                + "\t\t\t<value>" + instruction.toStringFile() + "</value>\n"
                + "\t\t\t<description>" + instruction.getDescription() + "</description>\n"
                + "\t\t</instruction>\n")
        );
        instructions += "\t</instructions>\n";


        StringBuilder tapes = new StringBuilder("\t<tapes>\n");
        // The input tape is written before the ordinary tapes and the output tape after them; the
        // cast assumes that an IO machine is a TuringMachineIO, as fromFile creates it.
        if (machine.isIOMachine())
            tapes.append("\t\t<input_tape>")
                    .append(((TuringMachineIO) machine).getInputTape().toString())
                    .append("</input_tape>\n");
        for (Tape tape : machine.getTapes())
            tapes.append("\t\t<tape>").append(tape.toString()).append("</tape>\n");
        if (machine.isIOMachine())
            tapes.append("\t\t<output_tape>")
                    .append(((TuringMachineIO) machine).getOutputTape().toString())
                    .append("</output_tape>\n");
        tapes.append("\t</tapes>\n");


        // The tabs and line breaks are for reading only, since fromFile joins all lines and its
        // patterns allow whitespace between tags.
        String fileString = "<machine>\n" + isIOMachine + tapesNumber + alphabet + states.toString()
                + instructions + tapes + "</machine>\n";

        // FileWriter replaces any existing file at the path, and closing the writer at the end of
        // the try block flushes the buffered text.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(path.toString()))) {
            out.write(fileString);
            return true;
        } catch (IOException e) {
            // A failed write is shown, and false tells the caller that nothing was saved.
            ErrorBox.display(Translations.get(Translations.ERROR), Translations.get(Translations.FILE_NOT_WRITTEN), e.getMessage());
            return false;
        }
    }

    /*
     * Legge il file indicato da path ed estrae, tramite espressioni regolari, i diversi campi della macchina
     * nel formato scritto da toFile. In caso di errore imposta il codice e il messaggio d'errore
     * (vedi getErrId e getError) e ritorna 'null', altrimenti ritorna la macchina di Turing costruita dal file.
     */
    public static TuringMachine fromFile(Path path) {
        // Reset at every call, including nested calls for external machines, so after a load these
        // values describe the most recent fromFile call.
        validMachine = true;
        errId = 0;
        error = "";

        // Lines are appended with no separator, so the file becomes one line and the patterns'
        // dots, which never match line terminators, can span what were several lines.
        StringBuilder machineString = new StringBuilder("");
        try (InputStream in = Files.newInputStream(path);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null)
                machineString.append(line);
        } catch (IOException e) {
            // Any read failure, not only a missing file, is reported as FILE_NOT_FOUND with the
            // path appended to the message.
            setError(FILE_NOT_FOUND, FILE_NOT_FOUND_STR + path + ".");
        }

        TuringMachine machine = null;

        if (validMachine) {
            // The sections must appear in this fixed order; the blank must be a single character
            // between optional spaces, and the greedy groups for symbols, states, instructions and
            // tapes each extend to the last closing tag that still lets the rest of the pattern
            // match.
            String machineRegex = "<machine>\\s*<io_machine>\\s*(?<isIOMachine>true|false)\\s*</io_machine>\\s*<tapes_number>\\s*(?<tapesNumber>\\d+)\\s*</tapes_number>\\s*"
                    + "<alphabet>\\s*<blank>\\s*(?<blankChar>.)\\s*</blank>\\s*<symbols>\\s*(?<symbolsChars>.*)\\s*</symbols>\\s*</alphabet>\\s*"
                    + "<states>\\s*(?<statesSet>.*)\\s*</states>\\s*<instructions>\\s*(?<instructionsSet>.*)\\s*</instructions>\\s*"
                    + "<tapes>\\s*(?<tapes>.*)\\s*</tapes>\\s*</machine>";
            Pattern machinePattern = Pattern.compile(machineRegex);
            Matcher machineMatcher = machinePattern.matcher(machineString);
            // find is used rather than matches, so text before <machine> or after </machine> does
            // not stop the load.
            if (machineMatcher.find()) {
                boolean isIOMachine = machineMatcher.group("isIOMachine").equals("true");
                String alphabetString = machineMatcher.group("symbolsChars");
                char blank = machineMatcher.group("blankChar").charAt(0);
                // validateChars returns 0 when the symbols are usable, -1 for a repeated or
                // reserved symbol and -2 for a symbol outside the allowed set.
                int valid = validateChars(blank, alphabetString);
                if (valid == 0) {
                    Alphabet alphabet = new Alphabet(Commands.stringToList(machineMatcher.group("symbolsChars")),
                            machineMatcher.group("blankChar").charAt(0));
                    // The io_machine flag alone picks the class; both start with empty states,
                    // instructions and tapes that the parse steps fill.
                    if (!isIOMachine) {
                        machine = new TuringMachine(alphabet, new StateSet(), new InstructionsSet(alphabet),
                                new ArrayList<>());
                    } else {
                        machine = new TuringMachineIO(alphabet, new StateSet(), new InstructionsSet(alphabet),
                                new ArrayList<>());
                    }
                    // The machine is registered under its absolute path before the parse steps
                    // run, and only when no machine is registered there yet; the block at the end
                    // undoes this if a step fails.
                    machine.setPath(path.toAbsolutePath());
                    machine.setName(path.getFileName().toString());
                    if (MainGUI.getMachine(path.toAbsolutePath().toString()) == null)
                        MainGUI.addMachine(machine);

                    // An IO machine may declare zero ordinary tapes because it still has its input
                    // and output tapes, while a plain machine needs at least one.
                    int tapesNumber = Integer.parseInt(machineMatcher.group("tapesNumber"));
                    if ((machine.isIOMachine() && tapesNumber >= 0) || (!machine.isIOMachine() && tapesNumber > 0)) {
                        // States are parsed first because instructions look up their states by
                        // name, and tapes before instructions because the head counts in
                        // instructions depend on the tape count.
                        parseStates(machine, machineMatcher);
                        if (validMachine) parseTapes(machine, machineMatcher, tapesNumber);
                        if (validMachine) parseInstructions(machine, machineMatcher, tapesNumber);
                    } else setError(TAPES_NUMBER_ERROR, TAPES_NUMBER_ERROR1_STR);
                } else if (valid == -1) setError(DUPLICATE_SYMBOLS, DUPLICATE_SYMBOLS_STR);
                else if (valid == -2) setError(INVALID_SYMBOLS, INVALID_SYMBOLS_STR);
            } else
                setError(SYNTAX_ERROR, SYNTAX_ERROR_STR);
        }

        // On failure, removeMachine is called with this load's machine whenever some machine is
        // registered under the path.
        if (!validMachine && MainGUI.getMachine(path.toAbsolutePath().toString()) != null) {
            MainGUI.removeMachine(machine);
        }

        // A null result means the caller must read getErrId and getError for the reason.
        return validMachine ? machine : null;

    }

    /**
     * Checks every sorted symbol, and each one against the next for repeats. Each later finding
     * overwrites an earlier one, so the last offending position decides whether -1 or -2 is
     * returned.
     */
    private static int validateChars(char blank, String chars) {
        int result = 0;
        char[] arr = chars.toCharArray();
        // Sorting places equal symbols side by side, so comparing each with the next finds repeats
        // in one pass: "aba" sorts to "aab" and arr[0] == arr[1] gives -1; an empty string returns
        // 0.
        Arrays.sort(arr);
        for (int i = 0; i < arr.length; i++) {
            // A symbol equal to the blank or to Common.FIRST is treated like a duplicate and also
            // gives -1.
            if ((i < arr.length - 1 && arr[i] == arr[i + 1]) || arr[i] == Common.FIRST || arr[i] == blank)
                result = -1;
            else if (!("" + arr[i]).matches(Common.alphabetRegex))
                result = -2;
        }
        return result;
    }

    /**
     * Reads each <state> block of the states group in turn into the machine's state set, stopping
     * at the first error, then checks that the set is non-empty, has an initial state and that no
     * unmatched text is left.
     */
    private static void parseStates(TuringMachine machine, Matcher machineMatcher) {
        // A name must start with a letter or underscore and is followed by one or more word
        // characters, so "q0" matches while a single-character name such as "q" does not; the lazy
        // description group stops at the first </description>.
        String stateRegex = "<state>\\s*<name>\\s*(?<name>[a-zA-Z_]\\w+)\\s*</name>\\s*<initial>\\s*"
                + "(?<initial>true|false)\\s*</initial>\\s*<final>\\s*(?<final>true|false)\\s*</final>"
                + "\\s*<description>\\s*(?<description>.*?)\\s*</description>\\s*</state>";
        String stateSetString = machineMatcher.group("statesSet");
        Pattern stateSetPattern = Pattern.compile(stateRegex);
        Matcher stateMatcher = stateSetPattern.matcher(stateSetString);
        while (stateMatcher.find() && validMachine) {
            // fromString turns the captured flags into Boolean values, with null for text other
            // than true or false.
            Boolean isInitial = fromString(stateMatcher.group("initial"));
            Boolean isFinal = fromString(stateMatcher.group("final"));
            if (isInitial != null && isFinal != null) {
                State q = new State(stateMatcher.group("name"), isFinal);
                if (isInitial) {
                    // The first state marked initial also becomes the current state, so a loaded
                    // machine starts from it; any later initial state causes
                    // NO_UNIQUE_INITIAL_STATE.
                    if (machine.getStateSet().getInitialState() == null) {
                        machine.getStateSet().setInitialState(q);
                        machine.setCurrentState(q);
                    } else setError(NO_UNIQUE_INITIAL_STATE, NO_UNIQUE_INITIAL_STATE_STR);
                }
                if (validMachine) {
                    // States are looked up by name, so two blocks with the same name cause
                    // DUPLICATE_STATES even when their flags differ.
                    if (machine.getStateSet().get(q.getState()) == null) {
                        q.setDescription(stateMatcher.group("description"));
                        machine.getStateSet().add(q);
                        // Removes the first block that matches from the working copy, which is the
                        // block just parsed since earlier ones are already gone; text left after
                        // the loop is text that no state block matched.
                        stateSetString = stateSetString.replaceFirst(stateRegex, "");
                    } else setError(DUPLICATE_STATES, DUPLICATE_STATES_STR);
                }
            } else setError(STATES_SYNTAX_ERROR, STATES_SYNTAX_ERROR_STR);
        }
        // A states section with no valid block fails here even when the section is empty.
        if (validMachine && machine.getStateSet().getSize() == 0)
            setError(EMPTY_STATES_SET, EMPTY_STATES_SET_STR);
        if (validMachine && machine.getStateSet().getInitialState() == null)
            setError(MISSING_INITIAL_STATE, MISSING_INITIAL_STATE_STR);
        if (validMachine) {
            // Whitespace is dropped before the leftover check, so only non-blank text such as a
            // misspelt tag causes STATES_SYNTAX_ERROR.
            stateSetString = stateSetString.replaceAll("\\s", "");
            if (stateSetString.length() > 0)
                setError(STATES_SYNTAX_ERROR, STATES_SYNTAX_ERROR_STR);
        }
    }

    /**
     * Compares without regard to case, so "TRUE" and "True" give true; any other text gives null.
     */
    private static Boolean fromString(String s) {
        if (s.toLowerCase().equals("true")) return true;
        else if (s.toLowerCase().equals("false")) return false;
        else return null;
    }

    /**
     * Splits the instructions group into <instruction> blocks with a lazy pattern, tries each as a
     * plain instruction written with -> and otherwise as an external-machine instruction written
     * with =>, and uses the same leftover check as parseStates.
     */
    private static void parseInstructions(TuringMachine machine, Matcher machineMatcher, int tapesNumber) {
        String instructionsRegex = "<instruction>\\s*(?<valueDescription>.*?)</instruction>";
        String instructionsSetString = machineMatcher.group("instructionsSet");
        Pattern instructionsSetPattern = Pattern.compile(instructionsRegex);
        Matcher instructionsMatcher = instructionsSetPattern.matcher(instructionsSetString);
        // A plain value has the current state, the read symbols with one per head, "->", the next
        // state and comma-separated pairs of written symbol and direction, such as "q0 ab -> q1 a
        // R, b L".
        String instructionRegex = "<value>\\s*(?<currentState>[a-zA-Z_]\\w+)\\s+(?<heads>.*?)\\s*"
                + "->\\s*(?<nextState>[a-zA-Z_]\\w+)\\s+(?<writeAndDirection>.*?)\\s*</value>"
                + "\\s*<description>\\s*(?<description>.*)</description>\\s*";
        Pattern instructionPattern = Pattern.compile(instructionRegex);

        while (instructionsMatcher.find() && validMachine) {
            Matcher instructionMatcher = instructionPattern.matcher(instructionsMatcher.group("valueDescription"));
            // A block whose value lacks the -> layout is passed on to the external form, which
            // reports the syntax error if that does not match either.
            if (instructionMatcher.find()) parseInstruction(machine, instructionMatcher, tapesNumber);
            else parseExtInstruction(machine, instructionsMatcher);
            // The block is removed only on success; after a failure the loop ends and the leftover
            // check below is skipped.
            if (validMachine)
                instructionsSetString = instructionsSetString.replaceFirst(instructionsRegex, "");
        }

        // At least one instruction must load, otherwise the machine has no transitions and
        // EMPTY_INSTRUCTIONS_SET is set.
        if (validMachine && machine.getInstructionsSet().getSize() == 0)
            setError(EMPTY_INSTRUCTIONS_SET, EMPTY_INSTRUCTIONS_SET_STR);
        if (validMachine) {
            instructionsSetString = instructionsSetString.replaceAll("\\s", "");
            if (instructionsSetString.length() > 0)
                setError(INSTRUCTIONS_SYNTAX_ERROR, INSTRUCTIONS_SYNTAX_ERROR_STR);
        }
    }

    private static void parseInstruction(TuringMachine machine, Matcher instructionMatcher, int tapesNumber) {
        State currentState = machine.getStateSet().get(instructionMatcher.group("currentState"));
        State nextState = machine.getStateSet().get(instructionMatcher.group("nextState"));
        if (currentState != null && nextState != null) {   //se entrambi gli stati esistono
            // Whitespace is removed, so "a b" and "ab" both read two heads; each remaining
            // character is one head.
            String heads = instructionMatcher.group("heads").replaceAll("\\s", "");
            StringBuilder writeChars = new StringBuilder("");
            StringBuilder directions = new StringBuilder("");
            String[] writeAndDirectionArray = instructionMatcher.group("writeAndDirection").split(",");
            // One head and one write pair are needed for each tape, plus two for an IO machine's
            // input and output tapes: with two ordinary tapes an IO machine needs four of each.
            if (heads.length() == tapesNumber + (machine.isIOMachine() ? 2 : 0)
                    && writeAndDirectionArray.length == tapesNumber + (machine.isIOMachine() ? 2 : 0)) {
                // The alphabet is placed inside square brackets, so a written symbol must belong
                // to the machine's alphabet for its pair to match.
                String alphabet = machine.getAlphabet().toCharClass();
                String writeAndDirectionRegex = "(?<writeChar>[" + alphabet + "])\\s+(?<direction>[LRSlrs])";
                Pattern writeAndDirectionPattern = Pattern.compile(writeAndDirectionRegex);
                for (String s : writeAndDirectionArray) {
                    Matcher writeAndDirectionMatcher = writeAndDirectionPattern.matcher(s);
                    // find accepts a pair that contains a symbol, whitespace and a direction
                    // anywhere in its text; the direction is upper-cased so "l" and "L" store the
                    // same value.
                    if (writeAndDirectionMatcher.find()) {
                        writeChars.append(writeAndDirectionMatcher.group("writeChar").charAt(0));
                        directions.append(writeAndDirectionMatcher.group("direction").toUpperCase().charAt(0));
                    } else setError(INSTRUCTIONS_SYNTAX_ERROR, INSTRUCTIONS_SYNTAX_ERROR_STR);
                }

                if (validMachine) {
                    Instruction instruction;
                    if (!machine.isIOMachine()) {
                        instruction = new Instruction(currentState, heads, nextState, writeChars.toString(),
                                directions.toString());
                        instruction.setDescription(instructionMatcher.group("description"));
                    } else {
                        // For an IO machine the first element of heads, writes and directions
                        // belongs to the input tape and the last to the output tape; heads "xabY"
                        // gives input 'x', output 'Y' and ordinary heads "ab".
                        Character inHead = heads.charAt(0);
                        Character outHead = heads.charAt(heads.length() - 1);
                        Character inWrite = writeChars.charAt(0);
                        Character outWrite = writeChars.charAt(writeChars.length() - 1);
                        Character inDirection = directions.charAt(0);
                        Character outDirection = directions.charAt(directions.length() - 1);
                        heads = heads.substring(1, heads.length() - 1);
                        String writeString = writeChars.substring(1, writeChars.length() - 1);
                        String directionsString = directions.substring(1, directions.length() - 1);
                        MachineConfiguration configuration = new MachineConfiguration(currentState, heads,
                                inHead, outHead);
                        MachineAction action = new MachineAction(nextState, writeString, directionsString,
                                inWrite, outWrite, inDirection, outDirection);
                        instruction = new Instruction(configuration, action);
                        instruction.setDescription(instructionMatcher.group("description"));
                    }
                    // Two instructions clash when their configurations, the state plus the read
                    // heads, are equal, since only one instruction may apply to each situation.
                    if (machine.getInstructionsSet().getInstruction(instruction.getConfiguration()) == null)
                        machine.getInstructionsSet().addInstruction(instruction);
                    else setError(DUPLICATE_INSTRUCTIONS, DUPLICATE_INSTRUCTIONS_STR);
                }
            } else setError(INSTRUCTIONS_SYNTAX_ERROR, INSTRUCTIONS_SYNTAX_ERROR_STR);
        } else setError(INSTRUCTIONS_SYNTAX_ERROR, INSTRUCTIONS_SYNTAX_ERROR_STR);
    }

    /**
     * Parses an instruction that hands control to another machine, loading that machine when no
     * machine is registered under its name, and maps this machine's tapes onto it through
     * configureTapes.
     */
    private static void parseExtInstruction(TuringMachine machine, Matcher instructionsMatcher) {
        // The external value reads like "q0 ab => q1 other.tm {1:1, 2:2}": state, heads, "=>",
        // next state, the external machine's path and a brace-enclosed tape mapping.
        String instructionExtRegex = "\\s*<value>\\s*(?<currentState>[a-zA-Z_]\\w+)\\s+(?<heads>.*?)\\s*"
                + "=>\\s*(?<nextState>[a-zA-Z_]\\w+)\\s+(?<externalMachine>.*?)\\s*\\{(?<tapesConfiguration>.*?)}"
                + "\\s*</value>\\s*<description>\\s*(?<description>.*)</description>\\s*";
        Pattern extInstructionPattern = Pattern.compile(instructionExtRegex);
        Matcher extInstructionMatcher = extInstructionPattern.matcher(instructionsMatcher.group("valueDescription"));
        if (extInstructionMatcher.find()) {
            State currentState = machine.getStateSet().get(extInstructionMatcher.group("currentState"));
            State nextState = machine.getStateSet().get(extInstructionMatcher.group("nextState"));
            String heads = extInstructionMatcher.group("heads").replaceAll("\\s", "");
            // As in parseInstruction, one head a tape, and two more for an IO machine.
            if (currentState != null && nextState != null
                    && heads.length() == machine.getTapes().size() + (machine.isIOMachine() ? 2 : 0)) {
                // The trimmed name serves both as the key for the registry lookup and as the path
                // of the file to load.
                String externalMachine = extInstructionMatcher.group("externalMachine").trim();
                String tapesConfigurationString = extInstructionMatcher.group("tapesConfiguration");
                Instruction instruction;
                if (!machine.isIOMachine()) {
                    instruction = new Instruction(currentState, heads, nextState, externalMachine);
                    instruction.setDescription(extInstructionMatcher.group("description"));
                } else {
                    // Unlike plain instructions, only the heads are split into input, ordinary and
                    // output parts, since the action writes nothing itself and names the external
                    // machine.
                    Character inHead = heads.charAt(0);
                    Character outHead = heads.charAt(heads.length() - 1);
                    heads = heads.substring(1, heads.length() - 1);
                    MachineConfiguration configuration = new MachineConfiguration(currentState, heads,
                            inHead, outHead);
                    MachineAction action = new MachineAction(nextState, externalMachine);
                    instruction = new Instruction(configuration, action);
                    instruction.setDescription(extInstructionMatcher.group("description"));
                }
                // The instruction is added before the external machine is loaded, so a duplicate
                // configuration is reported without reading the other file.
                if (machine.getInstructionsSet().getInstruction(instruction.getConfiguration()) == null)
                    machine.getInstructionsSet().addInstruction(instruction);
                else setError(DUPLICATE_INSTRUCTIONS, DUPLICATE_INSTRUCTIONS_STR);
                if (validMachine) {
                    //il tapeMapper dell'azione non può essere già stato impostato,
                    //perchè significherebbe che l'azione è già stata aggiunta ad un'altra istruzione che ha le stesse configurazioni di questa,
                    //e questo verrebbe identificato come errore
                    if (MainGUI.getMachine(externalMachine) == null) {
                        // The nested fromFile resets validMachine, errId and error; on success
                        // validMachine is true again so this parse continues, and on failure errId
                        // tells a missing file from an invalid one.
                        TuringMachine extMachine = fromFile(Paths.get(externalMachine).toAbsolutePath());
                        if (extMachine == null)
                            if (errId == FILE_NOT_FOUND)
                                setError(EXTERNAL_MACHINE_NOT_FOUND, EXTERNAL_MACHINE_NOT_FOUND_STR + externalMachine);
                            else
                                setError(INVALID_EXTERNAL_MACHINE, INVALID_EXTERNAL_MACHINE_STR);
                        else if (!machine.isCompatible(extMachine)) {
                            // The nested load registered the incompatible machine, so it is
                            // removed from the registry before the error is set.
                            MainGUI.removeMachine(extMachine);
                            setError(INCOMPATIBLE_EXTERNAL_MACHINE, INCOMPATIBLE_EXTERNAL_MACHINE_STR);
                        } else configureTapes(machine, extMachine, tapesConfigurationString, instruction);
                    } else if (instruction.getAction().getTapesMapper() == null
                            || (instruction.getAction().getTapesMapper() != null
                            && instruction.getAction().getTapesMapper().size() == 0))
                        configureTapes(machine, MainGUI.getMachine(externalMachine), tapesConfigurationString, instruction);
                }
            } else setError(INSTRUCTIONS_SYNTAX_ERROR, INSTRUCTIONS_SYNTAX_ERROR_STR);
        } else setError(INSTRUCTIONS_SYNTAX_ERROR, INSTRUCTIONS_SYNTAX_ERROR_STR);
    }

    /**
     * Reads the brace content as comma-separated "key:value" pairs, where the key is a tape of
     * this machine and the value a tape of the external machine, stores each pair in the
     * instruction's action and then checks for repeated keys and values.
     */
    private static void configureTapes(TuringMachine machine, TuringMachine extMachine,
                                       String tapesConfigurationString, Instruction instruction) {
        // The key is the lazily matched text before the colon and the value runs to the next comma
        // or whitespace, so "2 : 1" gives key "2" and value "1".
        String tapeConfigurationRegex = "\\s*(?<keyTape>.+?)\\s*:\\s*(?<valueTape>[^,\\s]+)\\s*";
        Pattern tapeConfigurationPattern = Pattern.compile(tapeConfigurationRegex);
        String[] tapesConfiguration = tapesConfigurationString.split(",");
        ArrayList<Integer> keys = new ArrayList<>();
        ArrayList<Integer> values = new ArrayList<>();
        for (String s : tapesConfiguration) {
            Matcher tapeConfigurationMatcher = tapeConfigurationPattern.matcher(s);
            if (tapeConfigurationMatcher.find()) {
                String key = tapeConfigurationMatcher.group("keyTape");
                String value = tapeConfigurationMatcher.group("valueTape");
                // The input and output tapes may only map to themselves, so "I:I" and "O:O" are
                // accepted while "I:1" is rejected.
                if (key.equals("I")) {
                    if (value.equals("I"))
                        instruction.getAction().mapTape(key, value);
                    else setError(INVALID_TAPES_CONFIGURATION, INVALID_TAPES_CONFIGURATION_STR);
                } else if (key.equals("O")) {
                    if (value.equals("O"))
                        instruction.getAction().mapTape(key, value);
                    else setError(INVALID_TAPES_CONFIGURATION, INVALID_TAPES_CONFIGURATION_STR);
                } else if (key.matches("[1-9][0-9]{0,8}")) {
                    if (value.matches("[1-9][0-9]{0,8}")) {
                        int intKey = Integer.parseInt(key);
                        int intValue = Integer.parseInt(value);
                        // Both sides are checked against their own machine's tape count: with two
                        // tapes here and one in the external machine, "2:1" passes and "3:1" or
                        // "1:2" fail.
                        if (intKey > 0 && intKey <= machine.getTapes().size()
                                && intValue > 0 && intValue <= extMachine.getTapes().size()) {
                            instruction.getAction().mapTape(key, value);
                            keys.add(intKey);
                            values.add(intValue);
                        } else setError(INVALID_TAPES_CONFIGURATION,
                                INVALID_TAPES_CONFIGURATION_STR);
                    } else setError(INVALID_TAPES_CONFIGURATION,
                            INVALID_TAPES_CONFIGURATION_STR);
                } else setError(INVALID_TAPES_CONFIGURATION,
                        INVALID_TAPES_CONFIGURATION_STR);
                // Removing each matched pair from the working copy leaves only unmatched text,
                // which the check below reports as a syntax error.
                if (validMachine)
                    tapesConfigurationString = tapesConfigurationString.replaceFirst(tapeConfigurationRegex, "");
            }
        }
        if (validMachine && tapesConfigurationString.replaceAll("\\s", "").length() > 0)
            setError(TAPES_CONFIGURATION_SYNTAX_ERROR, TAPES_CONFIGURATION_SYNTAX_ERROR_STR);
        if (validMachine) {
            // After sorting, no two keys and no two values may be equal, as tapes can be left
            // unmapped. For example, keys [1, 3] pass, and keys [1, 1] or values [2, 2] fail.
            keys.sort(Integer::compareTo);
            values.sort(Integer::compareTo);
            // Keys and values are added in pairs, so both lists have the same size and one index
            // walks both.
            for (int i = 0; i < keys.size(); i++) {
                if ((i > 0 && keys.get(i).equals(keys.get(i - 1)))
                        || (i < values.size() - 1 && values.get(i).equals(values.get(i + 1))))
                    setError(TAPES_CONFIGURATION_SYNTAX_ERROR,
                            TAPES_CONFIGURATION_SYNTAX_ERROR_STR);
            }
        }
    }

    /**
     * Reads the optional input tape, every <tape> element in file order, then the optional output
     * tape, removing each from a working copy so that text left over, or a tape count other than
     * the declared one, gives an error.
     */
    private static void parseTapes(TuringMachine machine, Matcher machineMatcher, int tapesNumber) {
        String alphabet = machine.getAlphabet().toCharClass();
        // A tape's content must be one or more alphabet symbols, so an empty or foreign-symbol
        // <tape> element does not match and stays behind as leftover text.
        String tapeRegex = "<tape>\\s*(?<tape>[" + alphabet + "]+)\\s*</tape>";
        String inTapeRegex = "<input_tape>\\s*(?<tape>[" + alphabet + "]+)\\s*</input_tape>";
        String outTapeRegex = "<output_tape>\\s*(?<tape>[" + alphabet + "]+)\\s*</output_tape>";
        String tapesString = machineMatcher.group("tapes");
        Pattern tapePattern = Pattern.compile(tapeRegex);
        Matcher tapeMatcher = tapePattern.matcher(tapesString);
        // Only the first input tape element is read; a second one is not removed and ends up in
        // the leftover check.
        if (machine.isIOMachine()) {
            Pattern inTapePattern = Pattern.compile(inTapeRegex);
            Matcher inTapeMatcher = inTapePattern.matcher(tapesString);
            if (inTapeMatcher.find()) {
                ((TuringMachineIO) machine).setInputTape(new Tape(machine.getAlphabet(),
                        inTapeMatcher.group("tape")));
                tapesString = tapesString.replaceFirst(inTapeRegex, "");
            }
        }
        // Each match becomes a new tape built from the machine's alphabet, appended in file order.
        while (tapeMatcher.find()) {
            machine.getTapes().add(new Tape(machine.getAlphabet(), tapeMatcher.group("tape")));
            tapesString = tapesString.replaceFirst(tapeRegex, "");
        }
        if (machine.isIOMachine()) {
            Pattern outTapePattern = Pattern.compile(outTapeRegex);
            Matcher outTapeMatcher = outTapePattern.matcher(tapesString);
            if (outTapeMatcher.find()) {
                ((TuringMachineIO) machine).setOutputTape(new Tape(machine.getAlphabet(),
                        outTapeMatcher.group("tape")));
                tapesString = tapesString.replaceFirst(outTapeRegex, "");
            }
        }
        // Non-blank text left after the tape elements are removed gives TAPES_SYNTAX_ERROR.
        if (tapesString.replaceAll("\\s", "").length() > 0)
            setError(TAPES_SYNTAX_ERROR, TAPES_SYNTAX_ERROR_STR);
        // The ordinary tapes found must equal the declared count: tapes_number 2 with only one
        // <tape> element gives TAPES_NUMBER_ERROR with the second message.
        if (validMachine && machine.getTapes().size() != tapesNumber)
            setError(TAPES_NUMBER_ERROR, TAPES_NUMBER_ERROR2_STR);
    }

    /**
     * Holds the code of the latest failing step, or 0 when the last load succeeded.
     */
    public static int getErrId() {
        return errId;
    }

    public static String getError() {
        return error;
    }

    /**
     * Does not stop the running step by itself: loops and later steps end because they check
     * validMachine, and each later call overwrites the code and message.
     */
    private static void setError(int id, String str) {
        validMachine = false;
        errId = id;
        error = str;
    }

}
