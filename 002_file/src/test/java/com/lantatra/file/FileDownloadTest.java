/*
 * Runs the shared FileDownload tests with filehub as the host word, and adds this module's own
 * exit codes and a listing too long for one read.
 */
package com.lantatra.file;

import static filetransfer.Harness.assertExit;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import filetransfer.FileDownloadTests;

public class FileDownloadTest extends FileDownloadTests {
    public FileDownloadTest() {
        super("filehub");
    }

    @Test
    public void emptyListEndsWith96() throws Exception {
        // Merchant 0000000000 has no folder on the server, so the listing is empty and the program
        // must end with 96.
        assertExit(96, server.newFolder(), "FileDownload", "Internet", "0000000000");
    }

    @Test
    public void fileNamedWithoutTheMerchantIdEndsWith97() throws Exception {
        // The merchant's only file lacks the 9999999999 prefix, so the program must end with 97
        // and the run folder must stay empty.
        Files.write(new File(server.merchant("9999999999"), "other.txt").toPath(), new byte[] { 1 });
        File dir = server.newFolder();
        assertExit(97, dir, "FileDownload", "Internet", "9999999999");
        assertEquals(0, dir.list().length);
    }

    @Test
    public void hostsOutsideTheListEndWith97() throws Exception {
        File dir = server.newFolder();
        // Here even filehubnew.example is refused in Internet mode, and localhost is refused in
        // Leased mode.
        assertExit(97, dir, "FileDownload", "Internet", "1234567890", "filehubnew.example");
        assertExit(97, dir, "FileDownload", "Leased", "1234567890", "localhost");
    }

    /** The list of these 20 names runs past one 4096-byte read, and each name still arrives whole. */
    @Test
    public void longListKeepsEveryName() throws Exception {
        String[] names = new String[20];
        for (int i = 0; i < names.length; i++) {
            // Each name has 11 + 200 + 4 = 215 characters, and FILENAME="", " SIZE=1" and a
            // newline bring each listing line to 234 bytes, so 20 lines make 4680 bytes.
            names[i] = String.format("1234567899_%0200d.txt", i);
            Files.write(new File(server.merchant("1234567899"), names[i]).toPath(), new byte[] { (byte) i });
        }
        File dir = server.newFolder();
        assertExit(0, dir, "FileDownload", "Internet", "1234567899");
        server.assertSameFiles("1234567899", dir, names);
    }
}
