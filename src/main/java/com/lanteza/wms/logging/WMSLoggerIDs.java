/*
 * Holds the shared vocabulary for server log records: string keys for log fields, category and
 * event names, integer status codes and protocol labels, all as public static constants. Code
 * writing a log entry picks a category and an event, fills fields under the FD_ keys, and records
 * a STAT_ code whose meaning depends on the event it goes with. The three _ALL arrays are not
 * literal lists. Each element comes from a call into FileChunk or Base64 with an integer argument
 * computed from a constant expression, and the calls run once when the class is first initialized.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Every member is static and there are no methods, so callers read the constants directly without
 * creating an instance.
 */
public class WMSLoggerIDs
{
	
	/**
	 * Field keys follow the W3C extended log prefix convention: c- for client, s- for server, cs-
	 * for client-to-server, sc- for server-to-client, and x- for extension fields. These are
	 * compile-time constant Strings, so javac copies their values into calling classes, and a
	 * changed value reaches a caller only after that caller is recompiled.
	 */
	public static final String FD_x_event = "x-event";
	public static final String FD_x_category = "x-category";
	public static final String FD_date = "date"; //date
	public static final String FD_time = "time"; //time
	public static final String FD_tz = "";
	public static final String FD_x_ctx = "x-ctx";
	public static final String FD_x_ctx_override = "x-ctx-override";
	public static final String FD_x_vhost = "x-vhost";
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	public static final String FD_c_ip = "";
	public static final String FD_c_proto = "c-proto"; //c-proto
	public static final String FD_s_uri = "s-uri"; //s-uri
	public static final String FD_c_referrer = "c-referrer"; //c-referrer
	public static final String FD_c_user_agent = "c-user-agent"; //c-user-agent
	public static final String FD_c_client_id = "c-client-id"; //c-client-id
	/**
	 * By the cs-/sc- convention, cs-bytes counts bytes from the client and sc-bytes counts bytes
	 * sent to it; the stream-bytes keys below use the same two directions.
	 */
	public static final String FD_cs_bytes = "cs-bytes"; //cs-bytes
	public static final String FD_sc_bytes = "sc-bytes"; //sc-bytes
	public static final String FD_x_sname = "x-sname"; //x-sname
	public static final String FD_x_file_size = "x-file-size"; //x-file-size
	public static final String FD_x_file_length = "x-file-length"; //x-file-length
	public static final String FD_x_spos = "x-spos"; //x-spos
	public static final String FD_cs_stream_bytes = "cs-stream-bytes"; //cs-stream-bytes
	public static final String FD_sc_stream_bytes = "sc-stream-bytes"; //sc-stream-bytes
	public static final String FD_s_ip = "";
	public static final String FD_x_duration = "x-duration"; //x-duration
	public static final String FD_x_status = "x-status"; //x-status
	/**
	 * Following the W3C convention, the stem is the request URI without its query string, and the
	 * query is the part after it.
	 */
	public static final String FD_cs_uri_stem = "cs-uri-stem"; //cs-uri-stem
	public static final String FD_cs_uri_query = "cs-uri-query"; //cs-uri-query
	public static final String FD_x_sname_query = "x-sname-query"; //x-sname-query
	public static final String FD_x_file_name = "x-file-name"; //x-file-name
	public static final String FD_x_file_ext = "";
	public static final String FD_x_suri_query = "x-suri-query"; //x-suri-query
	public static final String FD_x_suri_stem = "x-suri-stem"; //x-suri-stem
	public static final String FD_x_suri = "x-suri"; //x-suri
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	
	/**
	 * Each element is computed at class initialization, and javac folds every integer argument
	 * first: 180/40 is integer division giving 4, -42+68 gives 26, and 1-17 gives -16. Reading a
	 * String constant above does not trigger initialization because its value is inlined, but
	 * touching this array does. An exception from any of these calls fails initialization of the
	 * whole class and surfaces as ExceptionInInitializerError.
	 */
	public static final String FD_ALL[] =
	{
		FileChunk.regionMatches(-42+68, ""),
		FileChunk.regionMatches(22-(-60), ""),
		FileChunk.regionMatches(180/40, ""),
		FileChunk.regionMatches(96+69, ""),
		FileChunk.regionMatches(-42+43, ""),
		Base64.substring("", 128/41),
		Base64.substring("", 34-(-3)),
		Base64.substring("", 45*21),
		FileChunk.regionMatches(-65-8, ""),
		Base64.substring("", 634/158),
		Base64.substring("", 52-29),
		Base64.substring("", 1-17),
		Base64.substring("", 270/42),
		Base64.substring("", 18-(-58)),
		FileChunk.regionMatches(55*59, ""),
		FileChunk.regionMatches(11-52, ""),
		FileChunk.regionMatches(188/32, ""),
		Base64.substring("", -13-(-44)),
		FileChunk.regionMatches(35*13, ""),
		FileChunk.regionMatches(47*35, ""),
		FileChunk.regionMatches(863/161, ""),
		Base64.substring("", 230/47),
		Base64.substring("", 15*29),
		Base64.substring("", 25*3),
		Base64.substring("", 77+71),
		FileChunk.regionMatches(63*41, ""),
		FileChunk.regionMatches(620/131, ""),
		Base64.substring("", 27*5),
		FileChunk.regionMatches(888/140, ""),
		FileChunk.regionMatches(-61-17, ""),
		FileChunk.regionMatches(81+5, ""),
		FileChunk.regionMatches(92-81, ""),
		FileChunk.regionMatches(737/144, ""),
		FileChunk.regionMatches(-50-(-16), ""),
		FileChunk.regionMatches(33-(-52), ""),
		Base64.substring("", -46-(-39)),
		Base64.substring("", 8+78)
	};
	
