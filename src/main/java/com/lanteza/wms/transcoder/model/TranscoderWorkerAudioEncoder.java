/*
 * Runs one audio destination of a live transcoder: it owns a native encoder handle, queues work
 * items and, on each worker run, either encodes decoded frames or forwards pass-through and sorter
 * packets to the destination's publisher. Producers fill the queue through addEncoderFrame,
 * addPassThroughPacket and addSorterPacket, all under the audio session's shared lock, and run
 * drains it in batches. init must come first, then setupEncoder creates the native encoder, and
 * initializeEncoder configures it and builds private data from its headers. Encoded packets become
 * FLV audio tag bodies, sent through the session's packet sorter when one exists or straight to
 * the publisher under the destination lock. While a destination still needs codec configuration, a
 * codec-config message is sent before ordinary frames.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
    private String name = null;
    private TranscoderStreamDestinationAudio streamDestination = null;
    private TranscoderSessionAudio sessionAudio = null;
    private TranscoderSessionDestination sessionDestination = null;
    private TranscoderVideoFrameSize frameSize = null;

    private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
    /**
     * Native encoder handle, which stays -1 until setupEncoder succeeds; initializeEncoder and run
     * pass it to the native session, so setupEncoder must run first for an encoding destination.
     */
    private long encoderHandle = -1;
    /**
     * Pending work items, read and changed only while holding lock, which init takes from the
     * audio session so that producers and run share it.
     */
    private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();

    /**
     * Snapshots of the destination flags taken in init; run checks disabled to skip native
     * encoding while still releasing decoder frames.
     */
    private boolean passThrough = false;
    private boolean disabled = false;

    private int codec = -1;
    /**
     * Built by initializeEncoder as a count byte of 2, the low byte of the first two header
     * lengths, then all header bytes concatenated.
     */
    private byte[] privateData = null;
    private int channels = 0;
    /**
     * Sample rate in Hz, which every timecode conversion divides by, so initializeEncoder must
     * have stored it before any frame or config is sent.
     */
    private int sampleRate = 0;

    private TranscoderSessionAudioEncode encodeSession = null;
    /**
     * Cleared after the first pass-through packet that is not codec config, so the MP3 layer check
     * runs at most once.
     */
    private boolean checkMp3Layer = true;

    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
    {
        super.init(liveStreamTranscoder);

        this.name = streamDestination.getDestination().getName();

        this.sessionAudio = transcodingSession.getSessionAudio();
        this.sessionDestination = transcodingSession.getSessionDestination(name);
        // Adopts the audio session's lock as this worker's lock, so queue access here is
        // serialized with the rest of that session's audio work.
        this.lock = sessionAudio.getLock();

        this.passThrough = streamDestination.isPassThrough();
        this.disabled = streamDestination.isDisable();
        this.streamDestination = streamDestination;

        this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();

        codec = streamDestination.getCodec();
        // Cached encode-session record; setupEncoder and the codec-config senders use it without a
        // null check, so the session must already hold an encode entry for this name.
        encodeSession = sessionAudio.getEncode(name);
    }

    public void initializeEncoder(int channels, int sampleRate)
    {
        long status = 0;
        try
        {
            // Stored before the pass-through check because the senders' timecode conversion needs
            // these values in every mode.
            this.channels = channels;
            this.sampleRate = sampleRate;

            if (streamDestination.isPassThrough() || streamDestination.isDisable())
                return;

            // Steps run in order: sample rate, channels, quality, bitrate, then initialize. The
            // first non-zero status logs a warning and returns, leaving the later steps and the
            // private data undone.
            status = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
            doNativeLogging();
            if (status != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 1 - -59) + name + Base64.substring("", 628 / 125) + status);
                return;
            }

            status = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);
            doNativeLogging();
            if (status != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 43 * 61) + name + Base64.substring("", 629 / 118) + status);
                return;
            }
            
            status = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
            doNativeLogging();
            if (status != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(-66 - 12, "") + name + FileChunk.regionMatches(922 / 220, "") + status);
                return;
            }


            status = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());
            doNativeLogging();
            if (status != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 70 + 55) + name + FileChunk.regionMatches(30 + 42, "") + status);
                return;
            }
            
            status = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
            doNativeLogging();
            if (status != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(17 * 9, "") + name + Base64.substring("", 122 + 98) + status);
                return;
            }

            
            // Headers are fetched once after initialization; an encoder that returns none or only
            // empty ones leaves privateData null.
            List<TranscoderPacket> packets = new ArrayList<TranscoderPacket>();
            nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, packets);
            doNativeLogging();
            
            int pcount =0;
            int packetTotalLen = 0;
            for(TranscoderPacket p:packets)
            {
                packetTotalLen += p.len;
                pcount++;
            }

            if (packetTotalLen > 0)
            {
                // Example: headers of 30 and 45 bytes give a 78-byte array, with the headers
                // copied to offsets 3 and 33 and bytes 0 to 2 set to 2, 30 and 45 below.
                privateData = new byte[3+packetTotalLen];
                int pos = 3;
                for(TranscoderPacket p:packets)
                {
                    System.arraycopy(p.buffer, 0, privateData, pos, (int)p.len);
                    pos += p.len;
                }

                privateData[0] = 2;
                // Expects at least two header packets; only the low eight bits of each length are
                // kept in the prefix.
                privateData[1] = (byte)(packets.get(0).len & 0xFF);
                privateData[2] = (byte)(packets.get(1).len & 0xFF);
                
                synchronized (lock)
                {
                    // The encode session is looked up again under the lock instead of using the
                    // cached field, and a null result only skips storing the data.
                    TranscoderSessionAudioEncode encodeSession = sessionAudio.getEncode(name);
                    if (encodeSession != null)
                    {
                        encodeSession.setAudioPrivateData(privateData);
                        encodeSession.setEncoderAudioInfo(channels, sampleRate);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception raised during configuration or header handling lands here and is only
            // logged, together with the last status.
            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(66 - 31, "") + name + FileChunk.regionMatches(802 / 115, "") + status);
        }
    }

    public void setupEncoder()
    {
        long status = 0;
        try
        {
            // Pass-through and disabled destinations get no native encoder, so encoderHandle stays
            // -1 for them.
            if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
            {
                TranscoderLongByReference outHandle = new TranscoderLongByReference();
                status = nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0, outHandle);
                if (status != 0)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 46 - -44) + status);
                }
                else
                {
                    this.encoderHandle = outHandle.value;
                    // Registers the new handle against this destination's name in the session's
                    // log context map, then flushes native logging.
                    transcodingSession.addLogContextMap(Base64.substring("", 88 - 22) + encoderHandle, name);
                    doNativeLogging();
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 27 * 33) + name + Base64.substring("", 746 / 132) + status);

        }

        // Runs whether the encoder was created, skipped or failed, so listeners are always told
        // that setup finished; encodeSession must not be null here.
        encodeSession.setSetup(true);
        liveStreamTranscoder.notifySessionAudioEncodeSetup(encodeSession);
        
    }
    
    /**
     * Builds a one-line summary of the bitrate and, once codec info has been set, of the codec,
     * object type, sample rate and channels.
     */
    private final void logCodecInfo()
    {
        MediaCodecInfoAudio mediaCodecInfo = encodeSession.getCodecInfo();
        StringBuffer s = new StringBuffer();
        s.append(Base64.substring("", 59 * 21) + name + Base64.substring("", 565 / 105));
        s.append(FileChunk.regionMatches(520 / 98, "") + streamDestination.getBitrate() + Base64.substring("", 904 / 157));

        if (mediaCodecInfo != null)
        {
            s.append(FileChunk.regionMatches(70 + 95, "") + FLVUtils.audioCodecToString(mediaCodecInfo.getCodecId()) + FileChunk.regionMatches(-26 + 73, ""));
            // For codec ids 10 and 2 the object type is printed as a profile name through
            // AACUtils; any other id prints the raw number.
            s.append(Base64.substring("", 684 / 128) + (mediaCodecInfo.getCodecId() == 10 || mediaCodecInfo.getCodecId() == 2 ? AACUtils.profileObjectTypeToString(mediaCodecInfo.getAudioObjectType()) : mediaCodecInfo.getAudioObjectType() + "") + FileChunk.regionMatches(-18 - 53, ""));
            s.append(Base64.substring("", 11 * 15) + mediaCodecInfo.getAudioSampleFrequency() + Base64.substring("", 70 - 64));
            s.append(Base64.substring("", 23 + 10) + mediaCodecInfo.getAudioChannels());
        }

        // Logged only when getAndSetLogStop returns false for this destination.
        if (!streamDestination.getAndSetLogStop())
            WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(s.toString(), null, Base64.substring("", 29 * 19), "", 200, liveStreamTranscoder.getStreamName());
    }

    public void addSorterPacket(TranscoderPacketSorterHolder packet)
    {
        // Each add method wraps its input in a holder, queues it and calls runIfNeeded, all under
        // the shared lock.
        synchronized (lock)
        {
            frameQueue.add(new TranscoderEncodeFrameHolder(packet));
            runIfNeeded();
        }
    }

    public void addPassThroughPacket(AMFPacket packet)
    {
        synchronized (lock)
        {
            frameQueue.add(new TranscoderEncodeFrameHolder(packet));
            runIfNeeded();
        }
    }

    public void addEncoderFrame(TranscoderDecodedFrame decoderFrame)
    {
        synchronized (lock)
        {
            frameQueue.add(new TranscoderEncodeFrameHolder(decoderFrame));
            runIfNeeded();
        }
    }

    protected boolean isWorkWaiting()
    {
        synchronized (lock)
        {
            // An inactive worker reports no work, even if frames are still queued.
            if (active)
                return frameQueue.size() > 0;

            return false;
        }
    }

    public String getName()
    {
        return name;
    }

    /**
     * Changing the name does not look up sessionDestination or encodeSession again; both were
     * resolved from the name given to init.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    public boolean sendPassThroughPacket(AMFPacket packet)
    {
        boolean result = false;
        try
        {
            // With a packet sorter, the packet is copied into a sorter holder of type 8 carrying
            // its absolute timecode and handed to the sorter; without one, it goes straight to the
            // publisher under the destination lock.
            TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
            if (packetSorter != null)
            {
                TranscoderPacketSorterHolder sorterPacket = new TranscoderPacketSorterHolder(this, 8, packet.getAbsTimecode());
                sorterPacket.addFragment(packet.getData(), 0, packet.getSize());
                packetSorter.addAudioPacket(name, sorterPacket);
            }
            else
            {
                synchronized (sessionDestination.getLock())
                {
                    Publisher publisher = sessionDestination.getPublisher();

                    if (publisher != null)
                        publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
                }
            }

            result = true;

            // Only the first packet that is not codec config is inspected: if its codec is 2 and
            // its layer is below 3, a warning is logged, and in every case the check is then
            // switched off.
            if(checkMp3Layer && !FLVUtils.isAudioCodecConfig(packet))
            {
                if(FLVUtils.getAudioCodec(packet) == 2)
                {
                    int layer = FLVUtils.getAudioMP3Layer(packet);
                    if(layer < 3)
                        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 724 / 198) + name + Base64.substring("", 5 * 41) + layer + FileChunk.regionMatches(1091 / 206, ""));
                }

                checkMp3Layer=false;
            }
            
            return result;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.regionMatches(15 * 13, "") + name + FileChunk.regionMatches(22 - -38, "") + e.toString());
        }
        return result;
    }

    public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder)
    {
        boolean result = false;
        try
        {
            // The holder's fragments are published as one audio message: startAudioData opens it
            // with the holder's timecode, and each fragment is appended in list order.
            synchronized (sessionDestination.getLock())
            {
                Publisher publisher = sessionDestination.getPublisher();

                if (publisher != null)
                {
                    publisher.startAudioData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
                    
                    // The fragment list is cast through a raw List, so every element must be an
                    // RTPPacketFragment.
                    for (RTPPacketFragment packetFragment : (List<RTPPacketFragment>) (List) sorterHolder.fragmentList.getFragmentsInternal())
                        publisher.addAudioDataInc(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
                }
            }
            // A missing publisher still counts as success; only an exception yields false.
            result = true;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 1397 / 245) + name + FileChunk.regionMatches(144 / 47, "") + e.toString());
        }
        
        return result;
    }

    public boolean sendAACFrame(TranscoderPacket packet)
    {
        // Sends the encoded packet itself, with its ADTS header removed.
        return sendAACFrame(packet, null);
    }

    public boolean sendAACFrame(TranscoderPacket packet, byte[] substitute)
    {
        boolean result = false;

        try
        {
            // Packets of 7 bytes or fewer are not sent and return false, since nothing would
            // remain after the 7-byte ADTS header.
            if (packet.buffer != null && packet.len > 0 && packet.len > 7)
            {
                // A substitute buffer is sent whole from offset 0 and already carries its own tag
                // header, so audioHeader stays null and only the packet's timecode is used.
                byte buf[] = substitute;
                int len = buf == null ? 0 : buf.length;
                int offset = 0;

                byte audioHeader[] = null;
                // use the encoded packet instead
                if (buf == null)
                {
                    buf = packet.buffer;
                    // trim the ADTS header
                    offset = 7;
                    len = (int)(packet.len - offset);

                    // 0xAF opens an FLV audio tag body whose upper four bits give codec 10, AAC;
                    // the second byte selects raw frame data rather than a sequence header, which
                    // is 0.
                    audioHeader = new byte[2];
                    audioHeader[0] = (byte)0xAF;
                    audioHeader[1] = 1; // AAC Raw
                }

                // convert the sample timecode to milliseconds
                long timecode = (packet.timecode * 10000L + 5L) / (sampleRate * 10);

                // The timecode above turns a sample count into milliseconds: at 44100 Hz, 1024
                // samples give (10240000 + 5) / 441000 = 23 ms and 44100 samples give 1000 ms. A
                // zero sample rate throws there, and the outer catch returns false.
                try
                {
                    TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
                    
                    if (packetSorter != null)
                    {
                        TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 8, timecode);
                        if (audioHeader != null)
                            sorterHolder.addFragment(audioHeader, 0, audioHeader.length);
                        
                        sorterHolder.addFragment(buf, offset, len);
                        packetSorter.addAudioPacket(name, sorterHolder);
                        
                    }
                    else
                    {
                        synchronized (sessionDestination.getLock())
                        {
                            Publisher publisher = sessionDestination.getPublisher();
                            if (publisher != null)
                            {
                                // The announced length covers the optional two-byte header plus
                                // the payload; for example, a 207-byte ADTS packet gives 200 + 2 =
                                // 202.
                                publisher.startAudioData(len + (audioHeader == null ? 0 : audioHeader.length), timecode);
                                
                                if (audioHeader != null)
                                    publisher.addAudioDataInc(audioHeader, 0, audioHeader.length);
                                
                                publisher.addAudioDataInc(buf, offset, len);
                            }
                        }
                    }

                }
                catch (Exception e)
                {
                    // A sending failure is logged here, but the method still returns true, because
                    // result is set after this inner catch.
                    WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 483 / 100) + name + Base64.substring("", 5 * 45) + e.toString());
                }
                result = true;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 3 + 81) + name + Base64.substring("", 127 - 78) + e.toString());
            e.printStackTrace();
        }
        return result;
    }

    public boolean sendVorbisFrame(TranscoderPacket packet)
    {
        boolean result = false;
        try
        {
            // Unlike AAC, the Vorbis packet is sent whole behind a one-byte header, and any
            // non-empty packet is accepted.
            if (packet.buffer != null && packet.len > 0)
            {
                byte audioHeader[] = new byte[1];
                audioHeader[0] = (byte)0x90; // Vorbis Data (1001) and 44kHz One Channel Flags (0000)

                // Same sample-to-millisecond conversion as in sendAACFrame.
                long timecode = (packet.timecode * 10000L + 5L) / (sampleRate * 10);

                try
                {
                    TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
                    
                    if (packetSorter != null)
                    {
                        TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 8, timecode);
                        sorterHolder.addFragment(audioHeader, 0, 1);
                        sorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
                        packetSorter.addAudioPacket(name, sorterHolder);
                        
                    }
                    else
                    {
                        synchronized (sessionDestination.getLock())
                        {
                            Publisher publisher = sessionDestination.getPublisher();
                            if (publisher != null)
                            {
                                // Length is the payload plus the single header byte.
                                publisher.startAudioData((int)packet.len + 1, timecode);
                                publisher.addAudioDataInc(audioHeader, 0, 1);
                                publisher.addAudioDataInc(packet.buffer, 0, (int)packet.len);
                            }
                        }
                        
                    }
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 83 + 64) + name + FileChunk.regionMatches(89 - 73, "") + e.toString());
                }

                result = true;

            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.regionMatches(-8 - 15, "") + name + Base64.substring("", 9 * 7) + e.toString());
        }
        return result;
    }

    public boolean sendVorbisCodecConfig(TranscoderPacket packet)
    {
        boolean result = false;
        try
        {
            // Vorbis codec info carries id 9, the stored channel count and rate, and the encoder's
            // private data when initializeEncoder produced any.
            MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
            mediaCodecInfoAudio.setCodecId(9);
            mediaCodecInfoAudio.setAudioChannels(channels);
            mediaCodecInfoAudio.setAudioSampleFrequency(sampleRate);

            if(privateData != null)
                mediaCodecInfoAudio.setCodecConfig(privateData);
            
            // convert the sample timecode to milliseconds
            long timecode = (packet.timecode * 10000L + 5L) / (sampleRate * 10);

            // The info is stored on the encode session, pushed to the destination at the converted
            // timecode, announced to listeners and then logged, in that order, so logCodecInfo
            // reads the new info.
            encodeSession.setCodecInfo(mediaCodecInfoAudio);
            sessionDestination.updateEncodeCodecInfoAudio(timecode, mediaCodecInfoAudio);
            liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(encodeSession, mediaCodecInfoAudio);
            logCodecInfo();

            result = true;

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 809 / 163) + name + Base64.substring("", 789 / 134) + e.toString());
        }
        return result;
    }

    public boolean sendAACCodecConfig(TranscoderPacket packet)
    {
        boolean result = false;
        try
        {

            if (packet.buffer != null)
            {
                // The encoder's output is parsed as an ADTS frame at offset 0; if parsing yields
                // nothing, no config is sent and false is returned.
                AACFrame aac = AACUtils.decodeFrame(packet.buffer, 0);
                if (aac != null)
                {
                    // AACUtils fills the two-byte AudioSpecificConfig from the parsed frame.
                    byte[] audioSpecificConfig = new byte[2];
                    AACUtils.encodeAACCodecConfig(aac, audioSpecificConfig, 0);

                    MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
                    mediaCodecInfoAudio.setCodecId(10);
                    mediaCodecInfoAudio.setAudioChannels(channels);
                    mediaCodecInfoAudio.setAudioSampleFrequency(sampleRate);
                    mediaCodecInfoAudio.setAudioObjectType(aac.getProfileObjectType());
                    mediaCodecInfoAudio.setCodecConfig(audioSpecificConfig);
                
                   // convert the sample timecode to milliseconds
                    long timecode = (packet.timecode * 10000L + 5L) / (sampleRate * 10);

                    encodeSession.setCodecInfo(mediaCodecInfoAudio);
                    sessionDestination.updateEncodeCodecInfoAudio(timecode, mediaCodecInfoAudio);
                    liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(encodeSession, mediaCodecInfoAudio);
                    logCodecInfo();

                    // The config goes out as an FLV sequence header, 0xAF followed by 0, passed to
                    // sendAACFrame as a substitute so it is sent whole at this packet's timecode;
                    // that call's result is not checked.
                    byte buf[] = new byte[2+audioSpecificConfig.length];
                    buf[0] = (byte)0xAF;
                    buf[1] = 0; // AAC Sequence Header
                    System.arraycopy(audioSpecificConfig, 0, buf, 2, audioSpecificConfig.length);
                    
                    sendAACFrame(packet, buf);

                    result = true;

                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 31 * 47) + name + Base64.substring("", 61 * 33) + e.toString());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets the audio codec id on the publisher's stream under the destination lock; nothing
     * happens when no publisher is attached.
     */
    public void setPublishCodec(int codec)
    {
        synchronized (sessionDestination.getLock())
        {
            Publisher publisher = sessionDestination.getPublisher();
            if (publisher != null)
            {
                publisher.getStream().setPublishAudioCodecId(codec);
            }
        }
    }

    public void run()
    {
        // framesRun caps one run: the run ends once it exceeds maxCycleCount, so up to
        // maxCycleCount + 1 items are handled per run. It is not reset when the outer loop
        // restarts after an exception.
        int framesRun = 0;
        // Read once per run and used as the ring size for decoder frame indices.
        long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();

        while (true)
        {
            try
            {
                // inner loop
                while (true)
                {
                    TranscoderEncodeFrameHolder holder = null;
                    boolean abort = false;
                    synchronized (lock)
                    {
                        if (!active || framesRun > maxCycleCount)
                            abort = true;
                        else
                        {
                            if (frameQueue.size() > 0)
                            {
                                holder = frameQueue.remove(0);
                                framesRun++;
                            }
                            else
                                abort = true;
                        }

                        // On stopping, isRunning is cleared before runIfNeeded under the same
                        // lock, so runIfNeeded sees this worker as idle when it decides about
                        // another run.
                        if (abort)
                        {
                            isRunning = false;
                            runIfNeeded();
                            return;
                        }
                    }

                    // A holder may carry a decoded frame, a pass-through packet or a sorter
                    // holder, and each is checked on its own.
                    if (holder.encoderNextFrame != null)
                    {
                        boolean doEncode = true;
                        if (disabled)
                            doEncode = false;

                        if (doEncode)
                        {
                            try
                            {
                                incFrameCount();

                                List<TranscoderPacket> packets = new ArrayList<TranscoderPacket>();
                                
                                // The decoder's running frame number is reduced modulo the total
                                // frame count to a slot index; for example, frame 13 with 8 frames
                                // gives slot 5. The encoder may return zero or more packets.
                                nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, holder.encoderNextFrame.decoderNextFrame%decoderTotalFrames
                                        , packets);
                                doNativeLogging();
                                
                                for(TranscoderPacket pkt:packets)
                                {
                                    // While the destination still wants codec config, each packet
                                    // first tries to send it; success clears the flag, and that
                                    // same packet is then also sent as a frame below.
                                    boolean publishCodec = sessionDestination.isSendPublisherCodecConfigAudio();
                                    if(publishCodec)
                                    {
                                        setPublishCodec(codec);
                                        switch(codec)
                                        {
                                            case 9:
                                                if(sendVorbisCodecConfig(pkt))
                                                    publishCodec = false;

                                                break;
                                            case 10:
                                                if(sendAACCodecConfig(pkt))
                                                    publishCodec = false;
                                                break;
                                            // Codecs other than 9 and 10 clear the flag and then
                                            // match no frame case, so their packets are not
                                            // published here.
                                            default:
                                                publishCodec = false;
                                                break;
                                        }

                                        sessionDestination.setSendPublisherCodecConfigAudio(publishCodec);

                                                
                                    }
                                    
                                    // If the config send failed, the flag stays set and this
                                    // packet is not sent as a frame; the next packet tries the
                                    // config again.
                                    if(!publishCodec)
                                    {
                                        switch (codec)
                                        {
                                            case 10:
                                                sendAACFrame(pkt);
                                                break;

                                            case 9:
                                                sendVorbisFrame(pkt);
                                                break;

                                        }
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.substring("", 61 * 49) + name + FileChunk.regionMatches(178 / 46, "") + e.toString());
                            }
                        }
                        

                        // Runs even when the worker is disabled or encoding threw, so every
                        // decoded frame handed to this worker is reported back to the decoder
                        // worker.
                        audioDecoderWorker.markEncoderFrameDone(holder.encoderNextFrame.decoderNextFrame);
                    }

                    if (holder.packet != null)
                        sendPassThroughPacket(holder.packet);
                    
                    if (holder.sorterHolder != null)
                        sendSorterHolder(holder.sorterHolder);
                        
                    
                    // Called after every work item, whatever it carried.
                    sessionDestination.sendOnMetadataUpdate();
                }
            }
            catch(Exception e)
            {
                // An exception escaping the inner loop is logged, and the outer loop goes back to
                // draining the queue.
                WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.regionMatches(85 + 49, "") + e.toString());
                e.printStackTrace();
            }
        }
    }

    public boolean isPassThrough()
    {
        return passThrough;
    }
}
