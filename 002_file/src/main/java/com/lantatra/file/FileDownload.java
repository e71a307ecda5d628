/*
 * Command-line client that lists the files one merchant may fetch from a file server over TLS 1.2
 * HTTPS, then downloads each listed file into the working directory. main checks the arguments and
 * picks a host, then builds the shared static SSLSocketFactory. It calls connectServer once in
 * query mode, which leaves the text reply in the static responseMsgString. getAttribute pulls the
 * file names out of that reply, and each name goes back to connectServer in download mode, which
 * streams the file body to disk. Most failures end the process through System.exit: 99 for usage,
 * 97 for a host or merchant mismatch, 96 for a failed query or download.
 */
package com.lantatra.file;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * FileDownload Application Program Interface.
 * 
 * Queries the file list of a merchant and downloads each listed file.
 */
public class FileDownload {

	/**
	 * Set in main before the first connectServer call and passed to every connection;
	 * HttpsURLConnection rejects a null factory, so connectServer must not run before main has
	 * built it.
	 */
	private static SSLSocketFactory sslSocketFactory = null;
	/**
	 * Reset at the start of each connectServer call and filled only by a text reply, so main must
	 * read it before the next connectServer call.
	 */
	private static String responseMsgString = "";
	
	/**
	 * POSTs to a URL built from the host and mode, then branches on the response type: an
	 * octet-stream body is saved as a file and gives 0, any other body is read as text into
	 * responseMsgString and gives 1, or 8 if that read fails. sInputApp and sInputCHANNEL are not
	 * read; the CHANNEL letter in the URL depends on which host matched.
	 */
	private static int connectServer(String sInputDomain,
			                         String sInputApp,
			                         String sInputCHANNEL,
			                         String sInputMERCHANTID,
			                         String sInputdetailVersion,
			                         String sInputfileName,
			                         boolean download) throws Exception {

		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "---------------------------7d737331110542";
		URL url = null;
		HttpsURLConnection urlc = null;
		// One 4096-byte buffer reused for every read of a download body.
		byte temp[] = new byte[4096];
		int rtnCode = 0;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		String fileName = null;
		String sHEADER = null;
		String string = null;
		BufferedInputStream bi = null;
		long len = 0;
		
		if("filehub.example".contentEquals(sInputDomain)) {
			if(download) {
				url = new URL("https://"+sInputDomain+"/merchant/FileTransfer?" +
		                "TEMPLATE=FileTransfer&PERFORM=DOWNLOAD&" +
		                "CHANNEL=I&" +
		                "MERCHANTID="+sInputMERCHANTID+"&" +
		                "FILENAME="+sInputfileName);
			} else {
				url = new URL("https://"+sInputDomain+"/merchant/FileTransfer?" +
		                "TEMPLATE=FileQuery&PERFORM=FILE-QUERY&" +
		                "CHANNEL=I&" +
		                "MERCHANTID="+sInputMERCHANTID+"&" +
		                "VERSION="+sInputdetailVersion);
			}

		} else if("filehub-test.example".contentEquals(sInputDomain)) {
			if(download) {
				url = new URL("https://"+sInputDomain+"/merchant/FileTransfer?" +
		                "TEMPLATE=FileTransfer&PERFORM=DOWNLOAD&" +
		                "CHANNEL=I&" +
		                "MERCHANTID="+sInputMERCHANTID+"&" +
		                "FILENAME="+sInputfileName);
			} else {
				url = new URL("https://"+sInputDomain+"/merchant/FileTransfer?" +
		                "TEMPLATE=FileQuery&PERFORM=FILE-QUERY&" +
		                "CHANNEL=I&" +
		                "MERCHANTID="+sInputMERCHANTID+"&" +
		                "VERSION="+sInputdetailVersion);
			}
		} else if("filehub-sit.example".contentEquals(sInputDomain)) {
			if(download) {
				url = new URL("https://"+sInputDomain+"/merchant/FileTransfer?" +
		                "TEMPLATE=FileTransfer&PERFORM=DOWNLOAD&" +
		                "CHANNEL=I&" +
		                "MERCHANTID="+sInputMERCHANTID+"&" +
		                "FILENAME="+sInputfileName);
			} else {
				url = new URL("https://"+sInputDomain+"/merchant/FileTransfer?" +
		                "TEMPLATE=FileQuery&PERFORM=FILE-QUERY&" +
		                "CHANNEL=I&" +
		                "MERCHANTID="+sInputMERCHANTID+"&" +
		                "VERSION="+sInputdetailVersion);
			}
		}else if("172.30.50.11:38181".contentEquals(sInputDomain) || "172.26.26.224:8181".contentEquals(sInputDomain)) {
			if(download) {				
				url = new URL("https://"+sInputDomain+"/merchant/FileTransfer?" +
                        "TEMPLATE=FileTransfer&PERFORM=DOWNLOAD&" +
                        "CHANNEL=L&" +
                        "MERCHANTID="+sInputMERCHANTID+"&" +
                        "FILENAME="+sInputfileName);
			} else {
				url = new URL("https://"+sInputDomain+"/merchant/FileTransfer?" +
		                "TEMPLATE=FileQuery&PERFORM=FILE-QUERY&" +
		                "CHANNEL=L&" +
		                "MERCHANTID="+sInputMERCHANTID+"&" +
		                "VERSION="+sInputdetailVersion);
			}
		}else if("192.168.41.11:38181".contentEquals(sInputDomain)) {
			if(download) {				
				url = new URL("https://"+sInputDomain+"/merchant/FileTransfer?" +
                        "TEMPLATE=FileTransfer&PERFORM=DOWNLOAD&" +
                        "CHANNEL=L&" +
                        "MERCHANTID="+sInputMERCHANTID+"&" +
                        "FILENAME="+sInputfileName);
			} else {
				url = new URL("https://"+sInputDomain+"/merchant/FileTransfer?" +
		                "TEMPLATE=FileQuery&PERFORM=FILE-QUERY&" +
		                "CHANNEL=L&" +
		                "MERCHANTID="+sInputMERCHANTID+"&" +
		                "VERSION="+sInputdetailVersion);
			}
		} else if("192.168.141.11:38181".contentEquals(sInputDomain)) {
			if(download) {				
				url = new URL("https://"+sInputDomain+"/merchant/FileTransfer?" +
                        "TEMPLATE=FileTransfer&PERFORM=DOWNLOAD&" +
                        "CHANNEL=L&" +
                        "MERCHANTID="+sInputMERCHANTID+"&" +
                        "FILENAME="+sInputfileName);
			} else {
				url = new URL("https://"+sInputDomain+"/merchant/FileTransfer?" +
		                "TEMPLATE=FileQuery&PERFORM=FILE-QUERY&" +
		                "CHANNEL=L&" +
		                "MERCHANTID="+sInputMERCHANTID+"&" +
		                "VERSION="+sInputdetailVersion);
			}

		} else if("192.168.141.12:38181".contentEquals(sInputDomain)) {
			if(download) {				
				url = new URL("https://"+sInputDomain+"/merchant/FileTransfer?" +
                        "TEMPLATE=FileTransfer&PERFORM=DOWNLOAD&" +
                        "CHANNEL=L&" +
                        "MERCHANTID="+sInputMERCHANTID+"&" +
                        "FILENAME="+sInputfileName);
			} else {
				url = new URL("https://"+sInputDomain+"/merchant/FileTransfer?" +
		                "TEMPLATE=FileQuery&PERFORM=FILE-QUERY&" +
		                "CHANNEL=L&" +
		                "MERCHANTID="+sInputMERCHANTID+"&" +
		                "VERSION="+sInputdetailVersion);
			}
		} else if("192.168.140.11:38181".contentEquals(sInputDomain)) {
			if(download) {				
				url = new URL("https://"+sInputDomain+"/merchant/FileTransfer?" +
                        "TEMPLATE=FileTransfer&PERFORM=DOWNLOAD&" +
                        "CHANNEL=L&" +
                        "MERCHANTID="+sInputMERCHANTID+"&" +
                        "FILENAME="+sInputfileName);
			} else {
				url = new URL("https://"+sInputDomain+"/merchant/FileTransfer?" +
		                "TEMPLATE=FileQuery&PERFORM=FILE-QUERY&" +
		                "CHANNEL=L&" +
		                "MERCHANTID="+sInputMERCHANTID+"&" +
		                "VERSION="+sInputdetailVersion);
			}

		} else {
			// An unknown host ends the process with 97 before any connection is opened.
			log("RE-CHECK USE DomainName/IP error of value: "+sInputDomain);
			System.exit(97);
		}

	    // Only https URLs are built above, so the cast to HttpsURLConnection holds.
	    urlc = (HttpsURLConnection) url.openConnection();

		urlc.setSSLSocketFactory(sslSocketFactory);
		urlc.setDoInput(true);
		urlc.setDoOutput(true);
		urlc.setUseCaches(false);
		// Query and download are both POSTs with no body written, so all parameters travel in the
		// URL query string.
		urlc.setRequestMethod("POST");
		urlc.setRequestProperty("Connection", "Keep-Alive");
		
		if(download) {
			urlc.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
		}
		
		// getContentType connects implicitly and reads the response headers, so the request is
		// actually sent at this point.
		sHEADER = urlc.getContentType();
		responseMsgString = "";
		
		// An exact, case-insensitive match; a type that carries parameters after a semicolon falls
		// into the text branch.
		if ("application/octet-stream".equalsIgnoreCase(sHEADER)) {
		
			sHEADER = urlc.getHeaderField("Content-Disposition");
			int pos;
			// For a header like attachment; filename=1234567890_a.txt, pos points at filename= and
			// pos + 9 starts the name, giving 1234567890_a.txt.
			if ( (pos = sHEADER.lastIndexOf("filename=")) > 0) {
				fileName = sHEADER.substring(pos + 9);
				// Only the last path segment is kept, so the file lands in the working directory.
				fileName = new File(fileName).getName();
			}
			
			// The saved name must contain the merchant ID; for example, ID 1234567890 accepts
			// 1234567890_a.txt. Any other name exits with 97 before a file is written.
			if(fileName.indexOf(sInputMERCHANTID) == -1) {
				log("RE-CHECK USE MERCHANTID error of value: "+sInputMERCHANTID);
				System.exit(97);
			}
			
			try {
				dis = new DataInputStream(urlc.getInputStream());
				// FileOutputStream replaces any existing file of the same name in the working
				// directory.
				dos = new DataOutputStream(new FileOutputStream(fileName));
				len = 0;
				int byteread = 0;
				// read returns -1 at end of stream; the loop also stops on a zero-length read.
				while ((byteread = dis.read(temp, 0, temp.length)) > 0) {
					len += byteread;
					dos.write(temp, 0, byteread);
				}
				dos.flush();
				rtnCode = 0;
				log("Down load ["+fileName+"] with ("+len+" bytes) successfully.");

				
			} catch (Exception ex) {
				log("Down load failed with:" + ex.getMessage());
				ex.printStackTrace(System.out);
				rtnCode = 9;
				// Any read or write failure during a download ends the process with 96.
				System.exit(96);
			} finally {
				if (dis != null)
					dis.close();
				if (dos != null)
					dos.close();
			}
		} else {
		
			try {

				int msgLen = 0;
				char chars[] = new char[4096];
				// read output as Big5 text, so a character split between two reads stays whole
				bi = new BufferedInputStream(urlc.getInputStream());
				InputStreamReader reader = new InputStreamReader(bi, "Big5");
				// Chunks are appended in order, so responseMsgString holds the whole decoded
				// reply.
				while ( (msgLen = reader.read(chars, 0, chars.length)) > 0) {
					string = new String(chars, 0, msgLen);
					responseMsgString = responseMsgString + string;
				}
				
				log("EC system responses:\n" + responseMsgString);
				// 1 tells main that a text reply, expected to hold the file list, arrived.
				rtnCode = 1;
				
			} catch (Exception e) {
				log("Error occured while receiving response message with:" + e.getMessage());
				e.printStackTrace(System.out);
				// main treats any code other than 1 from the query call as failure and exits with
				// 96.
				rtnCode = 8;
			} finally {
				// Close errors are swallowed so they cannot replace the return code already set.
				try {
					if (bi != null) {
						bi.close();
					}
					if (urlc != null) {
						urlc.disconnect();
					}
				} catch (Exception e) {
				}
			}
		}
		
		return rtnCode;
		
	}
	
