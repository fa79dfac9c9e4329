/*
 * A private constructor and a factory tie each publisher to an application instance's publisher
 * list. publish takes a fresh clientless stream from the instance's stream map and marks it as
 * publishing, and every feed call forwards to that stream. State changes and feed calls share one
 * lock, so a packet cannot interleave with an unpublish. A feed call made while no stream is
 * published is dropped.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * Publishes a live stream from server code: {@link #publish(String)} creates a stream with no
 * client in the application instance, and the add calls feed it FLV audio, video and data
 * packets (whole, or started with their size and timecode and then added in parts), just as an
 * RTMP publisher's packets come in. Players of the stream name then play it.
 */
public class Publisher
{
	public static final String DEFAULT_FILE_EXTENSION = "flv";

	private IApplicationInstance appInstance = null;
	private IMediaStream stream = null;
	private String streamType = null;
	private String fileExtension = DEFAULT_FILE_EXTENSION;
	private Object lock = new Object();

	private Publisher(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Starts from the instance's stream type; setStreamType affects only streams published
		// after it.
		this.streamType = appInstance.getStreamType();
	}

	/**
	 * Creates a publisher in the application instance, which keeps it in its list of publishers
	 * until {@link #close()}.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = new Publisher(appInstance);
		appInstance.addPublisher(publisher);
		return publisher;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	/**
	 * Starts publishing under the name; a stream this publisher published before is unpublished
	 * first.
	 */
	public void publish(String name)
	{
		synchronized (lock)
		{
			if (stream != null)
				unpublish();

			MediaStreamMap streams = appInstance.getStreams();
			// The map's next index becomes the new stream's index. A null result leaves the
			// publisher with no stream, so later feed calls are dropped.
			IMediaStream newStream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
			if (newStream == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error("publish: no stream of type " + streamType + " for " + name);
				return;
			}

			// Open, not playing, not recording, not appending. These flags and the name are set
			// before the notifications below so that listeners see a complete stream.
			newStream.setOpen(true);
			newStream.setPlay(false);
			newStream.setRecord(false);
			newStream.setAppend(false);
			newStream.setName(name);
			newStream.setExt(fileExtension);
			newStream.setQueryStr("");
			// Assigned before the notifications, which run under the lock, so no feed call can
			// reach the stream before startPublishing has run.
			stream = newStream;

			streams.notifyPlayPublish(newStream);
			newStream.startPublishing();
			newStream.notifyActionPublish(name, false, false);
		}
	}

	/**
	 * Stops publishing and removes the stream from the application instance.
	 */
	public void unpublish()
	{
		synchronized (lock)
		{
			IMediaStream oldStream = stream;
			if (oldStream == null)
				return;
			// Cleared first, so feed calls made after unpublish find no stream and do nothing,
			// even if closing below fails.
			stream = null;

			try
			{
				oldStream.close();
				oldStream.publish();
				oldStream.stopPublishing();
				oldStream.notifyActionUnPublish(oldStream.getName(), oldStream.isRecord(), oldStream.isAppend());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error("unpublish: " + e.toString());
			}
			// Outside the try, so the stream leaves the map even when one of the closing calls
			// throws.
			appInstance.getStreams().removeStream(oldStream.getSrc());
		}
	}

	public void close()
	{
		unpublish();
		// After unpublish, so the stream is gone before the instance drops the publisher.
		appInstance.removePublisher(this);
	}

	// audio

	public void startAudioData(int size, long timecode)
	{
		synchronized (lock)
		{
			if (stream == null)
				return;
			// Size and timecode must be set before startAudioPacket. The Inc calls then add parts
			// whose lengths together make the size, for example startAudioData(300, 40) followed
			// by parts of 100 and 200.
			stream.setAudioSize(size);
			stream.setAudioTC(timecode);
			stream.startAudioPacket();
		}
	}

	public void addAudioDataInc(byte[] data, int offset, int len)
	{
		synchronized (lock)
		{
			if (stream != null)
				stream.addAudioData(data, offset, len);
		}
	}

	public void addAudioData(byte[] data, int offset, int len, long timecode)
	{
		synchronized (lock)
		{
			// A whole packet: the size is the length, so the single Inc call completes it. The
			// lock is reentrant, so holding it across both calls keeps another thread's packet
			// from slipping in between.
			startAudioData(len, timecode);
			addAudioDataInc(data, offset, len);
		}
	}

	public void addAudioData(byte[] data, int len, long timecode)
	{
		addAudioData(data, 0, len, timecode);
	}

	// video

	public void startVideoData(int size, long timecode)
	{
		synchronized (lock)
		{
			if (stream == null)
				return;
			stream.setVideoSize(size);
			stream.setVideoTC(timecode);
			stream.startVideoPacket();
		}
	}

	public void addVideoDataInc(byte[] data, int offset, int len)
	{
		synchronized (lock)
		{
			if (stream != null)
				stream.addVideoData(data, offset, len);
		}
	}

	public void addVideoData(byte[] data, int offset, int len, long timecode)
	{
		synchronized (lock)
		{
			startVideoData(len, timecode);
			addVideoDataInc(data, offset, len);
		}
	}

	public void addVideoData(byte[] data, int len, long timecode)
	{
		addVideoData(data, 0, len, timecode);
	}

	// data (AMF0 script data)

	public void startDataData(int size, long timecode)
	{
		synchronized (lock)
		{
			if (stream == null)
				return;
			// Type 18 is the FLV tag type for script data, as the heading above says.
			stream.setDataType(18);
			stream.setDataSize(size);
			stream.setDataTC(timecode);
			stream.startDataPacket();
		}
	}

	public void addDataDataInc(byte[] data, int offset, int len)
	{
		synchronized (lock)
		{
			if (stream != null)
				stream.addDataData(data, offset, len);
		}
	}

	public void addDataData(byte[] data, int offset, int len, long timecode)
	{
		synchronized (lock)
		{
			startDataData(len, timecode);
			addDataDataInc(data, offset, len);
		}
	}

	public void addDataData(byte[] data, int len, long timecode)
	{
		addDataData(data, 0, len, timecode);
	}
}
