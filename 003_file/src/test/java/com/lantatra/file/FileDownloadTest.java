package com.lantatra.file;

import static filetransfer.Harness.assertExit;

import java.io.File;

import org.junit.Test;

import filetransfer.FileDownloadTests;

public class FileDownloadTest extends FileDownloadTests {
    @Test
    public void hostArgumentChoosesApplicationAndChannel() throws Exception {
        assertHostChoosesApplicationAndChannel("filegatenew.example");
    }

    @Test
    public void badHostsEndWith97() throws Exception {
        File dir = server.newFolder();
        assertExit(97, dir, "FileDownload", "Internet", "1234567890", "https://filegate.example");
        assertExit(97, dir, "FileDownload", "Internet", "1234567890", "filehub.example");
        assertExit(97, dir, "FileDownload", "Leased", "1234567890", "filegate.example");
    }
}
