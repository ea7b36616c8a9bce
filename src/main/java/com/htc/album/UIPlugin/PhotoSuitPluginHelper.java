/*
 * Finds the installed activities that answer the CREATE_VIEW action for a MIME type and turns each
 * one into a PagerTabSpecWrapper for the album's plugin tabs. scanSupportedPackage drives the
 * pipeline. It queries the PackageManager, and convertPluginMetaToBundle looks up resource ids
 * inside each plugin's own package. The Bundle list then goes through
 * VideoHighlightsPlayerLoader.updateZoePlugin, and convertBundleToPlugin loads the texts, drawable
 * and support flags behind those ids. isPluginSupportedMedia filters the results before they are
 * sorted. The other static helpers build the launch intent for a chosen plugin, read the print
 * studio entry label, and recognise the photo enhancer; no mutable state is shared between calls.
 */
package com.htc.album.UIPlugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.videohighlights.VideoHighlightsPlayerLoader;
import com.htc.opensense2.album.util.GalleryMedia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoSuitPluginHelper {
    private static final String TAG_PHOTOSUITPLUGINHELPER = "PhotoSuitPluginHelper";
    private static final String HTCALBUM = "HTCAlbum";
    /**
     * Action that plugins must declare, together with the default category. createIntent writes
     * the same string out as a literal, so the two have to change together.
     */
    private static final String PHOTOSUIT_PAKCAGE_ACTION = "com.htc.album.action.CREATE_VIEW";
    private static final String PRINTSTUDIO_CLASSNAME = "com.htc.printstudio";
    private static final String PH_PACKAGENAME = "com.htc.photoenhancer";
    private static final String ALBUM_PACKAGENAME = "com.htc.album";
    private static final String PH_CLASSNAME = "com.htc.photoenhancer.PhotoEnhancer";

    /**
     * Passing no media selects "image/jpeg" for the query, and isPluginSupportedMedia accepts
     * every non-null plugin. The result is therefore every resolvable plugin that built
     * successfully, in sorted order.
     */
    public static ArrayList<PagerTabSpecWrapper> getAllPlugins(Context context) {
        return scanSupportedPackage(context, null);
    }

    /**
     * The intent is explicit only when an entry is given. With a null entry it carries just the
     * action, with no component, data or type.
     */
    public static Intent createIntent(final PagerTabSpecWrapper entry, Uri uri, String mimeType, String groypID) {
        Intent intent = new Intent("com.htc.album.action.CREATE_VIEW");

        if (null != entry) {
            intent.setComponent(new ComponentName(entry.getPackageName(), entry.getClassName()));
            intent.setDataAndType(uri, mimeType);
        }
        return intent;
    }

    // Collects the resource ids of the plugin's metadata (texts, order, background, supported types)
    private static Bundle convertPluginMetaToBundle(Context context, String pack, String MapClz) {
        Bundle outBundle = null;
        Log.d2(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertPluginMetaToBundle]: ", pack, ",", MapClz);

        if (null == context) {
            Log.w(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertPluginMetaToBundle]: no context");
        }
        else {
            // get system Resource by Package Name
            Context res_context = null;
            try {
                // A context for the plugin's package is needed so that getResources resolves names
                // against that package's resource table rather than the album's. A missing package
                // raises NameNotFoundException, which is caught and leaves res_context null.
                res_context = context.createPackageContext(pack, Context.CONTEXT_IGNORE_SECURITY);
            } catch (Exception e) {
                Log.w(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertPluginMetaToBundle]: " + e);
            }

            if (null == res_context) {
                Log.w(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertPluginMetaToBundle]: no resContext");
            }
            else {

                Resources res = res_context.getResources();

                if (null == res) {
                    Log.w(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertPluginMetaToBundle]: no res");
                }
                else {
                    // store all information in a bundle
                    outBundle = new Bundle(9);

                    outBundle.putString("package", pack);
                    outBundle.putString("className", MapClz);

                    int id_primary_text = res.getIdentifier("plugin_primary_text", "string",
                            pack);

                    outBundle.putInt("plugin_primary_text", id_primary_text);

                    // The variable is reused for the secondary text id; each id is stored under
                    // its own key before the variable is overwritten.
                    id_primary_text = res.getIdentifier("plugin_secondary_text", "string",
                            pack);

                    outBundle.putInt("plugin_secondary_text", id_primary_text);

                    // The order is looked up as a string resource, not an integer;
                    // convertBundleToPlugin later parses its text with Integer.parseInt.
                    id_primary_text = res.getIdentifier("plugin_order", "string", pack);
                    outBundle.putInt("plugin_order", id_primary_text);

                    int backdrawableID = res.getIdentifier("plugin_background", "drawable", pack);
                    outBundle.putInt("plugin_background", backdrawableID);

                    int supportDrmResId = res.getIdentifier("plugin_support_type_drm", "string", pack);
                    outBundle.putInt("plugin_support_type_drm", supportDrmResId);

                    int supportCloudResId = res.getIdentifier("plugin_support_type_cloud", "string", pack);
                    outBundle.putInt("plugin_support_type_cloud", supportCloudResId);

                    int supportZoeResId = res.getIdentifier("plugin_support_type_zoe", "string", pack);
                    outBundle.putInt("plugin_support_type_zoe", supportZoeResId);
                }
            }

        }

        return outBundle;

    }

    /**
     * Returns null when either argument is null, when the package or class name is missing, or
     * when the plugin's ApplicationInfo cannot be fetched. If getPackageManager returns null, a
     * wrapper holding only the package and class is returned. Otherwise each field is loaded in
     * its own try block, so a bad or absent resource only skips that field's setter and never
     * drops the plugin.
     */
    private static PagerTabSpecWrapper convertBundleToPlugin(Context context, Bundle plugin) {
        PagerTabSpecWrapper retPlugin = null;

        if (null == context || null == plugin) {
            Log.w2(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertBundleToPlugin]: context:",
                    null == context, ",bundle:", null == plugin);
        }
        else {

            String package_name = plugin.getString("package");
            String mapping_class = plugin.getString("className");

            Log.d2(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertBundleToPlugin]: ", package_name, ",", mapping_class);

            if (null == package_name || null == mapping_class) {
                Log.w(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertBundleToPlugin] no packageName or no className");
            }
            else {

                // Created with empty titles and zero order; the blocks below overwrite these only
                // where a resource loads successfully.
                retPlugin = new PagerTabSpecWrapper(context, "", "", 0);

                retPlugin.setPackageAndClass(package_name, mapping_class);

                PackageManager pm = context.getPackageManager();

                if (null == pm) {
                    // do nothing
                }
                else {

                    ApplicationInfo ai = null;

                    try {
                        // ApplicationInfo is required by PackageManager.getText and getDrawable to
                        // read another package's resources. An uninstalled package throws here,
                        // and the plugin is discarded.
                        ai = pm.getApplicationInfo(package_name, PackageManager.GET_META_DATA);
                    } catch (Exception e) {
                        Log.d(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertBundleToPlugin]: get applicationInfo fail");
                    }

                    if (null == ai) {
                        retPlugin = null;

                    }
                    else {
                        CharSequence retText;

                        String defualText = "";

                        try {
                            int id_primary_text = plugin.getInt("plugin_primary_text");
                            // Ids from getIdentifier are 0 when undefined, so only positive ids
                            // are read. In that case an empty title is still set explicitly.
                            if (id_primary_text > 0) {
                                retText = pm.getText(package_name, id_primary_text, ai);
                                defualText = retText.toString();

                            }
                            else
                                Log.d(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertBundleToPlugin] no definition primary text 1");

                            retPlugin.setTabTitle(defualText);
                        } catch (Exception e) {
                            Log.d(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertBundleToPlugin] no definition primary text 2");
                        }

                        // Reset so that a missing secondary text gives an empty subtitle instead
                        // of reusing the primary title. The later blocks need no reset because
                        // they only read this variable after assigning it.
                        defualText = "";

                        try {
                            int id_secondary_text = plugin.getInt("plugin_secondary_text");
                            if (id_secondary_text > 0) {
                                retText = pm.getText(package_name, id_secondary_text, ai);
                                defualText = retText.toString();

                            }
                            else
                                Log.d(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertBundleToPlugin] no definition secondary text 1");

                            retPlugin.setTabSubTitle(defualText);
                        } catch (Exception e) {
                            Log.d(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertBundleToPlugin] no definition secondary text 2");
                        }

                        // Example: an order string of "3" sets order 3, and a missing id sets
                        // order 0. A value such as "abc" throws NumberFormatException, is caught,
                        // and setTabOrder is not called at all.
                        try {
                            int nOrder = 0;
                            int id_order_by_text = plugin.getInt("plugin_order");
                            if (id_order_by_text > 0) {
                                retText = pm.getText(package_name, id_order_by_text, ai);
                                defualText = retText.toString();

                                nOrder = Integer.parseInt(defualText);
                            }
                            else
                                Log.d(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertBundleToPlugin] no definition order 1");

                            retPlugin.setTabOrder(nOrder);
                        } catch (Exception e) {
                            Log.d(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertBundleToPlugin] no definition order 2");
                        }

                        try {
                            int id_background_drawable = plugin.getInt("plugin_background");
                            // With no positive id, setItemDrawable is never called, so the wrapper
                            // keeps whatever drawable it had by default.
                            if (id_background_drawable > 0) {
                                Drawable backgrounddrawable = pm.getDrawable(package_name,
                                        id_background_drawable, ai);

                                retPlugin.setItemDrawable(backgrounddrawable);
                            }
                            else
                                Log.d(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertBundleToPlugin] no definition bkg drawable 1");

                        } catch (Exception e) {
                            Log.d(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertBundleToPlugin] no definition bkg drawable 2");
                        }

                        // drm
                        try {
                            int supportDrmResId = plugin.getInt("plugin_support_type_drm");
                            boolean supportdrm = false;
                            if (supportDrmResId > 0) {
                                int nSupport = 0;
                                retText = pm.getText(package_name, supportDrmResId, ai);
                                defualText = retText.toString();

                                nSupport = Integer.parseInt(defualText);
                                supportdrm = (1 == nSupport) ? true : false;
                            }
                            else
                                Log.d(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertBundleToPlugin] no definition drm 1");

                            retPlugin.setDrmSupport(supportdrm);
                        } catch (Exception e) {
                            Log.d(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertBundleToPlugin] no definition drm 2");
                        }

                        // cloud
                        try {
                            int supportCloudResId = plugin.getInt("plugin_support_type_cloud");
                            boolean supportcloud = false;
                            if (supportCloudResId > 0) {
                                int nSupport = 0;
                                retText = pm.getText(package_name, supportCloudResId, ai);
                                defualText = retText.toString();

                                nSupport = Integer.parseInt(defualText);
                                supportcloud = (1 == nSupport) ? true : false;
                            }
                            else
                                Log.d(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertBundleToPlugin] no definition cloud 1");

                            retPlugin.setCloudSupport(supportcloud);
                        } catch (Exception e) {
                            Log.d(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertBundleToPlugin] no definition cloud 2");
                        }

                        // zoe
                        try {
                            int supportZoeResId = plugin.getInt("plugin_support_type_zoe");
                            boolean supportZoe = false;
                            if (supportZoeResId > 0) {
                                int nSupport = 0;
                                retText = pm.getText(package_name, supportZoeResId, ai);
                                defualText = retText.toString();

                                nSupport = Integer.parseInt(defualText);
                                supportZoe = (1 == nSupport) ? true : false;
                            }
                            else
                                Log.d(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertBundleToPlugin] no definition zoe 1");

                            retPlugin.setZoeSupport(supportZoe);
                        } catch (Exception e) {
                            Log.d(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][convertBundleToPlugin] no definition zoe 2");
                        }

                    }
                }
            }
        }

        return retPlugin;
    }

    /**
     * Each stage drops what it cannot use. Activities whose resources cannot be read produce no
     * Bundle, and Bundles that fail conversion produce no plugin. Plugins that do not support the
     * media are filtered out. An empty query result, or an empty or null list from
     * updateZoePlugin, yields an empty list rather than null.
     */
    private static ArrayList<PagerTabSpecWrapper> scanSupportedPackage(Context context, GalleryMedia media) {

        ArrayList<PagerTabSpecWrapper> retList = new ArrayList<PagerTabSpecWrapper>();

        Intent intent = new Intent(PHOTOSUIT_PAKCAGE_ACTION);
        // The default category pairs with MATCH_DEFAULT_ONLY below; plugins must declare both the
        // action and the default category in their filter to be found.
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        String mimeType = null;
        // Zoe media is queried as "image/jpeg", like the no-media case, instead of using its own
        // MIME type. Any other media uses getMimeType as returned.
        if (null == media) {
            mimeType = "image/jpeg";
        } else if (media.isZoe()) {
            mimeType = "image/jpeg";
        } else {
            mimeType = media.getMimeType();
        }
        intent.setType(mimeType);

        Log.d(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][scanSupportedPackage]: " + mimeType);

        List<ResolveInfo> packageList = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        int listSize = packageList.size();

        if (listSize == 0) {
            Log.d(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][scanSupportedPackage]: packageList is empty");
        }
        else {
            ArrayList<Bundle> bundleList = new ArrayList<Bundle>(listSize);

            Bundle tempBundle = null;
            ResolveInfo tempResolInfo = null;

            for (int i = 0; listSize > i; ++i) {
                tempResolInfo = packageList.get(i);

                // The activity's package name selects the resources to read, and its class name
                // becomes the component that createIntent later targets.
                tempBundle = convertPluginMetaToBundle(context,
                        tempResolInfo.activityInfo.packageName, tempResolInfo.activityInfo.name);

                if (null != tempBundle) {
                    bundleList.add(tempBundle);
                }
            }

            Log.d(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][scanSupportedPackage]:updateZoePlugin+");
            // The Bundle list is handed over in its metadata form, and only the list returned here
            // is converted. A null or empty return ends the scan with no plugins.
            ArrayList<Bundle> updatedBundleList = VideoHighlightsPlayerLoader.updateZoePlugin(
                    context, bundleList);
            Log.d(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][scanSupportedPackage]:updateZoePlugin-");

            if (null == updatedBundleList || 0 == updatedBundleList.size()) {
                Log.w(TAG_PHOTOSUITPLUGINHELPER, "[" + HTCALBUM + "][" + TAG_PHOTOSUITPLUGINHELPER + "][scanSupportedPackage]: updatedBundleList is empty");
            }
            else {
                listSize = updatedBundleList.size();
                PagerTabSpecWrapper tempPlugin = null;

                for (int i = 0; listSize > i; ++i) {
                    tempBundle = updatedBundleList.get(i);

                    tempPlugin = convertBundleToPlugin(context, tempBundle);

                    // Support is checked after conversion because it depends on the DRM and cloud
                    // flags read from the plugin's resources.
                    if (null != tempPlugin && isPluginSupportedMedia(tempPlugin, media)) {
                        retList.add(tempPlugin);
                    }
                }

                if (retList.size() > 1) {
                    // Sorting relies on PagerTabSpecWrapper's own natural ordering, so the wrapper
                    // must be Comparable. Lists with zero or one element are left as they are.
                    Collections.sort(retList);
                }
            }

        }

        return retList;
    }

    /**
     * A null plugin is never supported, and null media accepts any plugin. Otherwise cloud media
     * needs cloud support, and DRM media also needs DRM support, so media that is both needs both.
     * Example: cloud DRM media with a plugin flagged cloud=true and drm=false gives false. The Zoe
     * flag is not consulted here.
     */
    public static boolean isPluginSupportedMedia(PagerTabSpecWrapper plugin, GalleryMedia media) {
        boolean isSupported = false;

        if (plugin != null) {
            if (media == null) {
                isSupported = true;
            } else {
                isSupported = true;
                if (media.isCloud()) {
                    isSupported = plugin.supportCloud();
                }
                if (isSupported) {
                    if (media.isDrm()) {
                        isSupported = plugin.supportDRM();
                    }
                }
            }
        }

        return isSupported;
    }

    /**
     * Returns null when the activity or its PackageManager is null, when the package is not
     * installed, or when it defines no "plugin_primary_text" string. Otherwise it returns that
     * string resolved against the package's own resources.
     */
    public static String getPrintStudioEntryText(Activity context) {
        String entryContent = null;

        boolean contextIsNull = (context == null);
        PackageManager packageMgr = (contextIsNull ? null : context.getPackageManager());
        if (packageMgr == null) {
            Log.w(TAG_PHOTOSUITPLUGINHELPER, "[getPrintStudioEntryText]: "
                    + "isNull(packageMgr) = " + (packageMgr == null)
                    + ", isNull(activity) = " + contextIsNull);
            return entryContent;
        }

        Resources res = null;
        try {
            // Resources are loaded by package name, so the constant is used here as a package
            // name.
            res = packageMgr.getResourcesForApplication(PRINTSTUDIO_CLASSNAME);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG_PHOTOSUITPLUGINHELPER, "[getPrintStudioEntryText]: "
                    + "package not exist: " + PRINTSTUDIO_CLASSNAME);
            return entryContent;
        }

        // A null Resources object is mapped to -1 so that it falls into the same "illegal id"
        // branch as an undefined name, which returns 0.
        int nId = (res == null ? -1 : res.getIdentifier("plugin_primary_text",
                "string", PRINTSTUDIO_CLASSNAME));
        if (nId > 0) {
            entryContent = res.getString(nId);
        } else {
            Log.w(TAG_PHOTOSUITPLUGINHELPER, "[getPrintStudioEntryText]: "
                    + "illegal res id: " + nId + ", isNull(res) = " + (res == null));
        }

        return entryContent;
    }

    /**
     * The check matches on the photo enhancer package alone, whatever the class name. Within the
     * album package it matches when className is a prefix of the enhancer class constant. For
     * example, "com.htc.photoenhancer" or the full class name both match. A null className reaches
     * startsWith only in the album-package case and would throw NullPointerException there.
     */
    public static boolean isPhotoEhancer(String pachage, String className) {
        boolean isPhotoEhancer = false;

        if (PH_PACKAGENAME.equals(pachage)) {
            isPhotoEhancer = true;
        } else if ((ALBUM_PACKAGENAME.equals(pachage))
                && (PH_CLASSNAME.startsWith(className))
        ) {
            isPhotoEhancer = true;
        }

        return isPhotoEhancer;
    }

}
