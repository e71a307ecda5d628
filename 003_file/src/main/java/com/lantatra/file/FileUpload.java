/*
 * Command-line client that uploads one local file to an HTTPS file gateway as a
 * multipart/form-data POST and logs the server's text reply. The second argument names the file
 * and also supplies the merchant ID sent in the query string, so both are derived together before
 * the file's existence is checked. The SSL setup matches FileDownload, pairing a trust manager
 * backed by the JVM default trust store with a hostname verifier that delegates to the prior
 * default. The request body is fully written and its stream closed before the reply is read.
 */
package com.lantatra.file;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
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

public class FileUpload {

    /**
     * Exit codes: 99 for a bad mode or file argument, 98 when the file is absent, 97 for a
     * rejected host argument, 96 when sending or reading fails.
     */
    public static void main(String[] args) throws Exception {
        HttpsURLConnection  urlc = null;
        URL		    url = null;
        byte		    buffer[]    = new byte[1024];
        // Starts positive so the copy loop below is entered at least once.
        int		    bytesRead   = 100;
        String	    lineEnd     = "\r\n";
        String	    twoHyphens  = "--";
        String	    boundary    = "---------------------------7d737331110542";

        BufferedReader	    br          = null;
        FileInputStream     fileInputStream = null;
        DataOutputStream    dos             = null;
        String              sCHANNEL        = "I";
        String              fileName        = null;
        String              sMERCHANTID     = null;
        String              sDomain         = null;
        String              sMODE           = null;
        String              line            = null;
        String              sApp            = "/merchant";
        File                file            = null;

        if (args.length < 2) {
            log("請輸入連線模式(Internet/Leased) 及 特店代號(加上.exp表示為例外檔案)");
            System.exit(99);
        }

        try {
            try {
                sMODE = args[0].toLowerCase();
            }
            catch (Exception e) {
                sMODE = "";
            }

            if (sMODE.trim().length() == 0) {
                log("請輸入連線模式(Internet/Leased) 及 特店代號(加上.exp表示為例外檔案)");
                System.exit(99);
            }

            if ("internet".equals(sMODE)) {
                sCHANNEL = "I";
                sDomain  = "filegate.example";
            }
            else if ("leased".equals(sMODE)) {
                sCHANNEL = "L";
                sDomain  = "172.26.26.224:8181";
            }
            else {
                log("請輸入連線模式(Internet/Leased) 及 特店代號(加上.exp表示為例外檔案)");
                System.exit(99);
            }

            try {
                fileName = args[1];
            }
            catch (Exception e) {
                fileName = "";
            }

            if (fileName.trim().length() == 0) {
                log("請輸入連線模式(Internet/Leased) 及 特店代號(加上.exp表示為例外檔案)");
                System.exit(99);
            }

            int pos = 0;

            // With no dot, the argument is the merchant ID and ".dat" is appended, so 1234567890
            // uploads 1234567890.dat. Otherwise the text before the first dot is the ID, so
            // 1234567890.exp uploads that file under ID 1234567890.
            if ((pos=fileName.indexOf(".")) < 0) {
                sMERCHANTID = fileName;
                fileName    = fileName + ".dat";
            }
            else {
                sMERCHANTID = fileName.substring(0, pos);
            }

            file = new File(fileName);
            if (!file.exists()) {
                log("檔案名稱["+fileName+"]不存在.");
                System.exit(98);
            }

            // Same host rules as the download client: no "http", "filegate" required for Internet
            // and forbidden for leased, and "filegatenew" or one exact host:port selects
            // /ecmerchant.
            if (args.length >= 3) {
                if (args[2].indexOf("http") >= 0) {
                    log("Domain-name/IP格式錯誤."+args[2]);
                    System.exit(97);
                }

                if (args[2].indexOf("filegate") < 0) {
                    if ("internet".equals(sMODE)) {
                        log("Internet使用者Domain-name格式錯誤."+args[2]);
                        System.exit(97);
                    }
                }
                else {
                    if ("leased".equals(sMODE)) {
                        log("專線使用者IP格式錯誤."+args[2]);
                        System.exit(97);
                    }
                }

                if (args[2].indexOf("filegatenew") >= 0) {
                    sApp = "/ecmerchant";
                }
                else if ("192.168.13.224:38181".equals(args[2])) {
                    sApp = "/ecmerchant";
                }

                sDomain = args[2];
            }

            Security.addProvider(new Provider());

            X509TrustManager  xtm  = new MyTrustManager();
            TrustManager[]    mytm = {xtm};

            SSLContext sslc = SSLContext.getInstance("SSL");
            sslc.init(null, mytm, null);
            SSLSocketFactory sslSocketFactory = sslc.getSocketFactory();
            // The verifier captures the previous default during construction, before this call
            // replaces it.
            HttpsURLConnection.setDefaultHostnameVerifier(new MyVerified());

            // The merchant ID travels only in the query string; the file name travels in the
            // multipart part header.
            url  = new URL("https://"+sDomain+sApp+"/FileTransfer?TEMPLATE=FileTransfer&PERFORM=UPLOAD&CHANNEL="+sCHANNEL+"&MERCHANTID="+sMERCHANTID);
            urlc = (HttpsURLConnection)url.openConnection();
            urlc.setSSLSocketFactory(sslSocketFactory);

	        urlc.setDoInput(true);
	        urlc.setDoOutput(true);
            urlc.setUseCaches(false);
	        urlc.setRequestMethod("POST");
	        urlc.setRequestProperty("Connection", "Keep-Alive");
	        urlc.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

            // Opening the output stream connects, so all request properties must already be set.
            dos = new DataOutputStream(urlc.getOutputStream());
            // Each delimiter line is two hyphens plus the boundary declared in Content-Type,
            // preceded here by a CRLF.
            dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""+fileName+"\"" );
            dos.writeBytes(lineEnd);
            dos.writeBytes("Content-Type: application/octet-stream");
            // A blank line ends the part headers; the raw file bytes follow unencoded.
            dos.writeBytes(lineEnd + lineEnd);

            fileInputStream = new FileInputStream(file);
            // The loop stops when read returns -1 at end of file.
            while (bytesRead > 0) {
        		if ((bytesRead=fileInputStream.read(buffer, 0, buffer.length)) > 0) {
                    dos.write(buffer, 0, bytesRead);
        		}
            }

            // The closing delimiter carries two trailing hyphens, marking the end of the multipart
            // body.
            dos.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);
            dos.writeBytes(lineEnd);
            dos.flush();
	    }
	    catch (Exception ex) {
            ex.printStackTrace();
            System.exit(96);
	    }
	    finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            if (dos != null) {
                dos.close();
            }
	    }

        try {
            // Reading the reply only after the body stream is closed completes the exchange; each
            // reply line becomes its own timestamped log entry.
            br = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
            while ((line = br.readLine()) != null) {
        		log(line);
            }
        }
	    catch (Exception ex) {
            ex.printStackTrace();
            System.exit(96);
	    }
	    finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (urlc != null) {
                    urlc.disconnect();
                }
            }
	        catch (Exception ex) {}
	    }
    }

    /**
     * Prints to standard output, prefixed with the program name and the local time in yyyyMMdd
     * HH:mm:ss form.
     */
    private static void log(String msg) {

        Date date = new Date();
        SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        System.out.println("FileUpload [" + sd.format(date) + "] " + msg);
    }

    private static class MyVerified implements HostnameVerifier {

        private final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        public boolean verify(String hostname, SSLSession session) {
            return defaultVerifier.verify(hostname, session);
        }
    }

    private static class MyTrustManager implements X509TrustManager {

        // 預設信任庫 (JVM default trust store) 的第一個 trust manager
        private final X509TrustManager defaultTrustManager;

        /**
         * A null KeyStore loads the JVM default trust store, and its first trust manager receives
         * every check.
         */
        MyTrustManager() throws Exception {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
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
