/*
 * Handles a client's stream-control commands, each as a static method taking the client, the
 * incoming RequestFunction and its AMF argument list, with arguments read from index 3 onward.
 * Most handlers fetch the application instance's MediaStreamMap, find the stream by client and id,
 * change it while holding the stream's own monitor, and answer either through sendResult or by
 * queuing ResponseFunction status messages on the client's response list. createStream and
 * initStream allocate stream ids and record the last one on the Client. publish, play and play2
 * then act on the stream named by the function's source id. play and play2 parse their arguments
 * differently but hand off to the same three private helpers, chosen by a numeric mode.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Every handler is static except getStreamBitrate, which logs through the instance's getLogger().
 */
public class ModuleCore extends ModuleBase {
	/**
	 * Allocates the next stream index for this client and creates the stream through getStream
	 * with the create flag set to true.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params) {
		MediaStreamMap streamMap = getAppInstance(client).getStreams();
		int streamId = streamMap.getNextStreamIndex(client);
		IMediaStream stream = streamMap.getStream(client, streamId, true);
		if (stream != null && client.isConnected()) {
			// Logging happens only when a stream was actually built and the client is still
			// connected; the lines after this block run regardless.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", -60 - -3), "", 200, FileChunk.regionMatches(296 / 49, "") + client.getStreamType() + FileChunk.regionMatches(234 / 55, "") + streamId);
		}
		((Client)client).setLastStreamId(streamId);
		// The id is stored as the client's last stream id and returned to the caller even if
		// getStream returned null, so getLastStreamId reports it afterwards.
		sendResult(client, params, streamId);
	}

	/**
	 * Like createStream, but the caller supplies the id, and no result is sent back.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params) {
		MediaStreamMap streamMap = getAppInstance(client).getStreams();
		int streamId = 0;
		// The id is taken from the argument at index 3 only when it is an AMF number. Its Double
		// is truncated by intValue, so 2.9 becomes 2.
		if (params.size() >= 4) {
			AMFData item = (AMFData) params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER) {
				streamId = ((Double) item.getValue()).intValue();
			}
		}

		// A missing, zero or negative id leaves everything unchanged.
		if (streamId > 0) {
			// An existing stream at this id is closed and removed first, so the getStream call
			// with create set to true below builds a fresh stream instead of returning the old
			// one.
			IMediaStream stream = streamMap.getStream(client, streamId);
			if (stream != null) {
				((Client)client).closeOpenStream(stream);
				streamMap.removeStream(client, streamId);
			}

			stream = streamMap.getStream(client, streamId, true);
			// Unlike createStream, the last stream id is updated only when the stream was
			// recreated successfully.
			if (stream != null) {
				if (client.isConnected()) {
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.regionMatches(33 * 11, ""), "", 200, Base64.substring("", 76 - 38) + client.getStreamType() + Base64.substring("", 104 + 96) + streamId);
				}

				((Client)client).setLastStreamId(streamId);
			}
		}

	}

	/**
	 * Frees a stream name so it can be published again. The name is the string argument at index
	 * 3, and nothing happens when there are fewer than four entries.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params) {
		FileChunk.regionMatches(19 - 28, "");
		if (params.size() >= 4) {
			String streamName = getParamString(params, 3);
			MediaStreamMap streamMap = getAppInstance(client).getStreams();
			String fileDefaultExt = FileChunk.regionMatches(35 * 23, "");

			if (streamName != null) {
				// decodeStreamExtension splits the name into the bare name and its extension, with
				// the looked-up default extension as the fallback.
				String[] names = ModuleUtils.decodeStreamExtension(streamName, fileDefaultExt);
				streamName = names[0];
				String streamExt = names[1];
				boolean hasExtension = streamName.indexOf(Base64.substring("", 34 - -64)) >= 0;
				int idxQStr = streamName.indexOf("");
				if (!hasExtension && idxQStr >= 0) {
					String queryStr = streamName.substring(idxQStr + 1);
					streamName = streamName.substring(0, idxQStr);
				}
			}

			// The name reservation is cleared only when no client currently owns a stream under
			// that name.
			boolean doUnreserve = true;
			IMediaStream stream = streamMap.getStream(streamName);
			if (stream != null) {
				// When a client holds the stream, the stream is closed on that client's side. A
				// failure there is logged and does not stop the handler.
				IClient releaseClient = stream.getClient();
				if (releaseClient != null) {
					try {
						((Client)releaseClient).closeOpenStream(stream);
					} catch (Exception e) {
						getLogger().error(FileChunk.regionMatches(-3 - 36, "") + streamName + FileChunk.regionMatches(23 - -32, "") + e.toString());
					}

					// Closing the owner's stream takes the place of clearing the name, so
					// clearStreamName is skipped.
					doUnreserve = false;
				}
			}

			if (doUnreserve) {
				streamMap.clearStreamName(streamName);
			}
		}

	}

	/**
	 * Returns the id last recorded by createStream or initStream for this client, read back from
	 * the Client.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params) {
		int streamId = ((Client)client).getLastStreamId();
		sendResult(client, params, streamId);
	}

	/**
	 * Unlike closeStream, the target id comes from the numeric argument at index 3, not from the
	 * function's source id. Ids of zero or less are ignored.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params) {
		MediaStreamMap streamMap = getAppInstance(client).getStreams();
		int streamId = 0;
		if (params.size() >= 4) {
			AMFData item = (AMFData) params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER) {
				streamId = ((Double) item.getValue()).intValue();
			}
		}

		// The stream is closed on the client and then dropped from the map, in that order.
		if (streamId > 0) {
			IMediaStream stream = streamMap.getStream(client, streamId);
			((Client)client).closeOpenStream(stream);
			streamMap.removeStream(client, streamId);
		}
	}

	/**
	 * Starts or stops publishing on the stream the command arrived on. A usable name leads to an
	 * access check, status replies and a publishing start. A missing or reserved name closes
	 * whatever stream is open at the source id.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		MediaStreamMap streamMap = getAppInstance(client).getStreams();
		// The client id is converted to double because AMF numbers travel as doubles; it goes into
		// every status body below.
		double clientId = (double) client.getClientId();
		String streamName = null;
		String queryStr = "";
		String fileDefaultExt = Base64.substring("", 15 * 11);
		// The source id identifies the client-side stream channel this publish targets.
		int streamSrc = function.getSrc();
		if (params.size() >= 4) {
			AMFData inArg = (AMFData) params.get(3);
			if (inArg.getType() == AMFData.DATA_TYPE_STRING) {
				streamName = (String) inArg.getValue();
				if (streamName != null) {
					streamName = streamName.trim();
					// Two reserved words, compared ignoring case, count as no name, which sends
					// the call down the closing path at the end.
					if (streamName.equalsIgnoreCase(FileChunk.regionMatches(491 / 144, "")) || streamName.equalsIgnoreCase(FileChunk.regionMatches(184 / 40, ""))) {
						streamName = null;
					}
				}
			}
		}

		if (streamName != null) {
			// The extension returned here is stored on the stream later through setExt.
			String[] names = ModuleUtils.decodeStreamExtension(streamName, fileDefaultExt);
			streamName = names[0];
			String streamExt = names[1];
			boolean hasExtension = streamName.indexOf(Base64.substring("", 39 - -58)) >= 0;
			int idxQStr = streamName.indexOf("");
			if (!hasExtension && idxQStr >= 0) {
				queryStr = streamName.substring(idxQStr + 1);
				streamName = streamName.substring(0, idxQStr);
			}

			IMediaStream publishStream = null;
			IMediaStream stream = streamMap.getStream(client, streamSrc);
			boolean isRecord = false;
			// isAppend starts from the stream's current append flag and can only be switched on by
			// the publish type below, never off.
			boolean isAppend = stream == null?false:stream.isAppend();
			if (params.size() >= 5) {
				AMFData inArg = (AMFData) params.get(4);
				if (inArg.getType() == AMFData.DATA_TYPE_STRING) {
					// Only the first token of the publish-type string counts. Two values set
					// isRecord and a third sets isAppend, so an append token on its own leaves
					// isRecord false.
					String[] pubTypes = ((String) inArg.getValue()).split(Base64.substring("", 609 / 122));
					if (pubTypes.length > 0) {
						if (pubTypes[0].compareToIgnoreCase(Base64.substring("", 54 - 59)) == 0 || pubTypes[0].compareToIgnoreCase(Base64.substring("", 54 + 116)) == 0) {
							isRecord = true;
						}

						if (pubTypes[0].compareToIgnoreCase(FileChunk.regionMatches(736 / 115, "")) == 0) {
							isAppend = true;
						}
					}
				}
			}

			// With no stream at the source id nothing happens and no reply is queued.
			if (stream != null) {
				Object stream1 = stream;
				// Locking the stream object makes the access check and the state changes atomic
				// with other handlers that lock the same stream.
				synchronized (stream1) {
					// getAccess returns a flag array. Publishing is allowed by element 1, while
					// the play, stop and switch helpers check element 0.
					boolean[] response = stream.getAccess(client, streamName);
					Object responseDataValue = null;
					// The status message is built against the stream's owning client and response
					// object, and tagged with the source id so the client can route it.
					ResponseFunction response1 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response1.createDefaultMessage(FileChunk.regionMatches(962 / 189, ""), 0.0D);
					response1.setSrc(streamSrc);
					// In the allowed case the body carries three text fields, the third ending
					// with the stream name, plus the numeric client id.
					if (response[1]) {
						AMFDataObj responseData = new AMFDataObj();
						responseData.put(FileChunk.regionMatches(-37 - -6, ""), new AMFDataItem(FileChunk.regionMatches(61 * 15, "")));
						responseData.put(Base64.substring("", 32 + 64), new AMFDataItem(Base64.substring("", 27 * 33)));
						responseData.put(FileChunk.regionMatches(422 / 106, ""), new AMFDataItem(FileChunk.regionMatches(118 + 77, "") + streamName + ""));
						responseData.put(FileChunk.regionMatches(98 + 19, ""), new AMFDataItem(clientId));
						response1.addBody(responseData);
						// An empty ResponseFunction with doBreak set is added to the response list
						// here, ahead of the status message queued below.
						byte[] voidBytes = new byte[0];
						ResponseFunction breakFunction = new ResponseFunction(client);
						breakFunction.addBytes(voidBytes);
						breakFunction.doBreak = true;
						respFunctions.add(breakFunction);
						// Marks the stream so a publish-stop log event is emitted for it later.
						stream.setSendPublishStopLogEvent(true);
					} else {
						// The denied reply has the same four-field shape with different texts; no
						// stream state is touched.
						AMFDataObj responseData = new AMFDataObj();
						responseData.put(Base64.substring("", 1132 / 241), new AMFDataItem(FileChunk.regionMatches(57 * 33, "")));
						responseData.put(FileChunk.regionMatches(11 - -12, ""), new AMFDataItem(FileChunk.regionMatches(-5 - -38, "")));
						responseData.put(Base64.substring("", 11 - -29), new AMFDataItem(Base64.substring("", 53 * 5) + streamName + ""));
						responseData.put(FileChunk.regionMatches(801 / 209, ""), new AMFDataItem(clientId));
						response1.addBody(responseData);
					}

					// The status message is queued in both the allowed and the denied case.
					respFunctions.add(response1);
					// The stream's open, record, append, name, extension and query-string fields
					// are set only on success, before it is added to the client's publish list.
					if (response[1]) {
						stream.setOpen(true);
						stream.setRecord(isRecord);
						stream.setAppend(isAppend);
						stream.setName(streamName);
						stream.setExt(streamExt);
						stream.setQueryStr(queryStr);
						((Client)client).addPublishStreams(stream);
						if (response[1]) {
							// A recording publish gets a second status message and is flagged for
							// a record-stop log event. A live publish instead notifies the stream
							// map through notifyPlayPublish.
							if(isRecord) {
								response1 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								response1.createDefaultMessage(FileChunk.regionMatches(17 * 31, ""), 0.0D);
								response1.setSrc(streamSrc);
								AMFDataObj responseData = new AMFDataObj();
								responseData.put(FileChunk.regionMatches(33 + 67, ""), new AMFDataItem(FileChunk.regionMatches(2 - -16, "")));
								responseData.put(Base64.substring("", 22 - 34), new AMFDataItem(Base64.substring("", 11 - -14)));
								responseData.put(Base64.substring("", 58 + 69), new AMFDataItem(FileChunk.regionMatches(112 - 22, "") + streamName + ""));
								responseData.put(Base64.substring("", 1209 / 230), new AMFDataItem(clientId));
								response1.addBody(responseData);
								respFunctions.add(response1);
								stream.setSendRecordStopLogEvent(true);
							}
							else {
								streamMap.notifyPlayPublish(stream);
							}
						}
						// Publishing starts only after name, extension and flags are in place, and
						// is logged with status 200.
						stream.startPublishing();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", 15 - -11), "", 200, streamName);
						if (isRecord) {
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.regionMatches(68 + 47, ""), "", 200, streamName);
						}

						// Listeners are told last, with the final name and the record and append
						// flags.
						stream.notifyActionPublish(streamName, isRecord, isAppend);
					} else {
						// A denied publish is logged with status 401 and changes nothing else.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.regionMatches(14 - 49, ""), "", 401, streamName);
					}
				}
			}
		} else {
			// Without a usable name, any stream open at the source id is closed on the client.
			IMediaStream response2 = streamMap.getStream(client, streamSrc);
			if (response2 != null) {
				((Client)client).closeOpenStream(response2);
			}
		}

	}

	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params) {
	}

	/**
	 * Under the stream lock, switches the playing stream's name if element 0 of getAccess allows
	 * it. Otherwise it queues a denial status with the same four-field shape used elsewhere and
	 * logs 401. Does nothing for a null stream.
	 */
	private static void switchStreamName(IClient client, IMediaStream stream, String streamName, String streamNewName, String streamExt, String queryStr, double startTime, double endTime, int mode) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = (double) client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);
		if (stream != null) {
			Object response;
			Object stream1 = stream;
			synchronized (stream1) {
				boolean[] response1 = stream.getAccess(client, streamName);
				if (response1[0]) {
					// All arguments are passed through unchanged; the switch itself happens inside
					// the stream.
					stream.switchName(streamName, streamNewName, streamExt, queryStr, startTime, endTime, mode);
				} else {
					response = null;
					ResponseFunction responseData = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					responseData.createDefaultMessage(Base64.substring("", 101 + 63), 0.0D);
					// Denial messages carry the stream's own source id, not the function's.
					responseData.setSrc(stream.getSrc());
					String responseDataValue = null;
					AMFDataObj responseData1 = new AMFDataObj();
					responseData1.put(Base64.substring("", 23 * 35), new AMFDataItem(FileChunk.regionMatches(737 / 137, "")));
					responseData1.put(Base64.substring("", 31 * 37), new AMFDataItem(Base64.substring("", 455 / 111)));
					responseData1.put(FileChunk.regionMatches(59 - 20, ""), new AMFDataItem(Base64.substring("", 55 * 9) + streamName + ""));
					responseData1.put(FileChunk.regionMatches(575 / 138, ""), new AMFDataItem(clientId));
					responseData.addBody(responseData1);
					respFunctions.add(responseData);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", 86 + 44), "", 401, streamName);
				}
			}
		}

	}

	/**
	 * Same access check and denial reply as switchStreamName, but hands the arguments to the
	 * stream's stopName when allowed.
	 */
	private static void stopStreamName(IClient client, IMediaStream stream, String streamName, String streamNewName, String streamExt, String queryStr, double startTime, double endTime, int mode) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = (double) client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);
		if (stream != null) {
			Object response;
			Object stream1 = stream;
			synchronized (stream1) {
				boolean[] response1 = stream.getAccess(client, streamName);
				if (response1[0]) {
					stream.stopName(streamName, streamNewName, streamExt, queryStr, startTime, endTime, mode);
				} else {
					response = null;
					ResponseFunction responseData = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					responseData.createDefaultMessage(Base64.substring("", 49 * 47), 0.0D);
					responseData.setSrc(stream.getSrc());
					String responseDataValue = null;
					AMFDataObj responseData1 = new AMFDataObj();
					responseData1.put(FileChunk.regionMatches(34 - 26, ""), new AMFDataItem(FileChunk.regionMatches(4 + 66, "")));
					responseData1.put(Base64.substring("", 153 / 35), new AMFDataItem(Base64.substring("", 13 - 34)));
					responseData1.put(Base64.substring("", 1240 / 193), new AMFDataItem(Base64.substring("", 45 * 61) + streamName + ""));
					responseData1.put(FileChunk.regionMatches(-9 - -35, ""), new AMFDataItem(clientId));
					responseData.addBody(responseData1);
					respFunctions.add(responseData);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", 5 * 49), "", 401, streamName);
				}
			}
		}

	}

	/**
	 * Opens the stream for playback under its lock, once element 0 of getAccess grants it. How far
	 * playback is restarted depends on mode.
	 */
	private static void playStreamByName(IClient client, IMediaStream stream, String streamName, String streamNewName, String streamExt, String queryStr, double startTime, double endTime, int mode) {
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = (double) client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);
		if (stream != null) {
			Object response;
			Object stream1 = stream;
			synchronized (stream1) {
				boolean[] response1 = stream.getAccess(client, streamName);
				if (response1[0]) {
					stream.setOpen(true);
					stream.setPlay(true);
					// setName receives both names, the time range and the mode. getName is read
					// back afterwards so the name registered with the application instance is the
					// one the stream stored.
					stream.setName(streamName, streamNewName, streamExt, queryStr, startTime, endTime, mode);
					String responseData = stream.getName();
					IMediaStreamPlay responseData1 = stream.getPlayer();
					// Modes 1 and 3 do a full start. Modes 0 and 2 only reset an existing player
					// with reset(false). Any other mode, for example 5 from play, just sets open,
					// play and name.
					if (mode != 1 && mode != 3) {
						if ((mode == 0 || mode == 2) && responseData1 != null) {
							responseData1.reset(false);
						}
					} else {
						// Fast-play settings are copied from the client to the stream before being
						// cleared on the client, so they apply to this start only.
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();
						((Client)client).addPlayStreams(stream);
						if (responseData1 != null) {
							// The player is reset with true, any running playback is interrupted,
							// and then playback starts again.
							responseData1.reset(true);
							responseData1.interruptPlay();
							responseData1.startPlay();
						}

						// The stream is registered under its stored name with the application
						// instance.
						appInstance.addPlayStreamByName(stream, responseData);
					}
				} else {
					response = null;
					ResponseFunction responseData2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					// On denial, the status goes back through the stream's client and response
					// object, and the event is logged as 401.
					responseData2.createDefaultMessage(Base64.substring("", 53 * 43), 0.0D);
					responseData2.setSrc(stream.getSrc());
					String responseDataValue = null;
					AMFDataObj responseData3 = new AMFDataObj();
					responseData3.put(FileChunk.regionMatches(40 + 72, ""), new AMFDataItem(Base64.substring("", 820 / 199)));
					responseData3.put(Base64.substring("", 61 * 5), new AMFDataItem(Base64.substring("", 121 + 36)));
					responseData3.put(FileChunk.regionMatches(-23 - 18, ""), new AMFDataItem(FileChunk.regionMatches(287 / 77, "") + streamName + ""));
					responseData3.put(FileChunk.regionMatches(-27 - 49, ""), new AMFDataItem(clientId));
					responseData2.addBody(responseData3);
					respFunctions.add(responseData2);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", 57 * 45), "", 401, streamName);
				}
			}
		}

	}

	/**
	 * Handles the object form of play: the argument at index 3 must be an AMF object whose keys
	 * give the name, an optional new name, start, end and a transition. Any other argument shape
	 * is ignored silently.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params) {
		try {
			if (params.size() > 3 && params.get(3).getType() == AMFData.DATA_TYPE_OBJECT) {
				AMFDataObj inputObj = params.getObject(3);
				String streamName = Base64.substring("", 523 / 77);
				String streamNewName = null;
				String streamExt = FileChunk.regionMatches(46 - 41, "");
				String queryStr = "";
				// The defaults match play: start -2, end -1, mode 1. An object with only a name
				// therefore behaves like a plain play in mode 1.
				double startTime = -2.0D;
				double endTime = -1.0D;
				int mode = 1;
				boolean isSet = true;
				int streamSrc = function.getSrc();
				IApplicationInstance responseData = client.getAppInstance();
				// The target stream is the one at the function's source id and may be null.
				IMediaStream responseData1 = responseData.getStreams().getStream(client, streamSrc);
				ResponseFunctions respFunctions = client.getRespFunctions();
				double clientId = (double) client.getClientId();
				AMFDataObj responseData2;
				String responseDataValue;
				if (inputObj.containsKey(FileChunk.regionMatches(-28 - -63, ""))) {
					streamName = inputObj.getString(Base64.substring("", -8 - 36));
					if (streamName != null) {
						responseDataValue = streamName;
						// Aliases are resolved against the client. A null result rejects the name,
						// and the denial status quotes the originally requested name saved just
						// above, since the resolved name is null.
						streamName = ((ApplicationInstance)responseData).internalResolvePlayAlias(streamName, client);
						if (streamName == null) {
							responseData2 = null;
							ResponseFunction responseData4 = new ResponseFunction(responseData1.getClient(), responseData1.getRespAMFDataObj());
							responseData4.createDefaultMessage(FileChunk.regionMatches(752 / 109, ""), 0.0D);
							responseData4.setSrc(responseData1.getSrc());
							AMFDataObj response = new AMFDataObj();
							response.put(FileChunk.regionMatches(60 - 55, ""), new AMFDataItem(FileChunk.regionMatches(121 + 25, "")));
							response.put(FileChunk.regionMatches(273 / 46, ""), new AMFDataItem(FileChunk.regionMatches(1266 / 215, "")));
							response.put(FileChunk.regionMatches(5 * 3, ""), new AMFDataItem(Base64.substring("", 35 + 13) + responseDataValue + ""));
							response.put(Base64.substring("", 1 + 33), new AMFDataItem(clientId));
							responseData4.addBody(response);
							respFunctions.add(responseData4);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, responseData1, FileChunk.regionMatches(-28 - -9, ""), "", 401, streamName);
							// isSet false blocks the dispatch at the end, although the remaining
							// keys are still read.
							isSet = false;
						}
					}

					if (streamName != null) {
						// The decoded extension replaces streamExt and then also serves as the
						// default extension for the new name below.
						String[] aliasStr = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = aliasStr[0];
						streamExt = aliasStr[1];
						boolean hasExtension = streamName.indexOf(Base64.substring("", 738 / 123)) >= 0;
						int idxQStr = streamName.indexOf("");
						if (!hasExtension && idxQStr >= 0) {
							queryStr = streamName.substring(idxQStr + 1);
							streamName = streamName.substring(0, idxQStr);
						}
					}
				}

				if (inputObj.containsKey(FileChunk.regionMatches(123 + 67, ""))) {
					streamNewName = inputObj.getString(Base64.substring("", -59 - -7));
					if (streamNewName != null) {
						// Only the bare new name is kept; its own extension is dropped.
						String[] names = ModuleUtils.decodeStreamExtension(streamNewName, streamExt);
						streamNewName = names[0];
						boolean hasExtension = streamNewName.indexOf(FileChunk.regionMatches(51 * 59, "")) >= 0;
						int idxQStr = streamNewName.indexOf("");
						if (!hasExtension && idxQStr >= 0) {
							streamNewName = streamNewName.substring(0, idxQStr);
						}
					}
				}

				if (inputObj.containsKey(Base64.substring("", 27 * 49))) {
					// End and start are read with getInt and widened to double; a key that is
					// absent keeps its default.
					endTime = (double) inputObj.getInt(FileChunk.regionMatches(10 - 7, ""));
				}

				if (inputObj.containsKey(FileChunk.regionMatches(219 / 47, ""))) {
					startTime = (double) inputObj.getInt(Base64.substring("", 644 / 101));
				}

				// The transition string maps onto mode 0, 1, 10, 12 or 13. An unrecognized string
				// keeps mode 1.
				if (inputObj.containsKey(Base64.substring("", 47 * 11))) {
					responseDataValue = inputObj.getString(FileChunk.regionMatches(55 - 40, ""));
					if (responseDataValue != null) {
						if (responseDataValue.equalsIgnoreCase(Base64.substring("", 29 - -13))) {
							mode = 0;
						} else if (responseDataValue.equalsIgnoreCase(FileChunk.regionMatches(641 / 157, ""))) {
							mode = 1;
						} else if (responseDataValue.equalsIgnoreCase(FileChunk.regionMatches(40 + 42, ""))) {
							mode = 10;
						} else if (responseDataValue.equalsIgnoreCase(FileChunk.regionMatches(116 + 10, ""))) {
							mode = 12;
						} else if (responseDataValue.equalsIgnoreCase(FileChunk.regionMatches(64 + 37, ""))) {
							mode = 13;
						}
					}
				}

				if (isSet) {
					// Modes 12 and 13 switch, 10 stops, and every other mode goes to
					// playStreamByName.
					if (mode != 12 && mode != 13) {
						if (mode == 10) {
							stopStreamName(client, responseData1, streamName, streamNewName, streamExt, queryStr, startTime, endTime, mode);
						} else {
							playStreamByName(client, responseData1, streamName, streamNewName, streamExt, queryStr, startTime, endTime, mode);
						}
					} else {
						switchStreamName(client, responseData1, streamName, streamNewName, streamExt, queryStr, startTime, endTime, mode);
					}
				}
			}
		} catch (Exception e) {
			// Any exception is logged with its stack trace and swallowed, so the client gets no
			// reply.
			getLogger().error(Base64.substring("", 3 * 9) + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Handles the positional form of play: name at index 3, then optional start, end and mode. The
	 * stream and response list are fetched before the try block, so an exception thrown there is
	 * not caught below.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params) {
		FileChunk.regionMatches(31 * 29, "");
		String streamName = null;
		String streamNewName = null;
		String streamExt = FileChunk.regionMatches(43 * 57, "");
		String queryStr = "";
		// Start -2, end -1 and mode 1 are used when the matching arguments are missing or not
		// numbers.
		double startTime = -2.0D;
		double endTime = -1.0D;
		int mode = 1;
		int streamSrc = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		IMediaStream stream = appInstance.getStreams().getStream(client, streamSrc);
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = (double) client.getClientId();
		String responseDataValue;
		AMFDataObj responseData;
		AMFData arg;
		try {
			if (params.size() > 3) {
				AMFData inputVal = (AMFData) params.get(3);
				// Only a string name starts playback; any other type at index 3 leads to no
				// action.
				if (inputVal.getType() == AMFData.DATA_TYPE_STRING) {
					boolean responseData1 = true;
					streamName = (String) inputVal.getValue();
					if (streamName != null) {
						responseDataValue = streamName;
						// A rejected alias queues a denial status quoting the requested name, logs
						// 401, and clears responseData1 so nothing further runs.
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null) {
							responseData = null;
							ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							response.createDefaultMessage(FileChunk.regionMatches(35 * 5, ""), 0.0D);
							response.setSrc(stream.getSrc());
							String responseData2 = null;
							AMFDataObj arg1 = new AMFDataObj();
							arg1.put(Base64.substring("", 40 + 30), new AMFDataItem(Base64.substring("", 47 * 31)));
							arg1.put(Base64.substring("", -41 - -6), new AMFDataItem(FileChunk.regionMatches(55 * 23, "")));
							arg1.put(Base64.substring("", 780 / 118), new AMFDataItem(Base64.substring("", 29 * 61) + responseDataValue + ""));
							arg1.put(Base64.substring("", -52 - 3), new AMFDataItem(clientId));
							response.addBody(arg1);
							respFunctions.add(response);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.substring("", -61 - -35), "", 401, streamName);
							responseData1 = false;
						}
					}

					if (streamName != null) {
						// The extension returned by decodeStreamExtension replaces the default and
						// is passed on to the helper.
						String[] arg2 = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = arg2[0];
						streamExt = arg2[1];
					}

					if (responseData1) {
						boolean jsonStreamName = streamName.indexOf(Base64.substring("", 661 / 147)) >= 0;
						int idxQStr = streamName.indexOf("");
						if (!jsonStreamName && idxQStr >= 0) {
							queryStr = streamName.substring(idxQStr + 1);
							streamName = streamName.substring(0, idxQStr);
						}

						if (streamName == null) {
							streamName = FileChunk.regionMatches(-50 - 44, "");
						}

						// For example, play("clip", 10, 5) gives start 10.0 and end 5.0 and keeps
						// mode 1.
						if (params.size() > 4) {
							arg = (AMFData) params.get(4);
							if (arg.getType() == AMFData.DATA_TYPE_NUMBER) {
								startTime = ((Double) arg.getValue()).doubleValue();
							}
						}

						if (params.size() > 5) {
							arg = (AMFData) params.get(5);
							if (arg.getType() == AMFData.DATA_TYPE_NUMBER) {
								endTime = ((Double) arg.getValue()).doubleValue();
							}
						}

						// A boolean mode maps true to 1 and false to 0, so play(name, -2, -1,
						// false) only resets the player. A number is truncated with intValue and
						// used directly.
						if (params.size() > 6) {
							arg = (AMFData) params.get(6);
							if (arg.getType() == AMFData.DATA_TYPE_BOOLEAN) {
								mode = ((Boolean) arg.getValue()).booleanValue() ? 1 : 0;
							} else if (arg.getType() == AMFData.DATA_TYPE_NUMBER) {
								mode = ((Double) arg.getValue()).intValue();
							}
						}

						// Dispatch is the same as in play2: 12 and 13 switch, 10 stops, and
						// anything else plays.
						if (mode != 12 && mode != 13) {
							if (mode == 10) {
								stopStreamName(client, stream, streamName, streamNewName, streamExt, queryStr, startTime, endTime, mode);
							} else {
								playStreamByName(client, stream, streamName, streamNewName, streamExt, queryStr, startTime, endTime, mode);
							}
						} else {
							switchStreamName(client, stream, streamName, streamNewName, streamExt, queryStr, startTime, endTime, mode);
						}
					}
				}
			}
		} catch (Exception e) {
			// Exceptions inside the try block are logged with a stack trace and swallowed.
			getLogger().error(Base64.substring("", 51 * 63) + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Closes the stream at the function's source id. The stream is first taken off the client's
	 * play or publish list, depending on isPlay.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params) {
		MediaStreamMap streamMap = getAppInstance(client).getStreams();
		int streamId = function.getSrc();
		IMediaStream stream = streamMap.getStream(client, streamId);
		if (stream != null) {
			if (stream.isPlay()) {
				((Client)client).removePlayStreams(stream);
			} else {
				((Client)client).removePublishStreams(stream);
			}

			((Client)client).closeOpenStream(stream);
		}

	}

	/**
	 * Seeks the stream at the source id to the numeric argument at index 3, which defaults to 0.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params) {
		MediaStreamMap streamMap = getAppInstance(client).getStreams();
		int streamId = function.getSrc();
		IMediaStream stream = streamMap.getStream(client, streamId);
		int seekTo = 0;
		double seekTime = 0.0D;
		if (params.size() >= 4) {
			AMFData item = (AMFData) params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER) {
				// The same value feeds two uses: 1234.7 gives the player 1234 through intValue,
				// while notifyActionSeek gets 1234.7.
				seekTo = ((Double) item.getValue()).intValue();
				seekTime = ((Double) item.getValue()).doubleValue();
			}
		}

		if (stream != null) {
			Object responseData = stream;
			synchronized (responseData) {
				// As in playStreamByName, the client's fast-play settings move onto the stream and
				// are cleared on the client before the seek.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
				IMediaStreamPlay responseDataValue = stream.getPlayer();
				if (responseDataValue != null) {
					responseDataValue.seek(seekTo);
				}

				// Listeners are notified even when the stream has no player.
				stream.notifyActionSeek(seekTime);
			}
		}

	}

	/**
	 * Pauses or resumes the stream at the source id.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params) {
		try {
			IMediaStream responseDataValue = getAppInstance(client).getStreams().getStream(client, function.getSrc());
			int pauseTo = -1;
			// pauseTo is 1 for true, 0 for false, and -1 when no boolean is given. The player
			// receives it unchanged.
			if (params.size() >= 4) {
				AMFData pts = (AMFData) params.get(3);
				if (pts.getType() == AMFData.DATA_TYPE_BOOLEAN) {
					pauseTo = ((Boolean) pts.getValue()).booleanValue() ? 1 : 0;
				}
			}

			long pts1 = 0L;
			// The optional numeric position at index 4 is truncated to a long and defaults to 0.
			if (params.size() >= 5) {
				AMFData clientAction = (AMFData) params.get(4);
				if (clientAction.getType() == AMFData.DATA_TYPE_NUMBER) {
					pts1 = ((Double) clientAction.getValue()).longValue();
				}
			}

			if (responseDataValue != null) {
				// The flag passed to listeners comes from pauseTo when it is set; with -1 it
				// mirrors isPlaying(), read before the lock is taken. For example, a call with no
				// arguments on a playing stream reports true with position 0.
				boolean clientAction1 = pauseTo == -1 ? responseDataValue.isPlaying() : pauseTo == 1;
				Object responseDataValue1 = responseDataValue;
				synchronized (responseDataValue1) {
					// Fast-play settings are moved to the stream before the player pauses, as in
					// seek.
					responseDataValue.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
					IMediaStreamPlay player = responseDataValue.getPlayer();
					if (player != null) {
						player.pause(pauseTo, pts1);
					}

					responseDataValue.notifyActionPause(clientAction1, pts1);
				}
			}
		} catch (Exception e) {
			getLogger().error(FileChunk.regionMatches(10 + 82, "") + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Sets the buffer time on the stream at the source id. The numeric argument at index 3 is
	 * truncated, so 1500.9 becomes 1500, and it defaults to 0.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params) {
		MediaStreamMap streamMap = getAppInstance(client).getStreams();
		int streamId = function.getSrc();
		int bufferTime = 0;
		if (params.size() >= 4) {
			AMFData item = (AMFData) params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER) {
				bufferTime = ((Double) item.getValue()).intValue();
			}
		}

		// A source id of 0 or less is ignored, so this applies only to created streams.
		if (streamId > 0) {
			IMediaStream stream = streamMap.getStream(client, streamId);
			if (stream != null) {
				Object responseData = stream;
				synchronized (responseData) {
					stream.setBufferTime(bufferTime);
					// The debug line records the client id, source id and buffer time.
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime + "", (IMediaStream) null, Base64.substring("", -50 - 48), "", 200, "" + client.getClientId() + "" + stream.getSrc() + FileChunk.regionMatches(51 * 9, "") + bufferTime + "");
				}
			}
		}

	}

	/**
	 * Returns the client id as an AMF number (a double).
	 */
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params) {
		double responseDataValue = (double) client.getClientId();
		sendResult(client, params, responseDataValue);
	}

	public static void getVersion(IClient client, RequestFunction function, AMFDataList params) {
		// Builds the reply from the server name, a space, the release version, a separator and the
		// build number.
		String responseDataValue = MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + FileChunk.regionMatches(25 * 3, "") + ReleaseInfo.getBuildNumber();
		sendResult(client, params, responseDataValue);
	}

	/**
	 * Stores the packetizer name from index 3 on the stream at the source id, under its lock.
	 * Source id 0 and missing streams are ignored.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {
		String packetizer = getParamString(params, 3);
		MediaStreamMap streamMap = getAppInstance(client).getStreams();
		int streamId = function.getSrc();
		if (streamId > 0) {
			IMediaStream stream = streamMap.getStream(client, streamId);
			if (stream != null) {
				Object responseData = stream;
				synchronized (responseData) {
					stream.setLiveStreamPacketizer(packetizer);
				}
			}
		}
	}

	/**
	 * Passes the origin packetizer (index 3) and prefix (index 4) to the stream at the source id,
	 * under its lock. Either value may be null when its argument is absent.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params) {
		String originPacketizer = getParamString(params, 3);
		String originPrefix = getParamString(params, 4);
		MediaStreamMap streamMap = getAppInstance(client).getStreams();
		int streamId = function.getSrc();
		if (streamId > 0) {
			IMediaStream stream = streamMap.getStream(client, streamId);
			if (stream != null) {
				Object responseData = stream;
				synchronized (responseData) {
					stream.initLiveStreamRepeating(originPacketizer, originPrefix);
				}
			}
		}
	}

	/**
	 * Replies with the client's live-stream packetizer list.
	 */
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/**
	 * Logs the requested type and then stores it on the client; later length and bitrate queries
	 * use it to choose a stream definition.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params) {
		String streamType = getParamString(params, 3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.regionMatches(1152 / 207, ""), "", 200, streamType);
		client.setStreamType(streamType);
	}

	/**
	 * Returns the type set by setStreamType, which may be null.
	 */
	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params) {
		String responseDataValue = client.getStreamType();
		sendResult(client, params, responseDataValue);
	}

	/**
	 * Turns audio delivery on or off for the stream at the source id. getParamBoolean is called
	 * with true as its fallback argument.
	 */
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params) {
		MediaStreamMap streamMap = getAppInstance(client).getStreams();
		int streamId = function.getSrc();
		boolean receiveAudio = getParamBoolean(params, 3, true);
		if (streamId > 0) {
			IMediaStream stream = streamMap.getStream(client, streamId);
			if (stream != null) {
				Object responseData = stream;
				synchronized (responseData) {
					stream.setReceiveAudio(receiveAudio);
				}
			}
		}

	}

	/**
	 * Video control accepts a number or a boolean. With no argument at index 3, video stays on at
	 * fps -1.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params) {
		MediaStreamMap streamMap = getAppInstance(client).getStreams();
		int streamId = function.getSrc();
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;
		if (params.size() > 3) {
			AMFData inArg = (AMFData) params.get(3);
			// Positive numbers cap the frame rate, for example 15 gives true and 15. The values
			// -1, -2 and -3 keep video on and pass through as they are. Zero and other negatives,
			// such as -5, turn video off with fps -1.
			if (inArg.getType() == AMFData.DATA_TYPE_NUMBER) {
				int videoFPS = ((Double) inArg.getValue()).intValue();
				if (videoFPS > 0) {
					receiveVideo = true;
					receiveVideoFPS = videoFPS;
				} else if (videoFPS == -1) {
					receiveVideo = true;
					receiveVideoFPS = -1;
				} else if (videoFPS == -2) {
					receiveVideo = true;
					receiveVideoFPS = -2;
				} else if (videoFPS == -3) {
					receiveVideo = true;
					receiveVideoFPS = -3;
				} else {
					receiveVideo = false;
					receiveVideoFPS = -1;
				}
			} else if (inArg.getType() == AMFData.DATA_TYPE_BOOLEAN) {
				receiveVideo = ((Boolean) inArg.getValue()).booleanValue();
				receiveVideoFPS = -1;
			}
		}

		if (streamId > 0) {
			IMediaStream stream = streamMap.getStream(client, streamId);
			if (stream != null) {
				Object responseData = stream;
				synchronized (responseData) {
					// Both fields are set together under the lock, so no other handler locking the
					// stream sees one updated without the other.
					stream.setReceiveVideo(receiveVideo);
					stream.setReceiveVideoFPS(receiveVideoFPS);
				}
			}
		}

	}

	/**
	 * Estimates a file's bitrate by opening a media reader on it. The reply is 0 when probing is
	 * disabled, no reader exists, or the duration is 0.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params) {
		double bitrate = 0.0D;
		// A default stream type is used unless the client has set one.
		String streamType = FileChunk.regionMatches(-4 - -26, "");
		String clientStreamType = client.getStreamType();
		if (clientStreamType != null) {
			streamType = clientStreamType;
		}

		IApplicationInstance appInstance = client.getAppInstance();
		boolean respFuncs = false;
		StreamItem responseDataValue = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (responseDataValue != null) {
			WMSProperties streamProperties = responseDataValue.getProperties();
			// When the stream type's definition sets this boolean property to true, file probing
			// is skipped entirely.
			respFuncs = streamProperties.getPropertyBoolean(Base64.substring("", 21 - -25), respFuncs);
		}

		String streamName = getParamString(params, 3);
		if (!respFuncs && streamName != null) {
			String streamDefaultExt = FileChunk.regionMatches(351 / 106, "");
			String queryStr = "";
			String[] streamNames = ModuleUtils.decodeStreamExtension(streamName, streamDefaultExt);
			streamName = streamNames[0];
			String fileExt = streamNames[1];
			boolean hasExtension = streamName.indexOf(Base64.substring("", 53 * 13)) >= 0;
			int idxQStr = streamName.indexOf("");
			if (!hasExtension && idxQStr >= 0) {
				queryStr = streamName.substring(idxQStr + 1);
				streamName = streamName.substring(0, idxQStr);
			}

			String streamNewName = null;
			// The reader is chosen by the file extension decoded above; with no reader, only a
			// warning is logged.
			IMediaReader reader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), fileExt);
			if (reader != null) {
				MediaStreamMap streamMap = appInstance.getStreams();
				// A detached stream, with id 0 and empty properties, is named with start 0, end -1
				// and mode 1 purely to give the reader a context to open the file.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streamMap, 0, new WMSProperties());
				stream.setName(streamName, streamNewName, fileExt, queryStr, 0.0D, -1.0D, 1);
				stream.setClient(client);
				String streamsDir = client.getAppInstance().getStreamStoragePath();
				reader.init(client.getAppInstance(), stream, fileExt, streamsDir, streamName);
				// The duration is divided by 1000 before use, so a reader duration of 10000 gives
				// 10.0.
				double length = reader.getDuration() / 1000.0D;
				long lengthB = reader.getLength();
				if (length != 0.0D) {
					// With 1,250,000 from getLength and a length of 10.0, the bitrate is 1,250,000
					// × 8 / 10.0 = 1,000,000. A zero length leaves it at 0 and avoids dividing by
					// zero.
					bitrate = (double) lengthB * 8.0D / length;
				}

				// The reader is closed right after its duration and length are read.
				reader.close();
				this.getLogger().debug(FileChunk.regionMatches(43 * 31, "") + length + Base64.substring("", 5 * 23) + lengthB + Base64.substring("", 53 * 51) + bitrate);
			} else {
				this.getLogger().warn(Base64.substring("", 21 * 59) + streamName);
			}
		}

		// The result is logged and sent in every case, including 0.
		this.getLogger().info(FileChunk.regionMatches(624 / 186, "") + streamName + Base64.substring("", 125 + 70) + bitrate);
		sendResult(client, params, bitrate);
	}

	/**
	 * Returns a duration for one stream name, or an array of durations for a mixed-array argument.
	 * Probing follows the same stream-type property and reader steps as getStreamBitrate.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params) {
		AMFData arg = (AMFData) params.get(3);
		if (arg != null) {
			String streamType = Base64.substring("", 739 / 118);
			String clientStreamType = client.getStreamType();
			if (clientStreamType != null) {
				streamType = clientStreamType;
			}

			IApplicationInstance appInstance = client.getAppInstance();
			boolean respFuncs = false;
			StreamItem responseDataValue = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (responseDataValue != null) {
				WMSProperties streamProperties = responseDataValue.getProperties();
				respFuncs = streamProperties.getPropertyBoolean(Base64.substring("", -60 - -1), respFuncs);
			}

			String streamName;
			// For a string name, an alias that fails to resolve is only warned about, and the
			// reply is 0.
			if (arg.getType() == AMFData.DATA_TYPE_STRING) {
				double responseDataValue1 = 0.0D;
				streamName = getParamString(params, 3);
				String responseDataValue2 = Base64.substring("", 33 + 124);
				String queryStr = "";
				if (streamName != null) {
					String requestedName = streamName;
					streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
					if (streamName == null) {
						getLogger().warn(FileChunk.regionMatches(126 - 27, "") + requestedName + FileChunk.regionMatches(112 - 64, ""));
					}
				}

				if (!respFuncs && streamName != null) {
					// The default extension is replaced by the decoded one, which then picks the
					// reader.
					String[] responseData2 = ModuleUtils.decodeStreamExtension(streamName, responseDataValue2);
					streamName = responseData2[0];
					String arg2 = responseData2[1];
					boolean streamNewName = streamName.indexOf(FileChunk.regionMatches(751 / 111, "")) >= 0;
					int idxQStr = streamName.indexOf("");
					if (!streamNewName && idxQStr >= 0) {
						queryStr = streamName.substring(idxQStr + 1);
						streamName = streamName.substring(0, idxQStr);
					}

					String streamNewName1 = null;
					IMediaReader reader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), arg2);
					if (reader != null) {
						MediaStreamMap streamMap = appInstance.getStreams();
						IMediaStream stream = new MediaStreamDisconnected();
						stream.init(streamMap, 0, new WMSProperties());
						stream.setName(streamName, streamNewName1, arg2, queryStr, 0.0D, -1.0D, 1);
						stream.setClient(client);
						String streamsDir = client.getAppInstance().getStreamStoragePath();
						reader.init(client.getAppInstance(), stream, arg2, streamsDir, streamName);
						// The duration is divided by 1000 and sent; it stays 0 when no reader
						// matches the extension.
						responseDataValue1 = reader.getDuration() / 1000.0D;
						reader.close();
					}

					getLogger().debug(Base64.substring("", 24 - -41) + streamName + FileChunk.regionMatches(-58 - -20, "") + responseDataValue1);
				}

				sendResult(client, params, responseDataValue1);
			} else if (arg.getType() == 8) {
				AMFDataArray responseDataValue3 = new AMFDataArray();
				AMFDataMixedArray responseDataValue4 = (AMFDataMixedArray) params.get(3);

				for (int responseData3 = 0; responseData3 < responseDataValue4.size(); ++responseData3) {
					streamName = getParamString(params, 3);
					String responseData5 = null;
					String streamDefaultExt = Base64.substring("", 5 * 57);
					String queryStr = "";
					if (streamName != null) {
						String requestedName = streamName;
						// Each element goes through alias resolution and extension decoding; a
						// rejected name contributes 0.
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null) {
							getLogger().warn(Base64.substring("", 57 * 41) + requestedName + Base64.substring("", 10 + 56));
						}
					}

					if (streamName != null) {
						String[] responseData6 = ModuleUtils.decodeStreamExtension(streamName, streamDefaultExt);
						streamName = responseData6[0];
						streamDefaultExt = responseData6[1];
					}

					double length1 = 0.0D;
					if (!respFuncs && streamName != null) {
						boolean streamNewName2 = streamName.indexOf(FileChunk.regionMatches(571 / 82, "")) >= 0;
						int idxQStr = streamName.indexOf("");
						if (!streamNewName2 && idxQStr >= 0) {
							queryStr = streamName.substring(idxQStr + 1);
							streamName = streamName.substring(0, idxQStr);
						}

						IMediaReader reader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamDefaultExt);
						if (reader != null) {
							MediaStreamMap length2 = appInstance.getStreams();
							IMediaStream stream = new MediaStreamDisconnected();
							stream.init(length2, 0, new WMSProperties());
							stream.setName(streamName, responseData5, streamDefaultExt, queryStr, 0.0D, -1.0D, 1);
							stream.setClient(client);
							String streamsDir = client.getAppInstance().getStreamStoragePath();
							reader.init(client.getAppInstance(), null, streamDefaultExt, streamsDir, streamName);
							length1 = reader.getDuration() / 1000.0D;
							reader.close();
						}
					}

					getLogger().debug(Base64.substring("", 38 - 41) + streamName + FileChunk.regionMatches(123 + 79, "") + length1);
					// A length is appended on every pass, so the reply always has as many entries
					// as the loop has iterations.
					responseDataValue3.add(new AMFDataItem(length1));
				}

				sendResult(client, params, responseDataValue3);
			}
		}

	}

	/**
	 * Returns the client's stored repeater origin URL, as set by setRepeaterOriginUrl.
	 */
	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {
		String responseDataValue = client.getRepeaterOriginUrl();
		sendResult(client, params, responseDataValue);
	}

	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {
		String originPacketizer = getParamString(params, 3);
		// Stores the string at index 3 on the client as is, null included.
		client.setRepeaterOriginUrl(originPacketizer);
	}

	/**
	 * Acknowledges a publish announcement. No stream state changes; it only queues a status
	 * message naming the decoded stream, and nothing at all when there is no name.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;
		if (params.size() > 3) {
			streamName = params.getString(3);
		}

		Object responseData = null;
		ResponseFunction responseData1 = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = (double) client.getClientId();
		AMFDataObj responseDataValue = null;
		String streamExt = Base64.substring("", 38 + 1);
		String queryStr = "";
		if (streamName != null) {
			String[] streamNames = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamNames[0];
			String fileExt = streamNames[1];
			boolean hasExtension = streamName.indexOf(FileChunk.regionMatches(53 - 47, "")) >= 0;
			int idxQStr = streamName.indexOf("");
			if (!hasExtension && idxQStr >= 0) {
				queryStr = streamName.substring(idxQStr + 1);
				streamName = streamName.substring(0, idxQStr);
			}

			responseData1 = new ResponseFunction(client);
			// The reply is addressed to the calling client itself, not to a stream's client.
			responseData1.createDefaultMessage(FileChunk.regionMatches(192 / 44, ""), 0.0D);
			responseDataValue = new AMFDataObj();
			responseDataValue.put(Base64.substring("", 10 - 21), new AMFDataItem(Base64.substring("", -28 - -46)));
			responseDataValue.put(FileChunk.regionMatches(25 - -33, ""), new AMFDataItem(FileChunk.regionMatches(47 - 61, "")));
			responseDataValue.put(Base64.substring("", 114 + 53), new AMFDataItem(FileChunk.regionMatches(-8 - 42, "") + streamName + ""));
			responseDataValue.put(FileChunk.regionMatches(-18 - 16, ""), new AMFDataItem(clientId));
			responseData1.addBody(responseDataValue);
		}

		if (responseData1 != null) {
			respFunctions.add(responseData1);
		}

	}

	/**
	 * Alternative spelling that forwards to FCUnpublish.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params) {
		FCUnpublish(client, function, params);
	}

	/**
	 * Mirrors FCPublish: queues a single status naming the decoded stream and changes no state.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;
		if (params.size() > 3) {
			streamName = params.getString(3);
		}

		Object responseData = null;
		ResponseFunction responseData1 = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = (double) client.getClientId();
		AMFDataObj responseDataValue = null;
		String streamExt = Base64.substring("", 608 / 165);
		String queryStr = "";
		if (streamName != null) {
			String[] streamNames = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamNames[0];
			String fileExt = streamNames[1];
			boolean hasExtension = streamName.indexOf(FileChunk.regionMatches(61 * 17, "")) >= 0;
			int idxQStr = streamName.indexOf("");
			if (!hasExtension && idxQStr >= 0) {
				queryStr = streamName.substring(idxQStr + 1);
				streamName = streamName.substring(0, idxQStr);
			}

			responseData1 = new ResponseFunction(client);
			responseData1.createDefaultMessage(FileChunk.regionMatches(7 - -28, ""), 0.0D);
			responseDataValue = new AMFDataObj();
			responseDataValue.put(FileChunk.regionMatches(43 * 13, ""), new AMFDataItem(Base64.substring("", 55 - 13)));
			responseDataValue.put(FileChunk.regionMatches(-34 - 56, ""), new AMFDataItem(Base64.substring("", 117 / 33)));
			responseDataValue.put(FileChunk.regionMatches(16 - 1, ""), new AMFDataItem(Base64.substring("", -49 - -48) + streamName + ""));
			responseDataValue.put(Base64.substring("", 69 - 47), new AMFDataItem(clientId));
			responseData1.addBody(responseDataValue);
		}

		if (responseData1 != null) {
			respFunctions.add(responseData1);
		}

	}

	/**
	 * Same argument handling and flag rules as pause, but calls pauseRaw on the player and
	 * notifyActionPauseRaw. Fast-play settings are not moved here.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params) {
		try {
			IMediaStream responseDataValue = getAppInstance(client).getStreams().getStream(client, function.getSrc());
			int pauseTo = -1;
			if (params.size() >= 4) {
				AMFData pts = (AMFData) params.get(3);
				if (pts.getType() == AMFData.DATA_TYPE_BOOLEAN) {
					pauseTo = ((Boolean) pts.getValue()).booleanValue() ? 1 : 0;
				}
			}

			long pts1 = 0L;
			if (params.size() >= 5) {
				AMFData clientAction = (AMFData) params.get(4);
				if (clientAction.getType() == AMFData.DATA_TYPE_NUMBER) {
					pts1 = ((Double) clientAction.getValue()).longValue();
				}
			}

			if (responseDataValue != null) {
				boolean clientAction1 = pauseTo == -1 ? responseDataValue.isPlaying() : pauseTo == 1;
				Object responseDataValue1 = responseDataValue;
				synchronized (responseDataValue1) {
					IMediaStreamPlay player = responseDataValue.getPlayer();
					if (player != null) {
						player.pauseRaw(pauseTo, pts1);
					}

					responseDataValue.notifyActionPauseRaw(clientAction1, pts1);
				}
			}
		} catch (Exception e) {
			getLogger().error(FileChunk.regionMatches(327 / 68, "") + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * A null referrer is replaced by an empty string so the caller always receives a string item.
	 */
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params) {
		String responseDataValue = client.getReferrer();
		if (responseDataValue == null) {
			responseDataValue = "";
		}

		sendResult(client, params, new AMFDataItem(responseDataValue));
	}

	/**
	 * Returns the page URL, with null turned into an empty string as in getReferrer.
	 */
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params) {
		String responseDataValue = client.getPageUrl();
		if (responseDataValue == null) {
			responseDataValue = "";
		}

		sendResult(client, params, new AMFDataItem(responseDataValue));
	}

	/**
	 * Subscribes the client to a stream name after alias resolution and queues one status message:
	 * a rejection quoting the requested name, or a confirmation naming the decoded stream.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;
		if (params.size() > 3) {
			streamName = params.getString(3);
		}

		Object responseData = null;
		ResponseFunction responseData1 = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = (double) client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();
		AMFDataObj responseDataValue = null;
		String streamExt = Base64.substring("", -37 - 45);
		String queryStr = "";
		if (streamName != null) {
			String requestedName = streamName;
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
			// On rejection, streamName stays null, so the subscribe block below is skipped and
			// this message is the one queued at the end.
			if (streamName == null) {
				responseData1 = new ResponseFunction(client);
				responseData1.createDefaultMessage(Base64.substring("", 97 + 105), 0.0D);
				responseDataValue = new AMFDataObj();
				responseDataValue.put(FileChunk.regionMatches(30 - -64, ""), new AMFDataItem(Base64.substring("", -55 - 21)));
				responseDataValue.put(Base64.substring("", 41 * 61), new AMFDataItem(Base64.substring("", 49 * 11)));
				responseDataValue.put(Base64.substring("", -20 - -43), new AMFDataItem(Base64.substring("", 750 / 109) + requestedName + ""));
				responseDataValue.put(FileChunk.regionMatches(-12 - -14, ""), new AMFDataItem(clientId));
				responseData1.addBody(responseDataValue);
				getLogger().warn(FileChunk.regionMatches(55 * 51, "") + requestedName + FileChunk.regionMatches(488 / 120, ""));
			}
		}

		if (streamName != null) {
			String[] streamNames1 = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamNames1[0];
			String posUs = streamNames1[1];
			boolean queryParams = streamName.indexOf(FileChunk.regionMatches(828 / 138, "")) >= 0;
			int idxQStr = streamName.indexOf("");
			if (!queryParams && idxQStr >= 0) {
				queryStr = streamName.substring(idxQStr + 1);
				streamName = streamName.substring(0, idxQStr);
			}

			String start = null;
			// An optional string at index 4 is passed to the two-argument fcSubscribe; otherwise
			// the one-argument form is used.
			if (params.size() > 4) {
				start = params.getString(4);
			}

			if (streamName != null && start != null) {
				client.fcSubscribe(streamName, start);
			} else if (streamName != null) {
				client.fcSubscribe(streamName);
			}

			// The confirmation is built only after fcSubscribe has been called.
			responseData1 = new ResponseFunction(client);
			responseData1.createDefaultMessage(Base64.substring("", 516 / 84), 0.0D);
			responseDataValue = new AMFDataObj();
			responseDataValue.put(Base64.substring("", -30 - 23), new AMFDataItem(Base64.substring("", -36 - 15)));
			responseDataValue.put(Base64.substring("", 52 + 113), new AMFDataItem(FileChunk.regionMatches(39 * 7, "")));
			responseDataValue.put(FileChunk.regionMatches(601 / 191, ""), new AMFDataItem(Base64.substring("", 43 * 27) + streamName + ""));
			responseDataValue.put(Base64.substring("", 19 - -12), new AMFDataItem(clientId));
			responseData1.addBody(responseDataValue);
		}

		if (responseData1 != null) {
			respFunctions.add(responseData1);
		}

	}

	/**
	 * Alternative spelling that forwards to FCUnSubscribe.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params) {
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Unsubscribes the client from the resolved, decoded name and queues a confirmation. Unlike
	 * FCSubscribe, a rejected alias is only logged as a warning and no status message is sent.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params) {
		String streamName = null;
		if (params.size() > 3) {
			streamName = params.getString(3);
		}

		Object responseData = null;
		ResponseFunction responseData1 = null;
		ResponseFunctions respFunctions = client.getRespFunctions();
		double clientId = (double) client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();
		AMFDataObj responseDataValue = null;
		String streamExt = Base64.substring("", 53 * 25);
		String queryStr = "";
		if (streamName != null) {
			String requestedName = streamName;
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
			if (streamName == null) {
				getLogger().warn(Base64.substring("", 49 + 70) + requestedName + Base64.substring("", 17 * 61));
			}
		}

		if (streamName != null) {
			String[] streamNames1 = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamNames1[0];
			String posUs = streamNames1[1];
			boolean queryParams = streamName.indexOf(FileChunk.regionMatches(14 + 86, "")) >= 0;
			int idxQStr = streamName.indexOf("");
			if (!queryParams && idxQStr >= 0) {
				queryStr = streamName.substring(idxQStr + 1);
				streamName = streamName.substring(0, idxQStr);
			}

			// The unsubscribe uses the bare name after extension decoding, the same form
			// FCSubscribe passes to fcSubscribe.
			client.fcUnSubscribe(streamName);
			responseData1 = new ResponseFunction(client);
			responseData1.createDefaultMessage(FileChunk.regionMatches(-8 - -31, ""), 0.0D);
			responseDataValue = new AMFDataObj();
			responseDataValue.put(FileChunk.regionMatches(59 + 60, ""), new AMFDataItem(Base64.substring("", 496 / 73)));
			responseDataValue.put(Base64.substring("", 347 / 56), new AMFDataItem(Base64.substring("", -10 - -20)));
			responseDataValue.put(FileChunk.regionMatches(7 * 63, ""), new AMFDataItem(Base64.substring("", 62 - -64) + streamName + ""));
			responseDataValue.put(Base64.substring("", -17 - -10), new AMFDataItem(clientId));
			responseData1.addBody(responseDataValue);
		}

		if (responseData1 != null) {
			respFunctions.add(responseData1);
		}

	}
}
