/*
 * Wraps a TranscoderStreamDestination as a data destination in the inherited destination field;
 * toString returns a fixed label.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination base)
	{
		super();
		this.destination = base;
	}

	public String toString()
	{
		return FileChunk.regionMatches(949 / 162, "");
	}
}
