package com.htc.studio.software.BDILogger.Loglib;

/** Header values that tell the log server what a packet is and where it comes from. */
class PacketCommon {
    enum ParamPacketSource {
        PKT_SOURCE_HANDSET("handset");

        private final String mCode;

        ParamPacketSource(String code) {
            mCode = code;
        }

        String getCode() {
            return mCode;
        }
    }

    enum ParamPacketType {
        HANDSET_LOG_PKT("HandsetLogPKT");

        private final String mCode;

        ParamPacketType(String code) {
            mCode = code;
        }

        String getCode() {
            return mCode;
        }
    }
}
