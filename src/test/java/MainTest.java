import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class MainTest {

    static final String SCRIPT = "bulletml vertical { action top { wait 1 + $rank; vanish; } }";
    static final String XML = "<?xml version=\"1.0\" ?>\n"
        + "<!DOCTYPE bulletml SYSTEM \"http://bulletml.example/bulletml/bulletml.dtd\">\n"
        + "<bulletml type=\"vertical\">\n  <action label=\"top\">\n    <wait>1+$rank</wait>\n"
        + "    <vanish />\n  </action>\n</bulletml>\n";

    // Runs Main on the input and returns its standard output, then its standard error
    static String run(String input, String... args) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        System.setOut(new PrintStream(o));
        System.setErr(new PrintStream(e));
        Main.main(args);
        System.setOut(out);
        System.setErr(err);
        return o.toString() + e;
    }

    static void assertError(String input, String place) {
        String r = run(input);
        assertTrue(r, r.startsWith("java.lang.IllegalArgumentException: " + place));
    }

    @Test
    public void convertsFile() throws Exception {
        Path p = Files.write(Files.createTempFile("script", ".txt"), SCRIPT.getBytes());
        assertEquals(XML, run("", p.toString()));
        Files.delete(p);
    }

    @Test
    public void convertsStandardInput() {
        assertEquals(XML, run(SCRIPT));
    }

    @Test
    public void reportsSyntaxErrorAfterTab() {
        assertError("bulletml {\n\twait 1 x;\n}", "-:2:16: ");
    }

    @Test
    public void reportsWhereReadingStopped() {
        assertError("bullet;", "-:1:1: ");
        assertError("bulletml; x", "-:1:11: ");
        assertError("bulletml {", "-:1:11: ");
        assertError("bulletml { wat; }", "-:1:12: ");
        assertError("bulletml { wait\tx; }", "-:1:17: ");
        assertError("bulletml { wait 1.; }", "-:1:18: ");
    }
}
