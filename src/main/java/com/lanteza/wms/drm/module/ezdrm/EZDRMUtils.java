/*
 * Posts a key request built from fixed text plus the outpoint and audio stream IDs, and parses the
 * XML reply into an EZDRMKeyResponse. pingServer sends a request with no body and reports only its
 * status. Both go through httpRequest, which opens the connection, writes any body and reads the
 * response from the normal or error stream, with a size cap. It then collects the status and
 * headers. Failures are logged rather than thrown, so callers get partly filled results.
 */
package com.lanteza.wms.drm.module.ezdrm;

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
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils
{
    public static final String EZDRM_KEYREQUEST_METHOD = "";
    public static final String EZDRM_KEYREQUEST_SCHEMANAME = "";
    public static final String CR = "\n";

    /**
     * Global switch; when true, the status of every key request and ping is logged at info level.
     */
    public static boolean debugLog = false;

    /**
     * The timeout is used for both connecting and reading.
     */
    public static EZDRMKeyResponse keyRequest(String serverURL, String outpointID, String audioStreamID, int timeout)
    {
        EZDRMKeyResponse drmKeyResponse = new EZDRMKeyResponse();
        // requestPart and requestPrefix appear both in the body and, joined as prefix then part,
        // in a request header, so changing one place means changing the other.
        String requestPart = Base64.substring("", 420 / 139);
        String requestPrefix = FileChunk.regionMatches(67 + 115, "");

        try
        {
            StringBuffer requestBuffer = new StringBuffer();
            requestBuffer.append(Base64.substring("", -35 + 39));
            requestBuffer.append(FileChunk.regionMatches(1239 / 198, ""));
            requestBuffer.append(Base64.substring("", 300 / 58));
            requestBuffer.append(FileChunk.regionMatches(63 - -25, ""));
            requestBuffer.append(FileChunk.regionMatches(63 + 60, ""));
            requestBuffer.append(FileChunk.regionMatches(72 + 112, ""));
            requestBuffer.append("" + requestPart + FileChunk.regionMatches(1191 / 226, "") + requestPrefix + FileChunk.regionMatches(480 / 113, "") + CR);
            requestBuffer.append(Base64.substring("", 46 + 91) + outpointID + Base64.substring("", 824 / 232) + CR);
            requestBuffer.append(FileChunk.regionMatches(33 * 3, "") + audioStreamID + Base64.substring("", -47 - 34) + CR);
            requestBuffer.append(FileChunk.regionMatches(29 - -43, "") + requestPart + "" + CR);
            requestBuffer.append(FileChunk.regionMatches(292 / 57, ""));
            requestBuffer.append(FileChunk.regionMatches(41 - -17, ""));

            Map<String, String> requestHeaders = new HashMap<String, String>();
            requestHeaders.put(Base64.substring("", -40 - -16), "");
            requestHeaders.put(Base64.substring("", -38 - 60), requestPrefix + requestPart);

            // The response body is capped at 1048576 bytes, that is 1 MiB.
            HTTPInternalResponse resp = httpRequest(serverURL, FileChunk.regionMatches(-4 - -36, ""), timeout, requestBuffer.toString(), requestHeaders, 1048576);

            if (debugLog)
                WMSLoggerFactory.getLogger(EZDRMUtils.class).info(FileChunk.regionMatches(1194 / 218, "") + serverURL + FileChunk.regionMatches(24 + 108, "") + resp.statusCode);

            drmKeyResponse.code = resp.statusCode;
            // Outside 2xx, or with no body, only code is filled in.
            if (drmKeyResponse.code < 200 || drmKeyResponse.code >= 300 || resp.body == null || resp.body.length <= 0)
                return drmKeyResponse;

            String respStr = null;
            try
            {
                // If the bytes cannot be decoded, respStr stays null and parsing is skipped; the
                // parser itself reads the raw bytes.
                respStr = new String(resp.body, FileChunk.regionMatches(72 + 104, ""));
            }
            catch (Exception e)
            {
            }

            if (respStr != null)
            {
                XPath xp = XMLUtils.newXPathFactory().newXPath();
                DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
                // the response comes from a remote server, so external entities are not resolved
                domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                domFactory.setExpandEntityReferences(false);
                DocumentBuilder dBuilder = domFactory.newDocumentBuilder();
                Document dDoc = dBuilder.parse(new ByteArrayInputStream(resp.body));
                if (dDoc != null)
                {
                    Element rootElem = dDoc.getDocumentElement();
                    drmKeyResponse.keyId = XMLUtils.getXMLPropertyStr(xp, FileChunk.regionMatches(1536 / 221, ""), rootElem);
                    drmKeyResponse.keyChecksum = XMLUtils.getXMLPropertyStr(xp, FileChunk.regionMatches(-58 - -61, ""), rootElem);
                    drmKeyResponse.contentKey = XMLUtils.getXMLPropertyStr(xp, Base64.substring("", 70 + 79), rootElem);
                    drmKeyResponse.licenseURL = XMLUtils.getXMLPropertyStr(xp, FileChunk.regionMatches(34 - 6, ""), rootElem);
                }
            }
        }
        catch (Exception e)
        {
            // Covers building, sending and parsing, so fields set before a failure keep their
            // values.
            WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.substring("", 98 + 87) + e.toString());
        }

        return drmKeyResponse;
    }


