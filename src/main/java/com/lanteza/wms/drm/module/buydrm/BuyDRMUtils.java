/*
 * Sends key requests to a key server over HTTP and turns each reply into a BuyDRMKeyResponse.
 * keyRequestFast and keyRequest both wrap an encInfo string in a request body, send it through
 * httpRequest, and then read the reply. keyRequestFast reads the reply by plain text search with
 * fastGetXMLValue, while keyRequest parses it as nested XML documents and reads them with XPath.
 * Each of these failures becomes code 500 with errorStr set, so callers receive a response object
 * rather than an exception: an unusable 2xx reply, an error value in the reply, or an exception.
 * pingServer reuses httpRequest only to learn the status code, and the shared static debugLog flag
 * controls info logging in all three callers.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BuyDRMUtils {
	public static final String BUYDRM_KEYREQUEST_METHOD = "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";
	public static final String BUYDRM_RESPXML_PRHEADER_START = "";
	public static final String BUYDRM_RESPXML_PRHEADER_END = "";
	public static final String BUYDRM_XML_CDATA_START = "";
	public static final String BUYDRM_XML_CDATA_END = "";
	public static final String CR = "\n";
	
	/**
	 * Public mutable static read by keyRequestFast, keyRequest and pingServer; when true, each
	 * call logs the request URL and the HTTP status at info level after the request returns.
	 */
	public static boolean debugLog = false;
	
	/**
	 * Applies four replacements in a fixed order to reply text before it is scanned or parsed: the
	 * first three delete every occurrence of their target, and the last turns its target into a
	 * newline. xml must not be null, because replace is called on it directly.
	 */
	public static String fixXML(String xml)
	{
		return xml.replace(FileChunk.regionMatches(60 - -41, ""), "").replace(FileChunk.regionMatches(-47 - 29, ""), "").replace(FileChunk.regionMatches(13 * 55, ""), "").replace(Base64.substring("", 39 * 19), "\n");
	}
	
	/**
	 * Finds a value by text search instead of parsing. It locates the first containerTagStart,
	 * then the first containerTagEnd after it, then the first tagStart after the container start.
	 * It returns the trimmed text up to the next tagEnd, but only if that tagEnd lies at or before
	 * the container end; otherwise, or if any marker is missing, it returns null. Example: on
	 * "<a><b> x </b></a>" with "<a>","</a>","<b>","</b>", pos=0, pose=13, pos2=3, posv=9, so
	 * substring(6,9) gives "x".
	 */
	public static String fastGetXMLValue(StringBuilder sb, String containerTagStart, String containerTagEnd, String tagStart, String tagEnd)
	{
		String val = null;
		int pos = sb.indexOf(containerTagStart);
		if(pos >= 0)
		{
			int pose = sb.indexOf(containerTagEnd, pos + containerTagStart.length());
			if(pose >= 0)
			{
				int pos2 = sb.indexOf(tagStart, pos + containerTagStart.length());
				if(pos2 >= 0)
				{
					int posv = sb.indexOf(tagEnd, pos2 + tagStart.length());
					if(posv >= 0 && posv <= pose)
					{
						val = sb.substring(pos2 + tagStart.length(), posv).trim();
						// A recognised leading marker and trailing marker are cut from the value,
						// and the remainder is trimmed again after each cut, so surrounding
						// whitespace never survives.
						if(val.startsWith(FileChunk.regionMatches(21 * 9, "")))
							val = val.substring(FileChunk.regionMatches(56 - 23, "").length()).trim();
						if(val.endsWith(FileChunk.regionMatches(1479 / 218, "")))
							val = val.substring(0, val.length()-FileChunk.regionMatches(-7 - -60, "").length()).trim();
					}
				}
			}
		}
		return val;
	}
	
	/**
	 * Null customData, merchantCode and merchantSKU are replaced by empty strings so that the
	 * concatenation below never inserts the text "null". An exception anywhere in the method leads
	 * to code 500 with errorStr set to the exception text.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String requestURL, String keyCode, String mark, String customData, String merchantCode, String merchantSKU, int timeout)
	{
		BuyDRMKeyResponse response = new BuyDRMKeyResponse();
		
		if (customData == null)
			customData = "";
		if (merchantCode == null)
			merchantCode = "";
		if (merchantSKU == null)
			merchantSKU = "";

		try {
			// encInfo joins keyCode, merchantCode, merchantSKU and customData with fixed strings
			// between them; the values are inserted exactly as given.
			String encInfo = Base64.substring("", 411/73) + keyCode + Base64.substring("", 338/56) + merchantCode + FileChunk.regionMatches(114-55, "") + merchantSKU + FileChunk.regionMatches(15*47, "") + customData + Base64.substring("", 66-42);

			// The body is built from fixed pieces, with mark and encInfo each placed on its own
			// line ending in CR.
			StringBuffer xmlData = new StringBuffer();
			xmlData.append(Base64.substring("", -4-28));
			xmlData.append(Base64.substring("", -4-44));
			xmlData.append(Base64.substring("", -2-38));
			xmlData.append(Base64.substring("", 48-(-27)));
			xmlData.append(FileChunk.regionMatches(892/132, ""));
			xmlData.append(FileChunk.regionMatches(3*55, ""));
			xmlData.append(Base64.substring("", -14-(-15)));
			xmlData.append(FileChunk.regionMatches(8+91, "")+mark+Base64.substring("", 101+13)+CR);
			xmlData.append(FileChunk.regionMatches(50-11, "")+encInfo+FileChunk.regionMatches(49-47, "")+CR);
			xmlData.append(Base64.substring("", 783/129));
			xmlData.append(FileChunk.regionMatches(49-(-44), ""));
			xmlData.append(FileChunk.regionMatches(-46+24, ""));

			// httpRequest copies each of these entries onto the connection as a request header.
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(FileChunk.regionMatches(640/98, ""), "");
			headers.put(Base64.substring("", 1429/222), "");

			// The reply is capped near 1,048,576 bytes (1024*1024): httpRequest stops reading
			// after the chunk that brings the total to at least that many bytes.
			HTTPInternalResponse httpResponse = httpRequest(requestURL, FileChunk.regionMatches(715/223, ""), timeout, xmlData.toString(), headers, 1024*1024);
			
			if(debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.substring("", 51*19)+requestURL+FileChunk.regionMatches(66-56, "")+httpResponse.code);
			
			// A non-2xx status is passed through unchanged, and this method assigns no errorStr in
			// that case.
			response.code = httpResponse.code;
			
			if(response.code >= 200 && response.code < 300)
			{
				// A 2xx reply whose body is missing or empty is turned into 500, since there is
				// nothing to read.
				if(httpResponse.body == null)
				{
					response.code = 500;
					response.errorStr = FileChunk.regionMatches(1416/223, "");
				}
				else if(httpResponse.body.length <= 0)
				{
					response.code = 500;
					response.errorStr = Base64.substring("", 663/107);
				}
				else
				{
					String responseStr = null;
					try 
					{
						// If the named charset cannot be used, the exception is swallowed and
						// responseStr stays null, which the next check reports as 500.
						responseStr = new String(httpResponse.body, Base64.substring("", 13+28));
					}
					catch(Exception e)
					{
						responseStr = null;
					}
					
					if(responseStr == null)
					{
						response.code = 500;
						response.errorStr = Base64.substring("", -34-33);
					}
					else
					{
						String responseXML = fixXML(responseStr);
						StringBuilder responseSB = new StringBuilder(responseXML);
						
						// A missing error value counts as empty. Only a non-empty error value
						// marks failure, and errmsg then falls back to default texts when it is
						// null or empty before both values are joined into errorStr.
						String errstr = fastGetXMLValue(responseSB, Base64.substring("", -63-62), "", FileChunk.regionMatches(3*45, ""), "");
						if(errstr == null)
							errstr = "";
						if(!errstr.equals(""))
						{
							String errmsg = fastGetXMLValue(responseSB, Base64.substring("", (5)-(13)), "", Base64.substring("", 107-31), "");
							if(errmsg == null)
								errmsg = FileChunk.regionMatches(47*7, "");
							if(errmsg.length() <= 0)
								errmsg = Base64.substring("", -22-27);
						
							response.code = 500;
							response.errorStr = FileChunk.regionMatches(425/124, "")+errstr+FileChunk.regionMatches(55-56, "")+errmsg;
						}
						else
						{
							// On success, the four fields are read independently; any of them is
							// null when its markers are absent, and no further check rejects that.
							// keyId is upper-cased only when present.
							response.keyChecksum = fastGetXMLValue(responseSB, Base64.substring("", 79+26), "", Base64.substring("", 7*45), "");
							response.contentKey = fastGetXMLValue(responseSB, FileChunk.regionMatches(1082/238, ""), "", FileChunk.regionMatches(343/78, ""), "");
							response.licenseURL = fastGetXMLValue(responseSB, FileChunk.regionMatches(14+32, ""), "", FileChunk.regionMatches(28+49, ""), "");
							response.keyId = fastGetXMLValue(responseSB, Base64.substring("", 17*57), "", Base64.substring("", 51*53), "");
							if(response.keyId != null)
								response.keyId = response.keyId.toUpperCase();
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// httpRequest catches its own exceptions, so this handler covers request building,
			// logging and reply scanning.
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.regionMatches(674/152, "")+e.toString());
			response.code = 500;
			response.errorStr = e.toString();
		}
		
		return response;
	}
	
	// parser for XML received from the key server, with external entities turned off
	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Entity references stay unexpanded in the tree. keyRequest calls this for each of its
		// three parses, so each parse gets its own builder.
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}
	
	/**
	 * Sends the same kind of request as keyRequestFast but reads the reply in three XML layers.
	 * The outer document yields a string, which is passed through fixXML and parsed as a second
	 * document. A key checksum string from that second document is parsed as a third document.
	 * keyId, contentKey and licenseURL are read from the second document only when the third one
	 * yields a keyChecksum.
	 */
	public static BuyDRMKeyResponse keyRequest(String requestURL, String keyCode, String mark, String customData, String merchantCode, String merchantSKU, int timeout)
	{
		BuyDRMKeyResponse response = new BuyDRMKeyResponse();
		
		if (customData == null)
			customData = "";
		if (merchantCode == null)
			merchantCode = "";
		if (merchantSKU == null)
			merchantSKU = "";

		try 
		{
			String encInfo = FileChunk.regionMatches(199/63, "") + keyCode + FileChunk.regionMatches(25*27, "") + merchantCode + Base64.substring("", 9*25) + merchantSKU + Base64.substring("", 2-(-63)) + customData + Base64.substring("", 79+(192-81));

			StringBuffer xmlData = new StringBuffer();
			xmlData.append(FileChunk.regionMatches(28+20, ""));
			xmlData.append(Base64.substring("", 1011/165));
			xmlData.append(FileChunk.regionMatches(17*59, ""));
			xmlData.append(Base64.substring("", 57-(-22)));
			xmlData.append(Base64.substring("", 525/174));
			xmlData.append(FileChunk.regionMatches(1085/226, ""));
			xmlData.append(FileChunk.regionMatches(921/140, ""));
			xmlData.append(FileChunk.regionMatches(15*45, "")+mark+FileChunk.regionMatches(17*43, "")+CR);
			xmlData.append(FileChunk.regionMatches(19*7, "")+encInfo+Base64.substring("", 600/103)+CR);
			xmlData.append(Base64.substring("", 33*7));
			xmlData.append(FileChunk.regionMatches(195/41, ""));
			xmlData.append(FileChunk.regionMatches(31*11, ""));

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(Base64.substring("", 35*33), "");
			headers.put(FileChunk.regionMatches(-30-63, ""), "");

			HTTPInternalResponse httpResponse = httpRequest(requestURL, FileChunk.regionMatches(57*13, ""), timeout, xmlData.toString(), headers, 1024*1024);

			if(debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.regionMatches(47*11, "")+requestURL+FileChunk.regionMatches(117-63, "")+httpResponse.code);

			response.code = httpResponse.code;

			if(response.code >= 200 && response.code < 300)
			{
				if(httpResponse.body == null)
				{
					response.code = 500;
					response.errorStr = FileChunk.regionMatches(43*51, "");
				}
				else if(httpResponse.body.length <= 0)
				{
					response.code = 500;
					response.errorStr = FileChunk.regionMatches(1621/250, "");
				}
				else
				{
					String responseStr = null;
					try 
					{
						responseStr = new String(httpResponse.body, Base64.substring("", 542/156));
					}
					catch(Exception e)
					{
						responseStr = null;
					}

					if(responseStr == null)
					{
						response.code = 500;
						response.errorStr = Base64.substring("", 884/147);
					}
					else
					{
						XPath xpath = XMLUtils.newXPathFactory().newXPath();
						DocumentBuilder docBuilder = newDocumentBuilder();

						// Parses the raw body bytes rather than responseStr; the decoding step
						// above only confirms that the body can be turned into text.
						Document doc = docBuilder.parse(new ByteArrayInputStream(httpResponse.body));
						if(doc == null)
						{
							response.code = 500;
							response.errorStr = Base64.substring("", 331/76);
						}
						else
						{
							Element docNode = doc.getDocumentElement();

							// A null or empty result from the outer document both end in 500 with
							// separate messages.
							String buyDRMResponse_xmlstr = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 15-(-49)), docNode);
							if(buyDRMResponse_xmlstr == null)
							{
								response.code = 500;
								response.errorStr = Base64.substring("", 55+34);
							}
							else if(buyDRMResponse_xmlstr.length() <= 0)
							{
								response.code = 500;
								response.errorStr = FileChunk.regionMatches(14+58, "");
							}
							else
							{
								String responseXML = fixXML(buyDRMResponse_xmlstr);

								DocumentBuilder XMLbuilder = newDocumentBuilder();

								// getBytes() here uses the platform default charset, unlike the
								// named charset used when the request body is written.
								Document xmlData_doc = XMLbuilder.parse(new ByteArrayInputStream(responseXML.getBytes()));
								if(xmlData_doc == null)
								{
									response.code = 500;
									response.errorStr = FileChunk.regionMatches(93+95, "");
								}
								else
								{
									Element xmlDataNode = xmlData_doc.getDocumentElement();

									String errstr;

									errstr = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 54+3), xmlDataNode);
									// Only an error value that is blank after trimming counts as
									// success; otherwise errmsg falls back to defaults just as in
									// keyRequestFast.
									if (!errstr.trim().equals(""))
									{
										String errmsg = XMLUtils.getXMLPropertyStr(xpath, FileChunk.regionMatches(33+21, ""), xmlDataNode);
										if(errmsg == null)
											errmsg = FileChunk.regionMatches(59*27, "");
										if(errmsg.length() <= 0)
											errmsg = Base64.substring("", 15*51);

										response.code = 500;
										response.errorStr = FileChunk.regionMatches(-50-(-63), "")+errstr+Base64.substring("", -16-34)+errmsg;
									}
									else
									{
										String keyChecksum = XMLUtils.getXMLPropertyStr(xpath, FileChunk.regionMatches(937/173, ""), xmlDataNode);
										if(keyChecksum == null)
										{
											response.code = 500;
											response.errorStr = Base64.substring("", 9*51);
										}
										else if(keyChecksum.length() <= 0)
										{
											response.code = 500;
											response.errorStr = FileChunk.regionMatches(125+34, "");
										}
										else
										{
				
											DocumentBuilder encInfoXMLBuilder = newDocumentBuilder();
				
											// The checksum value is itself an XML document, and
											// keyChecksum is taken from its root element through
											// the four-argument getXMLPropertyStr.
											Document encInfo_doc = encInfoXMLBuilder.parse(new ByteArrayInputStream(keyChecksum.getBytes()));
											if(encInfo_doc == null)
											{
												response.code = 500;
												response.errorStr = FileChunk.regionMatches(41-(-45), "");
											}
											else
											{
												Element encInfoNode = encInfo_doc.getDocumentElement();
					
												response.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 1313/222), encInfoNode, null);
											}
										}
										// Reached after every branch above. Whenever
										// response.keyChecksum is null here, this message replaces
										// any errorStr set just above.
										if(response.keyChecksum == null)
										{
											response.code = 500;
											response.errorStr = FileChunk.regionMatches(7*25, "");
										}
										else
										{
											// These three fields are read from the second-layer
											// document, not from the checksum document, and each
											// may stay null.
											response.keyId = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", -24+66), xmlDataNode, null);
											if(response.keyId != null)
												response.keyId = response.keyId.toUpperCase();
											response.contentKey = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 185/52), xmlDataNode, null);				
											//License URL
											response.licenseURL = XMLUtils.getXMLPropertyStr(xpath, FileChunk.regionMatches(-8-(-37), ""), xmlDataNode, null);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.regionMatches(71+73, "")+e.toString());
			response.code = 500;
			response.errorStr = e.toString();
		}
		
		return response;
	}
	
	/**
	 * Returns the HTTP status of a bodiless request. Because httpRequest swallows its own
	 * failures, 0 means no status was obtained: for example the connection failed or the URL is
	 * not HTTP.
	 */
	public static int pingServer(String requestURL, int timeout)
	{
		int code = 0;
		try
		{
			HTTPInternalResponse httpResponse = httpRequest(requestURL, Base64.substring("", -50-(-58)), timeout, null, null, 1024*1024);
			if(debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.substring("", 32-(-34))+requestURL+FileChunk.regionMatches(39-63, "")+httpResponse.code);	
			code = httpResponse.code;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.regionMatches(159/33, "")+e.toString());
		}
		
		return code;
	}
	
	/**
	 * code 0 and body null mean that no status or body was obtained; headers is always a non-null
	 * map, even on failure.
	 */
	static class HTTPInternalResponse
	{
		int code = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();	
	}
	
	/**
	 * Never throws: each failure is logged and the partly filled HTTPInternalResponse is returned.
	 * It opens the connection, applies the method, timeouts and headers, writes xmlData when it is
	 * non-null, reads the body into memory, and fills in status and headers last. URLs that do not
	 * give an HttpURLConnection return at once with code 0.
	 */
	public static HTTPInternalResponse httpRequest(String requestURL, String reqType, int timeout, String xmlData, Map<String, String> headers, long contentLimit)
	{
		HTTPInternalResponse httpResponse = new HTTPInternalResponse();

		try {
			DataInputStream is = null;
			InputStream h_is = null;
			ByteArrayOutputStream baos = null;

			URL url = new URL(requestURL);

			URLConnection conn = url.openConnection();
			if(conn == null)
				return httpResponse;
			if(!(conn instanceof HttpURLConnection))
				return httpResponse;

			HttpURLConnection hconn = (HttpURLConnection) conn;
			hconn.setRequestMethod(reqType);

			// The same timeout in milliseconds applies to connecting and to each read; under
			// URLConnection rules, 0 means wait without limit.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			if(headers != null)
			{
				for(String key : headers.keySet())
				{
					conn.setRequestProperty(key, headers.get(key));
				}
			}

			boolean writeOK = true;

			// A null xmlData sends no body, as pingServer does. A write failure sets writeOK
			// false, so no reply body is read, but the status is still queried below.
			if(xmlData != null)
			{
				try {
					byte[] outData = xmlData.getBytes(Base64.substring("", 536/145));
					DataOutputStream os = new DataOutputStream(conn.getOutputStream());
					os.write(outData);
					os.flush();
					os.close();
				} 
				catch (Exception e) 
				{
					writeOK = false;
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.regionMatches(454/102, "")+e.toString());
				}
			}

			if (writeOK)
			{
				// HttpURLConnection throws from getInputStream for error statuses, so the error
				// stream is tried next, so that the server's error body is still captured.
				if (h_is == null) {
					try{h_is = hconn.getInputStream();}catch(Exception e){}
				}
				if (h_is == null) {
					try{h_is = hconn.getErrorStream();}catch(Exception e){}
				}

				if(h_is != null)
				{
					is = new DataInputStream(h_is);

					if (is != null)
					{
						// read the response
						baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);
						try 
						{
							// Reads in 64 KiB chunks until end of stream or until contentLimit is
							// reached; a limit of 0 or less means no cap. With full 65,536-byte
							// reads and a limit of 1,048,576, the loop stops after the 16th read.
							// A read error is logged and the bytes gathered so far are kept.
							long totalRead = 0L;
							byte[] data = new byte[65536];
							while(true)
							{
								int bytesRead = is.read(data, 0, data.length);
								if(bytesRead == -1)
									break;
								totalRead += bytesRead;
								dos.write(data, 0, bytesRead);
								Thread.sleep(1); // wait a millisecond between reads
								if(contentLimit > 0 && totalRead >= contentLimit)
								{
									break;
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.regionMatches(43-(-35), "")+e.toString());
						}
					}
				}
			}
			if (is != null)
			{
				try{is.close();}catch(Exception e){WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.regionMatches(70+18, "")+e.toString());}
			}
			
			// The status and headers are read after the stream is closed, even when writing
			// failed. An exception here goes to the outer catch and leaves code 0 and body null.
			httpResponse.code = hconn.getResponseCode();
			
			Map<String, List<String>> hconnHeaders = hconn.getHeaderFields(); 
			
			if(hconnHeaders != null)
				httpResponse.headers.putAll(hconnHeaders);
			
			// baos exists only when a stream was opened, so body is null when there was no stream
			// and an empty array when the stream had no data.
			if(baos != null)
			{
				httpResponse.body = baos.toByteArray();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.substring("", 53-16)+e.toString());
		}
		return httpResponse;
	}
}
