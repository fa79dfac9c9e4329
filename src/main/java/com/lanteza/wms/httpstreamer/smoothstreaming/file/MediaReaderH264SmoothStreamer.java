/*
 * Turns a QuickTime/MP4 file, opened through the H.264 reader superclass, into Smooth Streaming
 * fragments, one audio or video fragment per request. indexEntry must run first for an entry: it
 * walks the audio samples and the video key frames to build that entry's fragment lists, each item
 * holding a start time in 100-nanosecond (SL) units and a start sample, and it fills in bitrate,
 * duration and codec details. getAudioFragment and getVideoFragment then look a fragment up by
 * index, move the shared cursor to its start sample, and collect samples until the next fragment's
 * start sample or a trimmed end time, optionally encrypting each frame for PlayReady. Cursor work
 * happens under the inherited lock. The collected frames are then passed, outside the lock, to
 * createAudioFragment or createVideoFragment, which write a moof box followed by an mdat box
 * holding the payload bytes.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Relies on the superclass's lock, cursor, container and track indexes; indexEntry and both
 * fragment getters hold lock while they move the cursor, so index building and fragment reads on
 * one reader don't interleave.
 */
public class MediaReaderH264SmoothStreamer extends MediaReaderH264 implements IMediaReaderSmoothStreamer
{
	public final static int MINCHUNKDURATION = 10000;
	public final static int SORTBUFFERDURATION = 500;
	public final static int MAXCHUNKCOUNT = 10;
	public final static int PLAYLISTCHUNKCOUNT = 3;
	public final static int TARGETDURATION = 10000;
	public final static int ENCODINGSLOP = 100;
    public static final int PLAYREADY_BUFFERSIZE =2048;

	private int minChunkDurationMs = MINCHUNKDURATION;
	private int sortBufferDuration = SORTBUFFERDURATION;
	private int encodingSlop = ENCODINGSLOP;
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int targetChunkDuration = TARGETDURATION;
	private int playlistChunkWindow = playlistChunkCount;
	/**
	 * getVideoFragment reads this for each sample: 2 or higher sends each video sample as one
	 * payload, and lower values split samples into delimited NAL units.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 0;
	/**
	 * open reads these two flags to choose which tracks the superclass opens, so they must be set
	 * before open is called.
	 */
	protected boolean isSmoothVideo = false;
	protected boolean isSmoothAudio = false;
	/**
	 * When set, indexEntry records the file's length and duration with this session under the
	 * entry's stream name; null skips that step.
	 */
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * The largest gap in milliseconds between the requested play start and the first key frame at
	 * or after it that still lets that key frame start the video index; a larger gap starts the
	 * index at the previous key frame instead.
	 */
	protected int playStartTolerance = 500; 

    /**
     * Copies the two Smooth track flags into the superclass's open flags before delegating, so
     * they are in place when the file is opened.
     */
    @Override
	public void open(String fileName, String baseDir)
    {
		super.openVideoTrack = isSmoothVideo;
		super.openAudioTrack = isSmoothAudio;
    	super.open(fileName, baseDir);
    }

