/*
 * Tracks whether a wired headset or a Bluetooth audio device is connected. The wired state comes
 * from the first line of two sysfs switch files. The Bluetooth state comes from AudioManager and,
 * for car kits, from the A2DP sink list. startMonitor records the current states and registers a
 * receiver for plug and Bluetooth broadcasts. The receiver recomputes a state and calls the
 * listener only when it differs from the stored one, and stopMonitor unregisters that receiver.
 */
package com.htc.album;

import android.bluetooth.sink.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Set;

public class HeadSetHelper {
    private MonitorHeadSetStatus mListener = null;
    private HeadSetReceiver mIntentReceiver = null;
    /**
     * These hold the last wired and Bluetooth states seen. startMonitor and the receiver write
     * them, and fresh readings are compared against them so only transitions reach the listener.
     */
    private boolean mH2WStatus;
    private boolean mA2DPStatus;
    
    private static final String HEADSET_STATE_PATH = "/sys/class/switch/h2w/state";
    private static final String HEADSET_NAME_PATH = "/sys/class/switch/h2w/name";
    private static final String TAG = "HeadSethelper";
    private static String getHeadsetName(){
        return readLine(HEADSET_NAME_PATH);
    }
    
    private static String getHeadsetState(){
        return readLine(HEADSET_STATE_PATH);
    }

    /**
     * Returns the file's first line without its terminator, or null when the file is absent, empty
     * or an IOException occurs. All three streams are closed in reverse order of opening, each in
     * its own try so one failed close does not skip the rest.
     */
    private static String readLine(String path){
        File devicefile = new File(path);
        if(!devicefile.exists()) return null;
        FileInputStream fis=null;
        InputStreamReader reader=null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(devicefile.getAbsolutePath());
            reader = new InputStreamReader(fis);
            br = new BufferedReader(reader);
            return br.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            if (br != null){
                try {
                    br.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (reader != null){
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fis != null){
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    
    /**
     * Returns false for a null context; otherwise reports whether AudioManager says A2DP audio
     * routing is on.
     */
    public static boolean isBTHeadsetPlugged(Context context)
    {
        if(context != null)
        {
            AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            return mAudioManager.isBluetoothA2dpOn();
        }
        return false;
    }
    /**
     * The sink list is only queried when A2DP is on. Returns true at the first connected sink in
     * an accepted state whose device class matches the given value, and false otherwise.
     */
    public static boolean isBTHeadsetCarkit(Context context){
    	boolean isCarkit = false;
        if(isBTHeadsetPlugged(context))
        {
        	BluetoothA2dp a2d = new BluetoothA2dp(context); 
        	Set<BluetoothDevice> localDevices; 
        
		    localDevices = a2d.getConnectedSinks(); //get devices which is connected	
		    for (BluetoothDevice device : localDevices) { 
		   		int sinkState = a2d.getSinkState(device);
		   		// sink connected (2) or playing (4)
		   		if (true == (sinkState == 2
		   				|| sinkState == 4)) {
		   				if (true == device.getBluetoothClass().doesClassMatch(11)) {		   			
		   					return true;		 		   							   			
		   				}
		   		}
			  }
		   
		}
        return isCarkit;
    }
    /**
     * Requires a non-empty name equal to "headset" or "h2w" (trimmed, any case) and a numeric
     * state. A missing state file yields parseInt(null), which throws and gives false.
     */
    public static boolean isHeadsetPlugged(){
        String hname = getHeadsetName();
        boolean plugged = false;
        if (null == hname || hname.length() == 0) return plugged;
        int  istate;
        try {
            istate = Integer.parseInt(getHeadsetState());
        } catch (NumberFormatException e) {
            return plugged;
        } catch (Exception e) {
            return plugged;
        }
        // The binary-string tests amount to requiring one of the two lowest bits to be set: state
        // 1 gives "1" and 2 gives "10", both plugged, while 4 gives "100" and is not.
        String bstate = Integer.toBinaryString(istate);
        if(hname.trim().equalsIgnoreCase("headset") || hname.trim().equalsIgnoreCase("h2w")){
            if (istate == 0){
                plugged = false;
            }else{
                int len=bstate.length();
                if(len ==1 && bstate.equals("1")){
                    Log.i(TAG,"Headset 1:"+istate+", "+bstate);
                    plugged = true;
                }else if(len>=2 && (bstate.endsWith("01") || bstate.endsWith("10") || bstate.endsWith("11"))){
                    Log.i(TAG,"Headset 2:"+istate+", "+bstate);
                    plugged = true;
                }else{
                    Log.i(TAG,"Headset false:"+hname+","+istate+","+bstate);
                    plugged = false;
                }
            }
        }
        return plugged;
    }

    interface MonitorHeadSetStatus{
        public void headSetStatusChanged(boolean status);
        public void A2DPStatusChanged(boolean status);
    }
    
    /**
     * Snapshots are taken before registering so the first broadcast is compared against the
     * current hardware. A repeated call keeps the existing receiver but still replaces the
     * listener and both snapshots.
     */
    public void startMonitor(Context context,MonitorHeadSetStatus listener){
        mH2WStatus = isHeadsetPlugged();
        mA2DPStatus = isBTHeadsetPlugged(context);
        mListener = listener;
        if (null == mIntentReceiver){
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction("android.bluetooth.headset.action.STATE_CHANGED");
            filter.addAction("android.intent.action.ACTION_A2DP_PLUG");
            
            mIntentReceiver = new HeadSetReceiver();
            context.registerReceiver(mIntentReceiver, filter);
        }else{
            Log.e(TAG,"someone called this twice?",new Exception());
        }
    }
    
    /**
     * Clearing the field lets a later startMonitor register afresh; the listener reference is
     * kept.
     */
    public void stopMonitor(Context context){
        if (null != mIntentReceiver){
            context.unregisterReceiver(mIntentReceiver);
        }
        mIntentReceiver = null;
    }
    
    class HeadSetReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            boolean status = false;
            if (action!=null && action.equals(Intent.ACTION_HEADSET_PLUG)){
                status = isHeadsetPlugged();
                if (mH2WStatus != status){
                    mH2WStatus = status;
                    if (mListener!=null){
                        mListener.headSetStatusChanged(mH2WStatus);
                    }
                }
            }
            else if (action!=null && action.equals("android.intent.action.ACTION_A2DP_PLUG")){
                status = false;
                String name=intent.getStringExtra("name");
                // Broadcasts of this action whose name extra is anything other than "A2DP" are
                // ignored.
                if("A2DP".equals(name))
                {
                    status = isBTHeadsetPlugged(context);
                    if (mA2DPStatus != status){
                        mA2DPStatus = status;
                        if (mListener!=null){
                            mListener.A2DPStatusChanged(mA2DPStatus);
                        }
                    }
                }
            }
            else if (action!=null && action.equals("android.bluetooth.headset.action.STATE_CHANGED")){
                // -1: error, 0: disconnected, 1: connecting, 2: connected
                int state = intent.getIntExtra("android.bluetooth.headset.extra.STATE",
                        -1);
                // This AudioManager reading survives only when the extra holds a value outside -1
                // to 2; otherwise the switch overrides it.
                status = isBTHeadsetPlugged(context);
                switch (state) {
                case -1:
                case 0:
                    status = false;
                    break;
                case 1:
                case 2:
                    status = true;
                }
                if (mA2DPStatus != status){
                    mA2DPStatus = status;
                    if (mListener!=null){
                        mListener.A2DPStatusChanged(mA2DPStatus);
                    }
                }
                
            }
        }
        
    }
}
