/*
 * Tests Main end to end. Some tests run Main.main with a program command while capturing
 * System.out, then match the printed report against a regex built from Main.getTests(). Others
 * drive a Main instance through assertRun one exchange at a time, or start a separate JVM to check
 * the exit without a command.
 */
package welrobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class MainTest {

    /** The stand-in chess program, started from the project root where Maven runs the tests. */
    private static final String STAND_IN = "node stubs/chess-program.js";

    /** Runs Main.main with the given command and returns what it printed. */
    private static String runMain(String cmd) {
        var out = new ByteArrayOutputStream();
        var saved = System.out;
        // Autoflush makes each println reach the byte buffer before it is read back.
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[] {cmd});
        } finally {
            // Restoring in finally keeps later tests printing to the real console even if main
            // throws.
            System.setOut(saved);
        }
        return out.toString();
    }

    @Test
    void runsEveryTestCaseFileAgainstTheStandIn() {
        var tests = Main.getTests();
        assertTrue(tests.size() >= 2, "bundled test case files: " + tests);
        // (?s) lets the leading .* skip all earlier run output; after the summary comes a dash
        // rule, then one result line per file in getTests order.
        var expected = new StringBuilder("(?s).*Summary: " + tests.size() + " of " + tests.size() + " succeeded\n-+\n");
        for (var test : tests)
            expected.append(Pattern.quote(test)).append("[ .]* SUCCEEDED after \\d+ moves\n");
        var out = runMain(STAND_IN);
        assertTrue(out.matches(expected.toString()), out);
    }

    @Test
    void reportsEachFileFailedWhenTheProgramEnds() {
        var tests = Main.getTests();
        var expected = new StringBuilder("(?s).*Summary: 0 of " + tests.size() + " succeeded\n-+\n");
        for (var test : tests)
            expected.append(Pattern.quote(test)).append("[ .]* FAILED after 0 moves\n    On input [^\n]* but program ended! [^\n]*\n");
        // The true command exits at once without output, so every file fails before its first
        // move.
        var out = runMain("true");
        assertTrue(out.matches(expected.toString()), out);
    }

    @Test
    void reportsAWrongAnswer() throws Exception {
        try (var m = new Main(STAND_IN)) {
            assertEquals(Optional.empty(), m.assertRun("e2-e4", "!e2-e4"));
            // The same move sent again to the same process is answered with an error.
            assertEquals(Optional.of("On input \"e2-e4\" expected \"!e2-e4\" but got \"!Move not allowed\"!"),
                    m.assertRun("e2-e4", "!e2-e4"));
        }
    }

    @Test
    void terminatesASilentProgram() throws Exception {
        try (var m = new Main("cat")) {
            assertEquals(Optional.of("On input \"e2-e4\" expected \"!e2-e4\" but program was terminated due to timeout."),
                    m.assertRun("e2-e4", "!e2-e4"));
        }
    }

    @Test
    void refusesToStartWithoutACommand() throws Exception {
        var java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // A fresh JVM is used because the exit code is asserted; merging stderr captures the
        // message.
        var p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "welrobex.Main")
                .redirectErrorStream(true).start();
        var out = new String(p.getInputStream().readAllBytes());
        assertEquals(255, p.waitFor());
        assertEquals("X No command given", out.strip());
    }
}
