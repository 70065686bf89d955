/*
 * Runs the compiled Main in a separate JVM and checks its combined output and exit status. A
 * script given as a file argument or on standard input must become the expected XML, and a
 * malformed one must end with status 1 and a message placing the error.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class MainTest {

    static final String SCRIPT = "bulletml vertical { action top { wait 1 + $rank; vanish; } }";
    static final String XML = "<?xml version=\"1.0\" ?>\n"
        + "<!DOCTYPE bulletml SYSTEM \"http://bulletml.example/bulletml/bulletml.dtd\">\n"
        + "<bulletml type=\"vertical\">\n  <action label=\"top\">\n    <wait>1+$rank</wait>\n"
        + "    <vanish />\n  </action>\n</bulletml>\n";

    // Runs Main as a user would and returns its output and errors, then its exit status
    static String run(String input, String... args) throws Exception {
        // target/classes is relative to the working directory, so the tests expect compiled
        // classes under the project root.
        String java = System.getProperty("java.home") + "/bin/java -cp target/classes Main ";
        Process p = new ProcessBuilder((java + String.join(" ", args)).split(" "))
            .redirectErrorStream(true).start();
        p.getOutputStream().write(input.getBytes());
        p.getOutputStream().close();
        // The exit status is appended after the output, so success reads as the XML followed by 0.
        return new String(p.getInputStream().readAllBytes()) + p.waitFor();
    }

    static void assertError(String input, String place) throws Exception {
        String r = run(input);
        // Standard input is named "-" in the place, and the closing 1 is the exit status added by
        // run.
        assertTrue(r, r.startsWith("java.lang.IllegalArgumentException: " + place) && r.endsWith("1"));
    }

    @Test
    public void convertsFile() throws Exception {
        Path p = Files.write(Files.createTempFile("script", ".txt"), SCRIPT.getBytes());
        assertEquals(XML + 0, run("", p.toString()));
        Files.delete(p);
    }

    @Test
    public void convertsStandardInput() throws Exception {
        assertEquals(XML + 0, run(SCRIPT));
    }

    @Test
    public void reportsSyntaxErrorAfterTab() throws Exception {
        // With tab stops of 8 the tab moves to column 9; wait, a space, 1 and another space reach
        // 16, where x stops the search for ';'.
        assertError("bulletml {\n\twait 1 x;\n}", "-:2:16: ");
    }

    @Test
    public void reportsWhereReadingStopped() throws Exception {
        assertError("bullet;", "-:1:1: ");
        assertError("bulletml; x", "-:1:11: ");
        assertError("bulletml {", "-:1:11: ");
        assertError("bulletml { wat; }", "-:1:12: ");
        assertError("bulletml { wait\tx; }", "-:1:17: ");
        assertError("bulletml { wait 1.; }", "-:1:18: ");
    }
}
