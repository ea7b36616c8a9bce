/*
 * Sends handset log packets to a fixed log server by HTTP POST and fetches a per-app logger policy
 * from a policy server by HTTP GET, both through HttpSender with one shared timeout value.
 * sendLogEnvelope checks the packet with validateEnvelope first and returns either the status code
 * from HttpSender or a negative SendResult value, while getLoggerPolicy parses the JSON reply into
 * a PolicyResponse. Each request that reaches HttpSender overwrites the public totalUploadSize and
 * totalDownloadSize fields, so they hold the byte counts of the latest request, not a running sum.
 */
package com.htc.studio.software.BDILogger.Loglib;

import com.htc.xps.pomelo.log.HandsetLogPKT;
import com.htc.studio.software.BDILogger.Log;
import com.htc.xps.pomelo.common.PacketCommon;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class LogLib {
    private static final String LOG_SERVER_HOST = "https://logs.example:443";
    private static final String POLICY_SERVER_HOST = "http://policy.example:7000/api/appstatusdetail";

    private String getServerHost() {
        return LOG_SERVER_HOST;
    }

    private String getPolicyServerHost() {
        return POLICY_SERVER_HOST;
    }

    private int timeout = 30000;
    public  int totalDownloadSize = 0;
    public  int totalUploadSize = 0;

    /**
     * Codes for sendLogEnvelope: positive values match HTTP statuses and negative ones mark local
     * failures. Of these, sendLogEnvelope itself only produces INVALIDPARAM; any other returned
     * value comes straight from HttpSender's status code.
     */
    public enum SendResult {
        SUCCESS(200),
        NOTFOUND(404),
        CONNECTFAILED(-1),
        INNEREXCEPTION(-2),
        INVALIDPARAM(-3);;

        private int value;
        SendResult(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Result of getLoggerPolicy. policyStatusCode stays null when the HTTP request fails or the
     * JSON has no "status", so isUpdateToDate and hasError should only be called after a status
     * was parsed.
     */
    public static class PolicyResponse{
        public static final String POLICY_STATUS_UP_TO_DATE = "UP_TO_DATE";
        public static final String POLICY_STATUS_UPDATE_FOUND = "UPDATE_FOUND";
        public static final String POLICY_STATUS_NOT_FOUND = "NOT_FOUND";

        public int HttpStatusCode;
        public String policyStatusCode;
        public String policyVersion;
        /**
         * Logging stays enabled unless the policy's settings.log_enabled is exactly the string
         * "false".
         */
        public boolean policyEnableLogger = true;

        public boolean isUpdateToDate(){
            return policyStatusCode.equals(POLICY_STATUS_UP_TO_DATE);
        }
        /**
         * Any status other than the three known ones counts as an error, and the match is
         * case-sensitive: "NOT_FOUND" gives false, while "not_found" gives true.
         */
        public boolean hasError(){
            return !(policyStatusCode.equals(POLICY_STATUS_UPDATE_FOUND)
                    || policyStatusCode.equals(POLICY_STATUS_UP_TO_DATE)
                    || policyStatusCode.equals(POLICY_STATUS_NOT_FOUND));
        }
    }

    /**
     * Returns the POST's status code (200 on success) or -3 when validation fails. The null check
     * is needed because the debug line reads the envelope's fields.
     */
    public int sendLogEnvelope(HandsetLogPKT envelope) {
    	if( envelope != null ){
            Log.vDebug("[Loglib] sendLogEnvelope start HandsetLogPKT version="+envelope.version+", device_info="+envelope.device_info
                    +", lookup="+envelope.lookup+", check_sum="+envelope.check_sum);
        }

        int loglibResultCode;
        if (validateEnvelope(envelope)) {
            Log.vDebug("[Loglib] sendLogEnvelope envelope valid");
            HttpSender conn = new HttpSender(getServerHost(), timeout);

            // Headers tell the log server the packet's source and type; the body is the envelope's
            // serialized bytes.
            Header[] headers = new Header[]{
                    new BasicHeader("packetSource", PacketCommon.ParamPacketSource.PKT_SOURCE_HANDSET.getCode()),
                    new BasicHeader("packetType", PacketCommon.ParamPacketType.HANDSET_LOG_PKT.getCode()),
            };
            HttpSender.HttpSenderResult result = conn.connectByPost(envelope.toByteArray(), headers, true);

            totalUploadSize = result.uploadedSize;
            totalDownloadSize = result.downloadedSize;

            loglibResultCode = result.statusCode;

        } else {
            Log.vDebug("[Loglib] sendLogEnvelope envelope invalid");
            loglibResultCode = SendResult.INVALIDPARAM.getValue();
        }

        return loglibResultCode;
    }

    /**
     * Checks run in order (host, envelope, device_info); the first failure is logged and the
     * method returns false.
     */
    private boolean validateEnvelope(HandsetLogPKT env){
        boolean isValid = false;

        if (getServerHost() == null) {
            Log.vDebug("[Loglib] validateEnvelope serverHost is null.");
        }
        else if (env == null) {
            Log.vDebug("[Loglib] validateEnvelope HandsetLogPKT is null.");
        }
        else if( env.device_info == null ){
            Log.vDebug("[Loglib] validateEnvelope HandsetLogPKT.DeviceInfo is null.");
        }
        else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * The response ends in one of three states: HTTP failure (only HttpStatusCode set), unknown
     * status (status set, version null), or a full parse.
     */
    public PolicyResponse getLoggerPolicy(String appId, String category, String version){
        Log.vDebug("[Loglib] getLoggerPolicy, appId="+appId+", cate="+category+", ver="+version);
        PolicyResponse response = new PolicyResponse();

        // For example, appId "a1", category "c" and version "2" give POLICY_SERVER_HOST followed
        // by "?category=c&app=a1&version=2".
        String hostAndParameter =
                getPolicyServerHost()
                        + "?category=" + category
                        + "&app=" + appId
                        + "&version=" + version;

        HttpSender conn = new HttpSender(hostAndParameter, timeout);
        HttpSender.HttpSenderResult result = conn.connectByGet(null);

        totalUploadSize = result.uploadedSize;
        totalDownloadSize = result.downloadedSize;

        response.HttpStatusCode = result.statusCode;
        // On any status other than 200 the method returns early, leaving policyStatusCode null.
        if (result.statusCode != SendResult.SUCCESS.getValue()) {
            Log.eDebug("[LogLib] getLoggerPolicy() get policy httpGet fail!!! statusCode="+result.statusCode);
            return response;
        }

        // Decoded with the platform's default charset.
        String jsonStr = new String(result.resultBytes);

        try {
            JSONObject policyReader = new JSONObject(jsonStr);
            response.policyStatusCode = policyReader.getString("status");

            if( response.hasError() ) {
                Log.eDebug("[LogLib] getLoggerPolicy, Parsing policy status ERROR. Please check the appId and category is on policy server. policy status="+response.policyStatusCode+", appId="+appId+", cate="+category+", ver="+version);
                Log.eDebug("[LogLib] getLoggerPolicy, policy json string="+jsonStr);
                return response;
            }

            // Read only once the status is known. A missing "version" or "settings" key throws
            // JSONException, which keeps the fields set so far.
            response.policyVersion = policyReader.getString("version");

            JSONObject settings = policyReader.getJSONObject("settings");
            if( settings.getString("log_enabled").equals("false")){
                response.policyEnableLogger = false;
            }
        }
        catch( JSONException e ){
            // Parse errors are only logged; the partly filled response is still returned.
            Log.eDebug("[LogLib] getLoggerPolicy, parse policy JSON string error. Error Message:"+e.getMessage());
        }

        Log.vDebug("[LogLib] getLoggerPolicy, response: HttpStatusCode="+response.HttpStatusCode
                +", policyStatusCode="+response.policyStatusCode
                +", policyVersion="+response.policyVersion
                +", policyEnableLogger="+response.policyEnableLogger);

        return response;
    }
}
