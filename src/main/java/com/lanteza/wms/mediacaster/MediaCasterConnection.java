/*
 * Opens outgoing MINA socket connections for a virtual host. One SocketConnector and its config
 * are created on first use, sized and configured from the host's media-caster settings and run on
 * the host's thread pool. Each connect call blocks until the attempt finishes and returns the
 * session, or null on failure.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
    private VHost vhost = null;    
    private SocketConnector connector = null; 
    private SocketConnectorConfig connectorConfig = null;
   
    public MediaCasterConnection(VHost vhost)
    {
        this.vhost = vhost;    
    }

    /**
     * Created lazily on the first call; connectorConfig is set at the same time, so connect must
     * go through this method before it touches the config.
     */
    private final SocketConnector getSocketConnector()
    {
        if (connector == null)
        {
            connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(),new ExecutorExecutor(vhost.getThreadPool().getExecutor()));
            connectorConfig = new SocketConnectorConfig();
            vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
        }
        return connector;
    }
    
    public IoSession connect(IoHandlerAdapter handler, String host, int port, int connectTimeout)
    {
    	return connect(handler,host,port,connectTimeout,null);
    }
    
    public IoSession connect(IoHandlerAdapter handler, String host, int port, int connectTimeout, String localHost)
    {
        SocketConnector connector = getSocketConnector();    
        // The timeout is written into the one shared config, so it applies to this attempt and
        // stays set until the next call changes it.
        connectorConfig.setConnectTimeout(connectTimeout);
        
        ConnectFuture connectFuture = null;
        IoSession session = null;
        try
        {
        	if (localHost != null)
        	{
	            // Local port 0 lets the system pick an ephemeral port on the given local address.
	            connectFuture = connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(localHost,0), handler, connectorConfig);
        	}
        	else
            	connectFuture = connector.connect(new InetSocketAddress(host, port), handler, connectorConfig);

        	// Blocks the calling thread until the connection succeeds, fails or times out.
        	connectFuture.join();
            // When the attempt failed, MINA's getSession throws RuntimeIOException, which the
            // catch below logs before null is returned.
            session = connectFuture.getSession();
        }
        catch (RuntimeIOException err)
        {
            WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(Base64.substring("", 117 + 31) + host + "" + port + Base64.substring("", 323 / 54) + err.toString());
        }

        return session;
    }
    
    
}
