/*
 * Runs a command-line program against scripted test files stored beside this class, sending each
 * move on the program's stdin and checking the first reply line that starts with "!". Each test
 * file gets a fresh Main, whose constructor starts the process, a thread echoing stderr and a
 * watchdog thread; the watchdog and send share watchdogCounter and terminatedByWatchdog. main
 * turns each "A ", "X " or "I " line into an expected reply, stops a test at its first mismatch
 * and prints a summary. All traffic is echoed to the console tagged I, O or E.
 */
package welrobex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

public class Main implements AutoCloseable {

    private final Process process;
    private final PrintStream stdin;
    /**
     * Read only on the calling thread, in send and close; stderr is read only by the background
     * thread.
     */
    private final Scanner stdout;
    private final Scanner stderr;

    /**
     * Send move to program and return its output
     * @param s Move to send
     * @return first output line starting with "!" or nothing, if program terminated
     */
    Optional<String> send(String s) {
        stdin.println(s);
        stdin.flush();
        System.out.println("I " + s);

        // Starting empty makes the loop read at least one line; lines without a leading "!" are
        // echoed and skipped.
        String res = "";
        // Resetting here and after each line means the watchdog only fires after about 3 seconds
        // with no output line at all, so a program that keeps printing is never killed.
        watchdogCounter.set(0);
        while (!res.startsWith("!") && stdout.hasNextLine()) {
            res = stdout.nextLine();
            System.out.println("O " + res);
            watchdogCounter.set(0);
        }
        // The loop also ends when the stream closes, because the process exited or was destroyed,
        // and then no "!" line was seen.
        return (res.startsWith("!")) ? Optional.of(res) : Optional.empty();
    }

    Optional<String> assertRun(String in, String out) {
        var r = send(in);
        // An empty reply is blamed on the watchdog only if it set the flag; the flag is never
        // cleared, which holds because each test uses its own Main.
        if (r.isEmpty())
            if (terminatedByWatchdog)
                return Optional.of("On input \"" + in + "\" expected \"" + out + "\" but program was terminated due to timeout.");
            else
                return Optional.of("On input \"" + in + "\" expected \"" + out + "\" but program ended! See the detailed log above for possible exceptions.");
        else if (!r.get().equals(out))
            return Optional.of("On input \"" + in + "\" expected \"" + out + "\" but got \"" + r.get() + "\"!");
        else
            return Optional.empty();
    }

    // Shared with the watchdog thread: the counter is atomic so a reset is never lost to a
    // concurrent increment, and the flag is volatile so assertRun sees it once set.
    private final AtomicInteger watchdogCounter = new AtomicInteger();
    private volatile boolean terminatedByWatchdog = false;

