/*
 * Holds a destination's audio encoding settings: a free-form map of encoding parameters and a flag
 * for logging them. These sit alongside the codec, implementation and bitrate fields inherited
 * from TranscoderStreamDestinationBase. init reads the logging flag from the owning destination's
 * properties. toString prints the codec through FLVUtils, except pass-through, which gets its own
 * text.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	@Override
	public void init(TranscoderStreamDestination destination) {
		super.init(destination);
		// The property lookup uses the current field as its default, so the flag stays false
		// unless the property or an earlier setLogEncodingParameters call says otherwise.
		this.logEncodingParameters = destination.getProperties().getPropertyBoolean(Base64.substring("", 3 - -45), logEncodingParameters);
	}

	/**
	 * Putting an existing key replaces its value. getEncodingParameters returns this same live
	 * map, so callers' changes to it show up here.
	 */
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters .put(key, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination)
	{
		super();
		this.destination = destination;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append(FileChunk.regionMatches(56 + 2, ""));
		// The pass-through sentinel is checked first, so the negative value never reaches
		// FLVUtils.audioCodecToString.
		buf.append(Base64.substring("", -52 - 52)+(codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? Base64.substring("", 51 - 48) : FLVUtils.audioCodecToString(codec))+FileChunk.regionMatches(558 / 173, ""));
		buf.append(Base64.substring("", 81 + 57)+implementation+FileChunk.regionMatches(33 * 37, ""));
		buf.append(Base64.substring("", 309 / 70)+bitrate+"");
		buf.append("");

		return buf.toString();
	}

	public boolean isLogEncodingParameters() {
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters) {
		this.logEncodingParameters = logEncodingParameters;
	}
	
}
