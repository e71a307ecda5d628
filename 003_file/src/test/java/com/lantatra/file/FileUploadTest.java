package com.lantatra.file;

import static filetransfer.Harness.assertExit;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;

import filetransfer.Harness;

public class FileUploadTest {
    @ClassRule
    public static Harness server = new Harness();

    @Test
    public void uploadsTheMerchantFile() throws Exception {
        server.assertUploads("1234567890", "1234567890.dat");
    }

    @Test
    public void exceptionFileKeepsItsName() throws Exception {
        server.assertUploads("1234567890.exp", "1234567890.exp");
    }

    @Test
    public void missingFileEndsWith98() throws Exception {
        assertExit(98, server.newFolder(), "FileUpload", "Internet", "1234567890");
    }

    @Test
    public void badArgumentsAndHostsAreRefused() throws Exception {
        File dir = server.newFolder();
        Files.write(new File(dir, "1234567890.dat").toPath(), new byte[] { 1 });
        assertExit(99, dir, "FileUpload", "Internet");
        assertExit(99, dir, "FileUpload", "Modem", "1234567890");
        assertExit(97, dir, "FileUpload", "Internet", "1234567890", "https://filegate.example");
        assertExit(97, dir, "FileUpload", "Internet", "1234567890", "localhost");
        assertExit(97, dir, "FileUpload", "Leased", "1234567890", "filegate.example");
    }
}
