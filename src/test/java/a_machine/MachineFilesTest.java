/*
 * Writes machine files into a temporary folder, loads them through TuringMachineFiles inside
 * interact, and checks one of two things. For a failed load it checks the error code left behind;
 * for a good file it checks that saving and reloading keeps the content. A failed load must return
 * null, set the static error id and leave no machine registered under the file's path. Some cases
 * call other machine files, so those callees are written first and referred to by their path in
 * the folder.
 */
package a_machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of TuringMachineFiles: each load error, and files written and read back. */
class MachineFilesTest extends AppTest {

    /**
     * A fresh folder for each test, so files such as one.tm written by one test never reach
     * another.
     */
    @TempDir
    Path dir;

    private static final String TAPE = "<tape>#</tape>";

    private static final String STEP = instruction("q0 # -> yes # R");

    /**
     * The one-slot array carries the result out of the lambda, which cannot assign a local
     * variable; interact waits for the lambda, so the slot is filled by the time it is read.
     */
    private TuringMachine load(Path file) {
        TuringMachine[] machine = new TuringMachine[1];
        interact(() -> machine[0] = TuringMachineFiles.fromFile(file));
        return machine[0];
    }

    private Path write(String name, String content) throws Exception {
        Path file = dir.resolve(name);
        Files.writeString(file, content);
        return file;
    }

    /**
     * Builds a two-tape call instruction that reads '# #' in q0 and goes to yes by running the
     * named file in the temp folder with the given mapping, e.g. call("one.tm", "1:1") gives "q0 #
     * # => yes <dir>/one.tm {1:1}".
     */
    private String call(String callee, String mapping) {
        return instruction("q0 # # => yes " + dir.resolve(callee) + " {" + mapping + "}");
    }

    @Test
    void eachMalformedFileGivesItsErrorCode() throws Exception {
        // Callees for the call cases: a valid one-tape machine, a valid two-tape one, one over
        // alphabet b instead of a, and a file holding only the word broken.
        write("one.tm", machineFile(false, 1, "a", STATES, STEP, TAPE));
        write("two.tm", machineFile(false, 2, "a", STATES, instruction("q0 # # -> yes # R, # R"), TAPE + TAPE));
        write("other.tm", machineFile(false, 1, "b", STATES, STEP, TAPE));
        write("broken.tm", "broken");
        String twoTapes = TAPE + TAPE;
        // Insertion order is kept, so the case files are numbered in the order written. Two cases
        // with equal content would collapse into one entry, so every key must differ, as the two
        // code-17 and the two code-9 cases do.
        Map<String, Integer> cases = new LinkedHashMap<>();
        cases.put(machineFile(false, 1, "aa", STATES, STEP, TAPE), 1);
        cases.put(machineFile(false, 1, "a~", STATES, STEP, TAPE), 2);
        cases.put(machineFile(false, 1, "", STATES + state("q2", true, false), STEP, TAPE), 3);
        cases.put(machineFile(false, 1, "", state("q0", false, false) + state("yes", false, true), STEP, TAPE), 4);
        cases.put(machineFile(false, 1, "", STATES + state("q1", false, false), STEP, TAPE), 5);
        cases.put(machineFile(false, 1, "", STATES + state("q", false, false), STEP, TAPE), 6);
        cases.put(machineFile(false, 1, "", "", STEP, TAPE), 7);
        cases.put(machineFile(false, 1, "", STATES, STEP + instruction("q0 # -> q1 # R"), TAPE), 8);
        cases.put(machineFile(false, 1, "", STATES, instruction("q9 # -> yes # R"), TAPE), 9);
        cases.put(machineFile(false, 1, "", STATES, "", TAPE), 10);
        // These cases differ only in the called file or the mapping: a broken file, a missing one,
        // one over another alphabet, a mapping naming tape 2 against the one-tape callee, and two
        // entries that both end in 1.
        cases.put(machineFile(false, 2, "a", STATES, call("broken.tm", "1:1"), twoTapes), 11);
        cases.put(machineFile(false, 2, "a", STATES, call("missing.tm", "1:1"), twoTapes), 12);
        cases.put(machineFile(false, 2, "a", STATES, call("other.tm", "1:1"), twoTapes), 13);
        cases.put(machineFile(false, 2, "a", STATES, call("one.tm", "1:2"), twoTapes), 14);
        cases.put(machineFile(false, 2, "a", STATES, call("two.tm", "1:1, 2:1"), twoTapes), 15);
        // An IO caller with no ordinary tapes, reading a single '#', expects the same code 9 as
        // the q9 case above.
        cases.put(machineFile(true, 0, "a", STATES, instruction("q0 # => yes " + dir.resolve("one.tm") + " {}"),
                "<input_tape>#</input_tape><output_tape>#</output_tape>"), 9);
        cases.put(machineFile(false, 1, "a", STATES, STEP, "<tape>#b</tape>"), 16);
        // A tape count of 0 and a count of 2, each against a single tape element, both give 17.
        cases.put(machineFile(false, 0, "a", STATES, STEP, TAPE), 17);
        cases.put(machineFile(false, 2, "a", STATES, STEP, TAPE), 17);
        cases.put("<machine></machine>", 19);
        int i = 0;
        // Each case gets its own file, case0.tm onward; any machine that did load would fail
        // assertNull with the file content as the message.
        for (Map.Entry<String, Integer> entry : cases.entrySet()) {
            Path file = write("case" + i++ + ".tm", entry.getKey());
            assertNull(load(file), entry.getKey());
            assertEquals(entry.getValue(), TuringMachineFiles.getErrId(), entry.getKey());
            // A failed load must not leave a machine in MainGUI under the file's absolute path.
            assertNull(MainGUI.getMachine(file.toAbsolutePath().toString()), entry.getKey());
        }
        // A path with no file behind it yields code 18.
        assertNull(load(dir.resolve("absent.tm")));
        assertEquals(18, TuringMachineFiles.getErrId());
    }

