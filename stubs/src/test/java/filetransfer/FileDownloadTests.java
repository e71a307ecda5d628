/*
 * The tests that every part's FileDownload shares: each module's FileDownloadTest extends this
 * class, names the word that its hosts must hold (filehub or filegate) and adds its own part's rules.
 */
package filetransfer;

import static filetransfer.Harness.assertExit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public abstract class FileDownloadTests {
    @ClassRule
    public static Harness server = new Harness();
    private static String[] files;
    private final String hostWord;

    protected FileDownloadTests(String hostWord) {
        this.hostWord = hostWord;
    }

    @BeforeClass
    public static void merchantFiles() throws Exception {
        files = server.merchantFiles();
    }

    /**
     * Asserts that HOST as third argument makes the query go to /ecmerchant, and that Leased mode
     * with localhost sends CHANNEL=L and still saves every file.
     */
    protected static void assertHostChoosesApplicationAndChannel(String host) throws Exception {
        assertExit(0, server.newFolder(), "FileDownload", "Internet", "1234567890", host);
        assertTrue(server.log(), server.log().contains("POST /ecmerchant/FileTransfer?TEMPLATE=FileQuery&PERFORM=FILE-QUERY&CHANNEL=I&"));
        File dir = server.newFolder();
        assertExit(0, dir, "FileDownload", "leased", "1234567890", "localhost");
        assertTrue(server.log(), server.log().contains("POST /merchant/FileTransfer?TEMPLATE=FileTransfer&PERFORM=DOWNLOAD&CHANNEL=L&"));
        server.assertSameFiles("1234567890", dir, files);
    }

    @Test
    public void downloadsEveryListedFile() throws Exception {
        File dir = server.newFolder();
        assertExit(0, dir, "FileDownload", "Internet", "1234567890");
        server.assertSameFiles("1234567890", dir, files);
    }

    @Test
    public void badArgumentsEndWith99() throws Exception {
        File dir = server.newFolder();
        assertExit(99, dir, "FileDownload", "Internet");
        assertExit(99, dir, "FileDownload", "Modem", "1234567890");
        assertExit(99, dir, "FileDownload", "Internet", "123456789");
    }

    @Test
    public void badHostsEndWith97() throws Exception {
        Harness.assertBadHostsEndWith97(server.newFolder(), "FileDownload", hostWord);
    }

    @Test
    public void untrustedCertificateEndsWith96() throws Exception {
        File dir = server.newFolder();
        assertEquals(96, Harness.run(dir, false, "FileDownload", "Internet", "1234567890").exit);
        assertEquals(0, dir.list().length);
    }
}
