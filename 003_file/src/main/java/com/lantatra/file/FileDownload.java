/*
 * Command-line client that asks an HTTPS file gateway for a merchant's pending files and then
 * downloads each one into the working directory. main checks the mode, a ten-character merchant ID
 * and an optional host, then builds an SSL socket factory backed by the JVM default trust store.
 * It stores that factory in a static field, which connectServer applies to every connection. The
 * first connectServer call posts a file query, and its text reply goes into the shared responseMsg
 * buffer, which getAttribute scans for file names. Each name then drives a second POST whose
 * octet-stream reply is written to disk.
 */
package com.lantatra.file;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class FileDownload {

    /**
     * Must be set in main before connectServer runs, because each connection takes its socket
     * factory from here.
     */
    private static SSLSocketFactory    sslSocketFactory = null;
    /**
     * Shared across calls: connectServer clears it on every call and refills it only for non-file
     * replies, so main reads it right after the query call, before the download calls overwrite
     * it.
     */
    private static StringBuffer        responseMsg      = new StringBuffer();

    /**
     * Posts to urlString without writing a body and branches on the reply's Content-Type. An
     * octet-stream reply is saved to a file and yields 0, or 9 if saving fails. Any other reply is
     * read as text into responseMsg and yields 1, or 8 if reading fails. The download flag only
     * adds a multipart Content-Type header.
     */
    private static int connectServer(String urlString, boolean download) throws Exception {
        String   lineEnd        = "\r\n";
        String   twoHyphens     = "--";
        String   boundary       = "---------------------------7d737331110542";

        URL                url         = null;
        HttpsURLConnection urlc        = null;
        byte[]             buffer      = new byte[4096];
        int                rtnCode     = 0;

        DataOutputStream   dos         = null;
        DataInputStream    dis         = null;
        String             fileName    = null;
        String             sHEADER     = null;
        String             string      = null;
        BufferedReader     br          = null;
        long               len         = 0;

        url  = new URL(urlString);
        urlc = (HttpsURLConnection)url.openConnection();
        urlc.setSSLSocketFactory(sslSocketFactory);
        urlc.setDoInput(true);
        urlc.setDoOutput(true);
        urlc.setUseCaches(false);
        urlc.setRequestMethod("POST");
        urlc.setRequestProperty("Connection", "Keep-Alive");
        if (download) {
            urlc.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        }

        // Asking for the content type opens the connection and sends the request, so every request
        // property has to be set above this line.
        sHEADER = urlc.getContentType();
        responseMsg.setLength(0); // Empty-it.

        // Only this exact type, compared without case, counts as a file; a type carrying
        // parameters such as a charset falls to the text branch.
        if ("application/octet-stream".equalsIgnoreCase(sHEADER)) {
             sHEADER = urlc.getHeaderField("Content-Disposition");
             int pos = 0;

             // pos+9 skips the nine characters of "filename=", so a header ending in
             // filename=A.txt yields A.txt.
             if ((pos=sHEADER.lastIndexOf("filename=")) > 0) {
                 fileName = sHEADER.substring(pos+9);
                 // 只保留最後一段路徑, 檔案一律存於工作目錄
                 fileName = new File(fileName).getName();
             }

             try {
                 dis = new DataInputStream(urlc.getInputStream());
                 dos = new DataOutputStream(new FileOutputStream(fileName));
                 len = 0L;
                 int bytesRead = 0;
                 // read returns -1 at end of stream, which ends the loop; len totals the bytes
                 // written for the log line.
                 while ((bytesRead = dis.read(buffer, 0, buffer.length)) > 0) {
                     len += bytesRead;
                     dos.write(buffer, 0, bytesRead);
                 }
                 dos.flush();
                 rtnCode = 0;
                 log("檔案下載["+fileName+"]("+len+" 位元組) 執行成功.");
             }
             catch (Exception ex) {
                 log("下載檔案失敗:" + ex.getMessage());
                 ex.printStackTrace();
                 rtnCode = 9;
             }
             finally {
                 if (dis != null) {
                     dis.close();
                 }
                 if (dos != null) {
                     dos.close();
                 }
             }
        }
        else {
             try {
                 br = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
                 while ((string = br.readLine()) != null) {
                     // readLine drops line endings, so each line is re-terminated with a newline
                     // to keep the buffer's line breaks.
                     responseMsg.append(string + "\n");
                 }
                 log("主機回覆訊息:\n" + responseMsg.toString());
                 rtnCode = 1;
             }
             catch (Exception ex) {
                 log("接收主機回覆訊息錯誤:" + ex.getMessage());
                 ex.printStackTrace();
                 rtnCode = 8;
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

        return rtnCode;
    }

    /**
     * Collects every quoted value that follows FILENAME= in the reply text, in order of
     * appearance; an empty list means no names were found and main downloads nothing.
     */
    private static List getAttribute(String xmlString) throws Exception {
        String     name     = "FILENAME=";
        int        beginPos = 0;
        int        endPos   = 0;
        List       list     = new ArrayList();

        while ((beginPos=xmlString.indexOf(name, beginPos)) >= 0) {
            // Skips FILENAME= plus one more character, the opening quote. For FILENAME="A.txt"
            // followed by a space, the start lands on A and the search below stops at the
            // quote-space pair, giving A.txt. beginPos always moves forward here, so the loop ends
            // even when no closing pair exists and nothing is added.
            beginPos += (name.trim().length() + 1);
            if ((endPos=xmlString.indexOf("\" ", beginPos)) >= 0) {
                list.add(xmlString.substring(beginPos, endPos));
            }
       }

       return list;
    }

    /**
     * Exit codes: 99 for a bad mode or merchant ID, 97 for a rejected host argument, 96 when setup
     * or the query fails or the query reply is neither text nor a saved file.
     */
    public static void main(String[] args) throws Exception {
        int             rtnCode      = 0;
        List            list         = null;
        String          sMODE        = null;
        String          fileName     = null;
        String          sMERCHANTID  = null;
        String          sDomain      = null;
        String          sCHANNEL     = null;
        String          sApp         = "/merchant";

        if (args.length < 2) {
            log("請輸入連線模式(Internet/Leased) 及 特店代號");
            System.exit(99);
        }

        try {
            sMODE = args[0].toLowerCase();
        }
        catch (Exception e) {
            sMODE = "";
        }

        if (sMODE.trim().length() == 0) {
            log("請輸入連線模式(Internet/Leased) 及 特店代號");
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
            log("請輸入連線模式(Internet/Leased) 及 特店代號");
            System.exit(99);
        }

        try {
            sMERCHANTID = args[1];
        }
        catch (Exception e) {
            sMERCHANTID = "";
        }

        // The merchant ID must be exactly ten characters after trimming.
        if (sMERCHANTID.trim().length() != 10) {
            log("請輸入連線模式(Internet/Leased) 及 特店代號");
            System.exit(99);
        }

        // The optional third argument replaces the default host. It must not contain "http";
        // Internet mode requires "filegate" in it and leased mode forbids it. A host containing
        // "filegatenew", or one exact host:port, switches the application path to /ecmerchant.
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

        try {
            Security.addProvider(new Provider());

            // Server certificates are checked by MyTrustManager, which delegates to the JVM
            // default trust store.
            X509TrustManager xtm  = new MyTrustManager();
            TrustManager[]   mytm = {xtm};

            SSLContext sslc = SSLContext.getInstance("SSL");
            sslc.init(null, mytm, null);
            sslSocketFactory = sslc.getSocketFactory();
            // MyVerified is constructed before it is installed, so it captures the previous
            // default verifier and delegates to that.
            HttpsURLConnection.setDefaultHostnameVerifier(new MyVerified());

            // 第一次聯機查詢下載檔案名稱清單
            
            rtnCode = connectServer("https://"+sDomain+sApp+"/FileTransfer?TEMPLATE=FileQuery&PERFORM=FILE-QUERY&CHANNEL="+sCHANNEL+"&MERCHANTID="+sMERCHANTID, false);
            // 1 means a text reply was read into responseMsg; 0 means the query reply was itself a
            // file and was saved, so nothing more happens; other codes exit with 96.
            if (rtnCode == 1) {
            	// 有回應訊息，可能為檔案名稱清單或錯誤訊息
                list = getAttribute(responseMsg.toString());		// 剖析xml

                // 第二次聯機下載檔案
                
                for (int i=0; i<list.size(); i++) {
                    // An exception on one file is printed and the loop continues with the next
                    // name.
                    fileName = (String)list.get(i);

                    try {
                        rtnCode = connectServer("https://"+sDomain+sApp+"/FileTransfer?TEMPLATE=FileTransfer&PERFORM=DOWNLOAD&CHANNEL="+sCHANNEL+"&MERCHANTID="+sMERCHANTID+"&FILENAME="+fileName, true);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (rtnCode != 0) {
                System.exit(96);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.exit(96);
        }
    }
    /**
     * Prints to standard output, prefixed with the program name and the local time in yyyyMMdd
     * HH:mm:ss form.
     */
    private static  void log(String msg)
	{
		Date date = new Date();
        SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        System.out.println("FileDownload [" + sd.format(date) + "] " + msg);
	}

    private static class MyVerified implements HostnameVerifier {

        /**
         * Initialized when the instance is built, which main does before replacing the default, so
         * this holds the previous verifier rather than this object.
         */
        private final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        public boolean verify(String hostname, SSLSession session) {
            return defaultVerifier.verify(hostname, session);
        }
    }

    private static class MyTrustManager implements X509TrustManager {

        // 預設信任庫 (JVM default trust store) 的第一個 trust manager
        private final X509TrustManager defaultTrustManager;

        /**
         * A null KeyStore makes the factory load the JVM default trust store; element 0 is cast,
         * so a factory whose first manager is not X509 throws ClassCastException here.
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
