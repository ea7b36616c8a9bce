package com.htc.xps.pomelo.common;

/** Header values that tell the log and policy servers what a packet is and where it comes from. */
public class PacketCommon {
    public enum ParamPacketSource {
        PKT_SOURCE_HANDSET("handset");

        private final String mCode;

        ParamPacketSource(String code) {
            mCode = code;
        }

        public String getCode() {
            return mCode;
        }
    }

    public enum ParamPacketType {
        HANDSET_LOG_PKT("HandsetLogPKT"),
        HANDSET_POLICY_REQUEST_PKT("HandsetPolicyRequestPKT"),
        HANDSET_POLICY_ACKNOWLEDGE_PKT("HandsetPolicyAcknowledgePKT");

        private final String mCode;

        ParamPacketType(String code) {
            mCode = code;
        }

        public String getCode() {
            return mCode;
        }
    }
}
