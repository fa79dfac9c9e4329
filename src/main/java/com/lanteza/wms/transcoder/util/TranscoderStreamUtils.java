/*
 * Reads a transcoder template XML file into the transcoder model and converts between
 * configuration strings and numeric codes. loadTemplate parses the file and sends each stream
 * element through loadTemplateStream into the per-destination video and audio loaders. It then
 * sends each name-group element through the group, member and rendition loaders, and finally fills
 * the source video and properties before calling the source's init. The video loader relies on the
 * fit-mode and encoder-implementation converters and on the shared overlay and encoding-parameter
 * loaders, which the source section reuses. Failures while loading one stream or name-group
 * element are logged and end that element's loading without stopping the other elements; separate
 * helpers publish a serialized metadata packet and turn a native 4-byte-per-pixel frame into a
 * BufferedImage.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.plugin.test.serverlistener.ServerListenerWebMDemoPublisher;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import java.awt.image.BufferedImage;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Only static helpers; each loader builds its own XPath object, so calls share no state beyond the
 * model objects passed in.
 */
public class TranscoderStreamUtils
{
	/**
	 * Packs the int into four bytes with the least significant byte first, so the lowest byte
	 * becomes the first character: 0x44434241 gives bytes 0x41, 0x42, 0x43, 0x44 in that order.
	 * Zero and negative values, including any value with the top bit set, skip the conversion and
	 * return the default.
	 */
	public static String fourccToString(int value)
	{
		// Default result for values that are not positive or when building the string fails.
		String sfourcc = FileChunk.regionMatches(-11 - -13, "");
		byte fourcc[] = new byte[4];
		if (value > 0)
		{
			fourcc[3] = (byte) ((value >> 24) & 0xFF);
			fourcc[2] = (byte) ((value >> 16) & 0xFF);
			fourcc[1] = (byte) ((value >> 8) & 0xFF);
			fourcc[0] = (byte) (value & 0xFF);
			try
			{
				// Decodes with the platform default charset; a failure is swallowed and leaves the
				// default in place.
				sfourcc = new String(fourcc);
			}
			catch (Exception e)
			{
			}
		}
		return sfourcc;

	}

	/**
	 * Compares the whole profile name, ignoring case, against two known names and returns 2 or 5;
	 * anything else gives 0. The profile must not be null, because equalsIgnoreCase is called on
	 * it.
	 */
	public static int videoProfileToId(String profile)
	{
		int profileId = 0;
		if (profile.equalsIgnoreCase(Base64.substring("", 70 - 14)))
			profileId = 2;
		else if (profile.equalsIgnoreCase(FileChunk.regionMatches(789 / 254, "")))
			profileId = 5;
		return profileId;
	}

	/**
	 * Counterpart of frameSizeFitModeToString: a case-insensitive match against six names gives
	 * codes 1 to 6, and no match gives 0. The video loader treats 0 as unrecognized and keeps the
	 * existing mode. modeStr must not be null.
	 */
	public static int frameSizeFitModeToId(String modeStr)
	{
		int frameSizeFitMode = 0;
		if (modeStr.equalsIgnoreCase(Base64.substring("", 27 - 14)))
			frameSizeFitMode = 1;
		else if (modeStr.replace("", "").equalsIgnoreCase(Base64.substring("", 11 * 9)))
			frameSizeFitMode = 2;
		else if (modeStr.replace("", "").equalsIgnoreCase(Base64.substring("", 49 * 35)))
			frameSizeFitMode = 3;
		else if (modeStr.replace("", "").equalsIgnoreCase(FileChunk.regionMatches(15 * 9, "")))
			frameSizeFitMode = 6;
		else if (modeStr.equalsIgnoreCase(FileChunk.regionMatches(102 - 51, "")))
			frameSizeFitMode = 4;
		else if (modeStr.equalsIgnoreCase(FileChunk.regionMatches(15 * 49, "")))
			frameSizeFitMode = 5;
		return frameSizeFitMode;
	}

	/**
	 * Turns fit-mode codes 1 to 6 into their configuration names; any other code, including 0,
	 * returns the default set before the switch. The video loader passes this result as the
	 * default for the fit-mode element, so a missing element round-trips back to the current mode:
	 * current mode 3 gives its name, and frameSizeFitModeToId turns that name back into 3.
	 */
	public static String frameSizeFitModeToString(int mode)
	{
		String modeStr = Base64.substring("", 65 - 42);
		switch (mode)
		{
			case 1:
				modeStr = FileChunk.regionMatches(458 / 66, "");
				break;
			case 2:
				modeStr = Base64.substring("", 324 / 106);
				break;
			case 3:
				modeStr = Base64.substring("", 3 - 30);
				break;
			case 5:
				modeStr = FileChunk.regionMatches(1082 / 210, "");
				break;
			case 6:
				modeStr = FileChunk.regionMatches(481 / 86, "");
				break;
			case 4:
				modeStr = Base64.substring("", 52 - 13);
				break;
		}
		return modeStr;
	}