	/**
	 * Exact, case-sensitive match against a fixed list of eight hosts; the loop keeps going after
	 * a match without changing the result.
	 */
	private static boolean domainNameCheck(String domain) throws Exception {
		 List<String> list = new LinkedList<String>();
		 list.add("filehub.example");
		 list.add("filehub-test.example");
		 list.add("filehub-sit.example");
		 list.add("172.30.50.11:38181");
		 list.add("192.168.41.11:38181");
		 list.add("192.168.141.11:38181");
		 list.add("192.168.141.12:38181");
		 list.add("192.168.140.11:38181");
		 
		 boolean retunFlag = false;
		 for(String domainNameValue : list) {
			 if(domain.equals(domainNameValue)) {
				 retunFlag = true;
			 }
		 }
		 return retunFlag;
	}

	/**
	 * Collects each value written as FILENAME="..." followed by a space. For FILENAME="A.txt"
	 * SIZE=3, beginPos moves 9 + 1 places past the match to skip the opening quote, and endPos
	 * stops at the closing quote, giving A.txt. Empty input gives an empty list.
	 */
	private static List getAttribute(String xmlString) throws Exception
    /*******************************************************************************************
     *
     *     Parsing the response string and collecting the quoted FILENAME= values
     *
     *******************************************************************************************/
    {
        int beginPos = 0;
        int endPos = 0;
        String name = "FILENAME=";
        List list = new ArrayList();
        
        // beginPos always moves past the last match, so the loop ends even when a value is
        // skipped.
        while((beginPos = xmlString.indexOf(name,beginPos))>=0) {
           beginPos = beginPos + name.trim().length() + 1;
           // A value whose closing quote is not followed by a space, such as one at the very end
           // of the string, is not collected.
           if ((endPos = xmlString.indexOf("\" ",beginPos))>=0) {
                list.add(xmlString.substring(beginPos,endPos));
           }
        }
        return list;
    }

