// Stand-in for the removed platform A2DP sink API (android.bluetooth.BluetoothA2dp(Context) with getConnectedSinks/getSinkState): this host has no Bluetooth sink connected.
package android.bluetooth.sink;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class BluetoothA2dp {
    public BluetoothA2dp(Context context) {
    }

    /** The sinks connected now: none on this host. */
    public Set<BluetoothDevice> getConnectedSinks() {
        return new HashSet<BluetoothDevice>();
    }

    /** A sink's state (2 connected, 4 playing): every device is disconnected on this host. */
    public int getSinkState(BluetoothDevice device) {
        return BluetoothProfile.STATE_DISCONNECTED;
    }
}