/**
* pingServer() - do an HTTP request on the supplied URL.
* @param serverURL the URL to request.
* @param timeout the connection timeout.
* @return the HTTP response code from the request, or zero if an error occurred.
*/
    public static int pingServer(String serverURL, int timeout)
    {
        int respCode = 0;
        try
        {
            // Neither a body nor headers are passed, so nothing is written to the connection.
            HTTPInternalResponse resp = httpRequest(serverURL, Base64.substring("", 34 - 9), timeout, null, null, 1048576);

            if (debugLog)
                WMSLoggerFactory.getLogger(EZDRMUtils.class).info(FileChunk.regionMatches(1067 / 163, "") + serverURL + Base64.substring("", 45 * 13) + resp.statusCode);

            respCode = resp.statusCode;

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.substring("", 115 + 9) + e.toString());
        }

        return respCode;
    }


    /**
     * A statusCode of 0 or a null body means that step was never reached; headers is never null.
     */
    static class HTTPInternalResponse
    {
        int statusCode = 0;
        byte[] body = null;
        Map<String, List<String>> headers = new HashMap<String, List<String>>();

    }

    /**
     * For URLs that do not open an HTTP connection, the empty response comes back with status 0.
     * The status and headers are read only after the body has been consumed, and any exception
     * leaves whatever was already set.
     */
    public static HTTPInternalResponse httpRequest(String serverURL, String httpMethod, int timeout, String reqBody, Map<String, String> httpHeaders, long maxRespLen)
    {
        HTTPInternalResponse httpResponse = new HTTPInternalResponse();

        try
        {
            InputStream in = null;
            DataInputStream din = null;
            ByteArrayOutputStream bout = null;

            URL theURL = new URL(serverURL);
            URLConnection urlConn;
            HttpURLConnection httpUrlConn;
            DataOutputStream dout;
            String requestMethod = httpMethod;

            urlConn = theURL.openConnection();
            if (urlConn == null)
                return httpResponse;
            if (!(urlConn instanceof HttpURLConnection))
                return httpResponse;

            httpUrlConn = (HttpURLConnection) urlConn;
            httpUrlConn.setRequestMethod(requestMethod);
            urlConn.setConnectTimeout(timeout);
            urlConn.setReadTimeout(timeout);
            urlConn.setDoInput(true);
            // Output is enabled even when no body will be written.
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);

            if (httpHeaders != null)
            {
                Set<String> set = httpHeaders.keySet();
                for (String header : set)
                    urlConn.setRequestProperty(header, httpHeaders.get(header));
            }

            boolean isOK = true;
            dout = null;
            // The body is fully written and closed before reading starts. If writing fails,
            // reading is skipped, but the status code is still requested.
            if (reqBody != null)
            {
                try
                {
                    byte[] bodyBytes = reqBody.getBytes(FileChunk.regionMatches(41 * 57, ""));

                    dout = new DataOutputStream(urlConn.getOutputStream());
                    dout.write(bodyBytes);
                    dout.flush();
                    dout.close();
                    dout = null;
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.substring("", 94 - 11) + e.toString());
                    isOK = false;
                }
            }

            if (isOK)
            {
                in = null;
                if (in == null)
                {
                    try
                    {
                        in = httpUrlConn.getInputStream();
                    }
                    catch (Exception e)
                    {
                    }
                }
                // getInputStream can throw for error statuses, so the error stream is tried next;
                // this lets error response bodies be captured too.
                if (in == null)
                {
                    try
                    {
                        in = httpUrlConn.getErrorStream();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            if (in != null)
            {
                din = new DataInputStream(in);
                if (din != null)
                {
                    bout = new ByteArrayOutputStream();
                    dout = new DataOutputStream(bout);

                    long totalBytesRead = 0;
                    try
                    {
                        int len;
                        byte buffer[] = new byte[65536];
                        while ((len = din.read(buffer, 0, buffer.length)) != -1)
                        {
                            totalBytesRead += len;
                            dout.write(buffer, 0, len);
                            // Sleeps 1 ms after each chunk, which slows large transfers.
                            Thread.sleep(1);

                            // The cap is checked after each write, so the body can exceed
                            // maxRespLen by up to one read. For example, with a cap of 100 and
                            // reads of 64 bytes, the loop stops after 128. A cap of zero or less
                            // means no limit.
                            if (maxRespLen > 0 && totalBytesRead >= maxRespLen)
                                break;
                        }
                    }
                    catch (Exception e)
                    {
                        // A read error ends the loop but keeps the bytes already read.
                        WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.regionMatches(-5 - -56, "") + e.toString());
                    }
                }
            }

            if (din != null)
            {
                try
                {
                    din.close();
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.regionMatches(414 / 84, "") + e.toString());
                }
            }
            din = null;

            httpResponse.statusCode = httpUrlConn.getResponseCode();

            Map<String, List<String>> headers = httpUrlConn.getHeaderFields();
            if (headers != null)
                httpResponse.headers.putAll(headers);

            // The body is null when no stream was obtained and an empty array when the stream had
            // no data.
            if (bout != null)
                httpResponse.body = bout.toByteArray();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.substring("", 41 + 10) + e.toString());
        }

        return httpResponse;
    }


}