	/**
	 * These sit after FD_ALL in the source, but as constant variables they get their values before
	 * any static initializer code runs, so the order does not matter to the array.
	 */
	public static final String FD_s_port = "s-port"; //s-port
	public static final String FD_x_stream_id = "x-stream-id"; //x-stream-id
	
	/**
	 * Categories run from server-wide (server, vhost, application) down to session and stream,
	 * followed by per-protocol categories and transcoder.
	 */
	public static final String CAT_server = "server"; //server
	public static final String CAT_vhost = "vhost"; //vhost
	public static final String CAT_application = "application"; //application
	public static final String CAT_session = "session"; //session
	public static final String CAT_stream = "stream"; //stream
	public static final String CAT_rtsp = "";
	public static final String CAT_cupertino = "cupertino";
	public static final String CAT_sanjose = "sanjose";
	public static final String CAT_smoothstreaming = "smoothstreaming";
	public static final String CAT_dvrchunk = "dvrchunk";
	public static final String CAT_webm = "";
	public static final String CAT_transcoder = "transcoder";
	
	/**
	 * Built the same way as FD_ALL, after it in textual initialization order; for example 113-17
	 * folds to 96, and 642/143 folds to 4 because integer division drops the remainder.
	 */
	public static final String CAT_ALL[] =
	{
		Base64.substring("", -26-20),
		Base64.substring("6)-00", 113-17),
		FileChunk.regionMatches(29*49, ""),
		FileChunk.regionMatches(125-122, "pavungg"),
		Base64.substring("", 124+37),
		Base64.substring("", 69+108),
		Base64.substring("", 99+33),
		FileChunk.regionMatches(1+70, ""),
		FileChunk.regionMatches(6+100, ""),
		Base64.substring("", 11*25),
		Base64.substring("", 642/143)
	};
	
	/**
	 * Begin/end actions come in pairs such as publish/unpublish, pause/unpause and
	 * record/recordstop, so code matching the start and end of an action has to look up both
	 * names.
	 */
	public static final String EVT_connect_pending = "connect-pending"; //connect-pending
	public static final String EVT_connect = "connect"; //connect
	public static final String EVT_connect_burst = "connect-burst"; //connect-burst
	public static final String EVT_disconnect = "disconnect"; //disconnect
	public static final String EVT_publish = "publish"; //publish
	public static final String EVT_unpublish = "unpublish"; //unpublish
	public static final String EVT_play = "play"; //play
	public static final String EVT_pause = "pause"; //pause
	public static final String EVT_setbuffertime = "setbuffertime"; //setbuffertime
	public static final String EVT_create = "create"; //create
	public static final String EVT_destroy = "destroy"; //destroy
	public static final String EVT_setstreamtype = "setstreamtype"; //setstreamtype
	public static final String EVT_unpause = "unpause"; //unpause
	public static final String EVT_seek = "seek"; //seek
	public static final String EVT_stop = "stop"; //stop
	public static final String EVT_record = "record"; //record
	public static final String EVT_recordstop = "recordstop"; //recordstop
	
