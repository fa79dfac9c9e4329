/*
 * DvrMbrAlignmentManager calls createAlignment once, right after building the alignment the
 * resolver is constructed with.
 */
package com.lanteza.wms.dvr.mbr;

/**
 * Works out how the renditions of a multi-bitrate DVR playlist line up and fills its alignment.
 */
public interface IDvrMbrAlignmentResolver
{
	public void createAlignment();

	public void updateAlignment();

	public void setLogging(boolean logToSystem, boolean verbose);
}
