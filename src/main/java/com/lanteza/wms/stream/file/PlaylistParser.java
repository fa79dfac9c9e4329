/*
 * Has no fields or methods beyond the no-argument constructor, so subclasses supply all parsing.
 */
package com.lanteza.wms.stream.file;

/**
 * Base of the playlist parsers that {@link PlaylistParserFactory} creates by class name; a parser
 * class named in the configuration extends it and needs a public no-argument constructor.
 */
public class PlaylistParser
{
	public PlaylistParser()
	{
	}
}
