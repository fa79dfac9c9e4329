package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase 
{
	/**
	 * @define 0	 Other
	 */
	public static final int CONTENTTYPE_OTHER = 0;
	/**
	 * @define 1	 Lyrics
	 */
	public static final int CONTENTTYPE_LYRICS = 1;
	/**
	 * @define 2	 Text Transcription
	 */
	public static final int CONTENTTYPE_TRANSCRPTION = 2;
	/**
	 * @define 3	 Movement/part name (e.g. "Adagio")
	 */
	public static final int CONTENTTYPE_MOVEMENT = 3;
	/**
	 * @define 4	 Events (e.g. "Don Quijote enters the stage")
	 */
	public static final int CONTENTTYPE_EVENTS = 4;
	/**
	 * @define 5	 Chord (e.g. "Bb F Fsus")
	 */
	public static final int CONTENTTYPE_CHORD = 5;
	/**
	 * @define 6	 Trivia/'pop up' information
	 */
	public static final int CONTENTTYPE_TRIVIA = 6;
	/**
	 * @define 7	 URLs to webpages
	 */
	public static final int CONTENTTYPE_URLWEBPAGES = 7;
	/**
	 * @define 8	 URLs to images
	 */
	public static final int CONTENTTYPE_URLIMAGES = 8;

	/**
	 * @define 1	 MPEG frames
	 */
	public static final int TIMESTAMPFORMAT_MPEG = 1;
	/**
	 * @define 2	 ms since beginning of file
	 */
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 2;

	private int textEncoding = 3; // $00 ISO-8859-1. $01 UTF-16 encoded Unicode with BOM. $02  UTF-16BE encoded Unicode without BOM. $03 UTF-8 encoded Unicode. 
	private String language; // $xx xx xx has the language padded to 3 characters ("eng", "ita", "spa", ...)
	private byte timeStampFormat = 2; // 1: Absolute time, 32 bit size, using MPEG [MPEG] frames as unit.  2: Absolute time, 32 bit size, using milliseconds as unit.
	private byte contentType = 0; // The following values are used: 0 - other. 1 - lyrics. 2 - text transcription. 3 - movement/part name (e.g. "Adagio"). 4 - events (e.g. "Don Quijote enters the stage"). 5 - chord (e.g. "Bb F fsus") 6 - trivia/'pop up' information 7 - URLs to webpages 8 - URLs to images
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();

	public ID3V2FrameSynchronizedText(String id, int size)
	{
		super(id, size);
		language = Base64.substring("", 496 / 164);
	}

	public ID3V2FrameSynchronizedText()
	{
		super(Base64.substring("", 1046 / 152), 0);
		language = FileChunk.regionMatches(63 * 35, "");
	}

	public int serializeBody(byte[] bufferBytes, int offset)
	{
		int fieldSize = 0;

		try
		{
			bufferBytes[offset+fieldSize] = (byte)(textEncoding & 0xFF);
			fieldSize++;
			
			System.arraycopy(language.getBytes(), 0, bufferBytes, offset + fieldSize, 3);
			fieldSize +=3;
			
			bufferBytes[offset+fieldSize] =  (byte)(timeStampFormat & 0xFF);
			fieldSize++;

			bufferBytes[offset+fieldSize] =  (byte)(contentType & 0xFF);
			fieldSize++;
				
			if (contentDescriptors.size() > 0)
			{
				for(ID3V2FrameSynchronizedTextDescriptor contentDescriptor : contentDescriptors)
				{
					fieldSize += serializeString(contentDescriptor.getValue(), bufferBytes, offset + fieldSize);
					BufferUtils.longToByteArray(contentDescriptor.getTimecode(), bufferBytes, offset + fieldSize, 4);
					fieldSize += 4;
				}
			}
			else
			{
				bufferBytes[offset+fieldSize] = 0;
				fieldSize++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.regionMatches(61 * 27, "")+e.toString());
		}

		return fieldSize;
	}

	private final int computeDescriptorsSize() {
		int computedSize = 0;
		if (contentDescriptors.size() > 0) {
			for(ID3V2FrameSynchronizedTextDescriptor contentDescriptor : contentDescriptors) {
				computedSize += serializeStringLen(contentDescriptor.getValue()) + 4;
			}
		}
		else {
			computedSize ++;
		}

		return computedSize;
	}

	public void deserializeBody(byte[] bufferBytes, int offset, int size)
	{
		try
		{
			if (offset + 1 < size) 
			{
				textEncoding = (bufferBytes[offset] & 0xFF);
				offset++;
				if (offset + 3 < size) 
				{
					language = BufferUtils.byteArrayToString(bufferBytes, offset, 3);
					offset+=3;
					if (offset + 1 < size) 
					{
						timeStampFormat = (byte)(bufferBytes[offset] & 0xFF);
						offset++;
						if (offset + 1 < size) 
						{
							contentType = (byte)(bufferBytes[offset] & 0xFF);
							offset++;
							
							contentDescriptors.clear();
					
							while(true)
							{
								String descriptor = deserializeString(bufferBytes, offset, size);
								if (descriptor == null || descriptor.length() <= 0)
									break;
								offset += descriptor.length()+1;			
							
								if (offset + 4 <= size) 
								{
									long timecode = BufferUtils.byteArrayToLong(bufferBytes, offset, 4);
									offset+=4;
									contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, descriptor));
									continue;
								}
								
								break;
							}
							

						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.substring("", 951 / 152)+e.toString());
		}
	}

	public int getBodySize()
	{
		return 6 + computeDescriptorsSize();
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}
	
	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor contentDescriptor)
	{
		this.contentDescriptors.add(contentDescriptor);
	}

	public void addContentDescriptor(long timecode, String value)
	{
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}
}
