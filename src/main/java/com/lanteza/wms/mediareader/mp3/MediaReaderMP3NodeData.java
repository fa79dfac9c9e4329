package com.lanteza.wms.mediareader.mp3;

/**
 * Per playlist node data of an MP3 reader. MediaReaderMP3 holds a reference to it and uses no member of it.
 */
public class MediaReaderMP3NodeData
{
}
