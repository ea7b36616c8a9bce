/*
 * Holds an OpenCL platform id, device id and device type, exposed as an immutable map entry whose
 * key is the platform id and whose value is the device id.
 */
package com.htc.computing;

import java.util.Map;

public class DeviceInfo implements Map.Entry<Long, Long> {
    private final long mPlatformId;
    private final long mDeviceId;
    private final long mDeviceType;

    public DeviceInfo(long platformId, long deviceId, long deviceType) {
        mPlatformId = platformId;
        mDeviceId = deviceId;
        mDeviceType = deviceType;
    }

    @Override
    public Long getKey() {
        return getPlatformId();
    }

    @Override
    public Long getValue() {
        return getDeviceId();
    }

    @Override
    public Long setValue(Long object) {
        // Entries cannot change, so setValue throws on every call.
        throw new UnsupportedOperationException("Not support");
    }

    public long getPlatformId() {
        return mPlatformId;
    }

    public long getDeviceId() {
        return mDeviceId;
    }

    public long getDeviceType() {
        return mDeviceType;
    }
}
