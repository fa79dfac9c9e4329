/*
 * Builds RtmpRequestMessage objects from raw HTTP text, passes them through
 * HTTPRequestAdapter.service and reads back what the chosen provider wrote. The output comes back
 * either as encoded status line, headers and body, or as the body alone. The request helper splits
 * the bytes into header length, content length and path the way the class comment describes. The
 * page helper puts a single provider on a fresh HostPort. The tests cover provider choice by
 * request filters, a null host port and two built-in pages.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.mina.common.ByteBuffer;
import org.junit.Before;
import org.junit.Test;

/**
 * An HTTP request on a host port, as the RTMP decoder hands it on (header and body bytes, the
 * lengths, the path without its leading slash), goes through HTTPRequestAdapter to the host port's
 * first provider that can handle it; what the provider writes through IHTTPResponse comes out as
 * status line, headers and body.
 *
 * The request line's parts are stored under one hidden header key and header names are split by a
 * hidden separator, and the header bytes are read with a hidden charset name, so the request
 * line, method, header values and query parameters do not come through IHTTPRequest: the
 * request test checks the path and the body, which do.
 */
public class HTTPRequestAdapterTest
{
	/**
	 * Kept so a test can read the connection counter of the server made in setUp.
	 */
	private Server server = null;

	/** records the request it is given and answers through the response */
	static class RecordingProvider extends HTTProvider2Base
	{
		/**
		 * Stays null until the adapter hands this provider a request, which is how a test tells
		 * which provider was picked.
		 */
		IHTTPRequest request = null;
		String body = null;

		public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
		{
			request = req;
				try
			{
				InputStream in = req.getInputStream();
				// The array is sized from the content length and filled by a single read; Math.max
				// below turns a -1 end-of-stream result into an empty body.
				byte[] bytes = new byte[req.getContentLength()];
				int len = in.read(bytes);
				body = new String(bytes, 0, Math.max(len, 0), StandardCharsets.US_ASCII);

				// The 201 code and the X-Answer header are what the test then looks for in the
				// encoded output.
				resp.setResponseCode(201);
				resp.setHeader("X-Answer", "yes");
				resp.getOutputStream().write("created".getBytes(StandardCharsets.US_ASCII));
			}
			catch (Exception e)
			{
				// Wrapped because onHTTPRequest declares no checked exceptions, so a read or write
				// failure fails the test.
				throw new RuntimeException(e);
			}
		}
	}

	private static RtmpRequestMessage request(HostPort hostPort, String raw)
	{
		byte[] bytes = raw.getBytes(StandardCharsets.US_ASCII);
		// The header length includes the blank line: for "GET / HTTP/1.1\r\n\r\n" indexOf gives 14
		// and the header length is 18, the whole message, so the content length is 0.
		int headerLength = raw.indexOf("\r\n\r\n") + 4;
		// The URL is the second word of the request line, such as /app/page?a=1&b=two; setPath
		// below drops its leading slash.
		String url = raw.substring(0, raw.indexOf("\r\n")).split(" ")[1];

		RtmpRequestMessage request = new RtmpRequestMessage();
		// One buffer holds header and body together, flipped to read from position 0; the two
		// lengths tell where the body begins.
		ByteBuffer body = ByteBuffer.allocate(bytes.length);
		body.put(bytes);
		body.flip();
		request.setBody(body);
		request.setHeaderLength(headerLength);
		request.setContentLength(bytes.length - headerLength);
		request.setPath(url.substring(1));
		request.setHostPort(hostPort);
		return request;
	}