    @Test
    void machinesAreWrittenAndReadBackUnchanged() throws Exception {
        write("one.tm", machineFile(false, 1, "a", STATES, STEP, TAPE));
        Path plain = write("plain.tm", machineFile(false, 2, "a", STATES,
                instruction("q0 a _ -> q1 _ L, a S") + call("one.tm", "2:1"), "<tape>#aa</tape><tape>#</tape>")
                .replace("<description></description></instruction>", "<description>writes a</description></instruction>"));
        Path io = write("io.tm", machineFile(true, 1, "a", STATES, instruction("q0 a # _ -> yes a R, # R, a R"),
                "<input_tape>#aa</input_tape><tape>#</tape><output_tape>#</output_tape>"));
        // Each machine is saved, reloaded and saved again. Comparing the two saves shows the
        // writer is stable, even where the first save lays out the hand-written file differently.
        for (Path file : new Path[] {plain, io}) {
            Path first = dir.resolve("first-" + file.getFileName());
            Path second = dir.resolve("second-" + file.getFileName());
            interact(() -> TuringMachineFiles.toFile(TuringMachineFiles.fromFile(file), first));
            interact(() -> TuringMachineFiles.toFile(TuringMachineFiles.fromFile(first), second));
            assertEquals(Files.readString(first), Files.readString(second));
        }
        // The first save keeps the description on the tab-indented line after the value. It writes
        // the call with the callee's path and its mapping {2:1}.
        String plainText = Files.readString(dir.resolve("first-plain.tm"));
        assertTrue(plainText.contains("<value>q0 a _ -> q1 _ L, a S</value>\n\t\t\t<description>writes a</description>"), plainText);
        assertTrue(plainText.contains("<value>q0 # # => yes " + dir.resolve("one.tm") + " {2:1}</value>"), plainText);
        // A symbol such as '-' stands for itself, not for a range of characters.
        Path dashes = write("dashes.tm", machineFile(false, 1, "z-a", STATES, instruction("q0 # -> yes - R"), "<tape>#a-z</tape>"));
        assertEquals("#a-z", load(dashes).getTapes().get(0).toString());
        // The saved IO machine reads back with its input tape intact and its three-symbol
        // instruction. That instruction is looked up by the symbols read, joined without spaces as
        // 'a#_'.
        TuringMachineIO loaded = (TuringMachineIO) load(dir.resolve("first-io.tm"));
        assertEquals("#aa", loaded.getInputTape().toString());
        assertEquals("q0 a # _ -> yes a R, # R, a R", loaded.getInstructionsSet()
                .getInstruction(loaded.getStateSet().get("q0"), "a#_").toString());
    }
}
