package com.lanteza.io;

/**
 * The answer to an HTTP range read: the received bytes, where the body starts in them and its length.
 */
public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long headerLength = 0;
	public long contentLength = 0;
}
