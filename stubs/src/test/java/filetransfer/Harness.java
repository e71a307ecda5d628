/*
 * Test helper for the numbered parts: a class rule that starts the stand-in FileTransferServer on a
 * new folder, and runs a program as the README runs it, each in a java process of its own (the
 * programs end in System.exit). Tests run in their module's folder, so the repository is its parent.
 */
package filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

public final class Harness extends ExternalResource {
    private static final File MODULE = new File(System.getProperty("user.dir")).getAbsoluteFile();
    private static final File REPO = MODULE.getParentFile();
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    private static final String STUBS = new File(REPO, "stubs").getPath();

    private final TemporaryFolder tmp = new TemporaryFolder();
    private File folder;
    private File log;
    private Process server;

    /** Starts the server at port 443 on a new folder, and waits until it serves. */
    @Override
    protected void before() throws Throwable {
        tmp.create();
        folder = tmp.newFolder("server");
        log = tmp.newFile("server.log");
        server = new ProcessBuilder(JAVA, "-Dstub.keystore=" + STUBS + "/stub.p12",
                                    "-cp", STUBS + "/target/classes:" + STUBS + "/target/lib/*",
                                    "filetransfer.FileTransferServer", folder.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        long deadline = System.currentTimeMillis() + 60_000;
        while (!log().contains("FileTransferServer serving")) {
            if (!server.isAlive() || System.currentTimeMillis() > deadline)
                throw new IllegalStateException("server did not start:\n" + log());
            Thread.sleep(100);
        }
    }

    @Override
    protected void after() {
        server.destroy();
        try {
            server.waitFor(30, TimeUnit.SECONDS);
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        tmp.delete();
    }

    /** Merchant ID's folder on the server, where its files are listed, sent and saved. */
    public File merchant(String id) {
        File dir = new File(folder, id);
        dir.mkdirs();
        return dir;
    }

    /** Puts two files of merchant 1234567890 on the server, and returns their names. */
    public String[] merchantFiles() throws IOException {
        Files.write(new File(merchant("1234567890"), "1234567890_a.txt").toPath(), "first file\n".getBytes());
        Files.write(new File(merchant("1234567890"), "1234567890_b.bin").toPath(), new byte[] { 0, 1, 2, (byte) 0xff, 10, 13 });
        return new String[] { "1234567890_a.txt", "1234567890_b.bin" };
    }

    /** Asserts that each named file stands in DIR with the bytes of merchant ID's file on the server. */
    public void assertSameFiles(String id, File dir, String... names) throws IOException {
        for (String name : names)
            assertArrayEquals(name, Files.readAllBytes(new File(merchant(id), name).toPath()),
                              Files.readAllBytes(new File(dir, name).toPath()));
    }

    /** A new empty folder to run a program in. */
    public File newFolder() throws IOException {
        return tmp.newFolder();
    }

    /** What the server printed so far, one line a request among them. */
    public String log() throws IOException {
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    /** A finished run of a program: its exit code and what it printed. */
    public static final class Run {
        public final int exit;
        public final String output;

        Run(int exit, String output) {
            this.exit = exit;
            this.output = output;
        }
    }

    /** Runs this module's PROGRAM in DIR with the README's settings: hosts file and trust store. */
    public static Run run(File dir, String program, String... args) throws Exception {
        return run(dir, true, program, args);
    }

    /** Runs this module's PROGRAM in DIR as run does, and asserts that it ends with CODE. */
    public static void assertExit(int code, File dir, String program, String... args) throws Exception {
        Run run = run(dir, program, args);
        assertEquals(run.output, code, run.exit);
    }

    /**
     * Asserts that PROGRAM, run for merchant 1234567890 in DIR, ends with 97 for a HOST that holds
     * http, for an Internet host without HOSTWORD and for a Leased host with it.
     */
    public static void assertBadHostsEndWith97(File dir, String program, String hostWord) throws Exception {
        assertExit(97, dir, program, "Internet", "1234567890", "https://" + hostWord + ".example");
        assertExit(97, dir, program, "Internet", "1234567890", "localhost");
        assertExit(97, dir, program, "Leased", "1234567890", hostWord + ".example");
    }

    /** As run, with the trust-store setting left out when TRUSTED is false. */
    public static Run run(File dir, boolean trusted, String program, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-Djdk.net.hosts.file=" + STUBS + "/hosts"));
        if (trusted)
            command.addAll(Arrays.asList("-Djavax.net.ssl.trustStore=" + STUBS + "/stub.p12",
                                         "-Djavax.net.ssl.trustStorePassword=changeit"));
        command.addAll(Arrays.asList("-cp", MODULE + "/target/classes:" + STUBS + "/target/classes",
                                     "com.lantatra.file." + program));
        command.addAll(Arrays.asList(args));
        File output = File.createTempFile("program", ".log");
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(output).start();
        if (!process.waitFor(60, TimeUnit.SECONDS))
            process.destroyForcibly().waitFor();
        Run run = new Run(process.exitValue(), new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
        output.delete();
        return run;
    }
}
