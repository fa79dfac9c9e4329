/*
 * Builds and sends the opening request to a ShoutCast source when its connection opens. The
 * request joins fixed text fragments from string lookups with the handler's path and the remote
 * host's IP address. It is logged as bytes and written to the session, and the session's idle
 * timeout is taken from the caster's connection timeout. setPath must be called before the session
 * opens, or the empty default path is sent.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{

	String path = "";
	public ShoutCastSessionHandler(ShoutCastReceiver ShoutCastReceiver, IMediaCasterDataReceiver dataReceiver)
	{
		super(ShoutCastReceiver, dataReceiver);
	}

	public void setPath(String path)
	{
		this.path = path;
	}

    @Override
    public void sessionOpened(IoSession session)
    {
    	super.sessionOpened(session);
    	// Fallback host text, kept when the remote address is not an InetSocketAddress.
    	String remoteHost = FileChunk.regionMatches(1112 / 189, "");
    	SocketAddress address = session.getRemoteAddress();
		if (address instanceof InetSocketAddress)
		{
			InetSocketAddress addr = (InetSocketAddress)address;
			remoteHost = addr.getAddress().getHostAddress();
		}

		// The message interleaves lookup fragments with the path and remote host; getBytes encodes
		// it in the platform default charset.
		String INIT_MSG = Base64.substring("", 1123 / 187)+path+
        FileChunk.regionMatches(52 + 48, "")+FileChunk.regionMatches(17 * 37, "")+remoteHost+Base64.substring("", 63 - 57)+
		Base64.substring("", 37 - -50)+FileChunk.regionMatches(-25 - -52, "")+
		FileChunk.regionMatches(10 + 106, "")+FileChunk.regionMatches(92 + 65, "")+
		FileChunk.regionMatches(86 - 25, "");

        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.regionMatches(1959 / 291, ""));
        ByteBuffer A_buff=ByteBuffer.wrap(INIT_MSG.getBytes());
        byte[] data = INIT_MSG.getBytes();
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(data));
        // The connection timeout is treated as milliseconds and rounded up to whole seconds, so
        // 1500 gives 2 and 1000 gives 1.
        session.setIdleTime(IdleStatus.BOTH_IDLE,(mediaCaster.getMediaCasterDef().getConnectionTimeout()+999)/1000);
        session.write(ByteBuffer.wrap(INIT_MSG.getBytes()));
    }
}
