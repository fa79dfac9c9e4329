/*
 * Manages a named group of transcoder renditions and publishes it to the application's stream map
 * as a MediaStreamMapGroup backed by one MediaList segment. Members and their renditions are added
 * and removed together under one lock, which is also handed to each member. init expands the name
 * with the stream name, prunes disabled or unknown destinations and marks the group active. send
 * then drops members with unsupported codecs and registers the group once, and shutdown
 * unregisters it if it was sent. Calls into the transcoder, the stream map and the members' codec
 * checks run outside the lock on copied member lists.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	/**
	 * init sets ACTIVE and shutdown sets SHUTDOWN; send acts only while the state is ACTIVE and
	 * isSent is false.
	 */
	public final static int STATE_PREINIT = 1;
	public final static int STATE_ACTIVE = 2;
	public final static int STATE_SHUTDOWN = 3;

	/**
	 * Guards name, members, segment edits, nameGroup, lifecycle and isSent, and is given to every
	 * member by addMember.
	 */
	protected Object lock = new Object();
	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	
	protected MediaList mediaList = new MediaList();

	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();

	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;

	/**
	 * Set only after a registration that finished while still ACTIVE; it blocks repeat sends,
	 * tells shutdown whether to unregister and stops checkRediness.
	 */
	protected boolean isSent = false;
	
	/**
	 * The single segment is attached once here; addMember and removeMember edit it, so the media
	 * list given to the stream map follows the members.
	 */
	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}

	/**
	 * Registration runs outside the lock, so lifecycle is checked again afterwards: if shutdown
	 * ran in between, it saw isSent false and skipped unregistering, so this call removes the
	 * group itself.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			if(isSent || lifecycle != STATE_ACTIVE)
				return;
		}
		
		// Can remove members, which is why the count is read only after it; if every member is
		// rejected, only a warning is logged.
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());
		
		int memberCount = 0;
		synchronized(lock)
		{
			memberCount = members.size();
		}
		
		if(memberCount > 0)
		{
			addInternal(liveStreamTranscoder);

			boolean isShutdown = false;
			synchronized(lock)
			{
				if(lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					isShutdown = true;
			}

			if(isShutdown)
				removeInternal(liveStreamTranscoder);
		}
		else
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.substring("", -42 - 30)+liveStreamTranscoder.getContextStr()+Base64.substring("", 101 + 83)+getName());
	}
	
	/**
	 * Builds a fresh map group from a snapshot of member names, registers it, then stores it in
	 * the field so removeInternal can find it; the local name shadows the field until that
	 * assignment.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setName(name);
		nameGroup.setMediaList(mediaList);
		
		List<TranscoderStreamNameGroupMember> memberList = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			memberList.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member : memberList)
			nameGroup.add(member.getName());
		
		streams.addNameGroup(nameGroup);
		synchronized(lock)
		{
			this.nameGroup = nameGroup;
		}
		
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.substring("", 40 - -48)+liveStreamTranscoder.getContextStr()+Base64.substring("", 43 * 19)+nameGroup.getName());
	}
	
	/**
	 * Taking nameGroup and nulling it under the lock means that of two concurrent callers only one
	 * unregisters and notifies; the other sees null and does nothing.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streams = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = null;
		synchronized(lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		if(nameGroup != null)
		{
			streams.removeNameGroup(nameGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.substring("", 1377 / 231)+liveStreamTranscoder.getContextStr()+Base64.substring("", 63 + 41)+nameGroup.getName());
		}
	}
	
	/**
	 * Stores the transcoder and stream later used by checkRediness and prunes members before
	 * ACTIVE is set, so before this has run send returns at once.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		
		Map<String, String> envmap = new HashMap<String, String>();
		envmap.put(Base64.substring("", 63 * 9), liveStreamTranscoder.getStreamName());
		name = SystemUtils.expandEnvironmentVariables(name, envmap);

		validateMembers(liveStreamTranscoder, transcodingStream);
		
		synchronized(lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}
	
	/**
	 * Resetting isSent under the lock means only the first shutdown after a send unregisters;
	 * later calls only set the state again.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean isReleaseRequired = false;
		
		synchronized(lock)
		{
			lifecycle = STATE_SHUTDOWN;
			if(isSent)
			{
				isSent = false;
				
				isReleaseRequired = true;
			}
		}
		
		if(isReleaseRequired)
		{
			removeInternal(liveStreamTranscoder);
		}
	}
	
	/**
	 * Does nothing once the group is sent or has no members; otherwise each member checks itself
	 * against the stored transcoder and stream outside the lock.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness namegroupRediness)
	{
		List<TranscoderStreamNameGroupMember> memberList = null;
		synchronized(lock)
		{
			if(!isSent)
			{
				memberList = new ArrayList<TranscoderStreamNameGroupMember>();
				memberList.addAll(members);
			}
		}
		
		if(memberList != null && memberList.size() > 0)
		{
			for (TranscoderStreamNameGroupMember member : memberList)
				member.checkRediness(namegroupRediness, liveStreamTranscoder, transcodingStream);
		}
	}
	
	
	/**
	 * Iterates a snapshot so removeMember can run inside the loop; a member that fails both the
	 * audio and the video checks is still removed only once.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> memberList = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			memberList.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member : memberList)
		{
			boolean memberError = false;
			
			if(member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcodingStream);
				String renditionAudioCodec = member.getMediaListRendition().getAudioCodecId();
				// A null rendition id is replaced by a fixed string so the warnings print a value
				// and the comparison below has text to compare.
				if(renditionAudioCodec == null)
					renditionAudioCodec = FileChunk.regionMatches(45 * 53, "");
				
				// only codec ids 10 and 2 are accepted for audio renditions
				if(audioCodec != 10 && audioCodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.substring("", -34 - -60)+liveStreamTranscoder.getContextStr()+Base64.substring("", -10 - 22)+member.getName()+FileChunk.regionMatches(47 * 45, "")+FLVUtils.audioCodecToString(audioCodec)+Base64.substring("", 1361 / 225)+renditionAudioCodec+"");
					memberError = true;
				}

				// Codec 2 passes the first check but is still rejected when the rendition's audio
				// codec id differs from the one expected string.
				if(audioCodec == 2)
				{
					if(!Base64.substring("", 2 + 84).equals(renditionAudioCodec))
					{
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.regionMatches(5 * 21, "")+liveStreamTranscoder.getContextStr()+FileChunk.regionMatches(57 * 9, "")+member.getName()+Base64.substring("", 49 * 35)+FLVUtils.audioCodecToString(audioCodec)+FileChunk.regionMatches(32 + 11, "")+renditionAudioCodec+"");
						memberError = true;
					}
				}
			}
			
			if(member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcodingStream);
				String renditionVideoCodec = member.getMediaListRendition().getVideoCodecId();
				if(renditionVideoCodec == null)
					renditionVideoCodec = Base64.substring("", -41 - -25);

				// Unlike the audio branch, the rendition's video codec id is never compared; it
				// only appears in the warning.
				if(videoCodec != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.substring("", 686 / 185)+liveStreamTranscoder.getContextStr()+Base64.substring("", 15 * 3)+member.getName()+Base64.substring("", 126 + 43)+FLVUtils.videoCodecToString(videoCodec)+Base64.substring("", 54 - -51)+renditionVideoCodec+"");
					memberError = true;
				}
			}
			
			if(memberError)
			{
				removeMember(member);
			}
		}
	}


	/**
	 * For each member, a destination that exists but is disabled is removed without a warning, and
	 * one missing from the stream or the session is logged and removed. Otherwise, the audio or
	 * video flag is cleared when the destination disables that track; flags are only ever cleared
	 * here, never set back.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> memberList = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			memberList.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member : memberList)
		{
			String destinationName = member.getName();
			
			TranscoderStreamDestination streamDestination = transcodingStream.getDestination(destinationName);
			TranscoderSessionDestination sessionDestinaton = liveStreamTranscoder.getTranscodingSession().getSessionDestination(destinationName);
			
			if(streamDestination != null && !streamDestination.isEnable())
			{
				removeMember(member);
			}
			else if(streamDestination == null || sessionDestinaton == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.substring("", 53 * 43)+liveStreamTranscoder.getContextStr()+FileChunk.regionMatches(860 / 168, "")+destinationName);
				removeMember(member);
			}
			else
			{
				synchronized(lock)
				{
					if(streamDestination.isAudioDisable())
						member.isAudio = false;
					if(streamDestination.isVideoDisable())
						member.isVideo = false;
				}				
			}
		}
	}
	
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Members added before this call keep the old lock, so replace it before addMember is used.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public int getMemberCount()
	{
		synchronized(lock)
		{
			int size = members.size();
			return size;
		}
	}


	/**
	 * Replaces every occurrence of a fixed marker in the group name with nameToken.
	 */
	public String getName(String nameToken)
	{
		String nameOut = getName();
		if(nameOut == null)
			nameOut = FileChunk.regionMatches(35 + 74, "")+name;
		nameOut = nameOut.replace(FileChunk.regionMatches(746 / 227, ""), nameToken);
		return nameOut;
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	/**
	 * Each call appends, so adding the same member twice lists it twice and needs two removeMember
	 * calls.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}

	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember ret = null;
		synchronized(lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return ret;
	}
	
	/**
	 * Returns a copy, so callers may iterate or change it without holding the lock.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> memberList = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			memberList.addAll(members);
		}
		return memberList;
	}
}