	private static String output(RtmpResponseMessage response)
	{
		// Auto-expanding, so a response longer than 1024 bytes still fits.
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		buffer.setAutoExpand(true);
		// The encoder writes the status line and headers, and the body is appended after them.
		RtmpResponseEncoder.outputHeader(response, buffer);
		ByteBuffer body = response.getBody();
		if (body != null)
			buffer.put(body);
		buffer.flip();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.US_ASCII);
	}

	private static String page(IHTTPProvider provider, String raw)
	{
		HostPort hostPort = new HostPort();
		hostPort.addHttpProvider(provider);
		RtmpResponseMessage response = new RtmpResponseMessage("");
		HTTPRequestAdapter.service(request(hostPort, raw), response);
		// Only the body is read back, so callers of this helper check neither status nor headers.
		ByteBuffer body = response.getBody();
		byte[] bytes = new byte[body.remaining()];
		body.get(bytes);
		return new String(bytes, StandardCharsets.US_ASCII);
	}

	@Before
	public void setUp()
	{
		// the program always has its server: the loggers ask it for the logging duration
		server = new Server();
	}

	@Test
	public void aRequestReachesTheProviderThatCanHandleItAndItsAnswerComesOut()
	{
		RecordingProvider noFilters = new RecordingProvider();
		noFilters.init();
		RecordingProvider all = new RecordingProvider();
		all.setRequestFilters("*");
		all.init();
		HostPort hostPort = new HostPort();
		// noFilters is added first, so the second provider gets the request only because the first
		// one is passed over.
		hostPort.addHttpProvider(noFilters);
		hostPort.addHttpProvider(all);

		// Content-Length 9 matches "name=demo", and so does the helper's own length, taken from
		// the bytes after the blank line.
		RtmpRequestMessage request = request(hostPort, "POST /app/page?a=1&b=two HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 9\r\n\r\nname=demo");
		RtmpResponseMessage response = new RtmpResponseMessage("");
		HTTPRequestAdapter.service(request, response);

		assertNull("a provider without request filters handles nothing", noFilters.request);
		assertNotNull(all.request);
		// The path keeps its query string; only the leading slash is gone.
		assertEquals("app/page?a=1&b=two", all.request.getPath());
		assertEquals("name=demo", all.body);

		String out = output(response);
		// A limit of -1 keeps empty strings, so the empty line that ends the headers stays in the
		// array for the loop below to stop at.
		String[] lines = out.split("\r\n", -1);
		assertTrue(lines[0], lines[0].contains(" 201 "));
		boolean header = false;
		int i = 1;
		// Scans up to the first empty line; any header line that starts with X-Answer and ends
		// with yes sets the flag.
		for (; i < lines.length && lines[i].length() > 0; i++)
			header |= lines[i].startsWith("X-Answer") && lines[i].endsWith("yes");
		assertTrue("the provider's header: " + out, header);
		assertEquals("created", out.substring(out.indexOf("\r\n\r\n") + 4));
	}

	@Test
	public void aHostPortWithoutProvidersLeavesTheResponseAlone()
	{
		RtmpResponseMessage response = new RtmpResponseMessage("");
		// With a null host port there is no provider to ask, and the response body stays empty.
		HTTPRequestAdapter.service(request(null, "GET / HTTP/1.1\r\n\r\n"), response);
		assertEquals(0, response.getBodyLength());
	}

	@Test
	public void theVersionAndConnectionCountPagesAnswer()
	{
		HTTPServerVersion version = new HTTPServerVersion();
		version.setRequestFilters("*");
		version.init();
		String versionPage = page(version, "GET /version HTTP/1.1\r\n\r\n");
		// Only the build number is looked for, not the page's layout.
		assertTrue(versionPage, versionPage.contains(String.valueOf(ReleaseInfo.getBuildNumber())));

		// the element names are hidden: the page holds the server's counts one after the other
		ConnectionCounter cc = server.getConnectionCounter();
		HTTPConnectionCountsXML counts = new HTTPConnectionCountsXML();
		counts.setProperties(new WMSProperties());
		counts.setRequestFilters("*");
		counts.init();
		String countsPage = page(counts, "GET /connectioncounts HTTP/1.1\r\n\r\n");
		// The counts are joined as decimal text rather than summed: counts of 3, 10, 12 and 2
		// expect a page starting with 310122.
		assertTrue(countsPage, countsPage.startsWith("" + cc.getCurrent() + cc.getTotal() + cc.getTotalAccepted() + cc.getTotalRejected()));
	}
}
