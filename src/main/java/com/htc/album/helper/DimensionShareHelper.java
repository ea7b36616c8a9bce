/*
 * Decides whether any activity on the device handles the share-image action, shows a single-choice
 * dialog offering to share as a link or as a file, and launches that activity with an image URI.
 * checkDimensionShareExist queries the PackageManager once and keeps the answer in a static field
 * shared by every instance. createDimensionShareDialog fills its list from the inner adapter and
 * reports the user's choice through DimensionDialogListener. dimissDimensionDialog closes
 * whichever dialog was created last.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.HtcRadioButton;

import java.util.List;

public class DimensionShareHelper {
    static private final String TAG = "DimensionShareHelper";
    private static final int IS_LINK_NULL = -1;
    private static final int LINKEXISTS = 1;
    private static final int LINKNOTEXISTS = 0;
    /**
     * Tri-state cache for the activity lookup. It stays IS_LINK_NULL until a query runs, then
     * becomes LINKEXISTS or LINKNOTEXISTS and is never queried again while the process lives.
     */
    private static int mDimensionShareLinkExist = IS_LINK_NULL; // 0: Not exists, 1: exists
    /**
     * Latest dialog built by createDimensionShareDialog; each call replaces it, and
     * dimissDimensionDialog acts only on this one.
     */
    private HtcAlertDialog mDimensionDialog = null;

    /**
     * Pair of string resource ids for one list row: the primary text and the second line, which is
     * -1 where the row has none.
     */
    private class DimensionDialogInfo{
        private int mTitle;
        private int mSecondTitle;

        public DimensionDialogInfo(int title, int secondTitle) {
            mTitle = title;
            mSecondTitle = secondTitle;
        }

    }
    /**
     * Returns true only when the feature flag is on and at least one default-category activity
     * answers the share-image action. The flag is tested before the cache, so turning it off
     * yields false without changing the cached answer.
     */
    public boolean checkDimensionShareExist (Context context) {
        if (CustFeatureItem.enableDimensionShare() == false) {
            return false;
        }
        // An early return on a null context or PackageManager leaves the cache at IS_LINK_NULL, so
        // a later call retries the query.
        if (mDimensionShareLinkExist == IS_LINK_NULL) {
            if(context == null){
                Log.w(TAG,"[checkDimensionShareExist]: illegal parameter");
                return false;
            }
            PackageManager pm = context.getPackageManager();

            if (pm == null) {
                Log.w(TAG, "[checkDimensionShareExist]: PackageManager is null");
                return false;
            }
            Intent intentDimension = new Intent("com.htc.duoshare.SHARE_IMAGE");
            // MATCH_DEFAULT_ONLY limits the result to activities that an implicit startActivity,
            // as in startDimensionShare, can launch.
            List<ResolveInfo> resolveInfo = pm.queryIntentActivities(
                    intentDimension, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo == null || resolveInfo.isEmpty()) {
                Log.w(TAG,"[checkDimensionShareExist]: Can't find match activity:"+intentDimension.getAction());
                mDimensionShareLinkExist = LINKNOTEXISTS;
            }else{
                mDimensionShareLinkExist = LINKEXISTS;
            }
        }
        return mDimensionShareLinkExist == LINKEXISTS;
    }
    /**
     * Builds and shows the choice dialog. It returns without showing anything when the activity is
     * null or finishing, or when there is no listener to receive the clicks.
     */
    public void createDimensionShareDialog(Activity activity, final DimensionDialogListener listener) {
        if(activity == null || activity.isFinishing()){
            Log.w(TAG,"[createDimensionShareDialog]: activity is null or finishing");
            return;
        }
        if (listener == null) {
            Log.w(TAG,"[createDimensionShareDialog]: listener is null");
            return ;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dimensionView = inflater.inflate(R.layout.common_gallery_zoe_processor_dialog_listview, null);
        final HtcListView listView = (HtcListView) dimensionView.findViewById(R.id.listview);
        listView.setChoiceMode(HtcListView.CHOICE_MODE_SINGLE);
        // Disable listView Animation
        listView.enableAnimation(1, false);
        DimensionShareAdapter dimensionLinkAdapter = new DimensionShareAdapter(activity);

        listView.setAdapter(dimensionLinkAdapter);
        // 3D link click listener

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:

                        break;
                    case 1:
                        listener.onLaunchDimensionShare();
                        break;
                    case 2:
                        // unSelect 3D link
                        HtcRadioButton itemRadioButtonFirst;
                        // Moves the check mark from the link row to the file row through the row
                        // views' radio buttons, because the adapter keeps no selection state of
                        // its own.
                        View itemViewFirst = listView.getChildAt(1);
                        itemRadioButtonFirst = (HtcRadioButton) itemViewFirst.findViewById(R.id.radio_button);
                        itemRadioButtonFirst.setChecked(false);
                        // select share as file
                        HtcRadioButton itemRadioButtonSecond;
                        View itemViewSecond = listView.getChildAt(2);
                        itemRadioButtonSecond = (HtcRadioButton) itemViewSecond.findViewById(R.id.radio_button);
                        itemRadioButtonSecond.setChecked(true);

                        listener.onLaunchShareMenu();
                        break;
                    default:
                        Log.w(TAG,"[createDimensionShareDialog]: position:"+position);
                        break;
                }
            }

        });

        // setCancelable(true) lets the back key close the dialog without calling either listener
        // method.
        mDimensionDialog = new HtcAlertDialog.Builder(activity)
                .setTitle(R.string.dimension_plus_dlg_title)
                .setView(dimensionView)
                .setCancelable(true)
                .create();

        if(mDimensionDialog == null){
            Log.w(TAG,"[createDimensionShareDialog]: HtcAlertDialog is null");
            return ;
        }
        mDimensionDialog.show();
    }
    /**
     * Supplies three fixed rows: a description row, then the link and file options, each built
     * from a DimensionDialogInfo.
     */
    private class DimensionShareAdapter extends BaseAdapter {

        private Context mContext;
        private DimensionDialogInfo[] mStringId;

        public DimensionShareAdapter(Context context) {
            mContext = context;
            mStringId = new DimensionDialogInfo[3];
            mStringId[0] = new DimensionDialogInfo(R.string.dimension_plus_share_description ,-1);
            mStringId[1] = new DimensionDialogInfo(R.string.dimension_plus_share_as_link,R.string.dimension_plus_share_as_link_msg);
            mStringId[2] = new DimensionDialogInfo(R.string.dimension_plus_share_as_file,R.string.dimension_plus_share_as_file_msg);

        }
        @Override
        public int getCount() {
            return mStringId.length;
        }
        @Override
        public Object getItem(int pos) {
            return null;
        }
        @Override
        public long getItemId(int pos) {
            return 0;
        }
        /**
         * Row 0 is only description text, so it is disabled and not selectable.
         */
        @Override
        public boolean isEnabled(int pos){
            if(pos==0){
                return false;
            }
            return true;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(mContext == null){
                Log.d(TAG, "[DimensionLinkAdapter][getView] : mContext is null");
                return null;
            }
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = null;
            if(position == 0) {
                view = inflater.inflate(R.layout.common_gallery_dimensionplus_share_textview, parent, false);
                if(view == null){
                    Log.w(TAG, "[DimensionLinkAdapter][getView] : textview is null");
                    return new View(mContext);
                }
                TextView textMsg = (TextView) view.findViewById(R.id.dlg_decription);
                textMsg.setText(mStringId[position].mTitle);
            } else {
                view = inflater.inflate(R.layout.common_gallery_dimensionplus_share_option, parent, false);

                if(view == null){
                    Log.w(TAG, "[DimensionLinkAdapter][getView] : listItem is null");
                    return new View(mContext);
                }
                HtcListItem2LineText optionName = (HtcListItem2LineText) view.findViewById(R.id.text);
                optionName.setPrimaryText(mContext.getText(mStringId[position].mTitle));
                optionName.setSecondaryText(mContext.getText(mStringId[position].mSecondTitle));
                optionName.setSecondaryTextSingleLine(false);
                HtcRadioButton radioButton = (HtcRadioButton) view.findViewById(R.id.radio_button);
                // A radio button that is neither focusable nor clickable lets the tap fall through
                // to the row, so the list's item click listener receives it.
                radioButton.setFocusable(false);
                radioButton.setClickable(false);
                // Link sharing is the default, so its radio button is checked whenever the row is
                // built.
                if (position == 1) {
                    radioButton.setChecked(true);
                }

            }
            return view;
        }

    }

    /**
     * Sends the URI as EXTRA_STREAM, along with a PreferType extra, to the share-image activity.
     * Returns true once startActivity returns; any exception, such as no matching activity or a
     * null activity, is logged and yields false.
     */
    public boolean startDimensionShare(Activity activity, Uri uri){
        boolean ret = false;
        try {
            Intent intent = new Intent("com.htc.duoshare.SHARE_IMAGE");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra("PreferType", "DIMENSION_PLUS");
            activity.startActivity(intent);
            ret = true;
        } catch (Exception e) {
            Log.w(TAG, "[startDimensionShare] Exception: can't start activity uri = " + uri);
        }

        return ret;
    }

    /**
     * Returns true only when a dialog existed, was showing and has now been dismissed. The
     * reference is kept, so a second call returns false.
     */
    public boolean dimissDimensionDialog(){
        boolean ret = false;
        if(mDimensionDialog!=null && mDimensionDialog.isShowing()){
            mDimensionDialog.dismiss();
            ret = true;
        }
        return ret;
    }

    /**
     * Callbacks for the two options; the helper never closes the dialog on a click, so
     * implementations decide when to call dimissDimensionDialog.
     */
    public interface DimensionDialogListener{
        void onLaunchDimensionShare();

        void onLaunchShareMenu();

    }

}
