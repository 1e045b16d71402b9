package eu.prisatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.velocitypowered.proxy.StandInProxy;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessCommandsVelocityTest {
    /**
     * Looked up by the plug-in class name, so records logged under that name reach the handler
     * added in listen.
     */
    private static final Logger LOGGER = Logger.getLogger(ProcessCommandsVelocity.class.getName());
    private final List<String> severe = new CopyOnWriteArrayList<>();
    @TempDir
    Path plugins;

    @BeforeEach
    void listen() {
        // JUnit creates a new test instance per method, so each handler added here fills only that
        // test's own severe list.
        LOGGER.addHandler(new Handler() {
            public void publish(final LogRecord record) {
                if (record.getLevel() == Level.SEVERE) {
                    // A thrown exception is marked by a suffix rather than by its text, so
                    // assertions can match fixed strings such as "Failed to load configuration
                    // (thrown)".
                    severe.add(record.getMessage() + (record.getThrown() == null ? "" : " (thrown)"));
                }
            }

            public void flush() {}

            public void close() {}
        });
    }

    /** A script "name", alias "name2", that appends "$# $1" to out.txt, or runs the given path. */
    private ScriptParameters script(final String name, final boolean allowArgs, final boolean sendBroadcasts, final String... path) {
        // "sh" becomes $0, so $# and $1 are the script's own arguments. Running with no arguments
        // appends "0"; a single argument "a b" appends "1 a b".
        final String[] command = path.length > 0 ? path : new String[] {"/bin/sh", "-c", "echo $# $1 >> " + plugins.resolve("out.txt"), "sh"};
        // The permissions "run."+name and "hear."+name match the player strings passed to run. The
        // expected output shows "<b>start job" as plain "start job", and the %s templates filled
        // with the invoker, e.g. "CONSOLE started job".
        return new ScriptParameters(name, new String[] {name + "2"}, command, allowArgs, "run." + name, sendBroadcasts, "hear." + name,
                "<b>start " + name, "%s started " + name, "finish " + name, "%s finished " + name, "error " + name, "%s failed " + name);
    }

    private void write(final Object scripts) throws IOException {
        Files.createDirectories(plugins.resolve("process-commands-velocity"));
        // A String is written verbatim so a test can supply broken JSON; any other value is
        // serialized with Gson.
        Files.writeString(plugins.resolve("process-commands-velocity/scripts.json"), scripts instanceof String json ? json : new Gson().toJson(scripts));
    }

    /** Starts the plug-in on the stand-in proxy, types the input, and returns every message sent. */
    private List<String> run(final String input, final String... players) throws Exception {
        final var out = new ByteArrayOutputStream();
        // Players are given as name=permissions, e.g. "carol=hear.job". Each call builds a fresh
        // proxy over the same plugins folder, so scripts.json and out.txt persist between calls
        // within one test.
        final var proxy = new StandInProxy(new PrintStream(out, true), players);
        proxy.load(ProcessCommandsVelocity.class, plugins);
        proxy.run(new BufferedReader(new StringReader(input)));
        return out.toString().lines().toList();
    }

    private List<String> written() throws IOException {
        return Files.readAllLines(plugins.resolve("out.txt"));
    }

    @Test
    void firstStartWritesTheExampleScript() throws Exception {
        // A relative path, so the example script's output lands in the working directory rather
        // than the temp folder and has to be deleted in finally.
        final Path made = Path.of("pcvtest.txt");
        try {
            // No scripts.json is written first. The example script is invoked under both of its
            // names, and the test expects a created scripts.json that contains "scriptexample".
            final var out = run("examplescript\nscriptexample\n");
            assertTrue(Files.readString(plugins.resolve("process-commands-velocity/scripts.json")).contains("\"scriptexample\""));
            assertEquals(2, out.stream().filter("[console] Example script finished."::equals).count());
            assertEquals("test\n", Files.readString(made));
        } finally {
            Files.deleteIfExists(made);
        }
    }

    @Test
    void scriptsJsonDecidesTheCommands() throws Exception {
        write(List.of(script("one", false, true), script("two", false, true)));
        // "one2" and "two2" are the aliases, so four lines reach out.txt, while "three" matches no
        // command.
        final var out = run("one\none2\ntwo\ntwo2\nthree\n");
        assertEquals(4, written().size());
        assertTrue(out.containsAll(List.of("[console] finish one", "[console] finish two", "[console] Unknown command.")));

        // Truncated JSON: the next run registers nothing, so "one" is unknown, and exactly one
        // SEVERE record carrying the exception is logged.
        write("[{\"name\": ");
        assertEquals(List.of("[console] Unknown command."), run("one\n"));
        assertEquals(List.of("Failed to load configuration (thrown)"), severe);
    }

    @Test
    void consoleRunsAScript() throws Exception {
        write(List.of(script("job", false, true)));
        // Expected order: the log line, the starter's message, then the broadcast to carol, who
        // holds hear.job; the same sequence repeats on finish.
        assertEquals(List.of("[console] [pcv] CONSOLE ran the job script", "[console] start job", "[carol] CONSOLE started job",
                "[console] [pcv] Script job finished, invoked by CONSOLE", "[console] finish job", "[carol] CONSOLE finished job"),
                run("job\n", "carol=hear.job"));
        // No arguments, so the shell appends "0".
        assertEquals(List.of("0"), written());
    }

    @Test
    void playerRunsAScriptAndOthersHearOfIt() throws Exception {
        write(List.of(script("job", false, true)));
        // alice holds hear.job too, yet the expected lines give her only her own start and finish
        // messages and no broadcast; dave holds no permissions.
        final String[] players = {"alice=run.job,hear.job", "carol=hear.job", "dave"};
        assertEquals(List.of("[console] [pcv] alice ran the job script", "[alice] start job", "[carol] alice started job",
                "[console] [pcv] Script job finished, invoked by alice", "[alice] finish job", "[carol] alice finished job"),
                run("alice: /job\n", players));
        assertEquals(List.of("[dave] Unknown command."), run("dave: job\n", players));
        // Only alice's run reached the shell.
        assertEquals(List.of("0"), written());
    }

    @Test
    void argumentsReachTheProcessOnlyWhenAllowed() throws Exception {
        write(List.of(script("open", true, true), script("shut", false, true)));
        // The single line "1 a b" shows that open's arguments arrived as one argument, "a b", and
        // that shut never ran.
        final var out = run("open a b\nshut x\n");
        assertEquals(List.of("1 a b"), written());
        assertTrue(out.containsAll(List.of("[console] [pcv] CONSOLE ran the open script with args a b",
                "[console] [pcv] Script open finished, invoked by CONSOLE with args a b", "[console] command.unknown.argument")));
        // shut, called with an argument, is refused before any log line or shell output.
        assertTrue(out.stream().noneMatch(line -> line.contains("shut script")));
    }

    @Test
    void failuresAreLoggedAndReported() throws Exception {
        // bad writes to stderr and exits with status 3; missing names no existing program, so
        // launching it fails.
        write(List.of(script("bad", false, true, "/bin/sh", "-c", "echo oops >&2; exit 3"),
                script("missing", false, true, "/no/such/program")));
        final var out = run("bad\nmissing\n", "carol=hear.bad,hear.missing");
        assertTrue(out.containsAll(List.of("[console] error bad", "[carol] CONSOLE failed bad", "[console] error missing", "[carol] CONSOLE failed missing")));
        // The stderr text is carried inside the SEVERE message, while the launch failure carries
        // the exception instead.
        assertTrue(severe.containsAll(List.of("bad exited with an error, invoked by CONSOLE\noops\n", "Failed to launch script missing, invoked by CONSOLE (thrown)")));
    }

    @Test
    void noBroadcastsWhenSendBroadcastsIsFalse() throws Exception {
        write(List.of(script("quiet", false, false)));
        // With sendBroadcasts false, carol hears nothing despite holding hear.quiet.
        assertEquals(List.of("[console] [pcv] CONSOLE ran the quiet script", "[console] start quiet",
                "[console] [pcv] Script quiet finished, invoked by CONSOLE", "[console] finish quiet"), run("quiet\n", "carol=hear.quiet"));
    }
}
