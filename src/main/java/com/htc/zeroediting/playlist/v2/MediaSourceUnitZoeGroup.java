/*
 * Collects the Zoe media out of a list of media source units. Each unit whose feed item the shared
 * utility classifies as Zoe media is added through both inherited add methods, for the working
 * list and the original list, keeping the input order.
 */
package com.htc.zeroediting.playlist.v2;

import com.htc.assetsloader.LocalImageVideoAssetsLoader;
import com.htc.zeroediting.playlist.common.MediaSourceUnit;
import com.htc.zeroediting.playlist.common.MediaSourceUnitGroup;
import com.htc.zeroediting.playlist.common.MediaSourceUtil;

import java.util.ArrayList;

public class MediaSourceUnitZoeGroup extends MediaSourceUnitGroup {

	private static final String LOGTAG = "MediaSourceUnitZoeGroup";

	public MediaSourceUnitZoeGroup() {
		mTag = MediaSourceUnitZoeGroup.class.getName();
	}

	public void initGroup(ArrayList<MediaSourceUnit> msuList) {
		for (int cnt = 0; cnt < msuList.size(); cnt++) {
			LocalImageVideoAssetsLoader.FeedItem fi = msuList.get(cnt).getFeedItem();
			// Units with no feed item cannot be classified, so they are skipped and never join the
			// group.
			if (fi != null) {
				if (MediaSourceUtil.isZoeMedia(fi)) {
					addMediaSourceUnit(msuList.get(cnt));
					addMediaSourceUnitOriginal(msuList.get(cnt));
				}
			}
		}
	}
}