	/**
	 * Main function.
	 * 
	 * @param args
	 */
	public static void main(String[] args) throws Exception {

		int rtnCode = 0;
		List list = null;
		String sMODE = null;
		String fileName = null;
		String sMERCHANTID = null;
		String sDomain = null;
		String sCHANNEL = null;
		String sApp = "/merchant";
		String protocol = "TLSv1.2";
		String apiVersion = "FD-JavaApi_v1.2";
		String connectType = "Internet";
		String detailVersion = "";
		
		// Expects a mode (Internet or Leased, in any case), a merchant ID, and an optional host;
		// any usage error exits with 99.
		if (args.length < 2) {
			log("Usage: FileDownload Internet/Leased merchantId");
			System.exit(99);
		}
		 
		try {
			sMODE = args[0].toLowerCase();
		}catch (Exception e) {
			sMODE = "";
		} 
		
		if (sMODE.trim().length()==0) {
			log("Usage: FileDownload Internet/Leased merchantId");
			System.exit(99);
		}
		
		// The mode sets the channel, the default host and the connection type reported in
		// detailVersion.
		if ("internet".equals(sMODE)) {
			
			sCHANNEL = "I";
			sDomain = "filehub.example";
			connectType = "Internet";
			
		} else if ("leased".equals(sMODE)){
			
			sCHANNEL = "L";
			sDomain = "172.26.26.224:8181";
			connectType = "Leased";
			
		}else{
			
			log("Usage: FileDownload Internet/Leased merchantId");
			System.exit(99);
			
		}
		
		try {
			sMERCHANTID = args[1];
		}catch (Exception e) {
			sMERCHANTID = "";	
		}
		
		// Only the trimmed length is checked: it must be exactly 10. The untrimmed value is what
		// goes into the URLs and the file-name check.
		if (sMERCHANTID.trim().length() != 10) {
			log("Usage: FileDownload Internet/Leased merchantId");
			System.exit(99);
		}
		
		// The optional host must be a bare name or address:port without http. Names containing
		// filehub are allowed only in Internet mode and other hosts only in Leased mode, and
		// connectServer must still know the host or it exits with 97.
		if(args.length >= 3) {
			
			if(args[2].indexOf("http") >= 0) {
				log("Format error with Domain-name/IP. " + args[2]);
				System.exit(97);
			}
			
			if(args[2].indexOf("filehub") < 0) {
				// not a gateway domain name, only allowed for leased line
				if ("internet".equals(sMODE)) {
					log("Format error with Internet user Domain-name. " + args[2]);
					System.exit(97);
				}
			} else {
				// gateway domain name, not allowed for leased line
				if ("leased".equals(sMODE)){
					log("IP format error of leased line userage. " + args[2]);
					System.exit(97);
				}
			}
			sDomain = args[2];
		}
		 
		try {
			
			// Sent as VERSION in the query; for Internet mode it is
			// FD-JavaApi_v1.2|Internet|TLSv1.2.
			detailVersion = apiVersion + "|"+connectType+"|"+protocol;
			// The trust manager and hostname verifier both delegate to the JVM defaults. The
			// socket factory built here is the one connectServer attaches to each connection.
			X509TrustManager xtm = new MyTrustManager();
	        TrustManager mytm[] = { xtm };
			SSLContext sslc = SSLContext.getInstance(protocol);			
			sslc.init(null, mytm, null);
			sslSocketFactory = sslc.getSocketFactory();
			HttpsURLConnection.setDefaultHostnameVerifier(new MyVerified());
			/**
			 * 1st. to get filenames list
			 */
			rtnCode = connectServer(sDomain, sApp, sCHANNEL, sMERCHANTID, detailVersion, "",false);
			
			// Only a text reply continues; an octet-stream reply to the query, or a failed read,
			// exits with 96.
			if(rtnCode == 1) {
				list = getAttribute(responseMsgString);
				// An empty file list also exits with 96.
				if(list.size() <= 0) {
					System.exit(96);
				}
				for(int i=0; i<list.size(); i++) {
					fileName = (String)list.get(i);
					// An exception thrown for one file is printed and the loop moves on, but
					// download failures handled inside connectServer end the process.
					try {
						rtnCode = connectServer(sDomain, sApp, sCHANNEL, sMERCHANTID, "",fileName, true);
					}catch(Exception e) {
						e.printStackTrace(System.out);
					}
				}
				
			}else {
				System.exit(96);
			}
			
		} catch (Exception ex) {
			log("Down load failed with:" + ex.getMessage());
			ex.printStackTrace(System.out);
			System.exit(96);
		}

	}
	
