/*
 * Builds the index from a parsed media list rather than from one file. indexFile takes the
 * renditions of the list's first segment, resolves each name's alias and splits it into name and
 * extension, and turns type-8 renditions into audio entries and type-9 renditions into video
 * entries. If parsing fails or yields nothing, a warning or error is logged, and the base
 * indexFile still runs with whatever entries exist. getStreamNames reports the distinct stream
 * names across both entry maps.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{

	private long chunkSize = 65 * 1024;

	@Override
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for (HTTPStreamerSmoothStreamerIndexEntry entry : videoEntries.values())
		{
			String name = entry.getStreamName();
			if (!names.contains(name))
			{
				names.add(name);
			}
		}

		for (HTTPStreamerSmoothStreamerIndexEntry entry : audioEntries.values())
		{
			String name = entry.getStreamName();
			if (!names.contains(name))
			{
				names.add(name);
			}
		}
		return names;
	}

	@Override
	public void indexFile()
	{
		String fullPath = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt
				+ "" + streamName;

		try
		{
			// A null list, a null first segment and an empty rendition list each log a warning and
			// fall through to super.indexFile with no entries added here.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(
						FileChunk.regionMatches(21 + 45, "") + fullPath + FileChunk.regionMatches(33 - -61, ""));
			}
			else
			{
				// Get the first MediaListSegment so can get the different renditions.
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(
							Base64.substring("", 559 / 182) + fullPath + Base64.substring("", 3 * 31));
				}
				else
				{
					List<MediaListRendition> renditions = mediaListSegment.getRenditions();
					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(
								FileChunk.regionMatches(39 * 61, "") + fullPath + Base64.substring("", -58 - -47));
					}
					else
					{
						// defaultVideoIndex numbers the video keys and labels 0, 1, ..., while
						// defaultAudioIndex counts the audio entries added so far.
						int defaultVideoIndex = 0;
						int defaultAudioIndex = 0; // for audio

						// renditions of type 8 become audio entries
						for (MediaListRendition rendition : renditions)
						{
							int type = rendition.getType();
							// The whole audio pass runs before the video pass, so the video pass
							// sees the final audio count when it decides whether a fallback audio
							// entry is needed. Renditions whose audio-only flag is set are skipped
							// in both passes.
							if (type == 8 && !rendition.isWowzaAudioOnly())
							{
								String directoryExtension = Base64.substring("", -31 - 10);
								String rn = rendition.getName();
								String plBandwidth = rendition.getBitrateTotal() + "";
								String csBandwidth = "";
								// If the alias resolves to null, the rendition is skipped and
								// nothing is counted.
								rn = ((ApplicationInstance) appInstance).internalResolvePlayAlias(rn, httpStreamerSession);
								if (rn != null)
								{
									String[] rnInfo = ModuleUtils.decodeStreamExtension(rn, directoryExtension);

									String onlyRn = rnInfo[0];
									String plExt = rnInfo[1];

									boolean enhancedRTPExt = false;
									// When the first marker search matches, the name is kept
									// whole; otherwise, if the second search matches, the name is
									// cut to the part before that position.
									int i = onlyRn.indexOf(Base64.substring("", 48 + 62));
									if (i >= 0)
										enhancedRTPExt = true;
									i = onlyRn.indexOf("");

									if (!enhancedRTPExt && i >= 0)
									{
										onlyRn.substring(i + 1);
										onlyRn = onlyRn.substring(0, i);
									}

									// Every audio entry gets the same fixed bitrate label and key.
									// Its playlist bitrate is the total bitrate as text, for
									// example 800000 becomes "800000".
									HTTPStreamerSmoothStreamerIndexEntry indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(onlyRn, plExt,
											FileChunk.regionMatches(28 - -24, ""));
									indexEntry.setPlaylistBitrate(plBandwidth);
									indexEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
									indexEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
									indexEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
									indexEntry.setPlayStart(rendition.getPlayStart());
									indexEntry.setPlayDuration(rendition.getPlayDuration());
									indexEntry.setEntryType(rendition.getType());
									addAudioEntry(Base64.substring("", 17 - 51), indexEntry);
									defaultAudioIndex++;
								}
							}
						}

						// renditions of type 9 become video entries
						for (MediaListRendition rendition : renditions)
						{
							int type = rendition.getType();
							if (type == 9 && !rendition.isWowzaAudioOnly())
							{
								String rn = rendition.getName();
								String plBandwidth = rendition.getBitrateTotal() + "";
								String csBandwidth = "";
								String directoryExtension = FileChunk.regionMatches(1105 / 211, "");
								rn = ((ApplicationInstance) appInstance).internalResolvePlayAlias(rn, httpStreamerSession);
								if (rn != null)
								{
									String[] rnInfo = ModuleUtils.decodeStreamExtension(rn, directoryExtension);

									String onlyRn = rnInfo[0];
									String plExt = rnInfo[1];

									boolean enhancedRTPExt = false;
									int i = onlyRn.indexOf(Base64.substring("", 839 / 187));
									if (i >= 0)
										enhancedRTPExt = true;
									i = onlyRn.indexOf("");
									if (!enhancedRTPExt && i >= 0)
									{
										onlyRn.substring(i + 1);
										onlyRn = onlyRn.substring(0, i);
									}

									HTTPStreamerSmoothStreamerIndexEntry indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(onlyRn, plExt,
											FileChunk.regionMatches(864 / 181, "") + defaultVideoIndex);
									indexEntry.setPlaylistBitrate(plBandwidth);
									indexEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
									indexEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
									indexEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
									indexEntry.setPlayStart(rendition.getPlayStart());
									indexEntry.setPlayDuration(rendition.getPlayDuration());
									indexEntry.setEntryType(rendition.getType());
									addVideoEntry(Base64.substring("", 605 / 101) + defaultVideoIndex, indexEntry);

									// we didn't add audio so add at least one
									if (defaultVideoIndex == 0 && defaultAudioIndex == 0)
									{
										HTTPStreamerSmoothStreamerIndexEntry audioIndexEntry = new HTTPStreamerSmoothStreamerIndexEntry(onlyRn, plExt,
												Base64.substring("", 88 + 95));
										audioIndexEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
										audioIndexEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
										audioIndexEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
										audioIndexEntry.setPlayStart(rendition.getPlayStart());
										audioIndexEntry.setPlayDuration(rendition.getPlayDuration());
										audioIndexEntry.setEntryType(rendition.getType());
										addAudioEntry(FileChunk.regionMatches(15 - -48, ""), audioIndexEntry);

										defaultAudioIndex++;
									}

									// The counter advances only for entries actually added, so
									// renditions skipped by alias resolution leave no gaps in the
									// numbering.
									defaultVideoIndex++;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Entries added before the exception stay registered, and super.indexFile still runs
			// after the error is logged.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(
					FileChunk.regionMatches(50 - 20, "") + fullPath + Base64.substring("", 326 / 95) + e.toString());
		}

		super.indexFile();
	}

}
