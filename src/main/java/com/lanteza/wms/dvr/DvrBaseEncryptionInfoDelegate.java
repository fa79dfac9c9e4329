package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrBaseEncryptionInfoDelegate {


	/*
	 * Returns the encryption info stored on the chunk entry for the given media format,
	 * or null if the entry is not a chunk entry or holds no encryptions.
	 * 
	 * @param mediaFormat - the format of media for this request
	 * @param version - the version of media for this request
	 * @param chunkEntry - the chunk for this request
	 * @param ctx - the HTTP session context for this request
	 * @param streamStore - stream store for this request
	 * @return the encryption info for this request
	 */
	public IDvrEncryptionInfo getEncryptionInfo(int mediaFormat, int version, DvrManifestEntry chunkEntry, IHTTPStreamerApplicationContext ctx, IDvrStreamStore streamStore) 
	{
		IDvrEncryptionInfo encInfo = null;
		if (chunkEntry != null) 
		{
			if (chunkEntry instanceof DvrManifestChunkEntry) 
			{
				DvrManifestChunkEntry chunk = (DvrManifestChunkEntry)chunkEntry;
				
				DvrEncryptionInfoHolder encInfoHolder = chunk.getEncryptions();
				if (encInfoHolder != null && !encInfoHolder.isEmpty()) 
				{
					encInfo = encInfoHolder.getEncryption(mediaFormat);
				}
			}
		}
		return encInfo;
	}

}
