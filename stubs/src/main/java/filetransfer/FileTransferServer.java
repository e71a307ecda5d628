/*
 * Stand-in for the merchant file server that the six programs talk to: the FileTransfer servlet
 * under /merchant and /ecmerchant, served over HTTPS by embedded Tomcat on 127.0.0.1. It serves
 * one folder: the files of merchant M are the files in FOLDER/M/.
 *
 *   PERFORM=FILE-QUERY           lists FOLDER/M/, one line a file: FILENAME="F" SIZE=N
 *   PERFORM=DOWNLOAD&FILENAME=F  sends FOLDER/M/F as application/octet-stream
 *   PERFORM=UPLOAD               saves the multipart part "file" as FOLDER/M/<its name>
 *
 * Usage: java -cp 'stubs/target/classes:stubs/target/lib/*' filetransfer.FileTransferServer FOLDER [PORT]
 * The port is 443 by default; the key pair is stubs/stub.p12 (see the README), or the file named
 * by -Dstub.keystore.
 */
package filetransfer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

public class FileTransferServer {
    static final String KEYSTORE_PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: FileTransferServer FOLDER [PORT]");
            System.exit(2);
        }
        File folder = new File(args[0]).getAbsoluteFile();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        File keystore = new File(System.getProperty("stub.keystore", "stubs/stub.p12")).getAbsoluteFile();

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("filetransfer").toString());

        Connector connector = new Connector();
        connector.setPort(port);
        connector.setProperty("address", "127.0.0.1");
        // 002_file's FileDownload sends VERSION=FD-JavaApi_v1.2|Internet|TLSv1.2 unencoded.
        connector.setProperty("relaxedQueryChars", "|");
        connector.setScheme("https");
        connector.setSecure(true);
        connector.setProperty("SSLEnabled", "true");
        SSLHostConfig ssl = new SSLHostConfig();
        SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(ssl, SSLHostConfigCertificate.Type.RSA);
        certificate.setCertificateKeystoreFile(keystore.getPath());
        certificate.setCertificateKeystorePassword(KEYSTORE_PASSWORD);
        certificate.setCertificateKeystoreType("PKCS12");
        ssl.addCertificate(certificate);
        connector.addSslHostConfig(ssl);
        tomcat.setConnector(connector);

        for (String app : new String[] { "/merchant", "/ecmerchant" }) {
            Context context = tomcat.addContext(app, null);
            Tomcat.addServlet(context, "FileTransfer", new FileTransfer(folder))
                  .setMultipartConfigElement(new MultipartConfigElement(""));
            context.addServletMappingDecoded("/FileTransfer", "FileTransfer");
        }
        tomcat.start();
        System.out.println("FileTransferServer serving " + folder + " on https://127.0.0.1:" + port);
        tomcat.getServer().await();
    }

    static class FileTransfer extends HttpServlet {
        private static final long serialVersionUID = 1L;
        private final File folder;

        FileTransfer(File folder) {
            this.folder = folder;
        }

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            System.out.println("FileTransferServer " + request.getMethod() + " " + request.getRequestURI() + "?" + request.getQueryString());
            String merchant = request.getParameter("MERCHANTID");
            String perform = request.getParameter("PERFORM");
            if (merchant == null || merchant.isEmpty() || perform == null) {
                text(response, HttpServletResponse.SC_BAD_REQUEST, "ERROR: MERCHANTID and PERFORM are required");
                return;
            }
            File dir = new File(folder, new File(merchant).getName());
            switch (perform) {
                case "FILE-QUERY":
                    query(dir, response);
                    break;
                case "DOWNLOAD":
                    download(dir, request.getParameter("FILENAME"), response);
                    break;
                case "UPLOAD":
                    upload(dir, request, response);
                    break;
                default:
                    text(response, HttpServletResponse.SC_BAD_REQUEST, "ERROR: unknown PERFORM " + perform);
            }
        }

        private void query(File dir, HttpServletResponse response) throws IOException {
            File[] files = dir.listFiles(File::isFile);
            if (files == null || files.length == 0) {
                text(response, HttpServletResponse.SC_OK, "NO FILE FOR MERCHANT " + dir.getName());
                return;
            }
            Arrays.sort(files);
            StringBuilder list = new StringBuilder();
            for (File file : files)
                list.append("FILENAME=\"").append(file.getName()).append("\" SIZE=").append(file.length()).append('\n');
            text(response, HttpServletResponse.SC_OK, list.toString());
        }

        private void download(File dir, String name, HttpServletResponse response) throws IOException {
            File file = name == null ? null : new File(dir, new File(name).getName());
            if (file == null || !file.isFile()) {
                text(response, HttpServletResponse.SC_NOT_FOUND, "ERROR: no file " + name + " for merchant " + dir.getName());
                return;
            }
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", "attachment; filename=" + file.getName());
            response.setContentLengthLong(file.length());
            Files.copy(file.toPath(), response.getOutputStream());
        }

        private void upload(File dir, HttpServletRequest request, HttpServletResponse response) throws IOException {
            Part part;
            try {
                part = request.getPart("file");
            }
            catch (Exception ex) {
                part = null;
            }
            if (part == null || part.getSubmittedFileName() == null) {
                text(response, HttpServletResponse.SC_BAD_REQUEST, "ERROR: no multipart part named file");
                return;
            }
            String name = new File(part.getSubmittedFileName().replace('\\', '/')).getName();
            dir.mkdirs();
            File target = new File(dir, name);
            try (InputStream in = part.getInputStream()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            text(response, HttpServletResponse.SC_OK, "SAVED " + name + " FOR MERCHANT " + dir.getName() + " (" + target.length() + " bytes)");
        }

        private static void text(HttpServletResponse response, int status, String message) throws IOException {
            response.setStatus(status);
            response.setContentType("text/plain");
            response.setCharacterEncoding("Big5");
            PrintWriter out = response.getWriter();
            out.println(message);
        }
    }
}