	/**
	 * Lifecycle events for the server, vhost and application levels, one start/stop pair for each
	 * level, plus a free-form comment event.
	 */
	public static final String EVT_server_start = "server-start"; //server-start
	public static final String EVT_server_stop = "server-stop"; //server-stop
	public static final String EVT_vhost_start = "vhost-start"; //vhost-start
	public static final String EVT_vhost_stop = "vhost-stop"; //vhost-stop
	public static final String EVT_app_start = "app-start"; //app-start
	public static final String EVT_app_stop = "app-stop"; //app-stop
	public static final String EVT_comment = "comment"; //comment
	
	public static final String EVT_announce = "announce"; //announce
	public static final String EVT_describe = "describe"; //describe
	
	/**
	 * The constant names here drop the hyphens that the values keep, for example
	 * EVT_decoderaudiostart holds decoder-audio-start, so search by value when tracing log output
	 * back to code.
	 */
	public static final String EVT_decoderaudiostart = "decoder-audio-start"; //decoder-audio-start
	public static final String EVT_decoderaudiostop = "decoder-audio-stop"; //decoder-audio-stop
	public static final String EVT_decodervideostart = "decoder-video-start"; //decoder-video-start
	public static final String EVT_decodervideostop = "decoder-video-stop"; //decoder-video-stop
	public static final String EVT_encoderaudiostart = "encoder-audio-start"; //encoder-audio-start
	public static final String EVT_encoderaudiostop = "encoder-audio-stop"; //encoder-audio-stop
	public static final String EVT_encodervideostart = "encoder-video-start"; //encoder-video-start
	public static final String EVT_encodervideostop = "encoder-video-stop"; //encoder-video-stop

	/**
	 * Uses a CTRL_ prefix and a CTRL- value instead of EVT_, which sets it apart from the event
	 * names in this block.
	 */
	public static final String CTRL_playlist_node = "CTRL-playlist-node"; //CTRL-playlist-node
	
	/**
	 * Built last of the three arrays, with arguments folded the same way, for example 37*61 = 2257
	 * and 36-53 = -17.
	 */
	public static final String EVT_ALL[] =
	{
		FileChunk.regionMatches(83+81, ""),
		Base64.substring("2==:05#", 37*61),
		FileChunk.regionMatches(9*45, ""),
		FileChunk.regionMatches(46-(-8), ""),
		Base64.substring("", 7+105),
		Base64.substring("", 565/130),
		FileChunk.regionMatches(237/60, ""),
		FileChunk.regionMatches(36-53, "?1$!6"),
		FileChunk.regionMatches(182/59, ""),
		Base64.substring("", 289/65),
		Base64.substring("", -28-(-37)),
		Base64.substring("", -63-28),
		FileChunk.regionMatches(653/200, ""),
		FileChunk.regionMatches(905/246, ""),
		FileChunk.regionMatches(2+111, ""),
		FileChunk.regionMatches(25-49, ""),
		Base64.substring("", 1323/233),
		Base64.substring("m}~\"cesa`", -30-54),
		FileChunk.regionMatches(53-33, ""),
		FileChunk.regionMatches(-4-4, ";67693*"),
		FileChunk.regionMatches(122+104, ""),
		FileChunk.regionMatches(10-4, ""),
		Base64.substring("", -1-37),
		Base64.substring("6#3;=8.- :6 4", 13*57),
		FileChunk.regionMatches(57-(-49), ""),
		FileChunk.regionMatches(971/165, ""),
		FileChunk.regionMatches(27*53, ""),
		FileChunk.regionMatches(-65+96, ""),
		FileChunk.regionMatches(109-87, ""),
		Base64.substring("", 33*5),
		FileChunk.regionMatches(1060/183, ""),
		FileChunk.regionMatches(384/63, ""),
		Base64.substring("", 36+51),
		FileChunk.regionMatches(1333/224, "")
	};
	