    /**
     * Fills the entry's audio and video fragment lists and media info for a play window given by
     * playStart and playDuration in milliseconds; a value of 0 or less disables that bound. Audio
     * is handled before video, and a track that is absent, or that the entry doesn't want, is
     * switched off on the entry. Any exception is logged, and the entry keeps whatever was filled
     * in up to that point.
     */
    @Override
    public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
    {
    	synchronized(lock)
    	{
			try
			{
	    		long playStart = entry.getPlayStart();
	    		long playDuration = entry.getPlayDuration();
	    		
	    		QTAtommoov moovAtom = container.getMoovAtom();
	    		// PlayReady info from the moov atom is copied onto the entry whether or not either
	    		// track gets indexed.
	    		entry.setPlayReadyMediaInfo(moovAtom.getPlayReadyInfo());

	    		QTAtomtrak atomtrakAudio = moovAtom.getAudioTrack(trackIndexAudio);
	    		if (atomtrakAudio != null && entry.isAudio())
	    		{
	    			SmoothStreamingMediaInfoAudio mediaInfoAudio = entry.getMediaInfoAudio();
	    			
	    			double timeMsAudioTrack = 0.0;
	    			long trackTimescale = atomtrakAudio.getMdiaAtom().getTimescale();
	    			long audioTrackDurationTC=atomtrakAudio.getMdiaAtom().getDuration();
	    			// Despite the variable's name, this quotient is the track length in seconds
	    			// (duration in track units divided by units per second), so the bitrate below
	    			// is in bits per second: 1,000,000 bytes over 100 s gives 8,000,000 / 100 =
	    			// 80,000.
	    			timeMsAudioTrack = (double)audioTrackDurationTC / (double)trackTimescale;
	    			long audioTrackSize = cursor.audioGetTotalTrackSize();
	    			if (timeMsAudioTrack >= 0.0)
			            mediaInfoAudio.setAudioBitrate((int)Math.round(((double)(8 * audioTrackSize)) / timeMsAudioTrack));
		            // The duration is stored in SL units; getAudioFragment uses it as the last
		            // fragment's end time when no trimmed end was set.
		            mediaInfoAudio.setAudioTrackDuration(cursor.audioTimecodeToTimeSL(audioTrackDurationTC));	    			
	    			
					List<SmoothStreamerIndexBaseFrag> a_av_index = new ArrayList<SmoothStreamerIndexBaseFrag>();
					entry.setAudioFrags(a_av_index);
		    		
					long audioFragStartSample = 0;
					long audioFragStartTimecode = 0;
					long audioFragStartTimemillis = 0;
					long audioFragStartTimeMsSL = 0;
					boolean foundAudioFrag = false;
					long sampleCount = cursor.getAudioSampleCount();
					// A count of 0 passes this test, but the loop below then runs no iterations,
					// which leaves only the (0, 0) fragment when playStart is 0.
					if (sampleCount >= 0)
					{
						long lastChunkStartTime = 0L;
						long indexVideoStartTimecode = 0L;
			            // With a trimmed start, audio fragments line up with the video start time
			            // in milliseconds that the video branch records on the shared streamer
			            // index, and this reads whatever value that index holds at this point.
			            // Without a trimmed start, the first fragment is sample 0 at time 0.
			            if (playStart > 0)
				            indexVideoStartTimecode = entry.getStreamerIndex().getIndexVideoStartTimecode();
			            else
			            	a_av_index.add(new SmoothStreamerIndexAudioFrag(0L, 0L));
				            
						// Boundaries are checked only for samples 0 through sampleCount-2, so the
						// last sample never starts a fragment and stays in the one before it.
						for (long s = 0; s < sampleCount - 1; s++)
						{
                            long sampleTimecode = cursor.audioSampleToTimecode(s);
                            long frameTimems = cursor.audioTimecodeToTimeMillis(sampleTimecode);
							
							// Until the first fragment is found, samples earlier than the video
							// start are only remembered. At the first sample at or after that
							// start, whichever of it and the last remembered sample is nearer
							// becomes the first fragment.
							if (!foundAudioFrag && playStart > 0)
				            {
	                            if (frameTimems < indexVideoStartTimecode)
	                            {
	                                audioFragStartSample = s;
	                                audioFragStartTimecode = sampleTimecode;
	                                audioFragStartTimemillis = frameTimems;
	                                continue;
				    			}
				    			else
				    			{
		                            long diff1 = Math.abs(frameTimems - indexVideoStartTimecode);
		                            long diff2 = Math.abs(audioFragStartTimemillis - indexVideoStartTimecode);
		                            // Example: video start 10000 ms, remembered sample at 9990 ms
		                            // and current sample at 10013 ms give diff2 10 < diff1 13, so
		                            // s steps back to the remembered sample and the loop's s++
		                            // revisits the current one next.
		                            if (diff2 < diff1)
		                            {
		                            	s = audioFragStartSample;
			                            sampleTimecode = audioFragStartTimecode;
			                            frameTimems = audioFragStartTimemillis;
		                            }
		                            
		                            audioFragStartTimeMsSL = cursor.audioTimecodeToTimeSL(sampleTimecode);
									a_av_index.add(new SmoothStreamerIndexAudioFrag(audioFragStartTimeMsSL, s));
									foundAudioFrag = true;
									// Setting this here makes the duration check below see a 0 ms
									// gap, so the chosen sample isn't added a second time.
									lastChunkStartTime = frameTimems;
				    			}
				            }
							// Set on every pass so the alignment branch never runs again after the
							// first sample, and so it is skipped entirely when playStart is 0.
							foundAudioFrag = true;
	
                            if (playDuration > 0)
                            {
	                            // With a trimmed window, indexing stops at the first sample at or
	                            // past playStart + playDuration, and the last fragment gets that
	                            // end in 100 ns units: playStart 5000 and playDuration 30000 give
	                            // 35000 ms, stored as 350,000,000.
	                            if (frameTimems >= playStart + playDuration)
	                            {
	                            	if (a_av_index.size() > 0)
	                            	{
										SmoothStreamerIndexBaseFrag frag = a_av_index.get(a_av_index.size()-1);
										frag.endTimecode = (playStart+playDuration)*10000; // 100NS
	                                }
	                            	break;
	                            }
                            }

                            
                            // A new fragment starts at the first sample that lies at least
                            // audioFragmentDurationMs (2000 ms) after the previous start. With
                            // 1024-sample AAC frames at 44100 Hz (about 23.2 ms each), that is
                            // sample 87, at about 2020 ms.
                            if (frameTimems - lastChunkStartTime >= audioFragmentDurationMs)
                            {
                                audioFragStartTimeMsSL = cursor.audioTimecodeToTimeSL(sampleTimecode);
								a_av_index.add(new SmoothStreamerIndexAudioFrag(audioFragStartTimeMsSL, s));
                                lastChunkStartTime = frameTimems;
	                    	}
						}
					}

					// Stays null when the codec is neither of the two handled or its header can't
					// be read, and is stored on the media info even when null.
					byte[] waveFormatEX = null;
					// 10: AAC, 2: MP3
					if (audioCodec == 10)
	    			{
		    			// The AAC config from sample description 0 supplies both the WAVEFORMATEX
		    			// bytes and the sample rate and channel count.
		    			byte[] codecInfo = getAudioCodecConfig(0);
						if (codecInfo != null)
						{
			    			waveFormatEX = AACUtils.codecConfigToWaveFormatEX(codecInfo, 0, codecInfo.length);
			    			AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecInfo, 0);
			    			if (aacFrame != null)
			    			{
								mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
								mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								// The packet size is 2 bytes per channel at 16 bits per sample, so
								// stereo gives 2<<1 = 4.
								mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels()<<1);
			    			}
			    			
							mediaInfoAudio.setAudioFourCC(Base64.substring("", 38 - 14));
							mediaInfoAudio.setAudioTag(Base64.substring("",26 + 65));
						}
		  			}
		   			else if (audioCodec == 2)
		   			{
						// MP3 has no codec config here, so the details come from the first audio
						// sample's frame header. The cursor is scanned forward from its current
						// position until such a sample is found or the file ends.
						long sample = 0;
						int type = 0;

						boolean foundAudioFormat = false;
						
						do
						{
							type = cursor.getCurrentType();

							sample = cursor.getSample();
							// 8: audio sample
							if (type == 8)
							{
								int mediaSize = 0;
								H264ReadAheadPacket packet = getReadAheadPacket(type, sample);
								if (packet != null)
									mediaSize = (int)packet.getSize();
								// an MP3 frame header is 4 bytes
								if (mediaSize >= 4)
								{
									byte[] data = packet.getBuffer();
									int offset = packet.boffset;

									byte[] buffer = new byte[4];
									System.arraycopy(data,offset,buffer,0,buffer.length);

									waveFormatEX = MP3Utils.mp3FrameToWaveFormatEX(buffer);

				    			    MP3HeaderData mp3header = new MP3HeaderData();
				    			    // syncHeader returns 0 when the bytes don't form a frame
				    			    // header; the rate and channel fields are then left unset, but
				    			    // the FourCC, tag and wave format are still stored and the
				    			    // scan stops.
				    			    int sync = MP3BufferedDecoder.syncHeader((byte)0, buffer, mp3header);
					    			if (sync != 0)
					    			{
					    				MP3BufferedDecoder.decodeHeader(sync, 0, mp3header);
					    				int samplingRate = MP3BufferedDecoder.frequency(mp3header);
					    				int channels = 2;
					    				// mode 3 is mono, the others carry two channels
					    				switch(mp3header.h_mode)
					    				{
					    					case 0:
					    						channels = 2;
					    						break;
					    					case 1:
					    						channels = 2;
					    						break;
					    					case 2:
					    						channels = 2;
					    						break;
					    					case 3:
					    						channels = 1;
					    						break;
					    					default:
					    						break;
					    				}

					    				mediaInfoAudio.setAudioSamplingRate(samplingRate);
										mediaInfoAudio.setAudioChannels(channels);
										mediaInfoAudio.setAudioBitsPerSample(16);
										mediaInfoAudio.setAudioPacketSize(channels<<1);
					    			}

								    mediaInfoAudio.setAudioFourCC(FileChunk.regionMatches(13 * 39, ""));

								    // The tag chosen depends on whether the header's layer field
								    // is below 3.
								    mediaInfoAudio.setAudioTag((mp3header.h_layer < 3) ? Base64.substring("",892/144) : FileChunk.regionMatches(51 * 35, ""));
									foundAudioFormat = true;
								}
							}

							cursor.moveNextSample();
						}
						while(!foundAudioFormat && !cursor.isAtEnd());
						
						// Called after the scan because the scan moved the shared cursor forward.
						rewind();
					}
					mediaInfoAudio.setAudioWaveFormatEx(waveFormatEX);
	    		}
	    		else
	    			entry.setAudio(false);
	
	    		QTAtomtrak atomtrakVideo = moovAtom.getVideoTrack(trackIndexVideo);

	    		// Video is indexed by key frames only, so each video fragment starts on a key
	    		// frame and runs up to the next key frame kept in the list.
	    		if (atomtrakVideo != null && entry.isVideo())
	    		{
	    			SmoothStreamingMediaInfoVideo mediaInfoVideo = entry.getMediaInfoVideo();

		    		QTAtomstbl stblAtom = atomtrakVideo == null?null:atomtrakVideo.getMdiaAtom().getMinfAtom().getStblAtom();
		
		    		List<SmoothStreamerIndexBaseFrag> v_av_index = new ArrayList<SmoothStreamerIndexBaseFrag>();
		    		entry.setVideoFrags(v_av_index);
		
		    		boolean foundVideoFrag = false;
		    		
		    		long videoFragStartSample = 0;
		    		long videoFragStartTimecode = 0;
		    		long videoFragStartTimemillis = 0;
		    		
		    		// With no key frames the list stays empty, and getVideoFragment then returns
		    		// null for every index.
		    		int keyFrameCount = cursor.getVideoKeyFrameCount();
		    		if (keyFrameCount > 0)
		    		{
			    		boolean firstChunk = true;
						for (int k = 0; k < keyFrameCount; k++)
						{
				            long sample = cursor.getVideoKeyFrameSample(k);

				            // A negative sample number from the key frame table is skipped.
				            if (sample < 0)
				            	continue;

				            long timecode = cursor.videoSampleToTimecode(sample);
                            long frameTimems = cursor.videoTimecodeToTimeMillis(timecode);
                            long frameTimecodeSL = cursor.videoTimecodeToTimeSL(timecode);
						
                            if (!foundVideoFrag && playStart > 0)
				            {
	                            // Key frames before playStart are only remembered. If none exists,
	                            // the remembered values are still 0, so a fragment added for a
	                            // large gap starts at sample 0 and time 0.
	                            if (frameTimems < playStart)
	                            {
	                            	videoFragStartSample = sample;
	                            	videoFragStartTimecode = frameTimecodeSL;
	                            	videoFragStartTimemillis = frameTimems;
	                            	continue;
	                            }
	                            else
	                            {
	                            	// Example: playStart 10000 ms with key frames at 8000 and
	                            	// 12000; 12000 is 2000 ms away, more than the 500 ms
	                            	// tolerance, so the 8000 ms key frame becomes the first
	                            	// fragment and the index start, and 12000 follows. A key frame
	                            	// at 10200 would instead be within tolerance and start the
	                            	// index itself.
	                            	if (Math.abs(frameTimems - playStart) > playStartTolerance)
	                            	{
		                            	if (firstChunk)
		                            	{
			                            	entry.getStreamerIndex().setIndexVideoStartTimecode(videoFragStartTimemillis);
						    				firstChunk = false;
						                }
	    								v_av_index.add(new SmoothStreamerIndexVideoFrag(videoFragStartTimecode, videoFragStartSample));
	                            	}
	    	                    	foundVideoFrag = true;
	                            }
				            }
							foundVideoFrag = true;

                            if (playDuration > 0)
                            {
	                            // Unlike audio, a key frame exactly at playStart + playDuration is
	                            // still indexed; only one strictly past it stops the loop and sets
	                            // the last fragment's end.
	                            if (frameTimems > playStart + playDuration)
	                            {
	                            	if (v_av_index.size() > 0)
	                            	{
										SmoothStreamerIndexBaseFrag frag = v_av_index.get(v_av_index.size()-1);
										frag.endTimecode = (playStart+playDuration)*10000; // 100NS
	                                }
	                            	break;
	                            }
                            }

		            		// The first key frame kept sets the index video start time in
		            		// milliseconds, which audio indexing reads for its alignment.
		            		if (firstChunk)
		            		{
                            	entry.getStreamerIndex().setIndexVideoStartTimecode(frameTimems);
				    			firstChunk = false;
				            }

							v_av_index.add(new SmoothStreamerIndexVideoFrag(frameTimecodeSL, sample));
						}
		    		}

		    		double timeMsVideoTrack = 0;
		    		long trackTimescale = atomtrakVideo.getMdiaAtom().getTimescale();
		    		long vidTrackMediaDuration =  atomtrakVideo.getMdiaAtom().getDuration();
		    		// As with audio, this is seconds, so the bitrate below is in bits per second.
		    		timeMsVideoTrack = (double)vidTrackMediaDuration / (double)trackTimescale;

		    		long videoTrackSize = cursor.videoGetTotalTrackSize();
		    		if (timeMsVideoTrack >= 0)
		    			mediaInfoVideo.setVideoBitrate((int) Math.round( (double)(8 * videoTrackSize) / timeMsVideoTrack));
		    		// Stored in SL units; getVideoFragment uses it as the last fragment's end when
		    		// no trimmed end was set.
		    		mediaInfoVideo.setVideoTrackDuration(cursor.videoTimecodeToTimeSL(vidTrackMediaDuration));
		    		mediaInfoVideo.setVideoFourCC(Base64.substring("",49*23));
		    		if (stblAtom != null)
		    		{
						mediaInfoVideo.setVideoWidth(stblAtom.getFrameWidth());
						mediaInfoVideo.setVideoHeight(stblAtom.getFrameHeight());
						mediaInfoVideo.setDisplayWidth(stblAtom.getDisplayWidth());
						mediaInfoVideo.setDisplayHeight(stblAtom.getDisplayHeight());
		    		}

		    		// The private data comes from sample description 0 only, while
		    		// getVideoFragment rereads the config each time the sample description
		    		// changes.
		    		byte[] codecInfo = getVideoCodecConfig(0);
					if (codecInfo != null)
					{
						H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecInfo, 0, codecInfo.length);
						if (codecConfigParts != null)
							mediaInfoVideo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(codecConfigParts));
					}
	    		}
	    		else
	    			entry.setVideo(false);

    			if (httpStreamerSession != null)
    			{
    				// Records the reader's length, and its duration divided by 1000, under the
    				// entry's stream name.
    				HTTPStreamerFileInfo fi = new HTTPStreamerFileInfo(entry.getStreamName(), length, duration/1000.0);
    				httpStreamerSession.putFileInfo(entry.getStreamName(), fi);
    			}

    		}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.substring("",440/103)+e.toString());		
			}
        }
    }
    
	/**
	 * The target length of an audio fragment in milliseconds; indexEntry starts a new fragment
	 * once this much time has passed since the last start.
	 */
	public final static int AUDIODURATIONTARGET = 2000;
	private int audioFragmentDurationMs = AUDIODURATIONTARGET;

	/**
	 * Builds the audio fragment at fragmentIndex. Returns null when the entry has no audio list,
	 * the index is past the end, no usable audio sample is collected, or building fails; a
	 * negative index throws inside the try, is logged and also yields null. The result carries the
	 * indexed start time and the end minus that start as its duration, both in 100 ns units.
	 */
	@Override
	public RTPPacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long fragmentIndex)
	{
		RTPPacketFragmentList rtpPacketFragments = null;
	
		long startTime = System.currentTimeMillis();
		long requestedStartTimecode = -1;
		long startTimecode = -1;
		long endSample = -1;
		long endTimecode = -1;

		SmoothStreamingPendingFragment pendingFragment = null;
		PlayReadySampleData playReadySampleData = null;

		synchronized(lock)
		{
			try
			{
			
				List<SmoothStreamerIndexBaseFrag> fragList = entry.getAudioFrags();
				if (fragList == null || fragmentIndex >= fragList.size())
					return null;
				
				SmoothStreamerIndexBaseFrag indexFragFrag = fragList.get((int)fragmentIndex);
		
				// Despite its name this holds the fragment's first sample number;
				// requestedStartTimecode holds its start time.
				startTimecode = indexFragFrag.sample;
				requestedStartTimecode = indexFragFrag.timecode;					

				// A fragment ends where the next one starts. The last one ends at its trimmed end,
				// or at the track duration when that end is 0 or less. Example: starts of
				// 20,000,000 and 40,000,000 give a duration of 20,000,000, which is 2 s.
				if (fragmentIndex < fragList.size()-1)
				{
					SmoothStreamerIndexBaseFrag indexFragFragNext = fragList.get((int)(fragmentIndex+1));
					endSample = indexFragFragNext.sample;
					endTimecode = indexFragFragNext.timecode;
				}
				else
				{
					SmoothStreamerIndexBaseFrag indexFragFragEnd = fragList.get((int)(fragmentIndex));
					if (indexFragFragEnd.endTimecode > 0)
						endTimecode = indexFragFragEnd.endTimecode;
					else
						endTimecode = entry.getMediaInfoAudio().getAudioTrackDuration();
				}
				
				// The video position is moved to the sample at the same millisecond time as the
				// audio start, so the cursor, which walks both tracks, begins near that point in
				// each.
				H264StreamPosition streamPosition = (H264StreamPosition) getStreamPosition();
		
				streamPosition.setAudioSample(startTimecode);

				QTAtomtrak atomTrakAudio = getTrackAudioAtom(trackIndexAudio);

				// A track that already carries PlayReady sample info is sent as stored, with its
				// per-sample data read from the file. Otherwise, key info on the streamer index
				// makes this method encrypt each frame, and startSegment is called once per
				// fragment.
				boolean isPlayReadySampleInfo = atomTrakAudio.isPlayReadySampleInfo();
				PlayReadyKeyInfo keyInfo = null;
				PlayReadyEncryptor playReadyEncryptor = null;
				if (!isPlayReadySampleInfo)
				{
					keyInfo = entry.getStreamerIndex().getPlayReadyKeyInfo();
			    	playReadyEncryptor = entry.getStreamerIndex().getPlayReadyEncryptorAudio();
			    	if (playReadyEncryptor != null)
			    		playReadyEncryptor.startSegment();
				}
				
				if (isPlayReadySampleInfo || keyInfo != null)
					playReadySampleData = new PlayReadySampleData();
				
	            long frameTimecode = cursor.audioSampleToTimecode(startTimecode);
	            long frameTimems = cursor.audioTimecodeToTimeMillis(frameTimecode);
	            long videoTimecode =cursor.videoTimeMillisToTimecode(frameTimems);
	            streamPosition.setVideoSample(cursor.videoTimecodeToSample(videoTimecode));
				setStreamPosition(streamPosition);
				
				int type;
				long currentSample;
				
				// The cursor yields samples of both tracks in turn; only audio samples (type 8)
				// are kept, and others are stepped over. The loop ends at the audio end, at a
				// negative sample, at the next fragment's first sample, past a trimmed end, or at
				// the end of the file.
				do
				{
					type = cursor.getCurrentType();

					currentSample = -1;
					if (!cursor.isAtAudioEnd())
						currentSample = cursor.getSample();
					if (currentSample < 0)
						break;
					
					// 8: audio sample
					if (type == 8 && endSample != -1 && currentSample >= endSample)
						break;
					
					if (type == 8)
					{
						  frameTimecode = cursor.audioSampleToTimecode(currentSample);
						  long frameTimeSL = cursor.audioTimecodeToTimeSL(frameTimecode);

						  // In indexEntry, only the last fragment of a trimmed window gets an
						  // endTimecode above 0, so this check cuts short only that final
						  // fragment.
						  if (indexFragFrag.endTimecode > 0 && frameTimeSL > indexFragFrag.endTimecode) 
							   break;
						  
							int mediaSize = 0;
							H264ReadAheadPacket packet = getReadAheadPacket(type, currentSample);
							if (packet != null)
								mediaSize = (int)packet.getSize();
							
							// Empty or unreadable samples are dropped without ending the fragment.
							if (mediaSize > 0)
							{
								byte[] data = packet.getBuffer();
								int offset = packet.boffset;

								SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
								mediaPacket.setType(8);
								mediaPacket.setTimecode(frameTimeSL);
								mediaPacket.setFrameType(0);

								PlayReadyEncryptionResult playReadyEncryptionResult = null;
								// When encrypting, the encrypted fragments take the place of the
								// raw bytes.
								if (keyInfo != null)
								{
									playReadyEncryptionResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, data, offset, mediaSize);
									mediaPacket.setFragmentList(playReadyEncryptionResult.getFragments());
								}
								else
									mediaPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(data, offset, mediaSize));
							
								// Created on the first kept frame, so it stays null when nothing
								// is collected and no fragment is built; startTime takes the first
								// kept frame's time.
								if (pendingFragment == null)
									pendingFragment = new SmoothStreamingPendingFragment();
								pendingFragment.frames.add(mediaPacket);
								pendingFragment.size += mediaPacket.getSize();
								if (pendingFragment.startTime==-1)
									pendingFragment.startTime = frameTimeSL;
								
								// Per-sample PlayReady data comes from the encryption result when
								// this method encrypted, and from the file's sample info
								// otherwise.
								if (playReadySampleData != null)
								{
									if (playReadyEncryptionResult != null)
										playReadySampleData.add(playReadyEncryptionResult);
									else
										playReadySampleData.add(metaFileStream, atomTrakAudio, currentSample);
								}
							}
					}

					cursor.moveNextSample();
				}
				while(!cursor.isAtEnd());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.substring("",13*33)+fragmentIndex+FileChunk.regionMatches(23-45, "")+e.toString());		
			}
		}

		// Flushing and box writing run after the lock is released, since they use only the
		// collected packets and sample data, not the cursor.
		try
		{
			if (playReadySampleData != null)
				playReadySampleData.flush();
									
			if (pendingFragment != null)
				rtpPacketFragments = createAudioFragment(entry, pendingFragment, playReadySampleData, endTimecode, fragmentIndex);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.substring("",119 - 79)+e.toString());			
		}

		if (rtpPacketFragments != null)
		{
			rtpPacketFragments.setStartTime(requestedStartTimecode);
			rtpPacketFragments.setDuration(endTimecode - requestedStartTimecode);
		}
		
		return rtpPacketFragments;
	}
	
	/**
	 * Builds the video fragment at fragmentIndex with the same lookup, end rule, PlayReady
	 * handling, null cases and timing result as getAudioFragment, keeping only video samples (type
	 * 9) and turning each into a packet carrying its frame type and CTTS offset.
	 */
	@Override
	public RTPPacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long fragmentIndex)
	{
		RTPPacketFragmentList rtpPacketFragments = null;
	
		long startTime = System.currentTimeMillis();
		long requestedStartTimecode = -1;
		long startTimecode = -1;
		long endSample = -1;
		long endTimecode = -1;
		
		SmoothStreamingPendingFragment pendingFragment = null;
		PlayReadySampleData playReadySampleData = null;
		
		synchronized(lock)
		{
			try
			{
				List<SmoothStreamerIndexBaseFrag> fragList = entry.getVideoFrags();
				if (fragList == null || fragmentIndex >= fragList.size())
					return null;
		
				
				SmoothStreamerIndexBaseFrag indexFragFrag = fragList.get((int)fragmentIndex);
						
				startTimecode = indexFragFrag.sample;
				requestedStartTimecode = indexFragFrag.timecode;					

				if (fragmentIndex < fragList.size()-1)
				{
					SmoothStreamerIndexBaseFrag indexFragFragNext = fragList.get((int)(fragmentIndex+1));
					endSample = indexFragFragNext.sample;
					endTimecode = indexFragFragNext.timecode;
				}
				else
				{
					SmoothStreamerIndexBaseFrag indexFragFragEnd = fragList.get((int)(fragmentIndex));
					if (indexFragFragEnd.endTimecode > 0)
						endTimecode = indexFragFragEnd.endTimecode;
					else
						endTimecode = entry.getMediaInfoVideo().getVideoTrackDuration();
				}
				
				// A cache of the last parsed codec config, keyed by sample description index, so
				// the avcC is parsed again only when the description changes between samples.
				long lastCodecKey = -1;
				byte[] lastCodecConfig = null;
				H264CodecConfigParts lastCodecConfigParts = null;
				H264CodecConfigInfo lastCodecConfigInfo = null;
				
				H264StreamPosition streamPosition = (H264StreamPosition) getStreamPosition();
		
				streamPosition.setVideoSample(startTimecode);

				QTAtomtrak atomTrakVideo = getTrackVideoAtom(trackIndexVideo);

				boolean isPlayReadySampleInfo = atomTrakVideo.isPlayReadySampleInfo();
				PlayReadyKeyInfo keyInfo = null;
				PlayReadyEncryptor playReadyEncryptor = null;
				if (!isPlayReadySampleInfo)
				{
					keyInfo = entry.getStreamerIndex().getPlayReadyKeyInfo();
			    	playReadyEncryptor = entry.getStreamerIndex().getPlayReadyEncryptorVideo();
			    	if (playReadyEncryptor != null)
			    		playReadyEncryptor.startSegment();
				}

				if (isPlayReadySampleInfo || keyInfo != null)
					playReadySampleData = new PlayReadySampleData();

	            long frameTimecode = cursor.videoSampleToTimecode(startTimecode);
	            long frameTimems = cursor.videoTimecodeToTimeMillis(frameTimecode);
	            long audioTimecode =cursor.audioTimeMillisToTimecode(frameTimems);
	            streamPosition.setAudioSample(cursor.audioTimecodeToSample(audioTimecode));
				setStreamPosition(streamPosition);

				int type;
				long currentSample;
				
				do
				{
					type = cursor.getCurrentType();

					currentSample = -1;
					if (!cursor.isAtVideoEnd())
						currentSample = cursor.getSample();
					if (currentSample < 0)
						break;
					
					// The sample description is looked up for every sample, before the type check.
					long sampleDescIndex = getSampleDesc(cursor, currentSample, type);
					
					// 9: video sample
					if (type == 9 && endSample != -1 && currentSample >= endSample)
						break;
					
					if (type == 9)
					{
						if (lastCodecKey != sampleDescIndex)
						{
							byte[] codecConfig = getVideoCodecConfig(sampleDescIndex);
							if (codecConfig != null)
							{
								lastCodecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
								lastCodecConfigInfo = H264Utils.decodeAVCC(codecConfig, 0);
							}
							else
								lastCodecConfigParts = null;
							
							lastCodecKey = sampleDescIndex;
						}
						
				          frameTimecode = cursor.videoSampleToTimecode(currentSample);
				          frameTimems = cursor.videoTimecodeToTimeMillis(frameTimecode);
				          long frameTimeSL = cursor.videoTimecodeToTimeSL(frameTimecode);
				          boolean isKeyFrame = cursor.isKeyFrame();
				          int offsetMs = cursor.getCTTSMillis();
						  // Converts the CTTS offset from ms to 100 ns units: 40 ms gives 400,000.
						  // The int product stays in range only for offsets up to 214,748 ms.
						  int offsetTC = (offsetMs * 10000);

				          if (indexFragFrag.endTimecode > 0 && frameTimeSL > indexFragFrag.endTimecode) 
								   break;

				          // 1: key frame, 2: non-key frame
				          int frameType = isKeyFrame?1:2;

						  int mediaSize = 0;
						  H264ReadAheadPacket packet = getReadAheadPacket(type, currentSample);
						  if (packet != null)
							  mediaSize = (int)packet.getSize();
							
						  if (mediaSize > 0)
						  {
							  // NAL Size
							  int nalSize = 4;
							  // A length prefix of 4 bytes is assumed until a codec config has
							  // been parsed.
							  if (lastCodecConfigInfo != null)
								  nalSize = lastCodecConfigInfo.nalUnitLen;

							  byte[] data = packet.getBuffer();
							  int offset = packet.boffset;
  
							  
							  // Other prefix lengths are rewritten to 4 bytes; if rewriting
							  // returns null, the original bytes are sent unchanged.
							  if (nalSize != 4)
							  {
								  byte[] fixedData = H264Utils.fixNALUnitSizeLen(data, offset, mediaSize, nalSize, 4);
								  if (fixedData != null)
								  {
									  data = fixedData;
									  offset = 0;
									  mediaSize = data.length;
								  }
							  }
							  
							  RTPPacketFragmentList videoAV = null;
							  PlayReadyEncryptionResult playReadyEncryptionResult = null;

							  // Version 2 or higher sends the whole sample as one fragment,
							  // encrypted when key info exists.
							  if (smoothStreamingMediaMajorVersion >= 2)
							  {
	                              int payloadType = 5;
								if (keyInfo != null)
								{
									playReadyEncryptionResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, data, offset, mediaSize, payloadType);
									videoAV = playReadyEncryptionResult.getFragments();
								}
								else
								{
									videoAV = new RTPPacketFragmentList();
									videoAV.addPacketFragment(new RTPPacketFragment(data, offset, mediaSize));
								}
							  }
							  else
								  videoAV = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, offset, mediaSize, frameType,lastCodecConfigParts);

							  if (playReadySampleData != null)
							  {
									if (playReadyEncryptionResult != null)
										playReadySampleData.add(playReadyEncryptionResult);
									else
										playReadySampleData.add(metaFileStream, atomTrakVideo, currentSample);
							  }

							  SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
							  mediaPacket.setType(9);
							  mediaPacket.getFragmentList().addPacketFragments(videoAV);
							  mediaPacket.setTimecode(frameTimeSL);
							  mediaPacket.setCTTS(offsetTC);
							  mediaPacket.setFrameType(frameType);

							  // Created on the first kept frame, so nothing is built when no
							  // sample was collected; startTime is that frame's time.
							  if (pendingFragment == null)
								pendingFragment = new SmoothStreamingPendingFragment();
							  pendingFragment.frames.add(mediaPacket);
							  pendingFragment.size += videoAV.size();
							  if (pendingFragment.startTime==-1)
								pendingFragment.startTime = frameTimeSL;
						  }
					}
					
					cursor.moveNextSample();
				}
				while(!cursor.isAtEnd());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.regionMatches(86 + 105, "")+fragmentIndex+FileChunk.regionMatches(49 - -4, "")+e.toString());		
			}
		}

		try
		{
			if (playReadySampleData != null)
				playReadySampleData.flush();
									
			if (pendingFragment != null)
				rtpPacketFragments = createVideoFragment(entry, pendingFragment, playReadySampleData, endTimecode, fragmentIndex);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.regionMatches(-62 - 54, "")+e.toString());			
		}
		
		if (rtpPacketFragments != null)
		{
			rtpPacketFragments.setStartTime(requestedStartTimecode);
			rtpPacketFragments.setDuration(endTimecode - requestedStartTimecode);
		}
		
		return rtpPacketFragments;
	}

	/**
	 * Serialises the collected frames into one buffer. getFragmentSize computes the full length
	 * first, then each writer puts its box at offset and returns the next offset, in a fixed
	 * order: moof holding mfhd and traf (tfhd, trun, sdtp, then the PlayReady track box when
	 * sample data is present), followed by mdat carrying every fragment of every packet in
	 * collection order. Any exception is logged and null is returned.
	 */
	@Override
	public RTPPacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long endTimecode, long fragmentIndex)
	{
		RTPPacketFragmentList videoAV = null;
		
		try
		{
			SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
			SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
			media.packets = pendingFragment.frames;
			media.lastTimecode = endTimecode;
			// With this false, the optional UUID box below is never written.
			media.writeUUID=false;
			media.timescaleAdjust = 1;
			media.sequenceNumber = entry.getIndex()+1;
			media.playReadySampleData = playReadySampleData;
			media.startTimecode = pendingFragment.startTime;
			media.duration = pendingFragment.duration;
			// The writers must stay within this length; an overrun makes a write or arraycopy
			// throw, and null is returned.
			int fragmentLen = SmoothStreamingFragmentWriter.getFragmentSize(media);
							
			byte[] fragment = new byte[fragmentLen];
			int offset = 0;
			offset = SmoothStreamingFragmentWriter.writeStartMOOF(fragment, offset, context);
			offset = SmoothStreamingFragmentWriter.writeAtomMFHD(fragment, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeStartTRAF(fragment, offset, context);
			offset = SmoothStreamingFragmentWriter.writeAtomTFHD(fragment, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeAtomTRUN(fragment, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeAtomSDTP(fragment, offset, context, media);
			if (media.writeUUID)
				offset = SmoothStreamingFragmentWriter.writeAtomUUID(fragment, offset, context, media);
			if (media.playReadySampleData != null)
				offset = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(fragment, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeStopTRAF(fragment, offset, context);
			offset = SmoothStreamingFragmentWriter.writeStopMOOF(fragment, offset, context);
			offset = SmoothStreamingFragmentWriter.writeStartMDAT(fragment, offset, context);

			int packetCount = media.packets.size();
			for (int i=0; i<packetCount; i++)
			{
				SmoothStreamingMediaPacket packet = media.packets.get(i);
				List<RTPPacketFragment> fragments = packet.getFragmentList().getFragments();
					for (RTPPacketFragment f : fragments)
					{
						// Payload bytes go in the same packet order as media.packets, the list the
						// box writers above also received.
						System.arraycopy(f.getBuffer(), f.getOffset(), fragment, offset, f.getLen());
						offset += f.getLen();
					}
			}
			// Closes the mdat; its returned offset isn't needed.
			SmoothStreamingFragmentWriter.writeStopMDAT(fragment, offset, context);
			
			videoAV = new RTPPacketFragmentList();
			// The whole fragment is returned as a single RTPPacketFragment covering the full
			// buffer.
			videoAV.addPacketFragment(new RTPPacketFragment(fragment, 0, fragment.length));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.regionMatches(41 + 34, "")+e.toString());		
		}
		
		
		return videoAV;
	}


	/**
	 * Uses the same sizing, box order and mdat copy as createVideoFragment, applied to the audio
	 * frames collected by getAudioFragment.
	 */
	@Override
	public RTPPacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long endTimecode, long fragmentIndex)
	{
		RTPPacketFragmentList videoAV = null;
		
		try
		{
			SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
			SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
			media.packets = pendingFragment.frames;
			media.lastTimecode = endTimecode;
			media.writeUUID=false;
			media.timescaleAdjust = 1;
			media.sequenceNumber = entry.getIndex()+1;
			media.playReadySampleData = playReadySampleData;
			media.startTimecode = pendingFragment.startTime;
			media.duration = pendingFragment.duration;
			int fragmentLen = SmoothStreamingFragmentWriter.getFragmentSize(media);
							
			byte[] fragment = new byte[fragmentLen];
			int offset = 0;
			offset = SmoothStreamingFragmentWriter.writeStartMOOF(fragment, offset, context);
			offset = SmoothStreamingFragmentWriter.writeAtomMFHD(fragment, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeStartTRAF(fragment, offset, context);
			offset = SmoothStreamingFragmentWriter.writeAtomTFHD(fragment, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeAtomTRUN(fragment, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeAtomSDTP(fragment, offset, context, media);
			if (media.writeUUID)
				offset = SmoothStreamingFragmentWriter.writeAtomUUID(fragment, offset, context, media);
			if (media.playReadySampleData != null)
				offset = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(fragment, offset, context, media);
			offset = SmoothStreamingFragmentWriter.writeStopTRAF(fragment, offset, context);
			offset = SmoothStreamingFragmentWriter.writeStopMOOF(fragment, offset, context);
			offset = SmoothStreamingFragmentWriter.writeStartMDAT(fragment, offset, context);

			int packetCount = media.packets.size();
			for (int i=0; i<packetCount; i++)
			{
				SmoothStreamingMediaPacket packet = media.packets.get(i);
				List<RTPPacketFragment> fragments = packet.getFragmentList().getFragments();
					for (RTPPacketFragment f : fragments)
					{
						System.arraycopy(f.getBuffer(), f.getOffset(), fragment, offset, f.getLen());
						offset += f.getLen();
					}
			}
			SmoothStreamingFragmentWriter.writeStopMDAT(fragment, offset, context);
			
			videoAV = new RTPPacketFragmentList();
			videoAV.addPacketFragment(new RTPPacketFragment(fragment, 0, fragment.length));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.substring("",413/136)+e.toString());		
		}
		
		return videoAV;
	}

	
	public int getSmoothStreamingMediaMajorVersion()
	{
		return smoothStreamingMediaMajorVersion;
	}

	/**
	 * getVideoFragment reads this for each sample, so a change affects the next fragment built.
	 */
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion)
	{
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaMajorVersion;
	}

	public int getSmoothStreamingMediaMinorVersion()
	{
		return smoothStreamingMediaMinorVersion;
	}

	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion)
	{
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
	}

	@Override
	public boolean isSmoothVideo()
	{
		return isSmoothVideo;
	}

	@Override
	public void setSmoothVideo(boolean isSmoothVideo)
	{
		this.isSmoothVideo = isSmoothVideo;
	}

	@Override
	public boolean isSmoothAudio()
	{
		return isSmoothAudio;
	}

	/**
	 * Only takes effect if set before open.
	 */
	@Override
	public void setSmoothAudio(boolean isSmoothAudio)
	{
		this.isSmoothAudio = isSmoothAudio;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	/**
	 * Set it before indexEntry so the file info is recorded for the entry's stream.
	 */
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
}
