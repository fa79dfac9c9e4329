package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	static public void processFunctions(INetConnection connection, List list) 
	{
		Iterator i = list.iterator();
		
		MediaStreamMap streams = connection.getStreams(); 

		int netConnectionId = connection.getNetConnectionId();
		int clientId = connection.getClientId();
		 
		int cnt = 0;

		while (i.hasNext())
		{
			cnt++;
			RequestFunction func = (RequestFunction) i.next();
			if (func.isPartial())
				continue;
			
			if (func.getType() == 0x12 || func.getType() == 0x0F)
			{
				// send metadata to stream
				int streamId = func.getSrc();
				if (streamId > 0)
				{
					IMediaStream stream = streams.getStream(connection, streamId);
					if (stream != null)
						stream.handleCallback(func);
				}
			}
			else if (func.getType() == 0x14 || func.getType() == 0x11)
			{
				// send call back to the result or to the stream 
				AMFDataList message = func.getMessage();
				if (message != null) 
				{
					AMFData amfData = message.get(0);
					if (amfData.getType() == 2)
					{
						String messageName = (String)amfData.getValue();
						// result or error
						if (messageName.equals(Base64.substring("\u0003/;,umv",6+118)) || messageName.equals(Base64.substring("Zcuzfx",19*7)))
						{
							connection.getCallResults().handleResult(connection, func, message);
						}
						else
						{
							int streamId = func.getSrc();
							if (streamId > 0)
							{
								IMediaStream stream = streams.getStream(connection, streamId);
								if (stream != null)
									stream.handleCallback(func);
							}
							else
								connection.handleCallback(func);
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.substring("Qwvdh`m)njxlU",70+60)+netConnectionId+":"+clientId+FileChunk.regionMatches(-53-(-40), "\u000en_")+DebugUtils.formatBytes(func.getData())+"\n");
			}
		}
	}
}