	/**
	 * The default verifier is captured when this object is created, before main installs it as the
	 * new default, so it delegates to the JVM's earlier verifier. A null hostname is rejected.
	 */
	private static class MyVerified implements HostnameVerifier {

		private final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

		public boolean verify(String hostname, SSLSession session) {
			if (Objects.nonNull(hostname)) {
				return defaultVerifier.verify(hostname, session);
			}
			return false;
		}
	}
	
	/**
	 * Prints to standard output with a yyyyMMdd HH:mm:ss timestamp, building a new formatter on
	 * each call.
	 */
	private static void log(String msg) {
		Date date = new Date();
		SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		System.out.println("FileDownload ["+sd.format(date)+"] "+msg);
	}
	
	/**
	 * Every check is passed to the default trust manager, so certificates are validated against
	 * the JVM's default trust store; the first manager from the factory is cast to
	 * X509TrustManager.
	 */
	private static class MyTrustManager implements X509TrustManager {
        // The first trust manager of the default factory, built on the JVM's default trust store.
        private final X509TrustManager defaultTrustManager;

        MyTrustManager() throws Exception {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        }

        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            defaultTrustManager.checkClientTrusted(x509Certificates, s);
        }

        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            defaultTrustManager.checkServerTrusted(x509Certificates, s);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }
    }
	
}