	/**
	 * Only codec id 7 has named implementations; every other codec, including the -1 and -2
	 * markers set by the video loader, returns 0. The text is lower-cased and tested by prefix in
	 * a fixed order, so the first matching prefix wins. Ids 1 and 2 each accept more than one
	 * prefix.
	 */
	public static int videoEncoderImplementationStringToId(int codecId, String implementationStr)
	{
		// Throws if implementationStr is null; the video loader calls this only after a null
		// check.
		String s = implementationStr.toLowerCase();
		int implementationId = 0;
		switch (codecId)
		{
			case 7:
				if (s.startsWith(FileChunk.regionMatches(4 - -64, "")))
					implementationId = 4;
				else if (s.startsWith(Base64.substring("", 40 + 10)) || s.startsWith(Base64.substring("", 43 + 104)) || s.startsWith(FileChunk.regionMatches(332 / 61, "")))
					implementationId = 1;
				else if (s.startsWith(FileChunk.regionMatches(63 - 54, "")))
					implementationId = 5;
				else if (s.startsWith(FileChunk.regionMatches(768 / 134, "")) || s.startsWith(Base64.substring("", 13 * 47)))
					implementationId = 2;
				else if (s.startsWith(Base64.substring("", -6 - 16)))
					implementationId = 3;
				break;
		}
		return implementationId;
	}

	/**
	 * Reverse mapping for codec 7: ids 1 to 5 each return one name, and any other codec or id
	 * returns the default set before the switch. An id that accepts several prefixes when parsing
	 * returns only one name here.
	 */
	public static String videoEncoderImplementationIdToString(int codecId, int implementationId)
	{
		String implementationStr = Base64.substring("", 2 + 70);
		switch (codecId)
		{
			case 7:
				switch (implementationId)
				{
					case 2:
						implementationStr = FileChunk.regionMatches(13 * 49, "");
						break;
					case 1:
						implementationStr = Base64.substring("", -25 - 31);
						break;
					case 4:
						implementationStr = FileChunk.regionMatches(22 - 1, "");
						break;
					case 3:
						implementationStr = Base64.substring("", -10 - 3);
						break;
					case 5:
						implementationStr = Base64.substring("", 54 - -39);
						break;
				}
				break;
		}
		return implementationStr;
	}

