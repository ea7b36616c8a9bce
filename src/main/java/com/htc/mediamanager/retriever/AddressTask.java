/*
 * Runs in the background over a copy of the given collections, setting each one's place name and,
 * when asked, each timeline collection's date name. It then hands the changed ones to the client's
 * listener on the main thread. A name is looked up among the stored names by location key and
 * locale, and is fetched from the geocoder only when network access is allowed; fetched names are
 * stored for next time. A cancel during the loop drops every result, so the listener hears
 * nothing.
 */
package com.htc.mediamanager.retriever;

import android.content.Context;
import android.os.AsyncTask;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.IonDisplayNameUpdateListener;
import com.htc.lib1.mediamanager.utils.GeoInfoHelper;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.timeline.MCPAddressHelper;
import com.htc.mediamanager.retriever.timeline.TimelineCollection;
import com.htc.mediamanager.retriever.utils.AddressRetriever;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Names the given collections by their place: a stored name first, else (when the client allows
 * network access) the geocoder's, which is then stored; a place without a name is marked
 * "NO_ADDRESS". With reloadDateName the timeline collections' date names are made again. The
 * client hears the collections whose names changed.
 */
public class AddressTask extends AsyncTask<Void, Void, ArrayList<Collection>> {
    private static final String TAG = "AddressTask";
    /**
     * One shared single thread, so address tasks started on it run one after another.
     */
    public static final Executor ADDRESS_TASK_EXCUTOR = Executors.newSingleThreadExecutor();

    public interface IAddressTaskCallback {
        IonDisplayNameUpdateListener getDisplayNameUpdateListener(String identity);
    }

    private final Context mContext;
    private final String mIdentify;
    private final int mTaskId;
    private final ArrayList<Collection> mCollections;
    private final int mLevel;
    private final boolean mAllowNetwork;
    private final boolean mReloadDateName;
    private final IAddressTaskCallback mCallback;

    public AddressTask(Context context, String identify, int taskId, ArrayList<Collection> collections, int level,
            boolean allowNetwork, boolean reloadDateName, IAddressTaskCallback callback) {
        mContext = context;
        mIdentify = identify;
        mTaskId = taskId;
        // Copied so later changes to the caller's list do not change what the loop visits; null
        // means no collections.
        mCollections = collections != null ? new ArrayList<Collection>(collections) : new ArrayList<Collection>();
        mLevel = level;
        mAllowNetwork = allowNetwork;
        mReloadDateName = reloadDateName;
        mCallback = callback;
    }

    public int getTaskId() {
        return mTaskId;
    }

    @Override
    protected ArrayList<Collection> doInBackground(Void... params) {
        ArrayList<Collection> changed = new ArrayList<Collection>();
        MCPAddressHelper helper = new MCPAddressHelper(mContext);
        // Read once, so every name set during this run carries the same locale.
        String locale = AddressRetriever.getLocaleString();
        for (Collection c : mCollections) {
            // Checked before each collection; returning null ends the run at once.
            if (isCancelled()) {
                return null;
            }
            if (c == null) {
                continue;
            }
            boolean updated = false;
            if (mReloadDateName && c instanceof TimelineCollection) {
                ((TimelineCollection) c).setDateName(mContext, c.getTime());
                updated = true;
            }
            // Only collections with valid coordinates get a place name; the others count as
            // changed only when their date name was reloaded.
            if (GeoInfoHelper.isValidateLatLng(c.getLatitude(), c.getLongitude())) {
                String name = findName(mContext, helper, c, locale, mLevel, mAllowNetwork);
                if (name == null) {
                    // The marker is set like any name, so a collection that already carries it is
                    // not reported again.
                    name = "NO_ADDRESS";
                }
                // Only a different name counts as a change, and the locale is set only together
                // with a new name.
                if (!name.equals(c.getName())) {
                    c.setName(name);
                    c.setNameLocale(locale);
                    updated = true;
                }
            }
            if (updated) {
                changed.add(c);
            }
        }
        return changed;
    }

    /** The collection's stored place name, else (with network access) the geocoder's, which is then stored; or null. */
    public static String findName(Context context, MCPAddressHelper helper, Collection c, String locale, int level,
            boolean allowNetwork) {
        String key = c.getLocationKey();
        String name = helper.getName(key, locale);
        // A stored name, even one from an earlier run, avoids the network call; without network
        // access a missing name stays null.
        if (name == null && allowNetwork) {
            name = AddressRetriever.getAddressName(context, c.getLatitude(), c.getLongitude(), level);
            if (name != null) {
                helper.putName(key, locale, name);
            }
        }
        return name;
    }

    @Override
    protected void onPostExecute(ArrayList<Collection> changed) {
        // The listener is looked up only when the results arrive; null means the client has none.
        IonDisplayNameUpdateListener listener = mCallback != null ? mCallback.getDisplayNameUpdateListener(mIdentify) : null;
        if (listener == null || changed == null || changed.isEmpty()) {
            return;
        }
        // Exceptions from the listener are caught and logged so they do not escape this
        // main-thread callback.
        try {
            listener.onDisplayNameUpdated(mTaskId, changed, null);
        } catch (Exception e) {
            LOG.W(TAG, "[onPostExecute] " + e);
        }
    }
}
