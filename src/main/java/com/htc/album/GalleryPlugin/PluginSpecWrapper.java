/*
 * Wraps a gallery plugin so it can be sorted by a loader-supplied feature order and asked which
 * media it can handle. A plugin that is also a PluginConverter is stored twice, once in each
 * field, and that second reference picks the branch used by the capability checks.
 * isPluginSupportedMedia combines media flags with the plugin's media-type and HTC-type bit masks
 * to decide whether the plugin applies. Control id and BI tag are extra per-wrapper data for
 * callers.
 */
package com.htc.album.GalleryPlugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.galleryplugin.GalleryBasePlugin;
import com.htc.galleryplugin.GalleryPluginLoader;
import com.htc.galleryplugin.interfaces.IQuickTips;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;

import java.util.ArrayList;

public class PluginSpecWrapper implements Comparable<PluginSpecWrapper>
{
    /**
     * Null only if constructed with null, which would already fail in the constructor, so the null
     * guards below mostly cover that theoretical case.
     */
    private GalleryBasePlugin mGalleryPlugin = null;
    /**
     * Non-null exactly when the plugin is a PluginConverter; the capability methods then use
     * converter answers instead of bit masks.
     */
    private PluginConverter mPluginConverter = null;
    /**
     * Sort key: the feature's index in the loader's order list.
     */
    private int mOrder = 0;
    private int mControlId = -1;

    /**
     * Features missing from the order list take the last index, so with a list of [a, b, c] an
     * unknown feature gets 2 and ties with c. With an empty list the fallback is -1, placing it
     * first.
     */
    public PluginSpecWrapper(GalleryBasePlugin plugin)
    {
        mGalleryPlugin = plugin;
        if (plugin instanceof PluginConverter) {
            mPluginConverter = (PluginConverter) plugin;
        }

        ArrayList<String> list = GalleryPluginLoader.getOrderMaps();
        mOrder = list.indexOf(plugin.getFeature());
        if (mOrder == -1)
        {
            mOrder = list.size()-1;
        }
    }

    /**
     * Ascending by order index: orders 0 and 2 give -2, so the earlier-listed feature sorts first.
     * A null argument returns this wrapper's own order, which is positive unless the order is 0 or
     * -1.
     */
    @Override
    public int compareTo(PluginSpecWrapper another)
    {
        if (another != null)
        {
            return mOrder - another.mOrder;
        }
        else
        {
            Log.w("PluginSpecWrapper", "another = "+another);
            return mOrder;
        }
    }

    public String getPackageName()
    {
        return (mGalleryPlugin != null) ? mGalleryPlugin.getPackageName() : null;
    }

    public String getClassName()
    {
        return (mGalleryPlugin != null) ? mGalleryPlugin.getClassName() : null;
    }

    public String getTitle()
    {
        return (mGalleryPlugin != null) ? mGalleryPlugin.getTitle() : null;
    }

    public Drawable getIcon()
    {
        return (mGalleryPlugin != null) ? mGalleryPlugin.getIcon() : null;
    }

    public String getFeature()
    {
        // Falls back to "unknown" rather than null, so callers can log or compare it without a
        // null check.
        return (mGalleryPlugin != null) ? mGalleryPlugin.getFeature() : "unknown";
    }

    public IQuickTips getQuickTipsCallback()
    {
        return (mGalleryPlugin != null) ? mGalleryPlugin.getQuickTipsCallback() : null;
    }

    /**
     * Any exception the plugin throws while launching is logged and reported as false, so a faulty
     * plugin cannot crash the caller.
     */
    public boolean launch(Activity context, Intent intent, int requestCode)
    {
        boolean res = false;
        if(mGalleryPlugin != null) {
            try {
                res = mGalleryPlugin.launch(context, intent, requestCode);
            } catch (Exception e) {
                Log.w("PluginSpecWrapper", "[launch] " + e);
            }
        }
        return res;
    }

    /**
     * Converter plugins always report false here; only other plugins are tested, via bit 0x100 of
     * their supported media types.
     */
    public boolean isSupportCloudImage() {
        boolean isSupportCloudImage = false;

        if (mPluginConverter == null && mGalleryPlugin != null) {
            int supportedType = mGalleryPlugin.getSupportedMediaTypes();
            isSupportCloudImage = (supportedType & 0x100) == 0x100;
        }

        return isSupportCloudImage;
    }

