/*
 * Holds one playlist entry: its file URL and name, the requested start, length and reset mode, and
 * the stream extension and query string. It also carries per-entry state that other code attaches,
 * namely extra and reader data, start and stop timecodes, and whether a stream-not-found notice
 * was already sent.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;

import java.net.URL;

public class PlaylistNode {

	private URL m_url;
	private String m_name;
	private String m_id;
	private int m_duration = 0;
	private int m_size = 0;
	private Object m_extra = null;
	/**
	 * These defaults stay only when nothing sets them; MediaStreamFilePlay.setName always
	 * overwrites start, length, reset mode and stream extension with the caller's values.
	 */
	private double m_playStart = -2.0;
	private double m_playLen = -1.0;
	/**
	 * 1 is one of the two reset values (1 and 3) for which MediaStreamFilePlay.setName clears the
	 * playlist before adding.
	 */
	private int m_playReset = 1;
	private String m_streamExt = FileChunk.regionMatches(54 - -12, "$/2");
	private String m_queryStr = "";
	private Object m_readerData = null;
	/**
	 * -1 marks a timecode as unset. isStartTCValid and isStopTCValid test only for that value, so
	 * a real timecode of -1 cannot be told apart from "unset".
	 */
	private long m_startTC = -1;
	private long m_stopTC = -1;
	private boolean m_sentStreamNotFound = false;

	/**
	 * The constructor only re-nulls two fields that are already null from their initialisers, so
	 * all other fields keep the defaults above.
	 */
	public PlaylistNode() {
		m_extra = null;
		m_readerData = null;
	}

	public Object getExtra() {
		return m_extra;
	}

	public void setExtra(Object m_extra) {
		this.m_extra = m_extra;
	}

	public int getDuration() {
		return m_duration;
	}

	public void setDuration(int m_duration) {
		this.m_duration = m_duration;
	}

	public int getSize() {
		return m_size;
	}

	public void setSize(int m_size) {
		this.m_size = m_size;
	}

	public String getID() {
		return m_id;
	}

	public void setID(String m_id) {
		this.m_id = m_id;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String m_name) {
		this.m_name = m_name;
	}

	public URL getURL() {
		return m_url;
	}

	public void setURL(URL m_url) {
		this.m_url = m_url;
	}

	public double getPlayLen() {
		return m_playLen;
	}

	public void setPlayLen(double m_playLen) {
		this.m_playLen = m_playLen;
	}

	public int getPlayReset() {
		return m_playReset;
	}

	public void setPlayReset(int m_playReset) {
		this.m_playReset = m_playReset;
	}

	public double getPlayStart() {
		return m_playStart;
	}

	public void setPlayStart(double m_playStart) {
		this.m_playStart = m_playStart;
	}

	public String getStreamExt() {
		return m_streamExt;
	}

	public void setStreamExt(String m_streamExt) {
		this.m_streamExt = m_streamExt;
	}

	public String getQueryStr() {
		return m_queryStr;
	}

	public void setQueryStr(String m_queryStr) {
		this.m_queryStr = m_queryStr;
	}

	public Object getReaderData() {
		return m_readerData;
	}

	public void setReaderData(Object m_readerData) {
		this.m_readerData = m_readerData;
	}

	public long getStartTC()
	{
		return m_startTC;
	}

	public boolean isStartTCValid()
	{
		return m_startTC != -1;
	}

	public void setStartTC(long m_startTC)
	{
		this.m_startTC = m_startTC;
	}

	public long getStopTC()
	{
		return m_stopTC;
	}

	public void setStopTC(long m_stopTC)
	{
		this.m_stopTC = m_stopTC;
	}

	public boolean isStopTCValid()
	{
		return m_stopTC != -1;
	}

	public boolean isSentStreamNotFound() {
		return m_sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound) {
		this.m_sentStreamNotFound = sentStreamNotFound;
	}
}
