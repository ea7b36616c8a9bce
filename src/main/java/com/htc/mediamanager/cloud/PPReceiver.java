/*
 * Listens for user-state and link-state broadcasts from the photo platform and reflects them in
 * the saved enabled-services bitmask, the shared login flag in PPStateHelper, and cloud sync. A
 * user-state change does three things in order: on UNLINKED it ORs every mappable source bit into
 * the mask, it always reports the state, and then it sets the login flag true on LINKED or false
 * on UNLINKED. A link-state change starts a full cloud DB sync on LINKED, or on UNLINKED ORs the
 * single bit for that source into the mask. The static converters turn raw codes into log text and
 * into mask bits.
 */
package com.htc.mediamanager.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.cloud.utils.CloudPrefUtils;
import com.htc.mediamanager.retriever.utils.BIHelper;

public class PPReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null) {
            LOG.W("PPReceiver", "Intent is null !");
        } else {
            String action = intent.getAction();
            if(action == null) {
                LOG.W("PPReceiver", "intent action is null !");
            } else {
                // Missing extras default to -1 (UNKNOWN) and 9 (PHOTO_PLATFORM). Source 9 maps to
                // no mask bit, so an unlinked event without a source type leaves the mask
                // unchanged.
                int nLinkState = intent.getIntExtra("extra_state", -1);
                int nSourceType = intent.getIntExtra("extra_source_type", 9);
                // The mask is read before branching, and each branch only ORs bits into it, so no
                // path here clears a bit.
                int enabledServices = CloudPrefUtils.retreiveEnabledServices(context);
                if(action.equals("com.drarevio.mercury.action.USER_STATE_CHANGE")) {
                    LOG.D("PPReceiver", "[onReceive] user state: " + convertPPLinkStateToString(nLinkState));
                    // State 3 is UNLINKED. 0x1e is 2|4|8|16, which is every value
                    // convertPPSourceTypeToMMDefinition can return.
                    if(nLinkState == 3) {
                        // Dropbox, Facebook, Flickr and Google Drive bits
                        enabledServices |= 0x1e;
                        CloudPrefUtils.saveEnabledServices(context, enabledServices, false);
                        LOG.D("PPReceiver", "[onReceive] enabledServices: " + enabledServices);
                    }
                    // This runs for every user state, including UNKNOWN, and before the login flag
                    // changes.
                    BIHelper.upload_userAccountInfo(context.getApplicationContext(), nLinkState);
                    // Only LINKED and UNLINKED change the cached flag. States such as LINKING or
                    // ACCESS_TOKEN_EXPIRED leave it as it was.
                    if(nLinkState == 1) {
                        PPStateHelper.getInstance().setPPState(true);
                    } else if(nLinkState == 3) {
                        PPStateHelper.getInstance().setPPState(false);
                    }
                } else if(action.equals("com.drarevio.mercury.action.LINK_STATE_CHANGE")) {
                    LOG.D("PPReceiver", "[onReceive] link state: " + convertPPLinkStateToString(nLinkState));
                    LOG.D("PPReceiver", "[onReceive] link type: " + convertPPSourceTypeToString(nSourceType));
                    if(nLinkState == 1) {
                        PPClientWrapper.doTriggerForceSyncCloudDB(context);
                    } else if(nLinkState == 3) {
                        // For example, source 3 gives 4, so a saved mask of 2 becomes 6. An
                        // unmapped source gives 0, and the OR changes nothing.
                        enabledServices |= convertPPSourceTypeToMMDefinition(nSourceType);
                        CloudPrefUtils.saveEnabledServices(context, enabledServices);
                        LOG.D("PPReceiver", "[onReceive] enabledServices: " + enabledServices);
                    }
                }
            }
        }
    }

    /**
     * Used only for log text. Any code outside -1..4 returns a fallback string instead of
     * throwing.
     */
    public static String convertPPLinkStateToString(int nState) {
        switch(nState) {
            case -1 :
                return "UNKNOWN";
            case 0 :
                return "LINKING";
            case 1 :
                return "LINKED";
            case 2 :
                return "UNLINKING";
            case 3 :
                return "UNLINKED";
            case 4 :
                return "ACCESS_TOKEN_EXPIRED";
        }
        return "Unknown state";
    }

    public static String convertPPSourceTypeToString(int nSource) {
        switch(nSource) {
            case 2 :
                return "DROPBOX";
            case 3 :
                return "FACEBOOK";
            case 4 :
                return "FLICKR";
            case 6 :
                return "GDRIVE";
            case 9 :
                return "PHOTO_PLATFORM";
        }
        return "Unknown source type";
    }

    /**
     * Maps a source code to one mask bit (2, 4, 8 or 16). Any other code, including 9, returns 0.
     */
    public static int convertPPSourceTypeToMMDefinition(int nSource) {
        switch(nSource) {
            case 2 :
                return 2;
            case 3 :
                return 4;
            case 4 :
                return 8;
            case 6 :
                return 16;
        }
        return 0;
    }

}