    Main(String cmd) throws IOException {
        process = Runtime.getRuntime().exec(cmd);
        stdin = new PrintStream(process.getOutputStream());
        stdout = new Scanner(process.getInputStream());
        stderr = new Scanner(process.getErrorStream());

        // background thread reading stderr
        Runnable stderrReader = new Runnable() {
            @Override
            public void run() {
                while (stderr.hasNextLine()) System.out.println("E " + stderr.nextLine());
            }
        };
        // This thread ends when stderr reaches end of stream, which happens once close destroys
        // the process.
        new Thread(stderrReader).start();

        // background thread terminating blocked program
        Runnable watchdog = new Runnable() {
            @Override
            public void run() {
                while (process.isAlive()) {
                    watchdogCounter.incrementAndGet();
                    // The counter rises once per 100 ms sleep, so the 31st tick without a reset,
                    // about 3.1 seconds, kills the process.
                    if (watchdogCounter.get() > 30) {
                        terminatedByWatchdog = true;
                        // Descendants are destroyed first so child processes started by the
                        // command do not outlive it.
                        process.descendants().forEach(ProcessHandle::destroy);
                        process.destroy();
                    }
                    try {
                        // An interrupt is only logged; the loop keeps running until the process is
                        // dead.
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        new Thread(watchdog).start();
    }

    /**
     * Appends copies of p, cutting the last one short so the result is exactly n long; pad("ab",
     * 5, " .") gives "ab . ". A string already n or longer is returned unchanged.
     */
    private static String pad(String s, int n, String p) {
        var sb = new StringBuilder(s);
        while (sb.length() < n)
            sb.append(p.substring(0, Math.min(p.length(), n - sb.length())));
        return sb.toString();
    }

    private static void header(String title) {
        System.out.println("----------------------------------------------------------------------------------");
        System.out.println(title);
        System.out.println("----------------------------------------------------------------------------------");
    }

    public static void main(String[] args) {
        // The whole command must come as a single argument.
        if (args.length != 1) {
            System.out.println("X No command given");
            System.exit(-1);
        }

        var tests = getTests();
        var succeeded = 0;
        var results = new ArrayList<String>(2 * tests.size());
        for (var test : tests) {
            header(test);
            var moves = new ArrayList<String>(1000);
            // The bare file name resolves relative to Main's package; the resources close in
            // reverse order, so the process is killed before the reader closes.
            try (var reader = new BufferedReader(new InputStreamReader(Main.class.getResourceAsStream(test)));
                 var m = new Main(args[0])) {
                String line;
                boolean ok = true;
                // ok is tested after readLine, so after a failure one more line is read but never
                // processed.
                while ((line = reader.readLine()) != null && ok) {
                    // A RuntimeException is not caught below, so a malformed line aborts every
                    // remaining test.
                    if (line.length() < 2) throw new RuntimeException("Invalid line \"" + line + "\" in test case \"" + test + "\"");
                    var in = line.substring(2);
                    String out;
                    // For example "A e2e4" expects the reply "!e2e4".
                    if (line.startsWith("A ")) {
                        // move is allowed
                        out = "!" + in;
                    } else if (line.startsWith("X ")) {
                        // move is not allowed
                        out = "!Move not allowed";
                    } else if (line.startsWith("I ")) {
                        // move has invalid format
                        out = "!Invalid move";
                    } else
                        throw new RuntimeException("Invalid line \"" + line + "\" in test case \"" + test + "\"");
                    var result = m.assertRun(in, out);
                    if (result.isPresent()) {
                        System.out.println("X " + result.get());
                        // moves.size() counts accepted moves before this one, since the current
                        // move is added only afterwards.
                        results.add(pad(test, 30, " .") + " FAILED after " + moves.size() + " moves");
                        if (!moves.isEmpty()) results.add("    " + String.join(" ", moves));
                        results.add("    " + result.get());
                        ok = false;
                    }
                    if (line.startsWith("A ")) moves.add(in);
                }
                if (ok) {
                    results.add(pad(test, 30, " .") + " SUCCEEDED after " + moves.size() + " moves");
                    ++succeeded;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        header("Summary: " + succeeded + " of " + tests.size() + " succeeded");
        results.forEach(System.out::println);
    }

    static ArrayList<String> getTests() {
        var result = new ArrayList<String>();
        try {
            // getResource("") gives this class's package directory; inside a jar a file system
            // must exist before Paths.get can open it, and an already open one is reused.
            var uri = Main.class.getResource("").toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Collections.emptyMap());
                } catch (FileSystemAlreadyExistsException ignored) {}
            }
            var myPath = Paths.get(uri);
            // Depth 1 lists only direct entries of the package directory, not subfolders.
            var walk = Files.walk(myPath, 1);
            for (var it = walk.iterator(); it.hasNext(); ) {
                var f = it.next();
                if (f.toString().endsWith(".txt"))
                    result.add(f.getFileName().toString());
            }
            walk.close();
        } catch (URISyntaxException | IOException e) {
            e.printStackTrace();
        }
        // Sorting gives a fixed test order regardless of how the directory is walked.
        result.sort(String::compareTo);
        return result;
    }

    @Override
    public void close() {
        // After destroying the process, the remaining stdout is drained until end of stream so its
        // last output still appears in the log.
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();

        while (stdout.hasNextLine()) System.out.println("O " + stdout.nextLine());
    }
}
