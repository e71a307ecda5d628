/*
 * The tests that every part's FileUpload shares: each module's FileUploadTest extends this class and
 * names the word that its hosts must hold (filehub or filegate).
 */
package filetransfer;

import static filetransfer.Harness.assertExit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;

public abstract class FileUploadTests {
    @ClassRule
    public static Harness server = new Harness();
    private final String hostWord;

    protected FileUploadTests(String hostWord) {
        this.hostWord = hostWord;
    }

    /**
     * Writes NAME in a new folder, runs FileUpload Internet ARGUMENT there, and asserts that the
     * program ends with 0, logs the server's reply and that the server saved the file for merchant
     * 1234567890.
     */
    private static void assertUploads(String argument, String name) throws Exception {
        File dir = server.newFolder();
        Files.write(new File(dir, name).toPath(), (name + " \u0000\r\n\u00ff").getBytes(StandardCharsets.ISO_8859_1));
        Harness.Run run = Harness.run(dir, "FileUpload", "Internet", argument);
        assertEquals(run.output, 0, run.exit);
        assertTrue(run.output, run.output.contains("SAVED " + name + " FOR MERCHANT 1234567890"));
        server.assertSameFiles("1234567890", dir, name);
    }

    /** A new folder that holds 1234567890.dat, for runs that must get past the file check. */
    protected static File folderWithFile() throws Exception {
        File dir = server.newFolder();
        Files.write(new File(dir, "1234567890.dat").toPath(), new byte[] { 1 });
        return dir;
    }

    @Test
    public void uploadsTheMerchantFile() throws Exception {
        assertUploads("1234567890", "1234567890.dat");
    }

    @Test
    public void exceptionFileKeepsItsName() throws Exception {
        assertUploads("1234567890.exp", "1234567890.exp");
    }

    @Test
    public void missingFileEndsWith98() throws Exception {
        assertExit(98, server.newFolder(), "FileUpload", "Internet", "1234567890");
    }

    @Test
    public void badArgumentsAndHostsAreRefused() throws Exception {
        File dir = folderWithFile();
        assertExit(99, dir, "FileUpload", "Internet");
        assertExit(99, dir, "FileUpload", "Modem", "1234567890");
        Harness.assertBadHostsEndWith97(dir, "FileUpload", hostWord);
    }

    /** An untrusted certificate saves nothing; "./" leaves no merchant id, which the server refuses. */
    @Test
    public void failedTransfersEndWith96() throws Exception {
        File dir = server.newFolder();
        Files.write(new File(dir, "2222222222.dat").toPath(), new byte[] { 1 });
        assertEquals(96, Harness.run(dir, false, "FileUpload", "Internet", "2222222222").exit);
        assertEquals(0, server.merchant("2222222222").list().length);
        assertExit(96, dir, "FileUpload", "Internet", "./2222222222.dat");
    }
}
