/*
 * Judges the health of one attached media stream by reading its play-packet queue on each call to
 * monitor(). Each pass uses sequence numbers to find the packets not seen on the previous pass. It
 * checks the timecode step between consecutive video, audio and data packets and the offset
 * between the latest video and audio timecodes, and it applies start and idle timeouts measured on
 * the wall clock. The findings become one state code, which getHealthState reads and
 * healthStateToName turns into text. A stream must be attached with init or setStream before
 * monitor() is polled. reset() returns to the not-started state, and the tuning setters share the
 * monitor's lock.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

/**
 * One instance holds the tracking state for a single stream, so each stream needs its own monitor,
 * and monitor() must be called repeatedly for the timeouts to mean anything.
 */
public class MediaStreamMonitor
{
	
	// monitor logging enabled
	public boolean debugLog = false;
	
	/**
	 * Health state codes: HEALTHY is only entered from NOTSTARTED, and any other code, once set by
	 * a pass, stays until a later pass sets a different code or reset() is called.
	 */
	static public final int MONITORSTATE_HEALTHY = 0;
	static public final int MONITORSTATE_NOTSTARTED = 1;
	static public final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	static public final int MONITORSTATE_STREAMTIMEOUT = 3;
	static public final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	static public final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	static public final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	static public final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	static public final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	static public final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	static public final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	static public final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	static public final int MONITORSTATE_VIDEOTIMEOUT = 12;
	static public final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	static public final int MONITORSTATE_AUDIOTIMEOUT = 14;
	
	
	/**
	 * Guards the queue scan in monitor(), reset(), setStream and every tuning and counter
	 * accessor; getLock hands it out so callers can group several calls atomically.
	 */
	protected Object lock = new Object();
	
	/**
	 * Null before init/setStream and after close; monitor() then finds no queue and the stream
	 * counts as not started.
	 */
	protected IMediaStream stream = null;
    protected int healthState = MONITORSTATE_NOTSTARTED;
    /**
     * Sequence number of the newest packet already examined; -1 makes the next pass treat the
     * whole queue as new.
     */
    protected long lastSeq = -1;
    /**
     * Absolute timecode of the last packet seen per track; -1 until that track's first packet, so
     * the first packet is never measured as a gap.
     */
    protected long lastVideoTC = -1;
    protected long lastAudioTC = -1;
    protected long lastDataTC = -1;
    /**
     * Wall-clock time of the pass that last saw a packet of that track, not the packet's own
     * arrival time.
     */
    protected long lastVideoRT = -1;
    protected long lastAudioRT = -1;
    protected long lastDataRT = -1;
    /**
     * Wall-clock time of the last pass that found any new packet; the stream idle timeout is
     * measured from here.
     */
    protected long lastNewPacketsRT = -1;
    /**
     * Wall-clock time of the first monitor() pass since construction or reset; all start timeouts
     * are measured from it.
     */
    protected long firstMonitorTC = -1;
    protected long lastMonitorTC = -1;
    /**
     * Becomes true on the first pass that sees a non-empty queue and only reset() clears it.
     */
    protected boolean isStreamStarted = false;
    /**
     * Cumulative counts of offending packets since reset; they increase whether or not the
     * matching enable flag is on.
     */
    protected int audioOutOfToleranceCount = 0; 
    protected int videoOutOfToleranceCount = 0; 
    protected int dataOutOfToleranceCount = 0; 
    protected int avSyncOutOfToleranceCount = 0;
    
    /**
     * Milliseconds the queue may stay empty before STREAMSTARTUPTIMEOUT; zero or negative disables
     * the check.
     */
    protected int streamMonitorStreamStartTimeout = 20000;
    
    /**
     * Milliseconds without any new packet before STREAMTIMEOUT once started; zero or negative
     * disables it.
     */
    protected int streamMonitorStreamTimeout = 12000;
	
	/**
	 * Per-track start and idle timeouts in milliseconds; the default of 0 leaves these four checks
	 * off.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;

	/**
	 * The enable flag only decides whether a breach changes the health state; the step between
	 * consecutive timecodes is flagged when above the positive tolerance or below the negative
	 * one.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000; 
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	/**
	 * Flags when the latest video and audio timecodes differ by more than this many milliseconds
	 * in either direction.
	 */
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	
	
    /**
     * Leaves the monitor without a stream; init or setStream must follow before monitoring.
     */
    public MediaStreamMonitor()
    {
    }
    
