/*
 * Uploads one local file to a fixed set of HTTPS hosts as a multipart/form-data POST and prints
 * the server's reply to the console. main reads the mode, the merchant file name and an optional
 * host from the arguments. It maps them to a channel code, a merchant id and a URL, builds a
 * TLSv1.2 context whose trust checks go to the JVM's default trust manager, and streams the file
 * in 1024-byte chunks. It then reads the reply as Big5 text and logs it through log. Every failure
 * ends the process with a code: 99 for usage, 98 for a missing file, 97 for a rejected host and 96
 * for connection or I/O errors.
 */
package com.lantatra.file;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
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

public class FileUpload {
	/**
	 * Sends each trust check to the first X509TrustManager from the default TrustManagerFactory,
	 * so server certificates are judged against the platform's default trust store.
	 */
	private static class MyTrustManager implements X509TrustManager {
		private final X509TrustManager defaultTrustManager;
		
		MyTrustManager() {
			X509TrustManager found = null;
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory load the platform's default trust material.
				tmf.init((KeyStore) null);
				for (TrustManager tm : tmf.getTrustManagers()) {
					if (tm instanceof X509TrustManager) {
						found = (X509TrustManager) tm;
						break;
					}
				}
			} catch (GeneralSecurityException e) {
				// Construction happens inside main's first try block, so this exception is caught
				// there and ends the run with code 96.
				throw new IllegalStateException(e);
			}
			if (found == null) {
				throw new IllegalStateException("No X509TrustManager available");
			}
			defaultTrustManager = found;
		}
		
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			defaultTrustManager.checkClientTrusted(chain, authType);
		}
		
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			defaultTrustManager.checkServerTrusted(chain, authType);
		}
		
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return defaultTrustManager.getAcceptedIssuers();
		}
	}
	
	/**
	 * Rejects a null host name and otherwise defers to the default verifier that was installed
	 * when this object was created.
	 */
	private static class MyVerified implements HostnameVerifier {
		/**
		 * The field is set when the instance is built, before main installs this object as the new
		 * default, so it holds the earlier verifier rather than itself.
		 */
		private final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		
		@Override
		public boolean verify(String hostname, SSLSession session) {
			if (Objects.isNull(hostname)) {
				return false;
			}
			return defaultVerifier.verify(hostname, session);
		}
	}
	
	/**
	 * @param args
	 * 		args[0] = Internet / Leased
	 * 		args[1] = Merchant id, optionally with a file extension
	 * 	(".exp" = Exception settle file, ".tld" = prepaid file, no extension = ".dat" is appended)
	 *      args[2] = Domain-name/IP (optional)
	 * @throws Exception
	 * The server response is decoded as Big5 and written to the console.
	 */
	public static void main(String args[]) throws Exception {
		// Used as both the chunk size for the upload loop and the character count for each read of
		// the reply.
		final int bufferSize = 1024;
		HttpsURLConnection urlc = null;
		URL url = null;
		byte[] buffer = new byte[bufferSize];
		// Starts positive so the copy loop runs at least once; the real value comes from the first
		// read.
		int bytesRead = 100;
		
		String lineEnd = "\r\n";
       	String twoHyphens = "--";
       	// The same boundary must appear in the Content-Type header and in every delimiter of the
       	// body, where it is prefixed with two hyphens.
       	String boundary = "---------------------------7d737331110542";
		
		FileInputStream fileInputStream = null;
       	DataOutputStream dos = null;
		String sCHANNEL = "I";// I = Internet, L = Leased
		String fileName = null;
		String sMERCHANTID = null;
		String sDomain = null;
		String sMODE = null;
		String msg = null;
		String sApp = "/merchant";
		File file = null;
		BufferedInputStream bi = null;
		String protocol = "TLSv1.2", apiVersion = "FU-JavaApi_v1.2", connectType = "Internet", detailVersion = "";

		// Exits before any argument is indexed, so the fallbacks that catch exceptions while
		// reading args[0] and args[1] only guard against blank values.
		if (args.length < 2) {
			log("Usage: FileUpload Internet/Leased MerchantId(pad with .exp stands for Exception settle file, pad with .tld stands for prepaid file)");
			System.exit(99);
		}
						
		try {
			try {
				// Lower-casing lets "Internet", "INTERNET" and "internet" all select the same
				// branch.
				sMODE = args[0].toLowerCase();
			} catch (Exception e) {
				sMODE = "";
			}
			
			if (sMODE.trim().length() == 0) {
				log("Usage: FileUpload Internet/Leased MerchantId(pad with .exp stands for Exception settle file, pad with .tld stands for prepaid file)");
				System.exit(99);
			}
			
		 	// The mode sets the channel code sent in the query, the default host and the connect
		 	// type used in the version string.
		 	if ("internet".equals(sMODE)) {
		 		sCHANNEL = "I";
		 		sDomain = "filegate.example";
		 		connectType = "Internet";
			}
		 	else if ("leased".equals(sMODE)) {
		 		sCHANNEL = "L";
		 		sDomain = "172.26.26.224:8181";
		 		connectType = "Leased";
		 	}
		 	else {
		 		log("Usage: FileUpload Internet/Leased MerchantId(pad with .exp stands for Exception settle file, pad with .tld stands for prepaid file)");
				System.exit(99);
		 	}

			try {
		 		fileName = args[1];
			} catch (Exception e) {
				fileName = "";
			}
		 	
			if (fileName.trim().length() == 0) {
				log("Usage: FileUpload Internet/Leased MerchantId(pad with .exp stands for Exception settle file)");
				System.exit(99);
			}
		 	
		 	int pos = 0;

		 	// The merchant id is the text before the first dot. For example, "12345" gives id
		 	// "12345" and file "12345.dat", while "12345.exp" gives id "12345" and keeps the file
		 	// name unchanged.
		 	if ( (pos = fileName.indexOf(".")) < 0) {
		 		sMERCHANTID = fileName;	
		 		fileName += ".dat";
		 	} else
		 		sMERCHANTID = fileName.substring(0, pos);

		 	// A relative name is resolved against the working directory.
		 	file = new File(fileName);
		 	if (! file.exists()) {
		 		log("The file [" + fileName + "] does not exist.");
		 		System.exit(98);
		 	}
		 	
		 	// A third argument replaces the default host after these checks. It may not contain
		 	// "http", so a value with a scheme is rejected. Internet mode requires "filegate" in
		 	// it, and leased mode forbids it.
		 	if (args.length >= 3) {
		 		if (args[2].indexOf("http") >= 0) {
					log("Format error with Domain-name/IP. " + args[2]);
					System.exit(97);
				}

			 	if ( args[2].indexOf("filegate") < 0) {
			 		if (("internet".equals(sMODE))) {
			 			log("Format error with Internet user Domain-name. " + args[2]);
			 			System.exit(97);
			 		}
			 	} 
		 		else {
			 		if (("leased".equals(sMODE))) {
			 			log("IP format error of leased line userage. " + args[2]);
			 			System.exit(97);
			 		}
			 	}
		 		
		 		if ( args[2].indexOf("filegate-new") >= 0) {
		 			sApp = "/ecmerchant";
		 		}
		 		else if ("192.168.13.224:38181".equals(args[2])) {
		 			sApp ="/ecmerchant";
		 		}
		 			
		 		// The replaced host must still exactly match one entry of the URL table below, or
		 		// the run exits with 97.
		 		sDomain = args[2];
		 	}
		 	
			// With the defaults above, internet mode yields "FU-JavaApi_v1.2-Internet-TLSv1.2".
			detailVersion = apiVersion + "-" + connectType + "-" + protocol;
			
			X509TrustManager xtm = new MyTrustManager();
			TrustManager[] mytm = { xtm };
			SSLContext sslc = SSLContext.getInstance(protocol);
			// No key managers means no client certificate is offered; the null random source lets
			// the provider choose its default.
			sslc.init(null, mytm, null);
		    SSLSocketFactory sslSocketFactory = sslc.getSocketFactory();
			// Changes the default for every HttpsURLConnection opened later in this JVM, not just
			// this one.
			HttpsURLConnection.setDefaultHostnameVerifier(new MyVerified());
		 	
		 	// Each branch builds the same path and query for one exact host string. The channel,
		 	// merchant id and version are concatenated as given.
		 	if ( "filegate.example".contentEquals(sDomain))
		 		url = new URL("https://filegate.example/merchant/FileTransfer?TEMPLATE=FileTransfer&PERFORM=UPLOAD&CHANNEL=" + sCHANNEL + "&MERCHANTID=" + sMERCHANTID + "&VERSION=" + detailVersion);
		 	else if ( "filegate-test.example".contentEquals(sDomain))
		 		url = new URL("https://filegate-test.example/merchant/FileTransfer?TEMPLATE=FileTransfer&PERFORM=UPLOAD&CHANNEL=" + sCHANNEL + "&MERCHANTID=" + sMERCHANTID + "&VERSION=" + detailVersion);
		 	else if ( "filegate-sit.example".contentEquals(sDomain))
		 		url = new URL("https://filegate-sit.example/merchant/FileTransfer?TEMPLATE=FileTransfer&PERFORM=UPLOAD&CHANNEL=" + sCHANNEL + "&MERCHANTID=" + sMERCHANTID + "&VERSION=" + detailVersion);
			else if ("172.30.50.11:38181".contentEquals(sDomain))
				url = new URL("https://172.30.50.11:38181/merchant/FileTransfer?TEMPLATE=FileTransfer&PERFORM=UPLOAD&CHANNEL=" + sCHANNEL + "&MERCHANTID=" + sMERCHANTID + "&VERSION=" + detailVersion);
		 	else if ("192.168.41.11:38181".contentEquals(sDomain))
		 		url = new URL("https://192.168.41.11:38181/merchant/FileTransfer?TEMPLATE=FileTransfer&PERFORM=UPLOAD&CHANNEL=" + sCHANNEL + "&MERCHANTID=" + sMERCHANTID + "&VERSION=" + detailVersion);
		 	else if ("192.168.141.11:38181".contentEquals(sDomain))
		 		url = new URL("https://192.168.141.11:38181/merchant/FileTransfer?TEMPLATE=FileTransfer&PERFORM=UPLOAD&CHANNEL=" + sCHANNEL + "&MERCHANTID=" + sMERCHANTID + "&VERSION=" + detailVersion);
		 	else if ("192.168.141.12:38181".contentEquals(sDomain))
		 		url = new URL("https://192.168.141.12:38181/merchant/FileTransfer?TEMPLATE=FileTransfer&PERFORM=UPLOAD&CHANNEL=" + sCHANNEL + "&MERCHANTID=" + sMERCHANTID + "&VERSION=" + detailVersion);
		 	else if ("192.168.140.11:38181".contentEquals(sDomain))
		 		url = new URL("https://192.168.140.11:38181/merchant/FileTransfer?TEMPLATE=FileTransfer&PERFORM=UPLOAD&CHANNEL=" + sCHANNEL + "&MERCHANTID=" + sMERCHANTID + "&VERSION=" + detailVersion);
		 	else if ("172.30.156.72:38181".contentEquals(sDomain))	
		 		url = new URL("https://172.30.156.72:38181/merchant/FileTransfer?TEMPLATE=FileTransfer&PERFORM=UPLOAD&CHANNEL=" + sCHANNEL + "&MERCHANTID=" + sMERCHANTID + "&VERSION=" + detailVersion);
		 	else if ("172.26.26.224:8181".contentEquals(sDomain))
		 		url = new URL("https://172.26.26.224:8181/merchant/FileTransfer?TEMPLATE=FileTransfer&PERFORM=UPLOAD&CHANNEL=" + sCHANNEL + "&MERCHANTID=" + sMERCHANTID + "&VERSION=" + detailVersion);
		 	else {
		 		log("RE-CHECK USE DomainName/IP error of value: " + sDomain);
		 		System.exit(97);
		 	}

		 	// The cast holds because every URL built above uses https.
		 	urlc = (HttpsURLConnection) url.openConnection();
			// The trust manager reaches this connection only through this socket factory; host
			// checking uses the default verifier set earlier.
			urlc.setSSLSocketFactory(sslSocketFactory);
			urlc.setDoInput(true);	// read is allowed
			urlc.setDoOutput(true); // write is allowed
			urlc.setUseCaches(false);
			urlc.setRequestMethod("POST");
			urlc.setRequestProperty("Connection", "Keep-Alive");
			// Must match the boundary written into the body, or the server cannot split the parts.
			urlc.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			// Request body (multipart)
			dos = new DataOutputStream(urlc.getOutputStream());
			// Opens the single part. It sends the field name "file" and the local file name with
			// its extension, for example ".exp" or ".dat".
			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"");
			dos.writeBytes(lineEnd);
			dos.writeBytes("Content-Type: application/octet-stream");
			// The empty line ends the part headers; raw file bytes follow.
			dos.writeBytes(lineEnd + lineEnd);

			fileInputStream = new FileInputStream(file);

			// Copies until read reports no more bytes; a final short chunk is written with its
			// actual length.
			while (bytesRead > 0) {
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				if (bytesRead > 0) {
					dos.write(buffer, 0, bytesRead);
				}
			}

			// The closing delimiter carries trailing hyphens to mark the last part.
			dos.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd + lineEnd);
			dos.flush();
		} catch (Exception ex) {
			log("File upload failed with: " + ex.getMessage());
			ex.printStackTrace(System.out);
			System.exit(96);
		} finally {
			if (fileInputStream != null)
				fileInputStream.close();

			// Closing the output stream completes the request body before the reply is read from
			// the same connection.
			if (dos != null)
				dos.close();
		}

		try {
			// On input
			int msgLen = 0;
			// getInputStream throws an IOException for HTTP error statuses, which lands in the
			// catch below and exits with 96.
			bi = new BufferedInputStream(urlc.getInputStream());
			// The reply is decoded as Big5 text, so a two-byte character split between two reads
			// stays whole; it is logged up to 1024 characters at a time.
			InputStreamReader reader = new InputStreamReader(bi, "Big5");
			char[] chars = new char[bufferSize];
			// read returns -1 at end of stream, which ends the loop.
			while ((msgLen = reader.read(chars, 0, bufferSize)) > 0) {
				msg = new String(chars, 0, msgLen);
				log(msg);
			}
		} catch (Exception ex) {
			log("File upload failed with: " + ex.getMessage());
			ex.printStackTrace(System.out);
			System.exit(96);
		} finally {
			// Errors while closing are ignored, because the reply has already been logged.
			try {
				if (bi != null)
					bi.close();
				if (urlc != null)
					urlc.disconnect();
			} catch (Exception ignore) {
			}
		}
	}

	
	/**
	 * Domain name check
	 * @param domain
	 * 		Domain name/IP
	 * @return
	 * 		boolean
	 * @throws Exception
	 */
	private static boolean domainNameCheck(String domain) throws Exception {
		// Returns true only for an exact, case-sensitive match with one entry. Scanning continues
		// after a match without changing the result, and a null domain throws a
		// NullPointerException at the equals call.
		List<String> list = new LinkedList<String>();
		list.add("filegate.example");
		list.add("filegate-test.example");
		list.add("filegate-sit.example");
		list.add("172.30.34.11:38181");
		list.add("192.168.41.11:38181");
		list.add("192.168.141.11:38181");
		list.add("192.168.141.12:38181");
		list.add("192.168.140.11:38181");
		
		boolean retunFlag = false;
		for (String domainNameValue : list) {
			if (domain.equals(domainNameValue)) {
				retunFlag = true;
			}
		}
		return retunFlag;
	}
	
	/**
	 * Write to console(output)
	 * @param msg
	 */
	private static void log(String msg) {
		Date date = new Date();
		// A new formatter is created on each call. The pattern gives a four-digit year, month and
		// day, a space, then a 24-hour time with seconds.
		SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		System.out.println("FileUpload [" + sd.format(date) + "] " + msg);
	}
}