    /**
     * Converters answer for themselves; other plugins are tested on the low bit of their HTC-type
     * mask.
     */
    public boolean isSupportZoe() {
        boolean isSupportZoe = false;

        if (mPluginConverter != null) {
            isSupportZoe = mPluginConverter.isSupportZoe();
        } else if (mGalleryPlugin != null) {
            long supportedType = mGalleryPlugin.getSupportedHtcTypes();
            isSupportZoe = (supportedType & 1L) == 1L;
        }

        return isSupportZoe;
    }

    /**
     * Null media counts as supported, so a plugin with no media to check stays available.
     */
    public boolean isPluginSupportedMedia(Context context, GalleryMedia media)
    {
        boolean support = false;

        if (media == null) {
            support = true;
        } else {
            // for converter plugins
            if (mPluginConverter != null) {
                boolean isAbleGotoCreatorPage = HelperUtil.isAbleGotoCreatorPage(media);

                // Media that cannot reach the creator page is unsupported whatever the converter
                // says. Cloud is checked before DRM, so cloud DRM media uses only the cloud
                // answer.
                if (isAbleGotoCreatorPage) {
                    support = true;

                    if (media.isCloud()) {
                        support = mPluginConverter.isSupportCloud();
                    } else if (media.isDrm()) {
                        support = mPluginConverter.isSupportDRM();
                    }
                }

                if (Constants.DEBUG) {
                    Log.d2("PluginSpecWrapper","[isPluginSupportedMedia]1: ",getFeature(),", ",isAbleGotoCreatorPage,", ",media.isCloud(),", ",mPluginConverter.isSupportCloud(),", ",media.isDrm(),", ",mPluginConverter.isSupportDRM());
                }
            } else {
                // for other plugins
                if (mGalleryPlugin != null) {
                    int plugin      = mGalleryPlugin.getSupportedMediaTypes();
                    final long pluginHtc = mGalleryPlugin.getSupportedHtcTypes();
                    final int mediaType = media.getMediaType();
                    // Only this value has the semi-video bit stripped on unsupported devices; it
                    // affects only the final HTC-type match.
                    final long htcType = excludeUnsupportHtcType(context,media.getHTCType());

                    // Branch order matters: zoe, then non-video cloud media, then semi-video
                    // media, and only after that ordinary matching.
                    if (media.isZoe()) {// zoe media needs an image plugin
                        support = (plugin & 1) == 1;
                    } else if (media.isCloud() && !media.isVideo()) {// filter out not cloud(except cloud video) plugins
                        if (isSupportCloudImage() || (plugin & 1) == 1) {
                            support = true;
                        }
                    } else if (media.isSemiVideo(context)) {
                        if (isSupportedSemiVideo(plugin,pluginHtc)) {
                            support = true;
                        }
                    } else if (!isSupportedSemiVideo(plugin,pluginHtc)) {
                        // For example, media type 0x4 against plugin mask 0x6 gives 0x4, which is
                        // non-zero, so the media is supported.
                        if ((mediaType & plugin) != 0) {
                            support = true;
                        } else if ((htcType & pluginHtc) != 0) {// some plugins only support Htc type
                            support = true;
                        }
                    }
                    if (Constants.DEBUG) {
                        Log.d2("PluginSpecWrapper","[isPluginSupportedMedia]2: ",getFeature(),", ",(mediaType&plugin),", ",(htcType&pluginHtc),", media: ",mediaType,", ",plugin,", htc: ",htcType,", ",pluginHtc);
                    }
                }
            }
        }

        return support;
    }

    // drops the semi-video flag when the device does not support semi video
    private long excludeUnsupportHtcType(Context context,long htcType) {
        if (!CustFeatureItem.isSupportSemiVideo(context)) {
            htcType &= ~0x200000L;
        }
        return htcType;
    }

    /**
     * The equality test is needed because 224 shares no bits with 0x210, so the mask test alone
     * would reject it.
     */
    private boolean isSupportedVideo(int type) {
        return (type & 0x210) != 0 || type == 224;
    }
    /**
     * True only when the media-type mask looks like video and the HTC mask carries the semi-video
     * flag.
     */
    private boolean isSupportedSemiVideo(int type, long htcType) {
        return (isSupportedVideo(type) && (htcType & 0x200000L) != 0);
    }
    public int getControlId() {
        return mControlId;
    }

    public void setControlId(int mControlId) {
        this.mControlId = mControlId;
    }

    /**
     * Converters are tagged by class name and other plugins by feature, giving null only when no
     * plugin is set.
     */
    public String getBITag() {
        return (mPluginConverter != null) ? mPluginConverter.getClassName() : ((mGalleryPlugin != null) ? mGalleryPlugin.getFeature() : null);
    }
}
