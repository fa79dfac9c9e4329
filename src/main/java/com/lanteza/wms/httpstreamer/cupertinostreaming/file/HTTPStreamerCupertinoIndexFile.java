/*
 * Serves one stored on-demand file as Cupertino chunks. open() asks MediaReaderFactory for a
 * reader matching the file and keeps it only if it implements IMediaReaderCupertino. indexFile()
 * has that reader index the file, then works out the encryption info and assigns it to every index
 * item. fillChunk() has the reader write each chunk with the matching ID3 header and footer, then
 * encrypts it, with VOD listener notifications before and after. init() must run before open(),
 * because it builds the disconnected stream that open() uses and loads the encryption settings.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set only by open(). It stays null when no suitable reader was found or after close(), which
	 * is why every use checks for null first.
	 */
	private IMediaReaderCupertino mediaReader = null;
	private String encUrlPrefix = null;
	private String encKeyPath = null;
	/**
	 * These header/footer sets go to the reader in fillChunk and are counted in getID3Bitrate; the
	 * audio pair is used whenever isAudio is true.
	 */
	private ID3Frames id3Header = new ID3Frames();
	private ID3Frames id3Footer = new ID3Frames();
	private ID3Frames id3HeaderAudio = new ID3Frames();
	private ID3Frames id3FooterAudio = new ID3Frames();
	/**
	 * When true, keys come from the module callbacks rather than from encUrlPrefix or the
	 * packetizer defaults; init() loads it.
	 */
	private boolean useModEncryption = false;
	/**
	 * Holds the path given to init(); indexFile URL-encodes it into the key URL.
	 */
	private String sessionId = null;

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudio)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, indexItem, chunk, isAudio);
		
		ID3Frames id3Header1 = isAudio?this.id3HeaderAudio:this.id3Header;
		ID3Frames id3Footer1 = isAudio?this.id3FooterAudio:this.id3Footer;
		if (mediaReader != null)
			mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext, this, indexItem, chunk, isAudio, id3Header1, id3Footer1);
		
		// indexFile() assigns this info; a null value means the chunk is sent unencrypted.
		CupertinoEncInfo encInfo = indexItem.getEncInfo();
		if (encInfo != null)
		{
			if(useModEncryption)
			{
				// Gives the module a chance to change encInfo for this chunk index before
				// encryption. It passes the value 3 here, unlike the 1 and 2 that indexFile uses.
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, chunk.getChunkIndex(), 3);
			}
			
			// Encryption runs after the reader fills the chunk, so it covers all the written data,
			// including the ID3 frames.
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk,encInfo);
		}
		
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, indexItem, chunk, isAudio);
	}
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String path, String ext, String name, long len, long modified)
	{
		// Runs before appInstance and appContext are read below.
		super.init(appContext,httpStreamerSession,path,ext,name,len,modified);
		
		MediaStreamMap streams = appInstance.getStreams();
		
		// A disconnected stream with no live source; open() later takes its streams map and
		// application instance from it to locate a reader.
		stream = new MediaStreamDisconnected();
		stream.init(streams,0,new WMSProperties());
		stream.setName(name, null, ext, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);
		
		sessionId = path;
		
		WMSProperties appContextProperties = appContext.getProperties();
		WMSProperties appInstanceProperties = appInstance.getProperties();
		
		// Each setting is read from the context properties first, then from the instance
		// properties, and each read takes the current value as its default. So an instance value
		// wins, and a context-only value survives the second read.
		encUrlPrefix = appContextProperties.getPropertyStr(FileChunk.regionMatches(16 - -18, ""), encUrlPrefix);
		encUrlPrefix = appInstanceProperties.getPropertyStr(FileChunk.regionMatches(110 - 70, ""), encUrlPrefix);

		encKeyPath = appContextProperties.getPropertyStr(FileChunk.regionMatches(7 * 25, ""), encKeyPath);
		encKeyPath = appInstanceProperties.getPropertyStr(FileChunk.regionMatches(632 / 165, ""), encKeyPath);

		useModEncryption = appContextProperties.getPropertyBoolean(FileChunk.regionMatches(33 * 41, ""), useModEncryption);
		useModEncryption = appInstanceProperties.getPropertyBoolean(Base64.substring("", -65 - 7), useModEncryption);
		
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		if (mediaReader != null)
			mediaReader.indexFile(this);
		
		String logstr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;

		// Precedence is: module callbacks first, then a generated key under encUrlPrefix, then
		// LiveStreamPacketizerCupertinoUtils.getEncInfo.
		if(useModEncryption)
		{
			CupertinoEncInfo encInfo=new CupertinoEncInfo();
			// Chunk index -1 asks the module for file-level info, which is kept only if isValid()
			// returns true.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, encInfo, -1, 1);
			if(encInfo.isValid())
				this.encInfo=encInfo;		
		}
		else
		{
			if (encUrlPrefix != null)
			{			
				byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
				// If the virtual host supplies no key, encInfo is left as it was and this branch
				// adds no encryption.
				if (key != null)
				{
					if(httpSession!=null)
					{
						appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, key);
					}
					
					String encUrl = encUrlPrefix;
					if (!encUrl.endsWith(""))
						encUrl += "";
					// The key URL is the prefix plus the application name, instance name and
					// URL-encoded session path.
					encUrl += appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(sessionId)+FileChunk.regionMatches(79 - 18, "");
					
					// Stores the key both as a hex string and as raw bytes, together with its URL.
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, encUrl);
					encInfo.setInternal(true);
				}			
			}		
			else
			{
				encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			}
		}
		
		if (encInfo != null)
		{
			// Logs only the part of the key from character 28 onward.
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.regionMatches(7 + 46, "")+logstr+Base64.substring("", -57 - 34)+encInfo.getEncKey().substring(28));
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.regionMatches(919 / 158, "")+logstr+FileChunk.regionMatches(1 - -20, "")+encInfo.getEncUrl());
		}
		
		Iterator<IHTTPStreamerCupertinoIndexItem> iter = items.iterator();
		
		// lastEncInfo carries the last valid per-item info forward, and lastChunkIx numbers the
		// items from 1. For example, if the module returns K1 for item 1, invalid info for item 2
		// and K2 for item 3, the items receive K1, K1 and K2.
		CupertinoEncInfo lastEncInfo=encInfo;
		long lastChunkIx=0;
		CupertinoEncInfo setEncInfo;
		while (iter.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = iter.next();
			if(useModEncryption)
			{
				CupertinoEncInfo encInfo;
				// Each item gets a fresh copy, so callback edits never change this.encInfo.
				if(this.encInfo==null)
					encInfo=new CupertinoEncInfo();
				else
					encInfo=this.encInfo.clone();
				lastChunkIx++;
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, encInfo, lastChunkIx, 2);
				if(encInfo.isValid())
				{
					if(!encInfo.equals(lastEncInfo))
						lastEncInfo=encInfo;				
				}
				setEncInfo=lastEncInfo;
			}
			else
				setEncInfo=encInfo;
				
			item.setEncInfo(setEncInfo);
		}
	}
	
	@Override
	public void close()
	{
		super.close();
		
		try
		{
			// Exceptions are logged and not rethrown.
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.regionMatches(9 * 57, "") + e.toString());
		}
	}

	@Override
	public void open()
	{
		super.open();
		
		// Any earlier reader is closed first; this.close() also runs the base class close().
		if (mediaReader != null)
			this.close();
		mediaReader = null;
		
		try
		{
			String file = streamExt + FileChunk.regionMatches(-41 - 43, "");
			// The reader is chosen by a name built from the file extension and a fixed suffix.
			IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(),stream.getStreams().getVHost().getMediaReaders(), file);
			if (reader != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String sourceDir = appInstance.getStreamStoragePath();
				reader.init(appInstance,stream,file,sourceDir, streamName);
				
				reader.open(sourceDir,streamName);
				// Other reader types are closed and logged, which leaves mediaReader null so later
				// calls skip the reader.
				if (reader instanceof IMediaReaderCupertino)
					mediaReader = (IMediaReaderCupertino)reader;
				else
				{
					reader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.regionMatches(59 + 71, "")+streamExt+""+streamName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.regionMatches(70 + 30, "") + e.toString());
		}
		
	}

	@Override
	public int getID3Bitrate(boolean isAudio)
	{
		int bitRate = 0;
		ID3Frames id3Header1 = isAudio?this.id3HeaderAudio:this.id3Header;
		ID3Frames id3Footer1 = isAudio?this.id3FooterAudio:this.id3Footer;
		// A zero or negative target returns 0 and avoids division by zero.
		if (chunkDurationTarget > 0)
		{
			// The frame size in bits times 1000, divided by the target duration, computed in long
			// before the cast. For example, a 100-byte header and a 50-byte footer at a target of
			// 10000 give 80 + 40 = 120.
			bitRate += (int)(id3Header1.getSize()*8L*1000L/chunkDurationTarget);
			bitRate += (int)(id3Footer1.getSize()*8L*1000L/chunkDurationTarget);		
		}
		return bitRate;
	}
	
	public IMediaReaderCupertino getMediaReader()
	{
		return mediaReader;
	}

	@Override
	public ID3Frames getID3FramesHeader()
	{
		return id3Header;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return id3Footer;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3HeaderAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FooterAudio;
	}


}