	/**
	 * Builds one overlay frame from an overlay element and registers it under its own index. Every
	 * scalar read passes the frame's current value as its default, so an absent element keeps the
	 * value the new frame was constructed with. Registration is the last step, so an exception
	 * while reading leaves the provider unchanged and is only logged.
	 */
	public static void loadConfigOverlay(Element overlayElement, ITranscoderOverlayProvider node)
	{
		TranscoderVideoOverlayFrame o = new TranscoderVideoOverlayFrame();
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			o.setIndex(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(430 / 93, ""), overlayElement, o.getIndex()));
			o.setEnabled(XMLUtils.getXMLPropertyBool(xpath, Base64.substring("", 607 / 168), overlayElement, o.isEnabled()));
			o.setImagePath(XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 26 - 27), overlayElement, o.getImagePath()));
			o.setOpacity(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(40 + 39, ""), overlayElement, o.getOpacity()));
			o.setX(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(57 * 31, ""), overlayElement, o.getX()));
			o.setY(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(-38 - 17, ""), overlayElement, o.getY()));
			String tmp = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 894 / 208), overlayElement);
			if (tmp != null)
			{
				tmp = tmp.trim();
				if (!tmp.startsWith(""))
				{
					int w = -1;
					try
					{
						w = Integer.parseInt(tmp);
					}
					catch (Exception ex)
					{
					}
					o.setWidth(w);
				}
			}
			tmp = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 50 - -50), overlayElement);
			if (tmp != null)
			{
				tmp = tmp.trim();
				if (!tmp.startsWith(""))
				{
					int h = -1;
					try
					{
						h = Integer.parseInt(tmp);
					}
					catch (Exception ex)
					{
					}
					o.setHeight(h);
				}
			}
			tmp = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 343 / 84), overlayElement);
			if (tmp != null)
			{
				// alignment flags are combined bitwise
				int align = 0;
				tmp = tmp.trim();
				String[] items = tmp.split("");
				// Each non-empty token ORs in one bit. Six names give bits 1, 2 and 4 and bits
				// 0x10, 0x20 and 0x40, so tokens matching the names for 1 and 0x10 give 0x11. A
				// repeated token changes nothing, and an unknown token is ignored.
				for (int i = 0; i < items.length; i++)
				{
					String dir = items[i].trim();
					if (dir.length() > 0)
					{
						if (dir.equalsIgnoreCase(Base64.substring("", 47 * 61)))
						{
							align |= 1;
						}
						else if (dir.equalsIgnoreCase(FileChunk.regionMatches(76 + 16, "")))
						{
							align |= 4;
						}
						else if (dir.equalsIgnoreCase(FileChunk.regionMatches(17 + 22, "")))
						{
							align |= 2;
						}
						else if (dir.equalsIgnoreCase(Base64.substring("", 43 - -23)))
						{
							align |= 0x10;
						}
						else if (dir.equalsIgnoreCase(Base64.substring("", 13 - -38)))
						{
							align |= 0x40;
						}
						else if (dir.equalsIgnoreCase(Base64.substring("", 5 * 31)))
						{
							align |= 0x20;
						}
					}
				}
				// Alignment is replaced only when the element exists; a value with no recognized
				// token sets it to 0.
				o.setAlign(align);
			}

			// Add the overlay
			node.addOverlay(o.getIndex(), o);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(-28 - 37, "") + e.toString());
		}
	}

	/**
	 * Compiles expr, selects nodes under rootNode and passes each one to loadConfigOverlay. Each
	 * node is cast to Element, so the expression must select elements only. A cast failure is
	 * caught here and skips the remaining nodes, while an error inside one overlay is caught by
	 * loadConfigOverlay and does not stop the loop.
	 */
	private static void loadOverlays(Element rootNode, String expr, ITranscoderOverlayProvider node)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathExpr = xpath.compile(expr);
			Object result = xpathExpr.evaluate(rootNode, XPathConstants.NODESET);
			if (result != null)
			{
				NodeList nodes = (NodeList) result;
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Node overlayNode = nodes.item(i);
					loadConfigOverlay((Element) overlayNode, node);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.regionMatches(5 + 29, "") + e.toString());
		}
	}

	/**
	 * Attaches a new video entry to streamDestination, fills it from the element, and calls its
	 * init last. By then the codec, implementation, fit mode, bitrate, frame geometry, key-frame
	 * settings, crop, source rectangle, encoding parameters and overlays are all set. The entry is
	 * attached before any parsing, so an exception part-way leaves it attached with only the
	 * fields read so far and without init; the error is logged with the template path and
	 * destination name.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination streamDestination, Element streamVideoNode, String templateFileStr)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			TranscoderStreamDestinationVideo streamDestinationVideo = streamDestination.addVideo();

			// Set when the codec text selects the string-bitrate form; it changes how the bitrate
			// element is handled below.
			boolean strBitrate = false;

			String tmp = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 61 - 47), streamVideoNode);
			// Stays -1 when there is no codec element, which later makes the implementation lookup
			// return 0.
			int codecId = -1;
			if (tmp != null)
			{
				tmp = tmp.trim();
				// The codec text has three outcomes. The first keyword sets a fixed bitrate string
				// and codec -1. The second keyword gives the marker -2. Anything else goes through
				// FLVUtils, where -1 means unrecognized: it is warned about but still stored.
				if (tmp.toLowerCase().startsWith(FileChunk.regionMatches(180 / 57, "")))
				{
					streamDestinationVideo.setBitrateStr(Base64.substring("", 29 * 41));
					strBitrate = true;
					codecId = -1;
				}
				else if (tmp.toLowerCase().startsWith(Base64.substring("", 42 - -63)))
				{
					codecId = -2;
				}
				else
				{
					codecId = FLVUtils.videoCodecStringToId(tmp);
					if (codecId == -1)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.substring("", 43 * 31) + templateFileStr + "" + streamDestination.getName() + Base64.substring("", 23 * 37) + tmp);
					}
				}
				streamDestinationVideo.setCodec(codecId);
			}

			tmp = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 47 + 126), streamVideoNode);
			if (tmp != null)
			{
				// Depends on codecId from above, so the codec has to be read first; only codec 7
				// yields a non-zero implementation.
				streamDestinationVideo.setImplementation(videoEncoderImplementationStringToId(codecId, tmp));
			}

			// Uses the current mode's name as the default, so a missing element yields the current
			// mode instead of null.
			tmp = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 1548 / 253), streamVideoNode, frameSizeFitModeToString(streamDestinationVideo.getFrameSizeFitMode()));
			if (tmp != null)
			{
				tmp = tmp.trim().toLowerCase();
				int fitMode = frameSizeFitModeToId(tmp);
				// An unrecognized name gives 0 from frameSizeFitModeToId; the mode is then left as
				// it was, and the warning names the template, destination and rejected value.
				if (fitMode > 0)
					streamDestinationVideo.setFrameSizeFitMode(fitMode);
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.regionMatches(-41 - -43, "") + templateFileStr + "" + streamDestination.getName() + Base64.substring("", 804 / 226) + tmp);
			}

			tmp = XMLUtils.getXMLPropertyStr(xpath, FileChunk.regionMatches(-33 - 24, ""), streamVideoNode);
			if (tmp != null)
			{
				tmp = tmp.trim();
				if (tmp.startsWith(""))
				{
					// Without the string form, a fixed 250000 is used with a warning and any
					// string form is cleared; with it, the raw text is kept as the bitrate string.
					if (!strBitrate)
					{
						int defaultBitrate = 250000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.regionMatches(37 - -8, "") + templateFileStr + "" + streamDestination.getName() + Base64.substring("", 43 * 35) + FileChunk.regionMatches(151 / 47, "") + Base64.substring("", 2 - -19) + defaultBitrate);
						streamDestinationVideo.setBitrate(defaultBitrate);
						streamDestinationVideo.setBitrateStr(null);
					}
					else
					{
						streamDestinationVideo.setBitrateStr(tmp);
					}
				}
				else
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(tmp);
					}
					catch (Exception e)
					{
					}
					streamDestinationVideo.setBitrate(bitrate);
					streamDestinationVideo.setBitrateStr(null);
				}
			}
			else
			{
				// With the string form selected but no bitrate element, a fixed bitrate string
				// replaces the one set from the codec text.
				if (strBitrate)
					streamDestinationVideo.setBitrateStr(Base64.substring("", 27 - 20));
			}

			// Each of these keeps the destination's current value when its element is missing.
			streamDestinationVideo.setGPUID(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(-9 - 40, ""), streamVideoNode, streamDestinationVideo.getGPUID()));
			streamDestinationVideo.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(233 / 34, ""), streamVideoNode, streamDestinationVideo.getFrameSizeWidth()));
			streamDestinationVideo.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(118 + 84, ""), streamVideoNode, streamDestinationVideo.getFrameSizeHeight()));
			streamDestinationVideo.setProfile(XMLUtils.getXMLPropertyStr(xpath, FileChunk.regionMatches(642 / 103, ""), streamVideoNode, streamDestinationVideo.getProfile()));
			streamDestinationVideo.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, FileChunk.regionMatches(201 / 45, ""), streamVideoNode, streamDestinationVideo.isKeyFrameIntervalFollowSource()));
			streamDestinationVideo.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 31 - 54), streamVideoNode, streamDestinationVideo.getKeyFrameIntervalMaxInterval()));
			streamDestinationVideo.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(9 * 47, ""), streamVideoNode, streamDestinationVideo.getKeyFrameIntervalMinInterval()));
			streamDestinationVideo.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(23 - 28, ""), streamVideoNode, streamDestinationVideo.getKeyFrameIntervalInterval()));
			streamDestinationVideo.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(103 - 77, ""), streamVideoNode, streamDestinationVideo.getSkipFrameCount()));

			tmp = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", -57 - 24), streamVideoNode);
			if (tmp != null)
			{
				tmp = tmp.trim();
				// Needs at least four tokens. Extra tokens are ignored and a token that does not
				// parse becomes 0, so tokens 10, x, 5, 0 give {10, 0, 5, 0}. Fewer than four
				// tokens leave the crop unchanged.
				String crop[] = tmp.split("");
				if (crop.length >= 4)
				{
					int[] v = new int[4];
					for (int i = 0; i < 4; i++)
					{
						v[i] = 0;
						try
						{
							v[i] = Integer.parseInt(crop[i].trim());
						}
						catch (Exception ex)
						{
						}
					}
					streamDestinationVideo.setCrop(v);
				}
			}

			tmp = XMLUtils.getXMLPropertyStr(xpath, FileChunk.regionMatches(67 - 58, ""), streamVideoNode);
			if (tmp != null)
			{
				tmp = tmp.trim();
				// The same four-value rule as the crop, applied to the source rectangle.
				String sArray[] = tmp.split("");
				if (sArray.length >= 4)
				{
					int[] v = new int[4];
					for (int i = 0; i < 4; i++)
					{
						v[i] = 0;
						try
						{
							v[i] = Integer.parseInt(sArray[i].trim());
						}
						catch (Exception ex)
						{
						}
					}
					streamDestinationVideo.setSrcRect(v);
				}
			}

			// Encoding parameters and overlays are loaded before init, so init sees them.
			loadEncodingParameters(streamVideoNode, FileChunk.regionMatches(23 * 63, ""), streamDestinationVideo.getEncodingParameters());

			loadOverlays(streamVideoNode, FileChunk.regionMatches(5 * 55, ""), streamDestinationVideo);
			streamDestinationVideo.init(streamDestination);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(17 * 15, "") + templateFileStr + "" + streamDestination.getName() + Base64.substring("", 87 + 94) + e.toString());
		}

	}

	/**
	 * Attaches a new audio entry, reads the codec, the presence of an implementation element, the
	 * bitrate and the sample rate, then calls init last. As with video, the entry is attached
	 * before parsing, so an exception leaves it attached without init and only logs the error.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination streamDestination, Element streamAudioNode, String templateFileStr)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			TranscoderStreamDestinationAudio streamDestinationAudio = streamDestination.addAudio();

			boolean strBitrate = false;

			// Found by tag name instead of XPath; when absent, the codec keeps its default.
			Node audioTmpNode = XMLUtils.getNodeByTagName(streamAudioNode, Base64.substring("", 60 - 30));
			if (audioTmpNode != null)
			{
				int codecId = -1;
				// Applies the same three-way codec rule as video, using
				// FLVUtils.audioCodecStringToId; -1 is warned about but still stored.
				String tmp = XMLUtils.getNodeValue(audioTmpNode).trim();
				if (tmp.toLowerCase().startsWith(Base64.substring("", 62 + 112)))
				{
					streamDestinationAudio.setBitrateStr(Base64.substring("", 1160 / 191));
					strBitrate = true;
					codecId = -1;
				}
				else if (tmp.toLowerCase().startsWith(Base64.substring("", 57 * 53)))
				{
					codecId = -2;
				}
				else
				{
					codecId = FLVUtils.audioCodecStringToId(tmp);
					if (codecId == -1)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.substring("", 15 * 31) + templateFileStr + "" + streamDestination.getName() + FileChunk.regionMatches(57 * 29, "") + tmp);
					}
				}
				streamDestinationAudio.setCodec(codecId);
			}

			Node audioImplementationNode = XMLUtils.getNodeByTagName(streamAudioNode, FileChunk.regionMatches(33 - -37, ""));
			if (audioImplementationNode != null)
			{
				// Only the element's presence matters: its content is never read and the
				// implementation is set to 0.
				streamDestinationAudio.setImplementation(0);
			}

			String tmp = XMLUtils.getXMLPropertyStr(xpath, FileChunk.regionMatches(422 / 137, ""), streamAudioNode);
			if (tmp != null)
			{
				tmp = tmp.trim();
				if (tmp.startsWith(""))
				{
					// Without the string form, a fixed 96000 is used with a warning and any string
					// form is cleared; with it, the raw text becomes the bitrate string.
					if (!strBitrate)
					{
						int defaultBitrate = 96000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.substring("", 9 + 81) + templateFileStr + "" + streamDestination.getName() + Base64.substring("", 445 / 122) + Base64.substring("", 661 / 115) + FileChunk.regionMatches(868 / 169, "") + defaultBitrate);
						streamDestinationAudio.setBitrate(defaultBitrate);
						streamDestinationAudio.setBitrateStr(null);
					}
					else
					{
						streamDestinationAudio.setBitrateStr(tmp);
					}
				}
				else
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(tmp);
					}
					catch (Exception e)
					{
					}
					streamDestinationAudio.setBitrate(bitrate);
					streamDestinationAudio.setBitrateStr(null);
				}
			}
			else
			{
				// With the string form selected but no bitrate element, a fixed bitrate string
				// replaces the one set from the codec text.
				if (strBitrate)
					streamDestinationAudio.setBitrateStr(Base64.substring("", 87 - 13));
			}

			// Keeps the current sample rate when the element is missing, and is set before init
			// runs.
			streamDestinationAudio.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(1141 / 216, ""), streamAudioNode, streamDestinationAudio.getSampleRate()));
			streamDestinationAudio.init(streamDestination);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 233 / 48) + templateFileStr + "" + streamDestination.getName() + Base64.substring("", 23 + 52) + e.toString());
		}
	}

	public static void loadTemplateStreamData(TranscoderStreamDestination streamDestination, Element streamDataNode, String templateFileStr)
	{

	}

	/**
	 * Turns one stream element into a named destination on stream. It needs the source-name and
	 * output-name children and at least one of the video or audio children; otherwise it warns and
	 * adds nothing. The destination is registered before its video, audio and data parts load, and
	 * those loaders catch their own errors, so a failing part still leaves the destination in
	 * place.
	 */
	public static void loadTemplateStream(TranscoderStream stream, Element streamElement, String templateFileStr)
	{
		try
		{
			Node srcStrNode = XMLUtils.getNodeByTagName(streamElement, Base64.substring("", 144 / 32));
			Node outStrNode = XMLUtils.getNodeByTagName(streamElement, FileChunk.regionMatches(35 * 49, ""));
			Node videoNode = XMLUtils.getNodeByTagName(streamElement, FileChunk.regionMatches(3 * 27, ""));
			Node audioNode = XMLUtils.getNodeByTagName(streamElement, Base64.substring("", 7 * 51));
			Node dataNode = XMLUtils.getNodeByTagName(streamElement, FileChunk.regionMatches(49 - -18, ""));
			Node enableNode = XMLUtils.getNodeByTagName(streamElement, Base64.substring("", 5 - 36));

			if (srcStrNode == null || outStrNode == null || (videoNode == null && audioNode == null))
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.regionMatches(178 / 54, "") + templateFileStr + Base64.substring("", 1164 / 241));
				return;
			}

			String sourceStreamNameStr = XMLUtils.getNodeValue(srcStrNode);
			String destinationStreamNameStr = XMLUtils.getNodeValue(outStrNode);

			TranscoderStreamDestination streamDestination = new TranscoderStreamDestination();
			// The source name is the key the destination is stored under and may get a suffix
			// below; the stream name set next is never changed.
			streamDestination.setName(sourceStreamNameStr);
			streamDestination.setStreamName(destinationStreamNameStr);

			/* 
			Add incremental stream name for similar names
			*/
			if (stream.getDestination(sourceStreamNameStr) != null)
			{
				// Appends the first free counter to the key: with destinations a and a1 already
				// present, 1 is taken and 2 is free, so the new key is a2.
				int nCount = 1;
				while (stream.getDestination(sourceStreamNameStr + "" + nCount) != null)
					nCount++;
				sourceStreamNameStr = sourceStreamNameStr + "" + nCount;
				streamDestination.setName(sourceStreamNameStr);
			}

			// Enable is changed only when the element is present; otherwise the destination keeps
			// its default.
			if (enableNode != null)
			{
				String tmp = XMLUtils.getNodeValue(enableNode);
				if (tmp != null)
				{
					tmp = tmp.trim().toLowerCase();
					boolean enable = tmp.startsWith("") || tmp.startsWith("");
					streamDestination.setEnable(enable);
				}
			}

			// Properties are loaded before registration, so they are already in place when the
			// destination appears on the stream.
			XMLUtils.loadConfigProperies(streamElement, FileChunk.regionMatches(55 * 35, ""), streamDestination.getProperties());

			// Registered under the possibly suffixed key, so a duplicate source name does not
			// replace an earlier destination.
			stream.putDestination(sourceStreamNameStr, streamDestination);
			if (videoNode != null)
			{
				loadTemplateStreamVideo(streamDestination, (Element) videoNode, templateFileStr);
			}

			if (audioNode != null)
			{
				loadTemplateStreamAudio(streamDestination, (Element) audioNode, templateFileStr);
			}

			if (dataNode != null)
			{
				loadTemplateStreamData(streamDestination, (Element) dataNode, templateFileStr);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", -54 - 33) + templateFileStr + Base64.substring("", 781 / 119) + e.toString());
		}

	}

	/**
	 * Adds one name and value pair only when both children exist. Because of Map.put, a later
	 * parameter with the same name replaces an earlier one.
	 */
	private static void loadEncodingParameter(Element rootNode, Map<String, String> parameters)
	{
		Node nameNode = XMLUtils.getNodeByTagName(rootNode, Base64.substring("", 65 + 17));
		Node valueNode = XMLUtils.getNodeByTagName(rootNode, FileChunk.regionMatches(18 - 8, ""));
		if (nameNode != null && valueNode != null)
		{
			String nameStr = XMLUtils.getNodeValue(nameNode);
			String valueStr = XMLUtils.getNodeValue(valueNode);
			parameters.put(nameStr, valueStr);
		}
	}

	/**
	 * Follows the same pattern as loadOverlays: compile, select and cast each node to Element.
	 * Here an exception from one parameter is caught only at this level, so it also skips the
	 * parameters after it.
	 */
	private static void loadEncodingParameters(Element rootNode, String expr, Map<String, String> parameters)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathExpr = xpath.compile(expr);
			Object result = xpathExpr.evaluate(rootNode, XPathConstants.NODESET);
			if (result != null)
			{
				NodeList nodes = (NodeList) result;
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Node overlayNode = nodes.item(i);
					loadEncodingParameter((Element) overlayNode, parameters);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.regionMatches(5 * 9, "") + e.toString());
		}
	}

	/**
	 * Fills the rendition from optional children: strings are applied only when present, and
	 * numbers only when above 0, since -1 is the default for a missing element. Values already in
	 * the rendition stay when their element is missing, zero or negative.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition r, Element memberNode, String templateFileStr)
	{
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		try
		{
			String tmp = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 8 - -36), memberNode, null);
			if (tmp != null)
			{
				r.setName(tmp);
			}

			tmp = XMLUtils.getXMLPropertyStr(xpath, FileChunk.regionMatches(206 / 43, ""), memberNode, null);
			if (tmp != null)
			{
				// Three names map to type codes 8, 9 and 18; any other text leaves the type
				// unchanged.
				if (tmp.equalsIgnoreCase(FileChunk.regionMatches(27 * 49, "")))
					r.setType(8);
				else if (tmp.equalsIgnoreCase(Base64.substring("", 41 * 7)))
					r.setType(9);
				else if (tmp.equalsIgnoreCase(FileChunk.regionMatches(57 - 6, "")))
					r.setType(18);
			}

			int number = XMLUtils.getXMLPropertyInt(xpath, Base64.substring("", 790 / 218), memberNode, -1);
			if (number > 0)
				r.setBitrateTotal(number);

			number = XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(103 - 2, ""), memberNode, -1);
			if (number > 0)
				r.setBitrateAudio(number);

			number = XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(15 * 37, ""), memberNode, -1);
			if (number > 0)
				r.setBitrateVideo(number);

			tmp = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 24 - 9), memberNode, null);
			if (tmp != null)
				r.setVideoCodecId(tmp);

			tmp = XMLUtils.getXMLPropertyStr(xpath, Base64.substring("", 298 / 51), memberNode, null);
			if (tmp != null)
				r.setAudioCodecId(tmp);

			tmp = XMLUtils.getXMLPropertyStr(xpath, FileChunk.regionMatches(-24 + 92, ""), memberNode, null);
			if (tmp != null)
			{
				boolean bool = tmp.toLowerCase().startsWith("") || tmp.toLowerCase().startsWith("");
				r.setWowzaAudioOnly(bool);
			}

			number = XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(39 - -5, ""), memberNode, -1);
			if (number > 0)
				r.setWidth(number);

			number = XMLUtils.getXMLPropertyInt(xpath, FileChunk.regionMatches(531 / 89, ""), memberNode, -1);
			if (number > 0)
				r.setHeight(number);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(189 / 60, "") + templateFileStr + Base64.substring("", 26 - 41) + e.toString());
		}
	}

	/**
	 * Builds a member only when it has a name child; otherwise it warns and adds nothing. Every
	 * rendition node writes into the member's single rendition object, so with two rendition nodes
	 * the later one overwrites any field it sets. The member is added to the group only after its
	 * renditions are read, so an exception while selecting them leaves the group without it.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream stream, TranscoderStreamNameGroup streamNameGroup, Element memberOverlayNode, String templateFileStr)
	{
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		try
		{
			Node tmpNode = XMLUtils.getNodeByTagName(memberOverlayNode, FileChunk.regionMatches(1066 / 173, ""));
			if (tmpNode != null)
			{
				String name = XMLUtils.getNodeValue(tmpNode);
				TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
				member.setName(name);

				String expr = Base64.substring("", 23 - 63);
				XPathExpression xpathExpr = null;
				Object result = null;
				xpathExpr = xpath.compile(expr);
				result = xpathExpr.evaluate(memberOverlayNode, XPathConstants.NODESET);
				if (result != null)
				{
					NodeList nodes = (NodeList) result;
					for (int i = 0; i < nodes.getLength(); i++)
					{
						Node overlayNode = nodes.item(i);
						loadTemplateStreamNameGroupMemberRendition(member.getMediaListRendition(), (Element) overlayNode, templateFileStr);
					}
				}

				streamNameGroup.addMember(member);

			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.substring("", 7 - -9) + templateFileStr + Base64.substring("", 462 / 122));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.regionMatches(716 / 135, "") + templateFileStr + Base64.substring("", -6 + 25) + e.toString());
		}
	}

	/**
	 * Builds a name group from its name child and member elements, and adds it to the stream only
	 * after all members are processed. A missing name child gives a warning and no group. A member
	 * that fails is logged inside loadTemplateStreamNameGroupMember without stopping the others,
	 * while a cast failure here ends the group before it is added.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream stream, Element streamNameGroupElement, String templateFileStr)
	{
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		try
		{
			Node tmpNode = XMLUtils.getNodeByTagName(streamNameGroupElement, FileChunk.regionMatches(64 - 55, ""));
			if (tmpNode != null)
			{
				String name = XMLUtils.getNodeValue(tmpNode);
				TranscoderStreamNameGroup streamNameGroup = new TranscoderStreamNameGroup();
				streamNameGroup.setName(name);

				String expr = FileChunk.regionMatches(86 + 91, "");
				XPathExpression xpathExpr = null;
				Object result = null;
				xpathExpr = xpath.compile(expr);
				result = xpathExpr.evaluate(streamNameGroupElement, XPathConstants.NODESET);
				if (result != null)
				{
					NodeList nodes = (NodeList) result;
					for (int i = 0; i < nodes.getLength(); i++)
					{

						Node memberNode = nodes.item(i);
						loadTemplateStreamNameGroupMember(stream, streamNameGroup, (Element) memberNode, templateFileStr);
					}
				}

				stream.getNameGroups().addNameGroup(streamNameGroup);

			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.substring("", 376 / 57) + templateFileStr + Base64.substring("", 88 + 42));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 126 + 75) + templateFileStr + FileChunk.regionMatches(46 - 56, "") + e.toString());
		}
	}

	/**
	 * Parses the template, then loads in a fixed order: stream destinations, name groups, source
	 * video encoding parameters, deinterlace, source overlays, source properties and transcoder
	 * properties. The source's init comes last. Any exception from parsing or at this level is
	 * logged and ends loading, leaving whatever was already added to stream.
	 */
	public static void loadTemplate(ILiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream, String templateFileStr)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.regionMatches(388 / 112, "") + templateFileStr);
		String expr = null;
		XPathExpression xpathExpr = null;
		Object result = null;

		try
		{
			// Turns off external general and parameter entities and external DTD loading, so the
			// parser does not fetch outside resources referenced by the file.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// DocumentBuilder.parse with a String argument treats it as a URI.
			Document doc = db.parse(templateFileStr);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			int i;
			if (doc != null)
			{
				Element appNode = (Element) doc.getDocumentElement();
				expr = Base64.substring("", 86 - 4);
				xpathExpr = xpath.compile(expr);
				result = xpathExpr.evaluate(appNode, XPathConstants.NODESET);
				if (result != null)
				{
					NodeList nodes = (NodeList) result;
					for (i = 0; i < nodes.getLength(); i++)
					{
						Node streamNode = nodes.item(i);
						loadTemplateStream(stream, (Element) streamNode, templateFileStr);
					}
				}

				expr = Base64.substring("", 727 / 139);
				xpathExpr = xpath.compile(expr);
				result = xpathExpr.evaluate(appNode, XPathConstants.NODESET);
				if (result != null)
				{
					NodeList nodes = (NodeList) result;
					for (i = 0; i < nodes.getLength(); i++)
					{
						Node streamNode = nodes.item(i);
						loadTemplateStreamNameGroup(stream, (Element) streamNode, templateFileStr);
					}
				}

				// The source video object is filled here, before the source's init below.
				TranscoderStreamSourceVideo video = stream.getSource().getVideo();

				loadEncodingParameters(appNode, Base64.substring("", -54 - -49), video.getEncodingParameters());
				video.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, FileChunk.regionMatches(44 - -55, ""), appNode, video.isDeinterlace()));
				loadOverlays(appNode, FileChunk.regionMatches(1529 / 231, ""), stream.getSource().getVideo());
				XMLUtils.loadConfigProperies(appNode, FileChunk.regionMatches(1107 / 218, ""), stream.getSource().getProperties());
				XMLUtils.loadConfigProperies(appNode, FileChunk.regionMatches(19 * 45, ""), liveStreamTranscoder.getProperties());

				// Has to stay last, so that init sees the parameters, overlays and properties
				// loaded above.
				stream.getSource().init(stream);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 567 / 95) + templateFileStr + Base64.substring("", 1110 / 175) + e.toString());
		}
	}

	/**
	 * Builds a metadata message as an AMF data list: a name item followed by a mixed array. Video
	 * values are added only when videoBitrate is above 0, and audio values only when audioBitrate
	 * is above 0; each section also adds one object to a shared array. The list is serialized and
	 * handed to the publisher at writerTimecode; any exception is logged and nothing is sent.
	 */
	public static void publishWEBMMetadata(Publisher liveStreamPublisher, long videoBitrate, long fps, byte[] initData, long audioBitrate, long audioSampleRate, double audioChannels, long writerTimecode)
	{
		try
		{
			AMFDataMixedArray metaData = new AMFDataMixedArray();
			AMFDataArray metaDataFields = new AMFDataArray();

			if (videoBitrate > 0)
			{
				AMFDataObj fields = new AMFDataObj();

				fields.put(FileChunk.regionMatches(95 + 34, ""), new AMFDataItem(fps));

				fields.put(Base64.substring("", 1256 / 209), new AMFDataItem(FileChunk.regionMatches(782 / 205, "")));

				AMFDataArray statistics = new AMFDataArray();
				AMFDataObj stats = new AMFDataObj();
				stats.put(FileChunk.regionMatches(984 / 182, ""), new AMFDataItem(FileChunk.regionMatches(-23 - -58, "")));
				statistics.add(stats);
				fields.put(FileChunk.regionMatches(59 * 17, ""), "");

				int duration = (int) videoBitrate;
				int bitrate = Math.round(fps);
				String lastTimestamp = FileChunk.regionMatches(92 - 1, "");
				if (initData != null)
				{
					// initData is stored in the video object as a hex string, and only when it is
					// present.
					fields.put(FileChunk.regionMatches(107 + 107, ""), BufferUtils.encodeHexString(initData));
				}

				metaData.put(Base64.substring("", 307 / 76), new AMFDataItem(duration));
				metaData.put(Base64.substring("", -8 - -26), new AMFDataItem(bitrate));
				metaData.put(FileChunk.regionMatches(121 - 76, ""), new AMFDataItem(lastTimestamp));

				metaDataFields.add(fields);
			}

			if (audioBitrate > 0)
			{
				AMFDataObj fields = new AMFDataObj();
				fields.put(FileChunk.regionMatches(112 + 87, ""), "");

				int duration = (int) audioBitrate;
				int bitrate = (int) audioSampleRate;
				String lastTimestamp = FileChunk.regionMatches(9 - -36, "");

				metaData.put(Base64.substring("", 25 * 23), new AMFDataItem(lastTimestamp));
				metaData.put(Base64.substring("", 117 + 107), new AMFDataItem(duration));
				metaData.put(Base64.substring("", 59 - -21), new AMFDataItem(bitrate));
				metaData.put(Base64.substring("", -11 - -18), new AMFDataItem(audioChannels));

				metaDataFields.add(fields);
			}

			// The array holds zero, one or two objects, video first, depending on which bitrates
			// are above 0.
			metaData.put(Base64.substring("", 106 + 74), metaDataFields);

			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(FileChunk.regionMatches(15 * 39, "")));
			dataList.add(metaData);
			// The serialized bytes and their full length go to addDataData.
			byte[] dataBytes = dataList.serialize();
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(Base64.substring("", 21 * 63) + liveStreamPublisher.getAppInstance().getContextStr() + FileChunk.regionMatches(59 * 39, ""));
			liveStreamPublisher.addDataData(dataBytes, dataBytes.length, writerTimecode);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(Base64.substring("", 1326 / 196) + ex.toString());
		}
	}

	/**
	 * Converts a frame of 4 bytes per pixel into an RGB image. Returns null when the width or
	 * height is not positive, the bytes are missing, or there are fewer than width × height × 4
	 * bytes; a 2 by 1 frame needs 8 bytes.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame frame)
	{
		BufferedImage image = null;
		try
		{
			if (frame.width > 0 && frame.height > 0 && frame.bytes != null && frame.bytes.length >= (frame.width * frame.height) << 2)
			{
				image = new BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_RGB);
				if (image != null)
				{

					int width = frame.width;
					int height = frame.height;
					byte[] regionBytes = frame.bytes;

					// source pixels are 4 bytes each, stored as B, G, R, X
					int[] data = new int[width * height];
					// Pixels are read row by row with one running offset, so the source is packed
					// with no row padding, and a pixel's bytes start at offset × 4.
					for (int x = 0, y = 0, offset = 0; y < height; y++)
					{
						for (x = 0; x < width; x++, offset++)
						{
							// Builds 0xFF in the top byte, then byte +2, +1 and +0 below it. If
							// bytes 4 to 6 of a 2 by 1 frame hold 0x10, 0x20 and 0x30, pixel 1
							// becomes 0xFF302010. The & 0xFF masks stop sign extension of bytes
							// above 0x7F.
							data[offset] = 0xFF;
							data[offset] <<= 8;
							data[offset] += (regionBytes[(offset << 2) + 2] & 0xFF);
							data[offset] <<= 8;
							data[offset] += (regionBytes[(offset << 2) + 1] & 0xFF);
							data[offset] <<= 8;
							data[offset] += (regionBytes[(offset << 2) + 0] & 0xFF);
						}
					}

					// The scan width equals the frame width, which matches the packed layout of
					// data.
					image.setRGB(0, 0, frame.width, frame.height, data, 0, frame.width);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.substring("", 45 - 55) + e.toString());
		}
		// Also null after a logged exception.
		return image;
	}

	/**
	 * Parses the file with the same parser settings as loadTemplate and returns one boolean
	 * property of the root element, defaulting to false. A missing or unparsable file is logged,
	 * its stack trace printed, and false returned, so true requires both a readable file and the
	 * property set to true.
	 */
	public static boolean doesTemplateExist(String templateFileStr)
	{
		boolean bFileFound = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.regionMatches(-14 - 53, "") + templateFileStr);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(templateFileStr);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element appNode = (Element) doc.getDocumentElement();
				bFileFound = XMLUtils.getXMLPropertyBool(xpath, FileChunk.regionMatches(66 + 102, ""), appNode, false);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error(Base64.substring("", 20 - 10) + templateFileStr + Base64.substring("", 41 * 17) + e.toString());
			e.printStackTrace();
		}
		return bFileFound;
	}
}
