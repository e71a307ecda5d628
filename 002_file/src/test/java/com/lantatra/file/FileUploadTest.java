/*
 * Runs the shared FileUpload tests with filegate as the host word, and adds that
 * filegate-new.example in Internet mode and localhost in Leased mode end with 97.
 */
package com.lantatra.file;

import static filetransfer.Harness.assertExit;

import java.io.File;

import org.junit.Test;

import filetransfer.FileUploadTests;

public class FileUploadTest extends FileUploadTests {
    public FileUploadTest() {
        super("filegate");
    }

    @Test
    public void hostsOutsideTheListEndWith97() throws Exception {
        File dir = folderWithFile();
        assertExit(97, dir, "FileUpload", "Internet", "1234567890", "filegate-new.example");
        assertExit(97, dir, "FileUpload", "Leased", "1234567890", "localhost");
    }
}