    /**
     * Attaches the stream without taking the lock and turns debugLog on when the class logger has
     * debug enabled; it never turns it off.
     */
    public void init(IMediaStream stream)
    {
    	this.stream = stream;
    	if(WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
    		debugLog = true;
    }
    
    public Object getLock()
    {
    	return lock;
    }
    
    /**
     * Drops the stream reference without touching health or tracking state, so later passes see no
     * queue.
     */
    public void close()
    {
    	stream = null;
    }
    
    /**
     * Forgets per-track positions but keeps counters, health state and the start flag; used when
     * packets were missed so a gap is not measured across them.
     */
    private final void clearTrackingState() {
    	lastSeq = -1;
        lastVideoTC = -1;
        lastAudioTC = -1;
        lastDataTC = -1;
        lastVideoRT = -1;
        lastAudioRT = -1;
        lastDataRT = -1;
        lastNewPacketsRT = -1;  
    }
    
    /**
     * Logs an info line with the stream context, then restores the initial health and tracking
     * state while keeping the tuning values and the stream.
     */
    public void reset()
    {
    	WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(FileChunk.regionMatches(41 + 88, "") + getStreamContext() +  "");
    	synchronized(lock)
    	{
    		healthState = MONITORSTATE_NOTSTARTED;
        	clearTrackingState();
    		firstMonitorTC = -1;
    		lastMonitorTC = -1;
    		isStreamStarted = false;
    		audioOutOfToleranceCount = 0;
    		videoOutOfToleranceCount = 0; 
    		dataOutOfToleranceCount = 0; 
    		avSyncOutOfToleranceCount = 0;
    	}
    }
    
    /**
     * Falls back to a fixed string when no stream is attached, so logging works after close.
     */
    private final String getStreamContext()
    {
    	return stream == null?FileChunk.regionMatches(10 - -4, ""):stream.getContextStr();
    }
    
	/**
	 * One monitoring pass: scan new packets, derive at most one new state code, commit it, and
	 * optionally log a summary.
	 */
	public void monitor()
	{		
		// The same timestamp is used for every comparison in this pass, so all checks see one
		// consistent time.
		long now = System.currentTimeMillis();
		
		long monitorCycleTC = 0; 
		// Cycle length is 0 on the first pass and is only used in the debug log.
		if(lastMonitorTC > 0)
			monitorCycleTC = now - lastMonitorTC;
		
		lastMonitorTC = now;
		if(firstMonitorTC < 0)
			firstMonitorTC = now;
		
		// Sequence range examined in this pass, kept only for the debug log.
		long firstPacketSeq = -1;
	    long lastPacketSeq = -1;
		
	    try
		{
	    	// -1 means no queue was available; both -1 and 0 keep an unstarted stream unstarted.
	    	int trackCount = -1;
	    	int numNewPackets = 0;
	    	int hasNewPackets = 0;
	    	// Hold the last out-of-tolerance step found in this pass for each track, for the debug
	    	// log.
	    	long newVTC = 0;
	    	long newATC = 0;
	    	long newDTC = 0;
	    	
	    	// video time stamps
	    	// positive diff
	    	int newVTCPos = 0;
	    	// negative diff
	    	int newVTCNeg = 0;
	    	
	    	int newATCPos = 0;
	    	int newATCNeg = 0;
	    	
	    	int newDTCPos = 0;
	    	int newDTCNeg = 0;
	    	
	    	int lastAVSyncOver = 0;   	
	    	
	    	
	    	// Packets of each track seen in this pass; a zero count lets the per-track idle
	    	// timeout fire.
	    	int newVCount = 0;
	    	int newACount = 0;
	    	int newDCount = 0;
	    	
	    	List <AMFPacket> playPacketQueue = null;
	    	
	    	
	    	// The whole scan and decision runs under the lock, so a setter cannot change a
	    	// threshold halfway through a pass.
	    	synchronized(lock)
	    	{
	    		if(stream != null)
	    			playPacketQueue=stream.getPlayPackets();
	    		
	    		if(playPacketQueue != null)
	    		{
		    		// The code treats the last element as the newest and assumes sequence numbers
		    		// rise by one along the list.
		    		trackCount = playPacketQueue.size();
		    		if(trackCount > 0)
		    		{
		    			// get the newest packet
		    			AMFPacket packet = playPacketQueue.get(trackCount-1);
		    			long newestPacketSeq = packet.getSeq();
		    			int firstNewPacketIndex = 0;
		    			
		    			// check and see how many packets are new from the last time we were here
			    		if(lastSeq >= 0)
			    			firstNewPacketIndex = (int)(trackCount - (newestPacketSeq - lastSeq));
	
			    		// if the queue cycled past the last seen packet then packets were missed
			    		if(firstNewPacketIndex < 0)
			    			clearTrackingState();
			    		
			    		// After clearing, the scan restarts at the oldest queued packet; an index
			    		// above trackCount (newest seq below lastSeq) scans nothing.
			    		if(firstNewPacketIndex < 0)
			    			firstNewPacketIndex = 0;
			    		
			    		// check the new packets
		    			for(int i=firstNewPacketIndex;i<trackCount;i++)
		    			{
		    				packet = playPacketQueue.get(i);
		    				
		    				// Updated per packet so that after the loop it holds the newest
		    				// sequence, which the next pass compares against.
		    				lastSeq = packet.getSeq();
		    				numNewPackets++;
		    				int pktType = packet.getType();
		    				long pktTimecode = packet.getAbsTimecode();
		    				
		    				if(firstPacketSeq < 0)
		    					firstPacketSeq = lastSeq;
		    				
		    				lastPacketSeq = lastSeq;
		    				
		    				// Types 9, 8 and 15/18 are video, audio and data per the case
		    				// comments; any other type still advances lastSeq and numNewPackets
		    				// but updates no track.
		    				switch(pktType)
		    				{
			    				// video
			    				case 9:
			    					if(lastVideoTC >= 0)
			    					{
			    						// Example with the defaults: last video at 1000 ms and a
			    						// packet at 5000 ms gives +4000 > 3000, a positive breach;
			    						// a packet at 400 ms gives -600 < -500, a negative breach;
			    						// exactly 3000 or -500 is not flagged.
			    						if((pktTimecode - lastVideoTC) > streamMonitorVideoTCPosTolerance)
			    						{
			    							newVTCPos = 1;
			    							newVTC = pktTimecode - lastVideoTC;
			    							videoOutOfToleranceCount++;
			    						}
			    						else if((pktTimecode - lastVideoTC) < streamMonitorVideoTCNegTolerance)
			    						{
			    							newVTCNeg = 1;
			    							newVTC = pktTimecode - lastVideoTC;
			    							videoOutOfToleranceCount++;
			    						}
			    					}
			    					
			    					// The timecode is stored even after a breach, so one jump is
			    					// flagged once rather than on every later packet.
			    					lastVideoTC = pktTimecode;
			    					lastVideoRT = now;
			    					newVCount++;
			    					break;
			    				// audio
			    				case 8:
			    					if(lastAudioTC >= 0)
			    					{
			    						if((pktTimecode - lastAudioTC) > streamMonitorAudioTCPosTolerance)
			    						{
			    							newATCPos = 1;
			    							newATC = pktTimecode - lastAudioTC;
			    							audioOutOfToleranceCount++;
			    						}
			    						else if((pktTimecode - lastAudioTC) < streamMonitorAudioTCNegTolerance)
			    						{
			    							newATCNeg = 1;
			    							newATC = pktTimecode - lastAudioTC;
			    							audioOutOfToleranceCount++;
			    						}
			    					}
			    					
			    					lastAudioTC = pktTimecode;
			    					lastAudioRT = now;
			    					newACount++;
			    					break;
			    				// data
			    				case 15:
			    				case 18:
			    					if(lastDataTC >= 0)
			    					{
			    						if((pktTimecode - lastDataTC) > streamMonitorDataTCPosTolerance)
			    						{
			    							newDTCPos = 1;
			    							newDTC = pktTimecode - lastDataTC;
			    							dataOutOfToleranceCount++;
			    						}
			    						else if((pktTimecode - lastDataTC) < streamMonitorDataTCNegTolerance)
			    						{
			    							newDTCNeg = 1;
			    							newDTC = pktTimecode - lastDataTC;
			    							dataOutOfToleranceCount++;
			    						}
			    					}
			    					
			    					lastDataTC = pktTimecode;
			    					lastDataRT = now;
			    					newDCount++;
			    					break;
		    				}
	
		    				// Checked after each audio or video packet once both tracks have a
		    				// timecode; example 10000 vs 8000 gives 2000 > 1500, and the counter
		    				// keeps rising on each such packet while the offset persists.
		    				if(lastVideoTC >= 0 && lastAudioTC >= 0 && (pktType == 9 || pktType == 8))
		    				{
		    					if(Math.abs(lastVideoTC-lastAudioTC) > streamMonitorAVSyncTolerance)
		    					{
		    						lastAVSyncOver = 1;
		    						avSyncOutOfToleranceCount++;
		    					}
		    				}
		    			}
		    			// Any scanned packet counts as new, including types the switch ignores.
		    			hasNewPackets = numNewPackets > 0 ? 1 : 0;
		    		}
	    		}
	    	
	    	
		    	// -1 means no finding yet; the checks below run in priority order and each is
		    	// skipped once an earlier one has set a state, except within the tolerance group.
		    	int newHealthState = -1;
		    	
		    	// Example: first pass at t=0, default 20000 ms, a pass at 20001 ms still seeing an
		    	// empty queue sets STREAMSTARTUPTIMEOUT; a non-empty queue marks the stream
		    	// started even if no packet is new.
		    	if(!isStreamStarted)
		    	{
		    		if(trackCount > 0)
			    		isStreamStarted = true;
		    		else if((now-firstMonitorTC) > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
		    			newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
		    	}
		    	
		    	if(isStreamStarted)
		    	{
		    		if(newHealthState < 0)
		    		{
			    		// Example: last new packets at 50000 ms, default 12000 ms, a pass at 62001
			    		// ms with nothing new sets STREAMTIMEOUT.
			    		if(hasNewPackets != 0)
			    			lastNewPacketsRT = now;
			    		else if((now-lastNewPacketsRT) > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
			    			newHealthState = MONITORSTATE_STREAMTIMEOUT;
		    			
		    			if(newHealthState < 0)
		    			{
		    				// A video start timeout counts from the first monitor pass, not from
		    				// stream start; the idle timeout needs both no video this pass and too
		    				// long since the last video pass.
		    				if(lastVideoTC < 0)
		    				{
		    					if(streamMonitorVideoStartTimeout > 0 && ((now-firstMonitorTC) > streamMonitorVideoStartTimeout))
		    						newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
		    				}
		    				else
		    				{
		    					if(newVCount <= 0 && streamMonitorVideoTimeout > 0 && ((now-lastVideoRT) > streamMonitorVideoTimeout))
		    						newHealthState = MONITORSTATE_VIDEOTIMEOUT;
		    				}
		    				
		    				if(newHealthState < 0)
		    				{
			    				// The audio checks mirror the video ones and are reached only when
			    				// no video timeout was set.
			    				if(lastAudioTC < 0)
			    				{
			    					if(streamMonitorAudioStartTimeout > 0 && ((now-firstMonitorTC) > streamMonitorAudioStartTimeout))
			    						newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
			    				}
			    				else
			    				{
			    					if(newACount <= 0 && streamMonitorAudioTimeout > 0 && ((now-lastAudioRT) > streamMonitorAudioTimeout))
			    						newHealthState = MONITORSTATE_AUDIOTIMEOUT;
			    				}
			
			    				if(newHealthState < 0)
			    				{
						    		// The checks in this group overwrite each other, so when
						    		// several fire in one pass AV sync wins over data, data over
						    		// audio, and audio over video; a negative breach wins over a
						    		// positive one within a track.
						    		if(streamMonitorVideoTCToleranceEnable)
						    		{
						    			if(newVTCNeg > 0)
						    				newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
						    			else if(newVTCPos > 0)
						    				newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
						    		}
						    		if(streamMonitorAudioTCToleranceEnable)
						    		{
						    			if(newATCNeg > 0)
						    				newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
						    			else if(newATCPos > 0)
						    				newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;	    				
						    		}
						    		
						    		if(streamMonitorDataTCToleranceEnable)
						    		{
						    			if(newDTCNeg > 0)
						    				newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
						    			else if(newDTCPos > 0)
						    				newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;	
						    		}
						    		
						    		if(streamMonitorAVSyncToleranceEnable && lastAVSyncOver > 0)
					    				newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
			    				}
		    				}
		    			}
		    		}
		    	}
		    	
	    		// Only a new finding replaces the state, so a fault code stays after the stream
	    		// recovers until another finding or reset() changes it.
	    		if(newHealthState >= 0)
	    			healthState = newHealthState;
	    		else
	    		{
	    			// The first clean pass after the stream starts moves NOTSTARTED to HEALTHY.
	    			if(healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
	    				healthState = MONITORSTATE_HEALTHY;
	    		}
	
	    		if(debugLog)
	    		{
			    	// Builds one info line with this pass's cycle length, sequence range, state,
			    	// per-track counts, cumulative counters, enable flags and last flagged steps.
			    	StringBuffer logSB = new StringBuffer();
			    	logSB.append(FileChunk.regionMatches(31 * 45, "") + getStreamContext() + FileChunk.regionMatches(78 + 86, ""));
			    	logSB.append(Base64.substring("", 103 + 29) + monitorCycleTC);
			    	logSB.append(Base64.substring("", 122 - 50) + firstPacketSeq + "" + lastPacketSeq + "" + lastSeq);
			    	logSB.append(FileChunk.regionMatches(3 * 15, "") + healthState);
			    	logSB.append(FileChunk.regionMatches(39 * 27, "") + numNewPackets + "" + newACount + "" + newVCount + "" + newDCount);
			    	logSB.append(Base64.substring("", 120 + 81) + audioOutOfToleranceCount + "" + streamMonitorAudioTCToleranceEnable + "" + newATC);
			    	logSB.append(Base64.substring("", 27 - 12) + videoOutOfToleranceCount + "" + streamMonitorVideoTCToleranceEnable + "" + newVTC);
			    	logSB.append(Base64.substring("", 262 / 67) + dataOutOfToleranceCount + "" + streamMonitorDataTCToleranceEnable + "" + newDTC);
			    	logSB.append(Base64.substring("", -59 - -29) + avSyncOutOfToleranceCount + "" + streamMonitorAVSyncToleranceEnable);
			    	WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(logSB.toString());       	
	    		}
	    	}
	    } catch (Exception e) {
            // Any exception in the pass is logged; field updates made before it stay in place.
            WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.substring("", -41 - -13) + e.toString());
        }
	}
    
	/**
	 * Read under the lock so the value is consistent with a completed pass.
	 */
	public int getHealthState()
	{
		int retVal = MONITORSTATE_NOTSTARTED;
		synchronized(lock)
		{
			retVal = healthState;
		}
		return retVal;
	}
	
	/**
	 * Static and lock-free; returns one fixed string per known code and a separate default string
	 * for any other value.
	 */
	static public String healthStateToName(int status)
	{
		String retVal = Base64.substring("", -39 - 57);
		
		switch(status)
		{
			case MONITORSTATE_HEALTHY:
				retVal = Base64.substring("", 7 * 17);
				break;
			case MONITORSTATE_NOTSTARTED:
				retVal = FileChunk.regionMatches(-54 - -43, "");
				break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT:
				retVal = FileChunk.regionMatches(61 * 5, "");
				break;
			case MONITORSTATE_STREAMTIMEOUT:
				retVal = Base64.substring("", -36 - 47);
				break;
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				retVal = Base64.substring("", 13 - 9);
				break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				retVal = FileChunk.regionMatches(51 + 19, "");
				break;
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				retVal = FileChunk.regionMatches(60 + 6, "");
				break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				retVal = Base64.substring("", 5 * 3);
				break;
			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				retVal = Base64.substring("", 29 * 5);
				break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				retVal = Base64.substring("", 662 / 195);
				break;
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				retVal = Base64.substring("", 47 - -16);
				break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				retVal = Base64.substring("", 39 * 7);
				break;
			case MONITORSTATE_VIDEOTIMEOUT:
				retVal = Base64.substring("", 736 / 188);
				break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				retVal = FileChunk.regionMatches(59 * 47, "");
				break;
			case MONITORSTATE_AUDIOTIMEOUT:
				retVal = FileChunk.regionMatches(3 + 16, "");
				break;
		}
		
		return retVal;		
	}	
	
	/**
	 * @return Returns the streamMonitorStreamStartTimeout in milliseconds
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		int retVal = 0;
		synchronized(lock)
		{
			retVal = streamMonitorStreamStartTimeout;
		}
		return retVal;
	}
	/**
	 * @param streamMonitorStreamStartTimeout The streamMonitorStreamStartTimeout to set in milliseconds
	 */
	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		// Takes effect from the next pass, since a running pass holds the lock; zero or negative
		// disables the startup timeout.
		synchronized(lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	/**
	 * @return Returns the streamMonitorStreamTimeout in milliseconds
	 */
	public int getStreamMonitorStreamTimeout()
	{
		int retVal = 0;
		synchronized(lock)
		{
			retVal = streamMonitorStreamTimeout;
		}
		return retVal;
	}
	/**
	 * @param streamMonitorStreamTimeout The streamMonitorStreamTimeout to set in milliseconds
	 */
	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized(lock)
		{
			// Zero or negative disables the idle timeout; the idle time is measured from
			// lastNewPacketsRT.
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}
	
	/**
	 * @return Returns the streamMonitorVideoTCToleranceEnable.
	 */
	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		boolean retVal = false;
		synchronized(lock)
		{
			retVal = streamMonitorVideoTCToleranceEnable;
		}
		return retVal;
	}
	/**
	 * @param streamMonitorVideoTCToleranceEnable The streamMonitorVideoTCToleranceEnable to set.
	 */
	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{
			// Only gates the health state; videoOutOfToleranceCount keeps counting either way.
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}
	/**
	 * @return Returns the streamMonitorVideoTCPosTolerance.
	 */
	public int getStreamMonitorVideoTCPosTolerance()
	{
		int retVal = 0;
		synchronized(lock)
		{
			retVal = streamMonitorVideoTCPosTolerance;
		}
		return retVal;
	}
	/**
	 * @param streamMonitorVideoTCPosTolerance The streamMonitorVideoTCPosTolerance to set.
	 */
	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}
	/**
	 * @return Returns the streamMonitorVideoTCNegTolerance.
	 */
	public int getStreamMonitorVideoTCNegTolerance()
	{
		int retVal = 0;
		synchronized(lock)
		{
			retVal = streamMonitorVideoTCNegTolerance;
		}
		return retVal;
	}
	/**
	 * @param streamMonitorVideoTCNegTolerance The streamMonitorVideoTCNegTolerance to set.
	 */
	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized(lock)
		{
			// The comparison is strict less-than against a difference, so this is normally
			// negative; a value of 0 would flag every backward step.
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}
	/**
	 * @return Returns the streamMonitorAudioTCToleranceEnable.
	 */
	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		boolean retVal = false;
		synchronized(lock)
		{
			retVal = streamMonitorAudioTCToleranceEnable;
		}
		return retVal;
	}
	/**
	 * @param streamMonitorAudioTCToleranceEnable The streamMonitorAudioTCToleranceEnable to set.
	 */
	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}
	/**
	 * @return Returns the streamMonitorAudioTCPosTolerance.
	 */
	public int getStreamMonitorAudioTCPosTolerance()
	{
		int retVal = 0;
		synchronized(lock)
		{
			retVal = streamMonitorAudioTCPosTolerance;
		}
		return retVal;
	}
	/**
	 * @param streamMonitorAudioTCPosTolerance The streamMonitorAudioTCPosTolerance to set.
	 */
	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}
	/**
	 * @return Returns the streamMonitorAudioTCNegTolerance.
	 */
	public int getStreamMonitorAudioTCNegTolerance()
	{
		int retVal = 0;
		synchronized(lock)
		{
			retVal = streamMonitorAudioTCNegTolerance;
		}
		return retVal;
	}
	/**
	 * @param streamMonitorAudioTCNegTolerance The streamMonitorAudioTCNegTolerance to set.
	 */
	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}
	/**
	 * @return Returns the streamMonitorDataTCToleranceEnable.
	 */
	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		boolean retVal = false;
		synchronized(lock)
		{
			retVal = streamMonitorDataTCToleranceEnable;
		}
		return retVal;
	}
	/**
	 * @param streamMonitorDataTCToleranceEnable The streamMonitorDataTCToleranceEnable to set.
	 */
	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}
	/**
	 * @return Returns the streamMonitorDataTCPosTolerance.
	 */
	public int getStreamMonitorDataTCPosTolerance()
	{
		int retVal = 0;
		synchronized(lock)
		{
			retVal = streamMonitorDataTCPosTolerance;
		}
		return retVal;
	}
	/**
	 * @param streamMonitorDataTCPosTolerance The streamMonitorDataTCPosTolerance to set.
	 */
	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}
	/**
	 * @return Returns the streamMonitorDataTCNegTolerance.
	 */
	public int getStreamMonitorDataTCNegTolerance()
	{
		int retVal = 0;
		synchronized(lock)
		{
			retVal = streamMonitorDataTCNegTolerance;
		}
		return retVal;
	}
	/**
	 * @param streamMonitorDataTCNegTolerance The streamMonitorDataTCNegTolerance to set.
	 */
	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}
	/**
	 * @return Returns the streamMonitorAVSyncToleranceEnable.
	 */
	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		boolean retVal = false;
		synchronized(lock)
		{
			retVal = streamMonitorAVSyncToleranceEnable;
		}
		return retVal;
	}
	/**
	 * @param streamMonitorAVSyncToleranceEnable The streamMonitorAVSyncToleranceEnable to set.
	 */
	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{
			// Only gates the health state; avSyncOutOfToleranceCount keeps counting either way.
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}
	/**
	 * @return Returns the streamMonitorAVSyncTolerance.
	 */
	public int getStreamMonitorAVSyncTolerance()
	{
		int retVal = 0;
		synchronized(lock)
		{
			retVal = streamMonitorAVSyncTolerance;
		}
		return retVal;
	}
	/**
	 * @param streamMonitorAVSyncTolerance The streamMonitorAVSyncTolerance to set.
	 */
	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}
	

	/**
	 * @return the firstMonitorTC
	 */
	public long getFirstMonitorTC()
	{
		// Returns -1 before the first pass and again after reset().
		long retVal = 0;
		synchronized(lock)
		{
			retVal = firstMonitorTC;
		}
		return retVal;
	}
	
	
	/**
	 * Cumulative since construction or reset, counted per offending packet even when the audio
	 * enable flag is off.
	 */
	public int getAudioOutOfToleranceCount()
	{
		int retVal = 0;
		synchronized(lock)
		{
			retVal = audioOutOfToleranceCount;
		}
		return retVal;
	}
	
	
	public int getVideoOutOfToleranceCount()
	{
		int retVal = 0;
		synchronized(lock)
		{
			retVal = videoOutOfToleranceCount;
		}
		return retVal;
	}
	
	
	public int getDataOutOfToleranceCount()
	{
		int retVal = 0;
		synchronized(lock)
		{
			retVal = dataOutOfToleranceCount;
		}
		return retVal;
	}
	
	
	public int getAvSyncOutOfToleranceCount()
	{
		int retVal = 0;
		synchronized(lock)
		{
			retVal = avSyncOutOfToleranceCount;
		}
		return retVal;
	}
	
	/**
	 * @param stream the media stream object monitored
	 */
	public void setStream(IMediaStream stream)
	{
		// Unlike init this takes the lock, but like init it keeps lastSeq and track positions;
		// reset() is what clears them.
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	/**
	 * Returns the streamMonitorVideoStartTimeout in milliseconds
	 */
	public int getStreamMonitorVideoStartTimeout()
	{
		int retVal = 0;
		synchronized(lock)
		{
			retVal = streamMonitorVideoStartTimeout;
		}
		return retVal;
	}
	
	/**
	 * @param streamMonitorVideoStartTimeout set in milliseconds
	 */
	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized(lock)
		{
			// Zero or negative leaves the video start timeout off; it counts from firstMonitorTC.
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}
	
	/**
	 * Returns the streamMonitorVideoTimeout in milliseconds
	 */
	public int getStreamMonitorVideoTimeout()
	{
		int retVal = 0;
		synchronized(lock)
		{
			retVal = streamMonitorVideoTimeout;
		}
		return retVal;
	}
	
	/**
	 * @param streamMonitorVideoTimeout set in milliseconds
	 */
	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized(lock)
		{
			// Fires only on a pass that saw no video, once the time since lastVideoRT exceeds this
			// value.
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}
	
	/**
	 * Returns the streamMonitorAudioStartTimeout in milliseconds
	 */
	public int getStreamMonitorAudioStartTimeout()
	{
		int retVal = 0;
		synchronized(lock)
		{
			retVal = streamMonitorAudioStartTimeout;
		}
		return retVal;
	}
	
	/**
	 * @param streamMonitorAudioStartTimeout set in milliseconds
	 */
	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}
	
	/**
	 * Returns the streamMonitorAudioTimeout in milliseconds
	 */
	public int getStreamMonitorAudioTimeout()
	{
		int retVal = 0;
		synchronized(lock)
		{
			retVal = streamMonitorAudioTimeout;
		}
		return retVal;
	}
	
	/**
	 * @param streamMonitorAudioTimeout set in milliseconds
	 */
	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized(lock)
		{
			// Fires only on a pass that saw no audio, once the time since lastAudioRT exceeds this
			// value.
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
}
