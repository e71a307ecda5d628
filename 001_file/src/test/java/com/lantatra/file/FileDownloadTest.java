/*
 * Runs the shared FileDownload tests with filehub as the host word, and checks that host
 * filehubnew.example sends the query to /ecmerchant.
 */
package com.lantatra.file;

import org.junit.Test;

import filetransfer.FileDownloadTests;

public class FileDownloadTest extends FileDownloadTests {
    public FileDownloadTest() {
        super("filehub");
    }

    @Test
    public void hostArgumentChoosesApplicationAndChannel() throws Exception {
        assertHostChoosesApplicationAndChannel("filehubnew.example");
    }
}
