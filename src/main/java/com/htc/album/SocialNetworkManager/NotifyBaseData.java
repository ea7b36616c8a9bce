/*
 * Contract for posting data-side messages, with a delay, through a handler the implementer
 * supplies.
 */
package com.htc.album.SocialNetworkManager;

import android.os.Handler;

public interface NotifyBaseData {

	public abstract Handler getDataHandler();
	public void setDataHandler(Handler hHandler);

	public void onDataUpdateNotify(int message, Object objBundle, int delayTime);

}
