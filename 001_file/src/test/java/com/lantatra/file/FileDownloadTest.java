package com.lantatra.file;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import filetransfer.FileDownloadTests;
import filetransfer.Harness;

public class FileDownloadTest extends FileDownloadTests {
    public FileDownloadTest() {
        super("filehub");
    }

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
}
