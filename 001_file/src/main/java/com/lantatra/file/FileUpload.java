/*
 * Command-line client that uploads one local file to a file service over HTTPS as a multipart POST
 * and logs the server's reply line by line. main takes the merchant id and file name from the
 * second argument and confirms the file exists. It then applies the mode and host rules and builds
 * a socket factory whose trust and hostname checks delegate to the platform defaults. The whole
 * body is written and its stream closed in the first try block before the second block reads the
 * reply.
 */
package com.lantatra.file;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Uploads one file as a multipart POST and logs each line of the server's reply. Exits with 99 on
 * bad arguments, 98 when the file is missing, 97 on a bad host and 96 on any failure while
 * sending or reading the reply.
 */
public class FileUpload {
    public static void main(String args[]) throws Exception {   
        HttpsURLConnection urlc     = null;
        URL url                     = null;
        byte[] buffer               = new byte[1024];
        // Starts positive so the copy loop below runs at least once; the starting value itself is
        // never written.
        int bytesRead               = 100;
        String lineEnd              = "\r\n";
        String twoHyphens           = "--";
        // The header declares the boundary bare. In the body each delimiter prefixes it with two
        // hyphens, and the closing delimiter also ends with two.
        String boundary             =  "---------------------------7d737331110542";
        BufferedReader br           = null;
        FileInputStream fileInputStream = null;
        DataOutputStream dos        = null;
        String sCHANNEL             = "I";
        String fileName             = null;
        String sMERCHANTID          = null;
        String sDomain              = null;
        String sMODE                = null;
        String line                 = null;
        String sApp                 = "/merchant";
        File file                   = null;
        
        if (args.length < 2) {
            log("請輸入連線模式(Internet/Leased) 及 特店代號(加上.exp表示為例外檔案)");
            System.exit(99);
        }
        
        try {
            // 連線模式:Internet/Leased
            try {
                sMODE = args[0].toLowerCase();
            }
            catch(Exception ex) {
                sMODE = "";
            }
        
            if (sMODE.trim().length() == 0) {
                log("請輸入連線模式(Internet/Leased) 及 特店代號(加上.exp表示為例外檔案)");
                System.exit(99);
            }

            if ("internet".equals(sMODE)) {
                sCHANNEL = "I";
                sDomain = "filehub.example";
            }
            else if ("leased".equals(sMODE)) {
                sCHANNEL = "L";
                sDomain = "172.26.26.224:8181";
            }
            else {
                log("請輸入連線模式(Internet/Leased) 及 特店代號(加上.exp表示為例外檔案)");
                System.exit(99);
            }
        
            // 特店代號:merchantid
            try {
                // The second argument is a file name, and its text before the first dot is used as
                // the merchant id.
                fileName = args[1];
            }
            catch(Exception ex) {
                fileName = "";
            }
        
            if (fileName.trim().length() == 0) {
                log("請輸入連線模式(Internet/Leased) 及 特店代號(加上.exp表示為例外檔案)");
                System.exit(99);
            }
        
            int pos   = 0;
            // Without a dot, the argument is the merchant id and .dat is appended, so 1234567890
            // uploads 1234567890.dat. With a dot, 1234567890.exp uploads that file under merchant
            // 1234567890. Because the first dot decides, ./x.dat gives an empty id.
            if ( (pos=fileName.indexOf(".")) < 0 ) {
                sMERCHANTID = fileName;
                fileName = fileName + ".dat";
            }
            else
                sMERCHANTID = fileName.substring(0, pos);
            
            file = new File(fileName);
            
            if (!file.exists()) {
                log("檔案名稱[" + fileName + "]不存在.");
                System.exit(98);
            }
            
            // An override containing http is rejected. In internet mode it must contain filehub,
            // and in leased mode it must not. A host containing filehubnew, or one exact host and
            // port, switches the path to /ecmerchant.
            if (args.length >= 3) {
                if (args[2].indexOf("http") >= 0) {
                    log( "Domain-name/IP格式錯誤." + args[2]);
                    System.exit(97);
                }
            
                if (args[2].indexOf("filehub") < 0) {
                    if ("internet".equals(sMODE)) {
                        log( "Internet使用者Domain-name格式錯誤." + args[2]);
                        System.exit(97);
                    }
                }
                else {
                    if ("leased".equals(sMODE)) {
                        log( "專線使用者IP格式錯誤." + args[2]);
                        System.exit(97);
                    }
                }
                if (args[2].indexOf("filehubnew") >= 0 ) {
                    sApp = "/ecmerchant";
                }
                else if ("192.168.13.224:38181".equals(args[2])) {
                    sApp = "/ecmerchant";
                }
                sDomain = args[2];
            }
            
            // Registers the imported provider so that SSLContext.getInstance("SSL") below can
            // resolve against it.
            Security.addProvider(new Provider());
            X509TrustManager xtm = new MyTrustManager();

            TrustManager[] mytm = new TrustManager[1];
            mytm[0] = xtm;

            SSLContext sslc = SSLContext.getInstance("SSL");
            // A null key-manager array means no client certificate is offered, and a null
            // SecureRandom lets the platform choose one.
            sslc.init(null, mytm, null);

            SSLSocketFactory sslSocketFactory = sslc.getSocketFactory();
                    
            // The merchant id travels in the query string, while the file name travels only in the
            // multipart part header below.
            url = new URL("https://" + sDomain + sApp + "/FileTransfer?" +
                          "TEMPLATE=FileTransfer&" +
                          "PERFORM=UPLOAD&" +
                          "CHANNEL=" + sCHANNEL + "&" +
                          "MERCHANTID=" + sMERCHANTID);
                   
            urlc = (HttpsURLConnection) url.openConnection();
        
            urlc.setSSLSocketFactory(sslSocketFactory);
            urlc.setHostnameVerifier(new MyVerified());
            urlc.setDoInput(true);
            urlc.setDoOutput(true);
            urlc.setUseCaches(false);
            urlc.setRequestMethod("POST");
            urlc.setRequestProperty("Connection", "Keep-Alive");
            urlc.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        
            // getOutputStream opens the connection, so every request property must already be set
            // above.
            dos = new DataOutputStream(urlc.getOutputStream());
            // The body starts with CRLF and the opening delimiter, then the part headers and a
            // blank line; the file bytes follow. writeBytes keeps only the low eight bits of each
            // character, so header text is sent as single bytes.
            dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"");
            dos.writeBytes(lineEnd);
            dos.writeBytes("Content-Type: application/octet-stream");
            dos.writeBytes(lineEnd + lineEnd);
        
            fileInputStream = new FileInputStream(file);
        
            // read returns -1 at end of file, which ends the loop, and a 0-byte read ends it too.
            while (bytesRead > 0) {
                if ( (bytesRead=fileInputStream.read(buffer, 0, buffer.length)) > 0 )
                    dos.write(buffer, 0, bytesRead);
            }
            // Closing delimiter: CRLF, two hyphens, the boundary, two more hyphens, then two
            // CRLFs.
            dos.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd + lineEnd);
            dos.flush();
        }
        catch(Exception ex) {
            ex.printStackTrace();
            System.exit(96);
        }
        finally {
            // Closes both streams even after a failure. An exception from close here is not caught
            // and ends main with that exception.
            if (fileInputStream != null) 
                fileInputStream.close();
            
            if (dos != null) 
                dos.close();
        }
        
        // The reply is read only after the request stream is closed. Errors here, such as an
        // error status from the server, are printed and end the process with 96.
        try {
            br = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
            
            // Each reply line is logged on its own, so a multi-line reply gets a timestamp per
            // line.
            while( (line=br.readLine()) != null)
                log(line);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            System.exit(96);
        }
        finally {
            // Errors while closing are ignored once the reply has been logged.
            try {
                if (br != null)
                    br.close();
                
                if (urlc != null) 
                   urlc.disconnect();
            }
            catch(Exception ex) {
            }
        }  
    }
    
    /**
     * Prefixes each message with the program name and the local time to the second, on standard
     * output.
     */
    private static void log( String msg ) {
        Date date           = new Date();
        SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

        System.out.println("FileUpload [" + sd.format(date) + "] " + msg);
    }

    /**
     * Defers each check to the default hostname verifier of HttpsURLConnection, looked up at every
     * call.
     */
    private static class MyVerified implements HostnameVerifier {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * Wraps the first X509TrustManager from the default factory's default trust store and passes
     * all three methods straight through. Construction throws GeneralSecurityException when none
     * is offered.
     */
    private static class MyTrustManager implements X509TrustManager {
        private final X509TrustManager defaultTrustManager;

        MyTrustManager() throws GeneralSecurityException {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager found = null;
            TrustManager[] tms = tmf.getTrustManagers();
            for (int i = 0; i < tms.length && found == null; i++) {
                if (tms[i] instanceof X509TrustManager)
                    found = (X509TrustManager) tms[i];
            }
            if (found == null)
                throw new GeneralSecurityException("No X509TrustManager available");
            defaultTrustManager = found;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager.checkServerTrusted(chain, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }
    }   
}
