/*
 * Runs the shared FileUpload tests with filehub as the required host word.
 */
package com.lantatra.file;

import filetransfer.FileUploadTests;

public class FileUploadTest extends FileUploadTests {
    public FileUploadTest() {
        super("filehub");
    }
}
