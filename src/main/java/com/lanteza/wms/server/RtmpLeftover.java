/*
 * buffer holds the bytes; offset and len select the part that is still unread.
 */
package com.lanteza.wms.server;

/**
 * Bytes of a session's input that did not yet make a whole message.
 */
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
