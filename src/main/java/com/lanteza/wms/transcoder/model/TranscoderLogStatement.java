/*
 * Value object for one engine log line.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A log line queued by the transcoder engine and handed over by getLogStatements.
 * level: 1 debug, 2 info, 3 warn, 4 error, 5 fatal. contextType is below 0 when the line
 * belongs to no coder; else contextType and contextIndex name the coder it came from.
 */
public class TranscoderLogStatement
{
	public int level = 2;
	public int contextType = -1;
	public long contextIndex = -1L;
	public String statement = "";

	/**
	 * Starts at info level, with no coder context and an empty statement.
	 */
	public TranscoderLogStatement()
	{
	}

	/**
	 * All four values are stored as given, with no check that level lies from 1 to 5.
	 */
	public TranscoderLogStatement(int level, int contextType, long contextIndex, String statement)
	{
		this.level = level;
		this.contextType = contextType;
		this.contextIndex = contextIndex;
		this.statement = statement;
	}
}