	/**
	 * Status numbers reuse the HTTP status classes: 1xx still pending, 2xx success, 4xx refused or
	 * not found, 5xx server-side failure. The same number means different things in different
	 * groups: 409 is a resource limit on connect but a stream already in use on publish. Read a
	 * code together with its event.
	 */
	public static final int STAT_connect_pending_wating				= 100;
	public static final int STAT_connect_successful					= 200;
	/**
	 * Shares 302 with STAT_connect_redirect, so the number alone cannot tell these two connect
	 * outcomes apart in a log.
	 */
	public static final int STAT_connect_application_not_available	= 302;
	public static final int STAT_connect_unknown_protocol			= 400;
	public static final int STAT_connect_rejected_by_application	= 401;
	public static final int STAT_connect_rejected_by_module			= 403;
	public static final int STAT_connect_application_not_found		= 404;
	public static final int STAT_connect_resource_limit				= 409;
	public static final int STAT_connect_license_limit				= 413;
	public static final int STAT_connect_redirect					= 302;
	public static final int STAT_connect_internal_error				= 500;
	public static final int STAT_connect_bad_gateway				= 502;
	public static final int STAT_connect_service_unavailable		= 503;
	
	public static final int STAT_play_successful					= 200;
	public static final int STAT_play_bad_request					= 400;
	public static final int STAT_play_rejected_by_application		= 401;
	public static final int STAT_play_rejected_by_module			= 403;
	public static final int STAT_play_stream_not_found				= 404;
	/**
	 * 415 is the HTTP unsupported-media-type number; play and publish both use it for media the
	 * server cannot handle.
	 */
	public static final int STAT_play_unsupported_media_type		= 415;
	public static final int STAT_play_internal_error				= 500;
	
	public static final int STAT_publish_successful					= 200;
	public static final int STAT_publish_bad_request				= 400;
	public static final int STAT_publish_rejected_by_application	= 401;
	public static final int STAT_publish_in_use						= 409;
	public static final int STAT_publish_unsupported_media_type		= 415;
	public static final int STAT_publish_internal_error				= 500;

	public static final int STAT_stop_successful					= 200;
	/**
	 * 408 is the HTTP request-timeout number, used here for a stop caused by the client
	 * disconnecting rather than a normal stop.
	 */
	public static final int STAT_stop_client_disconnect				= 408;

	/**
	 * Generic codes for events with no dedicated set; they match the 200 and 500 used by every
	 * group above.
	 */
	public static final int STAT_general_successful					= 200;
	public static final int STAT_general_internal_error				= 500;
	
	public static final String PROTO_RTMP = "";
	public static final String PROTO_RTMPS = "";
	public static final String PROTO_RTMPT = "";
	public static final String PROTO_RTMPTS = "";
	public static final String PROTO_RTMPE = "rtmpe"; //rtmpe
	/**
	 * The label contains a space and a parenthesized suffix, so code that splits log fields on
	 * whitespace would break it into two values.
	 */
	public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";

	public static final String PROTO_RTSP = "";
	
	/**
	 * HTTP labels all take the form scheme (style), and each has an https twin below that differs
	 * only in scheme.
	 */
	public static final String PROTO_HTTPSTREAMER = "http (streamer)"; //http (streamer)
	public static final String PROTO_HTTPCUPERTINO = "http (cupertino)"; //http (cupertino)
	public static final String PROTO_HTTPSMOOTH = "http (smooth)"; //http (smooth)
	public static final String PROTO_HTTPSANJOSE = "http (sanjose)"; //http (sanjose)
	public static final String PROTO_HTTPDVRCHUNK = "";
	
	public static final String PROTO_HTTPSSTREAMER = "https (streamer)"; //https (streamer)
	public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)"; //https (cupertino)
	public static final String PROTO_HTTPSSMOOTH = "https (smooth)"; //https (smooth)
	public static final String PROTO_HTTPSSANJOSE = "https (sanjose)"; //https (sanjose)
	public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)"; //https (dvr)
	
}
