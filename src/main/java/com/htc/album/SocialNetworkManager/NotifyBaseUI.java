/*
 * Contract for sending UI-side messages through a handler the implementer exposes.
 */
package com.htc.album.SocialNetworkManager;

import android.os.Handler;

public interface NotifyBaseUI {

	public Handler getUIHandler();
	public void setUIHandler(Handler hHandler);

	public void onUIUpdateNotify(int message, Object objBundle);

}
