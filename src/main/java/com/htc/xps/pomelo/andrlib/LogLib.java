/*
 * Sends protobuf-encoded handset packets to the log and policy servers by HTTP POST, with host
 * names read from a PomeloConfig that the constructor builds. sendLogEnvelope posts a
 * HandsetLogPKT to the log host. getLogPolicy posts a policy request to the policy host plus
 * "/Req" and decodes the reply with Wire. sendPolicyAck posts an acknowledgement to the policy
 * host plus "/Ack". Each call validates its packet first, returning -3 when validation fails, and
 * tags the request with packetSource and packetType headers. After a request is sent, each call
 * stores its byte counts in the traffic fields.
 */
package com.htc.xps.pomelo.andrlib;

import android.content.Context;
import android.util.Log;

import com.htc.studio.pomelo.clientlib.PomeloConfig;
import com.htc.studio.software.BDILogger.Loglib.HttpSender;
import com.htc.xps.pomelo.common.PacketCommon;
import com.htc.xps.pomelo.log.DeviceInfo;
import com.htc.xps.pomelo.log.HandsetLogPKT;
import com.htc.xps.pomelo.log.HandsetPolicyAcknowledgePKT;
import com.htc.xps.pomelo.log.HandsetPolicyRequestPKT;
import com.htc.xps.pomelo.log.HandsetPolicyResponsePKT;
import com.squareup.wire.Wire;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class LogLib {
	private boolean debug = true;
	public static final String TAG = "Pomelo";
	/**
	 * Codes 200 and 404 match HTTP statuses, while the negative codes are produced locally. The
	 * public methods return a plain int, so callers compare the result against getValue().
	 */
	public enum SendResult {
		SUCCESS(200),
		NOTFOUND(404),
		CONNECTFAILED(-1),
		INNEREXCEPTION(-2),
		INVALIDPARAM(-3);
		private int value;
		private SendResult(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
	}
	
	// for HTTP Request
	private String policyReqUrl = null;
	/**
	 * Filled lazily on the first sendPolicyAck and reused by later calls; policyReqUrl works the
	 * same way for getLogPolicy.
	 */
	private String policyAckUrl = null;
	/**
	 * Milliseconds handed to every HttpSender built after this is set, so a setTimeout call
	 * affects only later requests.
	 */
	private int timeout = 30000;
	PomeloConfig pomeloConfig;

	private static final String PATH_POLICY_REQ = "/Req";
	private static final String PATH_ACK = "/Ack";

	// for traffic usage
	private int totalUploadSize = 0;
	/**
	 * Both traffic fields are overwritten, not added to, by each sent request, so they describe
	 * only the most recent one.
	 */
	private int totalDownloadSize = 0;

	public boolean isDebugMode() {
		return this.debug;
	}
	public int getTotalUploadSize() {
		return this.totalUploadSize;
	}
	public int getTotalDownloadSize() {
		return this.totalDownloadSize;
	}

	public String getServerHost() {
		return pomeloConfig.getLogServerHost();
	}
	
    public String getPolicyServerHost() {
		return pomeloConfig.getPolicyServerHost();
	}

    public int getTimeout() {
		return this.timeout;
	}
	
	public void setTimeout(int timeoutMsec) {
		this.timeout = timeoutMsec;
	}

	/**
	 * pomeloConfig must be assigned here because every host getter and both PomeloMax methods
	 * dereference it.
	 */
	public LogLib(Context context, boolean isDebug, boolean isEngineerROM) {
		this.debug = isDebug;
		Log.d(TAG, "LogLib params context = " + context + "\tisDebug = " + isDebug + "\tisEngineerROM = " + isEngineerROM);
		pomeloConfig = new PomeloConfig(context, isEngineerROM);
		if (this.debug) {
			showAllocateMemory(TAG);
		}
	}
	
    /**
     * Send log envelope to Pomelo Server via HTTP/S
     * @param envelope
     * @return success or error code
     */
	public int sendLogEnvelope(HandsetLogPKT envelope) {
		if (null != envelope && this.debug) {
			Log.d(TAG, "sendLogEnvelope start HandsetLogPKT version = " + envelope.version 
					+ "\tdevice_info = " + envelope.device_info 
					+ "\tlookup = " + envelope.lookup 
					+ "\tcheck_sum = " + envelope.check_sum );
		}

		int errorCode;
		// The overload is picked by the static type HandsetLogPKT; it is the only validator that
		// inspects packet fields.
		if (this.validateEnvelope(envelope)) {
			Log.d(TAG, "sendLogEnvelope envelope valid");
			HttpSender connector = new HttpSender(this.getServerHost(), this.timeout);
			connector.D = this.debug;
			Header[] headers = { 
			         new BasicHeader("packetSource", PacketCommon.ParamPacketSource.PKT_SOURCE_HANDSET.getCode()),
			         new BasicHeader("packetType", PacketCommon.ParamPacketType.HANDSET_LOG_PKT.getCode()) };
			HttpSender.HttpSenderResult rspn = null;
			// the last argument is true unless the PomeloMax log server is in use
			Boolean usePomeloMaxLogServer = this.getIsUsePomeloMaxLogServer();
			// The third argument is the negation of the PomeloMax setting, so true is passed when
			// that server is not in use.
			rspn = connector.connectByPost(
					envelope.toByteArray(),headers,!usePomeloMaxLogServer);  
			this.totalUploadSize = rspn.uploadedSize;
			this.totalDownloadSize = rspn.downloadedSize;
			
			if (this.debug) {
				showAllocateMemory(TAG);
			}
			
			// The raw HTTP status is returned, so any code the server sends, not only SUCCESS or
			// NOTFOUND, can reach the caller.
			errorCode = rspn.statusCode;
		} else {
			errorCode = SendResult.INVALIDPARAM.getValue();
			if (this.debug) {
				showAllocateMemory(TAG);
			}
		}
		return errorCode;
	}

	private boolean validateEnvelope(HandsetLogPKT env) {
		boolean valid = false;
		if (null == this.getServerHost()) {
			Log.d(TAG, "validateEnvelope serverHost is null.");
		} else if (null == env) {
			Log.d(TAG, "validateEnvelope HandsetLogPKT is null.");
		} else if (null == env.device_info) {
			Log.d(TAG, "validateEnvelope HandsetLogPKT.DeviceInfo is null.");
		} else if ("".equals("" + env.device_info.region)) {
			Log.d(TAG, "validateEnvelope HandsetLogPKT.Region is empty.");
		} else if ("".equals("" + env.version)) {
			Log.d(TAG, "validateEnvelope HandsetLogPKT.Version is empty.");
		} else {
			DeviceInfo di = env.device_info;
			// Any single null field among these ten makes the packet invalid.
			if (null == di.cid || null == di.city || null == di.device_id
					|| null == di.device_SN || null == di.model_id
					|| null == di.privacy_statement_version
					|| null == di.region || null == di.rom_version
					|| null == di.sense_version || null == di.time_zone) {
				Log.d(TAG, "validateEnvelope At least one field in header is empty.");
			} else {
				valid = true;
			}
		}
		return valid;
	}

    /**
     * Get log policy via HTTP/S
     * 
     * @param env
     * @return policy data
     */
	public PolicyResponse getLogPolicy(HandsetPolicyRequestPKT env) {
		if (this.debug) {
			Log.d(TAG, "getLogPolicy start HandsetPolicyRequestPKT = " + env);
		}
		
		PolicyResponse policyResponseObj = new PolicyResponse();
		// Both branches below replace this default, either with the HTTP result or with
		// INVALIDPARAM.
		policyResponseObj.statusCode = SendResult.CONNECTFAILED.getValue();
		policyResponseObj.policyResponse = null;

		// check input
		if (null == policyReqUrl) {
			policyReqUrl = this.getPolicyServerHost();
		}
		// append the request path unless the url already contains it
		if (null != policyReqUrl && policyReqUrl.indexOf(PATH_POLICY_REQ) <= 0) {
			policyReqUrl = this.insertUrlString(this.getPolicyServerHost(), PATH_POLICY_REQ);
		}
		
		// send POST
		if (this.validateEnvelope(env)) {
			HttpSender connector = new HttpSender(policyReqUrl, this.timeout);
			connector.D = this.debug;
			Header[] headers = { 
			         new BasicHeader("packetSource", PacketCommon.ParamPacketSource.PKT_SOURCE_HANDSET.getCode()),
			         new BasicHeader("packetType", PacketCommon.ParamPacketType.HANDSET_POLICY_REQUEST_PKT.getCode()) };

			// Unlike sendLogEnvelope, this uses the two-argument connectByPost.
			HttpSender.HttpSenderResult rspn = connector.connectByPost(env.toByteArray(), headers);
			
            // parse result
            policyResponseObj.statusCode = rspn.statusCode;
			try {
				// Only status 200 is decoded. Any other status, such as 404, is reported as
				// INNEREXCEPTION (-2), so the caller does not see the HTTP code.
				if (rspn.statusCode == SendResult.SUCCESS.getValue()) {
					Wire wire = new Wire();
					policyResponseObj.policyResponse = wire.parseFrom(
							rspn.resultBytes, HandsetPolicyResponsePKT.class);
					if (this.debug) {
						Log.d(TAG, "getLogPolicy SUCCESS response.policyResponse = " + policyResponseObj.policyResponse);
					}
				} else {
					// non-success HTTP status
					policyResponseObj.statusCode = SendResult.INNEREXCEPTION.getValue();
					policyResponseObj.policyResponse = null;
					Log.d(TAG, "getLogPolicy fail http return null");
				}
			} catch (Exception exception) {
				policyResponseObj.statusCode = SendResult.INNEREXCEPTION.getValue();
				policyResponseObj.policyResponse = null;
				Log.d(TAG, "getLogPolicy LogLib inner exception:" + exception.getMessage());
			} finally {
				// Running in finally records the traffic even when Wire parsing throws.
				this.totalUploadSize = rspn.uploadedSize;
				this.totalDownloadSize = rspn.downloadedSize;
			}
		} else {
	        // invalid envelope
			policyResponseObj.statusCode = SendResult.INVALIDPARAM.getValue();
			Log.d(TAG, "getLogPolicy LogLib invalid parameter");
		}
		// generate result
		if (this.debug) {
			showAllocateMemory(TAG);
		}

		return policyResponseObj;
	}

	/**
	 * Only checks that a policy host is configured; the packet itself is not inspected.
	 */
	private boolean validateEnvelope(HandsetPolicyRequestPKT env) {
		boolean valid = false;
		if (null == this.getPolicyServerHost()) {
			valid = false;
			Log.d(TAG, "validateEnvelope policyServerHost is null.");
		} else {
			valid = true;
		}
		return valid;
	}

    /**
     * Send policy acknowledgement to Pomelo Server via HTTP/S
     * @param ackPacket
     * @return success or error code
     */
	public int sendPolicyAck(HandsetPolicyAcknowledgePKT ackPacket) {
		if (this.debug) {
			Log.d(TAG, "sendPolicyAck start HandsetPolicyAcknowledgePKT = " + ackPacket);
		}
		
		// check input
		if (null == this.policyAckUrl) {
			this.policyAckUrl = this.getPolicyServerHost();
		}
		// append the acknowledge path unless the url already contains it
		if (null != this.policyAckUrl && this.policyAckUrl.indexOf(PATH_ACK) <= 0) {
			this.policyAckUrl = this.insertUrlString(this.getPolicyServerHost(), PATH_ACK);
		}
		
		int errorCode = SendResult.CONNECTFAILED.getValue();

		if (this.validateEnvelope(ackPacket)) {
			Log.d(TAG, "sendPolicyAck Packet valid");

			HttpSender connector = new HttpSender(policyAckUrl, this.timeout);
			connector.D = this.debug;
			Header[] headers = {
					new BasicHeader("packetSource", PacketCommon.ParamPacketSource.PKT_SOURCE_HANDSET.getCode()),
					new BasicHeader("packetType", PacketCommon.ParamPacketType.HANDSET_POLICY_ACKNOWLEDGE_PKT.getCode()) };

			HttpSender.HttpSenderResult rspn = connector.connectByPost(ackPacket.toByteArray(), headers);
			this.totalUploadSize = rspn.uploadedSize;
			this.totalDownloadSize = rspn.downloadedSize;
			errorCode = rspn.statusCode;

			Log.d(TAG, "sendPolicyAck done statusCode = " + errorCode);
		} else {
			Log.d(TAG, "sendPolicyAck Packet NOT valid");
			// return -3 (invalid parameter)
			errorCode = SendResult.INVALIDPARAM.getValue();
		}
		
		if (this.debug) {
			showAllocateMemory(TAG);
		}
		return errorCode;
	}

	private boolean validateEnvelope(HandsetPolicyAcknowledgePKT ackPacket) {
		boolean valid = false;
		if (null == this.getPolicyServerHost()) {
			valid = false;
			Log.d(TAG, "validateEnvelope policyServerHost is null.");
		} else {
			valid = true;
		}

		return valid;
	}

	private String insertUrlString(String baseUrl, String element) {
		URI uri = null;
		// URI.create throws IllegalArgumentException on a malformed base, and that exception is
		// not caught here.
		uri = URI.create(baseUrl);
		URI newUri = null;
		try {
			newUri = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath() + element, uri.getQuery(), uri.getFragment());
		} catch (URISyntaxException e) {
			Log.d(TAG, "insertUrlString URISyntaxException: "
					+ e.getMessage());
		}

		// Stays empty when the URI cannot be rebuilt, so the caller then posts to an empty URL.
		String url = "";
		if (null != newUri) {
			url = newUri.toString();
		}

		return url;
	}

	public static void showAllocateMemory(String tag) {
		long max = 0;
		long total = 0;
		long free = 0;
		Runtime lRuntime = Runtime.getRuntime();
		max = lRuntime.maxMemory();
		total = lRuntime.totalMemory();
		free = lRuntime.freeMemory();
		// The memory in use is the heap already claimed from the system minus its unused part. For
		// example, a total of 64 MB with 20 MB free logs 44 MB occupied.
		long occupied = total - free;

		Log.d(TAG, tag + " max: " + max + ", total: " + total + ", free:"
				+ free + ", occupied:" + occupied);
	}

	/**
	 * Returns a boxed Boolean, which sendLogEnvelope unboxes when it negates it.
	 */
	public Boolean getIsUsePomeloMaxLogServer() {
	    return this.pomeloConfig.getIsUsePomeloMaxLogServer();
	}

    public void setDefaultUsePomeloMax(Boolean usePomeloMax) {
    	this.pomeloConfig.setDefaultUsePomeloMax(usePomeloMax);
    }

    /**
     * After getLogPolicy, statusCode is 200, -2 or -3. policyResponse is set only when the status
     * is 200 and decoding succeeds.
     */
    public static class PolicyResponse {
		public int statusCode;
		public HandsetPolicyResponsePKT policyResponse;
	}

	public static class UpdateResponse {
		public int statusCode;
		public String logServer;
		public String policyServer;
		public long refreshInterval;
		public String rawData;
	}

}
