package com.lantatra.file;

import static filetransfer.Harness.assertExit;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import filetransfer.FileDownloadTests;
import filetransfer.Harness;

public class FileDownloadTest extends FileDownloadTests {
    @Test
    public void hostArgumentChoosesApplicationAndChannel() throws Exception {
        assertHostChoosesApplicationAndChannel("filehubnew.example");
    }

    @Test
    public void untrustedCertificateEndsWith96() throws Exception {
        File dir = server.newFolder();
        assertEquals(96, Harness.run(dir, false, "FileDownload", "Internet", "1234567890").exit);
        assertEquals(0, dir.list().length);
    }

    @Test
    public void badHostsEndWith97() throws Exception {
        File dir = server.newFolder();
        assertExit(97, dir, "FileDownload", "Internet", "1234567890", "https://filehub.example");
        assertExit(97, dir, "FileDownload", "Internet", "1234567890", "localhost");
        assertExit(97, dir, "FileDownload", "Leased", "1234567890", "filehub.example");
    }
}
