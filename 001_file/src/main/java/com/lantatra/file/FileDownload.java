/*
 * Command-line client that asks a file service over HTTPS for a merchant's list of pending files,
 * then downloads each listed file into the working directory. main checks the mode, a
 * ten-character merchant id and an optional host argument. It then builds an SSL socket factory
 * whose trust and hostname checks delegate to the platform defaults and stores it in the static
 * socketFactory before any request. doRequest sends one POST per call and collects a text reply in
 * the static responseBuffer, which parseFileNames scans for quoted FILENAME= values. The query
 * must therefore be parsed before the next doRequest call clears the buffer.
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
import java.security.GeneralSecurityException;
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
     * Assigned once in main, and doRequest installs it on every connection, so it must be set
     * before the first request.
     */
    private static SSLSocketFactory socketFactory = null;
    /**
     * Holds the text body of the most recent non-file reply; doRequest empties it after
     * connecting, and main reads it right after the query call.
     */
    private static StringBuffer responseBuffer = new StringBuffer();
    
    /**
     * Sends a POST to urlString and returns 0 when a file body was saved, 9 when saving it failed,
     * 1 when a text body was read into responseBuffer and 8 when reading that failed. Connection
     * and setup errors propagate as exceptions. download only adds a multipart Content-Type
     * header; no request body is written.
     */
    private static int doRequest(String urlString, boolean download) throws Exception {
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "---------------------------7d737331110542";
        URL url = null;
        HttpsURLConnection urlc = null;
        byte[] buffer = new byte[4096];
        int rtnCode = 0;
        DataOutputStream dos = null;
        DataInputStream dis = null;
        String fileName = null;
        String sHEADER = null;
        String line = null;
        BufferedReader br = null;
        long len = 0;
        
        url = new URL(urlString);
        urlc = (HttpsURLConnection) url.openConnection();
        urlc.setSSLSocketFactory(socketFactory);
        urlc.setHostnameVerifier(new MyVerified());
        urlc.setDoInput(true);
        urlc.setDoOutput(true);
        urlc.setUseCaches(false);
        urlc.setRequestMethod("POST");
        urlc.setRequestProperty("Connection", "Keep-Alive");
        
        if (download) 
            urlc.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        
        // Connecting here throws a connection or TLS error to the caller, which getContentType
        // would swallow. Reading the content type sends the request, so every request property
        // must be set above these lines.
        urlc.connect();
        sHEADER = urlc.getContentType();
        responseBuffer.setLength(0);
        
        // Only a content type equal to application/octet-stream, ignoring case, selects the file
        // branch; any other type, including one with parameters such as a charset, is read as
        // text.
        if ("application/octet-stream".equalsIgnoreCase(sHEADER)) {
            sHEADER = urlc.getHeaderField("Content-Disposition");
            int pos   = 0;
            
            // Everything after the last filename= becomes the name, so for "attachment;
            // filename=report.dat" it is report.dat. getName then strips any directory part so the
            // file lands in the working directory. The test is > 0, so a match at index 0 leaves
            // fileName null.
            if ((pos = sHEADER.lastIndexOf("filename=")) > 0) {
                fileName = sHEADER.substring(pos + "filename=".length() );
                fileName = new File(fileName).getName();
            }
            
            try {
                int bytesRead;
                
                dis = new DataInputStream(urlc.getInputStream());
                dos = new DataOutputStream(new FileOutputStream(fileName));
                
                len = 0;
                // read returns -1 at end of stream, and a 0-byte read also ends the loop. len
                // counts the bytes written, for the log line.
                while ((bytesRead = dis.read(buffer, 0, buffer.length)) > 0) {
                    len += bytesRead;
                    dos.write(buffer, 0, bytesRead);
                }
                
                dos.flush();
                rtnCode = 0;
                log("檔案下載[" + fileName + "](" + len + " 位元組) 執行成功.");
            } 
            catch (Exception ex) {
                log("下載檔案失敗:" + ex.getMessage());
                ex.printStackTrace();
                rtnCode = 9;
            }
            finally {
                // Runs even after a failure. An exception from close here propagates out of
                // doRequest.
                if (dis != null) 
                    dis.close();
                
                if (dos != null) 
                    dos.close();
            }
        }
        else {
            try {
                br = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
                
                // readLine drops line terminators, so each line is re-terminated with \n before
                // parseFileNames scans the text.
                while( (line = br.readLine()) != null )
                    responseBuffer.append(line + "\n");
                
                log("主機回覆訊息:\n" + responseBuffer.toString());
                rtnCode = 1;
            } 
            catch (Exception ex) {
                log("接收主機回覆訊息錯誤:" + ex.getMessage());
                ex.printStackTrace();
                rtnCode = 8;
            }
            finally {
                // Errors while closing are ignored so the return code set above is kept.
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
        
        return rtnCode;
    }
    
    /**
     * Collects the text between each FILENAME=" and the next quote followed by a space. For
     * FILENAME="a.dat" SIZE=1, beginPos moves past the nine-character marker plus the opening
     * quote to the a, and endPos finds the quote after a.dat, so a.dat is added. A marker with no
     * later quote-space pair adds nothing. The search resumes after each marker, so every
     * occurrence is visited once. The match is case-sensitive.
     */
    private static List parseFileNames(String xmlString) throws Exception {
        String name     = "FILENAME=";
        int beginPos    = 0;
        int endPos      = 0;
        List list       = new ArrayList();
        
        while ( (beginPos=xmlString.indexOf(name, beginPos)) >= 0 ) {
            // 跳過 FILENAME= 及其後的引號
            beginPos += name.trim().length() + 1;
            
            if ( (endPos=xmlString.indexOf("\" ", beginPos)) >= 0 ) 
                list.add(xmlString.substring(beginPos, endPos));
        }
        return list;
    }
    
    /**
     * Arguments are the mode (internet or leased, any case), a merchant id and an optional host
     * with optional port. It exits with 99 on a bad mode or id, 97 on a rejected host, and 96 when
     * setup or the query throws. Per-file download results only overwrite rtnCode.
     */
    public static void main(String[] args) throws Exception {
        int rtnCode         = 0;
        List list           = null;
        String sMODE        = null;
        String fileName     = null;
        String sMERCHANTID  = null;
        String sDomain      = null;
        String sCHANNEL     = null;
        String sApp         = "/merchant";
        
        if (args.length < 2) {
            log("請輸入連線模式(Internet/Leased) 及 特店代號");
            System.exit(99);
        }
                
        // 連線模式:Internet/Leased
        try {
            sMODE = args[0].toLowerCase();
        }
        catch(Exception ex) {
            sMODE = "";
        }
        
        if (sMODE.trim().length() == 0) {
            log("請輸入連線模式(Internet/Leased) 及 特店代號");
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
            log("請輸入連線模式(Internet/Leased) 及 特店代號");
            System.exit(99);
        }
        
        // 特店代號:merchantid
        try {
            sMERCHANTID = args[1];
        }
        catch(Exception ex) {
            sMERCHANTID = "";
        }
        
        // The length is counted after trimming, but the untrimmed value goes into the URL.
        if (sMERCHANTID.trim().length() != 10) {
            log("請輸入連線模式(Internet/Leased) 及 特店代號");
            System.exit(99);
        }
        
        // An override containing http is rejected. In internet mode it must contain filehub, and
        // in leased mode it must not. A host containing filehubnew, or one exact host and port,
        // switches the application path to /ecmerchant.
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
            
        try {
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

            socketFactory = sslc.getSocketFactory();
            
            rtnCode = doRequest("https://" + sDomain + sApp + "/FileTransfer?" +
                              "TEMPLATE=FileQuery&" +
                              "PERFORM=FILE-QUERY&" +
                              "CHANNEL=" + sCHANNEL + "&" +
                              "MERCHANTID=" + sMERCHANTID, false);
            
            // Any value other than 1 means no listing arrived, so no downloads are attempted.
            if (rtnCode == 1) {
                list = parseFileNames(responseBuffer.toString());
                
                for (int i=0; i<list.size(); i++) {
                    fileName = (String) list.get(i);
                    
                    // A failure for one file is printed, and the loop continues with the next
                    // name.
                    try {
                        rtnCode = doRequest("https://" + sDomain + sApp + "/FileTransfer?" +
                                            "TEMPLATE=FileTransfer&" +
                                            "PERFORM=DOWNLOAD&" +
                                            "CHANNEL=" + sCHANNEL + "&" +
                                            "MERCHANTID=" + sMERCHANTID + "&" +
                                            "FILENAME=" + fileName, true);
                        
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            System.exit(96);
        }
    }
    
    /**
     * Prefixes each message with the program name and the local time to the second, on standard
     * output; a new formatter is built per call.
     */
    private static void log( String msg ) {
        Date date           = new Date();
        SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

        System.out.println("FileDownload [" + sd.format(date) + "] " + msg);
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
     * Wraps the first X509TrustManager from the default TrustManagerFactory initialised with a
     * null KeyStore, which selects the platform's default trust store. All three methods pass
     * straight through to it. Construction throws GeneralSecurityException when the factory offers
     * none.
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
