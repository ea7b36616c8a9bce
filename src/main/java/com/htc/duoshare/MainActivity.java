/*
 * Presents a share screen for one captured image: a header with a preview, an editable description
 * with default tags and a publish checkbox, then a single-choice list of apps that accept
 * plain-text sends. onCreate reads the format, title, link and file path from the launching
 * intent, builds the target list before the adapter is attached, and then builds the header and
 * footer. Picking a row stores its package name in mSelectedDestList and enables Next. Next turns
 * that selection into PostInfo records and hands them either to a share intent or to
 * DelayPostHelper, then finishes. For the DIMENSION_PLUS format, gyroscope readings tilt the
 * preview while the list is scrolled to its top.
 */
package com.htc.duoshare;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.htc.duallens.view.DimensionPlusView;
import com.htc.duoexporter.publisher.Common.PostInfo;
import com.htc.duoexporter.publisher.DelayPostHelper;
import com.htc.duoexporter.publisher.DelayPostHelper.OnProgressCallback;
import com.htc.duoexporter.publisher.ShareIntentFactory;
import com.htc.duoexporter.util.DuoFormat;
import com.htc.duoexporter.util.DuoFormat.DUO_FORMAT;
import com.htc.duoshare.ui.util.TagTextViewUtil;
import com.htc.duoshare.util.DuoSettings;
import com.htc.duoshare.util.LocalizeUtil;
import com.htc.exporter.preprocess.AssetsProcessor;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcCompoundButton;
import com.htc.lib1.cc.widget.HtcCompoundButton.OnCheckedChangeListener;
import com.htc.lib1.cc.widget.HtcEditText;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem1LineCenteredText;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;
import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.HtcOverlapLayout;
import com.htc.lib1.cc.widget.HtcRadioButton;
import com.htc.lib1.cc.widget.HtcShareViaAdapter;
import com.htc.lib1.cc.widget.setupwizard.HtcWizardActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the wizard base activity for the Next and Back footer buttons, and on the inherited
 * layout having a list with id android.R.id.list.
 */
public class MainActivity extends HtcWizardActivity {

    /**
     * Created in setupDescription only when the description field exists, so every use checks for
     * null; supplies the post text and the tag positions used by addTagsToContent.
     */
    private TagTextViewUtil mTagTextViewUtil;

    private LayoutInflater mInflator =null;
    private HtcListView mHtcListView = null;
    private ViewGroup mTopView = null;
    private ImageView mImageView = null;
    private DimensionPlusView mDimenPlusView = null;
    private ViewGroup mRootView = null;
    /**
     * Package names of the chosen targets. The adapter's checkbox listener clears it before each
     * add, so it holds at most one entry.
     */
    private final HashSet<String> mSelectedDestList = new HashSet<String>();

    /**
     * Built once by loadSharePackageList before the adapter is attached; each entry keeps a
     * ResolveInfo under an integer key and none is null.
     */
    private ArrayList<SparseArray<Object>> mResultList;

    private LinearLayout mCoverView;

    private AssetsProcessor mAssetsProcessor = null;

    private DuoFormat.DUO_FORMAT mShareFormat = DuoFormat.DUO_FORMAT.UNKNOWN;
    private String mTitle = "";
    private String mShareLink= "";
    private String mTargetPath = "";
    /**
     * Follows the publish checkbox, which starts checked.
     */
    private boolean mIsPublicPost = true;

    /**
     * Top offset of the list's first visible child, updated in onScroll; the sensor listener
     * treats any nonzero value as scrolled away and freezes the preview.
     */
    private int mListScrollY = 0;

    /**
     * Describes a preferred share target: pos is the reserved slot in the target list, and
     * itemName is matched as a substring of a package name.
     */
    class PreferItem {
        public String itemName;
        public int pos;
        public boolean isSocialMedia;
        public PreferItem (String name, int position, boolean isSocialMedia) {
            this.itemName = name;
            this.pos = position;
            this.isSocialMedia= isSocialMedia;
        }
    }

    // Sensor
    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * Latest x, y and z readings from the gyroscope registered in onResume.
     */
    private float mGravity[] = new float[3];
    /**
     * Registered only in onResume for DIMENSION_PLUS and removed in onPause.
     */
    private SensorEventListener mSensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor arg0, int arg1) { }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The preview reacts only while the list sits exactly at its top; scrolling disables
            // it until the offset returns to 0.
            if (mListScrollY != 0)
                mDimenPlusView.setEnabled(false);
            else {
                mDimenPlusView.setEnabled(true);
                mGravity[0] = event.values[0];
                mGravity[1] = event.values[1];
                mGravity[2] = event.values[2];
                if (null != mDimenPlusView) {
                // Passes the negated y reading as the first axis and the x reading as the second;
                // z is not forwarded.
                mDimenPlusView.gyro(-1.0f * mGravity[1], mGravity[0]);
                }
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the theme before the background colour is read from it, so the decor view gets
        // the themed multiply colour.
        HtcCommonUtil.initTheme(this, 3);
        int color = HtcCommonUtil.getCommonThemeColor(this, R.styleable.ThemeColor_multiply_color);            
        getWindow().getDecorView().setBackgroundColor(color);
        int FLAG_TRANSLUCENT_STATUS = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;// 0x04000000;
        getWindow().addFlags(FLAG_TRANSLUCENT_STATUS);

        mInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Order matters: the format and path must be parsed before the title and list are built,
        // and mResultList must be loaded before initListView attaches the adapter, or getCount
        // would report no rows.
        parseIntentData(getIntent());
        loadSharePackageList();
        initBasic();
        initActionBar();
        hideProgress(true);
        initListView();
        initFooter();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the adapter and header first, then nulls the view fields, so the activity's
        // fields no longer reference the destroyed view tree.
        if (mHtcListView != null) {
            mHtcListView.setAdapter(null);
            mHtcListView.removeHeaderView(mTopView);
            mHtcListView = null;
        }

        if (mTagTextViewUtil != null) {
            mTagTextViewUtil.release();
            mTagTextViewUtil = null;
        }

        if (mRootView != null) {
            mRootView.removeAllViews();
            mRootView = null;
        }

        mTopView = null;
        mImageView = null;
        mDimenPlusView = null;
        mCoverView = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != mSensorManager)
            mSensorManager.unregisterListener(mSensorListener);
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Other formats never register the listener, so onPause only has something to remove after
        // a DIMENSION_PLUS resume.
        if (mShareFormat == DuoFormat.DUO_FORMAT.DIMENSION_PLUS) {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

            if (null != mSensorManager) {
                mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                if (null != mSensor)
                    mSensorManager.registerListener(mSensorListener, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
    }

    private void parseIntentData(Intent intent) {
        // The intent's mode is an ordinal into DUO_FORMAT; a missing extra gives index 0, and an
        // index outside the enum throws ArrayIndexOutOfBoundsException.
        mShareFormat = DuoFormat.DUO_FORMAT.values()[intent.getIntExtra("mode", 0)];
        mTitle = intent.getStringExtra("share_title");
        mShareLink = intent.getStringExtra("share_link");
        mTargetPath = intent.getStringExtra("target_path");
    }

    private void initBasic() {
        ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
        // Assumes the first child of the content frame is an HtcOverlapLayout; any other layout
        // would fail this cast.
        HtcOverlapLayout htcOverlayLayout = (HtcOverlapLayout) vg.getChildAt(0);
        htcOverlayLayout.isActionBarVisible(true);
        mRootView = vg;
    }

    private String getAppTitle() {
        String title = getString(R.string.duo_share_app_title);
        // The title resource is used as a format string with one argument, the format's name;
        // UNKNOWN and any other format get the resource text unformatted.
        if (mShareFormat == DuoFormat.DUO_FORMAT.FORGROUNDER)
            title = String.format(Locale.US, title, getString(R.string.duo_share_foregrounder));
        else if (mShareFormat == DuoFormat.DUO_FORMAT.DIMENSION_PLUS)
            title = String.format(Locale.US, title, getString(R.string.duo_share_dimension_plus));
        else if (mShareFormat == DuoFormat.DUO_FORMAT.UFOCUS || mShareFormat == DuoFormat.DUO_FORMAT.DUO_IMAGE)
            title = String.format(Locale.US, title, getString(R.string.duo_share_ufocus));

        return title;
    }

    private void initActionBar() {
        // The custom container's back-up arrow acts the same as the system Back key.
        ActionBarExt actionBarExt = new ActionBarExt(getWindow(), getActionBar());
        actionBarExt.getCustomContainer().setBackUpEnabled(true);

        String appTitle = getAppTitle();
        setTitleText(appTitle);

        actionBarExt.getCustomContainer().setBackUpOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.RED));
    }

    private void initListView() {
        // The header is inflated with no parent and later added through addHeaderView, so
        // setupDescription can find the description field inside it before the list exists.
        mTopView = (ViewGroup) mInflator.inflate(R.layout.specific_share_top, null);
        mImageView = (ImageView) mTopView.findViewById(R.id.imageview_screenshot);
        mDimenPlusView = (DimensionPlusView) mTopView.findViewById(
                R.id.imageview_screenshot_glview);
        mCoverView = (LinearLayout) mTopView.findViewById(R.id.cover_dimension_view);

        setupDescription();

        Display display = getWindowManager().getDefaultDisplay();
        Rect rect = new Rect();

        display.getRectSize(rect);

        // Uses the shorter screen side, so the preview height is the same in portrait and
        // landscape.
        final int len = (rect.height() > rect.width()) ? rect.width() : rect.height();
        // Gives a 16:9 band plus 4 pixels, for example a 1080 side gives 1080 * 9 / 16 = 607
        // (integer division) + 4 = 611.
        final int height = len * 9 / 16 + 4;
        RelativeLayout.LayoutParams  rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        mImageView.setLayoutParams(ll);
        // DIMENSION_PLUS shows the GL view with its cover overlay; every other format shows a
        // decoded still image and hides both.
        if(mShareFormat == DuoFormat.DUO_FORMAT.DIMENSION_PLUS) {
            mDimenPlusView.setLayoutParams(rl);
            mCoverView.setLayoutParams(rl);
            mImageView.setVisibility(View.GONE);
        }
        else {
            BitmapFactory.Options opt = getDecodeOpts();
            // A sample size of 2 halves both dimensions, so the bitmap holds a quarter of the
            // file's pixels.
            opt.inSampleSize = 2;
            Bitmap bmp = BitmapFactory.decodeFile(mTargetPath, opt);
            mImageView.setImageBitmap(bmp);
            mDimenPlusView.setVisibility(View.GONE);
            mCoverView.setVisibility(View.GONE);
        }

        // run() is called directly below, so the decode happens on the calling thread during
        // onCreate, for every format and not only DIMENSION_PLUS. An IOException is only printed.
        Runnable asycInitProc = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isFinishing() && null != mDimenPlusView && null != mTargetPath) {
                        mDimenPlusView.decodeDimensionPlusFile(mTargetPath);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        asycInitProc.run();

        mHtcListView = (HtcListView) findViewById(android.R.id.list);
        mHtcListView.setAdapter(new ListViewAdapter());
        HtcListItemSeparator separator = (HtcListItemSeparator)mTopView.findViewById(R.id.share_to);
        separator.setText(0, getString(R.string.duo_share_separator_share_to_text));

        HtcListItem publishItem = (HtcListItem) mTopView.findViewById(R.id.publish);
        HtcListItem2LineText publishText = (HtcListItem2LineText) mTopView.findViewById(R.id.publish_text);
        publishText.setSecondaryTextSingleLine(false);
        HtcCheckBox publishToBlogCheckBox = (HtcCheckBox) mTopView.findViewById(R.id.publish_check);
        publishToBlogCheckBox.setChecked(true);
        publishItem.setLastComponentAlign(true);
        // Passing false makes the header unselectable, so list positions seen by the adapter start
        // at its first target row.
        mHtcListView.addHeaderView(mTopView, null, false);

        publishToBlogCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(HtcCompoundButton arg0, boolean checked) {
                mIsPublicPost = checked;
            }
        });

        mHtcListView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // setOnScrollListener reports once at once, before the list has any child.
                if (visibleItemCount > 0) {
                    // Measures the first visible child, which is the header while it is on screen;
                    // a value of 0 therefore means the list is at its top.
                    mListScrollY = mHtcListView.getChildAt(0).getTop();
                    Log.i("MainActivity", "mListScrollY = " + mListScrollY);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
    }

    /**
     * Next starts disabled and is enabled only by the adapter once a target is chosen.
     */
    private void initFooter() {
        setNextBtnText(getString(R.string.duo_share_footer_next));
        setBackBtnText(getString(R.string.duo_share_footer_cancel));
        setNextBtnEnabled(false);

        setBackBtnOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("MainActivity", "Back btn clicked");
                getCloudi18n();
                // Cancels and cleans up the assets processor only when one has been set; the
                // activity finishes either way.
                if (mAssetsProcessor != null) {
                    mAssetsProcessor.cancelUFCSProcess();
                    mAssetsProcessor.cleanResources();
                }

                setNextBtnEnabled(false);
                finish();
            }
        });

        setNextBtnOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("MainActivity", "Next btn clicked");
                // Both buttons are disabled before posting, so a second tap cannot send the post
                // twice and Back cannot interrupt it.
                if (!isFinishing()) {
                    setNextBtnEnabled(false);
                    setBackBtnEnabled(false); // do not allow user click back to
                    // cancel post when post start
                    postNotifications();
                }
            }
        });
    }

    /**
     * A JSONException while building the post list ends the attempt silently, and nothing is sent.
     */
    private void postNotifications() {
        try {
            ArrayList<PostInfo> postInfoList = processPostList(mTitle);
            sendPostInfoList(postInfoList, mShareLink, mShareFormat.ordinal());
        } catch (JSONException e) {

        }
    }

    /**
     * content becomes each post's title, and the body comes from the description field, or stays
     * empty when there is none.
     */
    private ArrayList<PostInfo> processPostList(String content) throws JSONException {
        String orginalContent = "";

        if (mTagTextViewUtil != null) {
            orginalContent = mTagTextViewUtil.getText();
        }

        ArrayList<PostInfo> postList = new ArrayList<PostInfo>();
        for (String packageName : mSelectedDestList) {
            PostInfo info = new PostInfo();
            info._packageName = packageName;
            info._content = orginalContent;
            info._title = content;
            info._caption = "HTC Duo";
            postList.add(info);

            // Only an exact match on this package name gets account data, a JSON string holding
            // the stored token and user id, and the spacing of tags.
            if (info._packageName.equals("com.facebook.katana")) {
                JSONObject token = new JSONObject();
                token.put("token", DuoSettings.getFacebookToken(this));
                token.put("userId", DuoSettings.getFacebookUid(this));
                info._accountInfo = token.toString();

                // Add tag text.
                addTagsToContent(info, false);
            }
        }

        return postList;
    }

    /**
     * An empty or null list sends nothing and leaves the activity open. Otherwise the activity
     * finishes after handing off the posts.
     */
    private void sendPostInfoList(ArrayList<PostInfo> infoList, String shareLink, int format) {
        if ((infoList != null) && (infoList.size() > 0)) {
            // A single target is shared by starting the intent built from its PostInfo, with the
            // share link copied in first; several targets go through DelayPostHelper, whose
            // callbacks only log.
            if (infoList.size() == 1) {
                ShareIntentFactory factory = new ShareIntentFactory(this);
                PostInfo info = infoList.get(0);
                Log.i("MainActivity", "Post " + info._packageName);
                info._shareLink = shareLink;
                Intent intent = factory.createIntentByPostInfo(info);
                startActivity(intent);
            } else {
                DelayPostHelper displayPostHelper = new DelayPostHelper(this);
                displayPostHelper.post(shareLink, infoList, format,
                        new OnProgressCallback() {
                    @Override
                    public void onProgress(PostInfo info) {
                        Log.i("MainActivity", "DelayPostHelper process: " + info._packageName);
                    }

                    @Override
                    public void onFinish() {
                        Log.i("MainActivity", "DelayPostHelper finish");
                    }
                });
            }

            finish();
        }
    }

    /**
     * Rewrites info._content so that each tag stands as its own word. offset counts the characters
     * inserted so far and shifts later tag positions, which were taken from the unmodified text.
     */
    private void addTagsToContent(PostInfo info, boolean isWeibo) {
        if (mTagTextViewUtil != null) {
            try {
                ArrayList<Integer> tagsIndexStat = mTagTextViewUtil.getTagIndexStart();
                ArrayList<Integer> tagsIndexEnd = mTagTextViewUtil.getTagIndexEnd();

                int offset = 0;
                // Loops over the end list and reads the start list at the same index, so both
                // lists must be the same length and in order.
                for (int i = 0; i < tagsIndexEnd.size(); i++) {
                    int start = tagsIndexStat.get(i).intValue() + offset;
                    int end = tagsIndexEnd.get(i).intValue() + offset;

                    // In this branch the tag text is kept and a '#' is added right after it,
                    // shifting later tags by one.
                    if (isWeibo) {
                        info._content = info._content.substring(0, start) + info._content.substring(start, end) + "#" + info._content.substring(end, info._content.length());
                        offset++;
                    } else {
                        // Example: in "hi#tag x" with start 2 and end 6, the character before is
                        // 'i', so a space is inserted to give "hi #tag x", and start and end move
                        // to 3 and 7.
                        if (start != 0 && !String.valueOf(info._content.charAt(start - 1)).equals(" ")) {
                            info._content = info._content.substring(0, start) + " " +
                                    info._content.substring(start, end) + info._content.substring(end, info._content.length());
                            offset++;
                            start++;
                            end++;
                        }

                        // If the tag reaches the end of the text, charAt(end) throws. The catch
                        // below then stops all tag processing, and the spaces already inserted
                        // remain.
                        if (!String.valueOf(info._content.charAt(end)).equals(" ")) {
                            info._content = info._content.substring(0, start) +
                                    info._content.substring(start, end) + " " + info._content.substring(end, info._content.length());
                            offset++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves mTagTextViewUtil null when the header or its description field is missing, and later
     * callers skip tag handling in that case.
     */
    private void setupDescription() {

        if (mTopView == null) {
            Log.e("MainActivity", "setupDescription(), mTopView is null");
            return;
        }

        HtcEditText description = (HtcEditText)mTopView.findViewById(R.id.description);
        if (description == null) {
            Log.e("MainActivity", "setupDescription(), description is null");
            return;
        }

        mTagTextViewUtil = new TagTextViewUtil(this, description);
        mTagTextViewUtil.setupDefaultTags(composeDefaultTags(mShareFormat));
    }

    /**
     * Every format gets the two base tags. DIMENSION_PLUS, UFOCUS or DUO_IMAGE, and FORGROUNDER
     * each add one more, and UNKNOWN adds none.
     */
    private String composeDefaultTags(DUO_FORMAT duoFormat) {
        String tags = "#HTC #DuoCamera";

        if (duoFormat == DUO_FORMAT.DIMENSION_PLUS)
            tags += " #DimensionPlus";
        else if (duoFormat == DUO_FORMAT.UFOCUS || duoFormat == DUO_FORMAT.DUO_IMAGE)
            tags += " #UFocus";
        else if (duoFormat == DUO_FORMAT.FORGROUNDER)
            tags += " #Foregrounder";

        return tags;
    }

    /**
     * Shows one row per mResultList entry with a radio button, and keeps the checked row in
     * mCheckedPos, which allows at most one.
     */
    private class ListViewAdapter extends BaseAdapter {
        /**
         * Position of the single checked row, or null when none is checked; getView restores each
         * row's radio state from it.
         */
        private Integer mCheckedPos = null;

        public int getCount() {
            return mResultList == null ? 0 : mResultList.size();
        }

        public Object getItem(int position) {
            return mResultList.get(position);
        }

        /**
         * Every row reports id 0.
         */
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parentGroup) {

            @SuppressWarnings("unchecked")
            SparseArray<Object> sa = (SparseArray<Object>) getItem(position);

            // A new row is inflated on every call, and convertView is not reused, so each row gets
            // its own listeners bound to its position.
            ViewGroup layout = (ViewGroup) mInflator.inflate(R.layout.common_view_share_zero_dests, null);

            HtcListItem item = (HtcListItem) layout.findViewById(R.id.destItem);
            HtcListItemColorIcon icon = (HtcListItemColorIcon) layout.findViewById(R.id.icon);
            HtcListItem1LineCenteredText destText = (HtcListItem1LineCenteredText) layout.findViewById(R.id.dest);
            HtcRadioButton cBox = (HtcRadioButton) layout.findViewById(R.id.radioBtn);

            // The checked state is set before the listener is attached, so binding a row never
            // fires the selection logic.
            cBox.setChecked(isCheckedPosition(position));
            cBox.setTag(position);

            PackageManager pm = MainActivity.this.getPackageManager();
            // The ResolveInfo is stored under key 1002 if present, otherwise under 1003.
            ResolveInfo rInfo;
            if (sa.indexOfKey(1002) >= 0) {
                rInfo = (ResolveInfo)sa.get(1002);
            }
            else {
                rInfo = (ResolveInfo)sa.get(1003);
            }

            item.setLastComponentAlign(true);

            try {
                layout.setTag(rInfo);
                icon.setColorIconImageDrawable(rInfo.loadIcon(pm));
                destText.setText(rInfo.loadLabel(pm));

                item.setOnClickListener(getClickActionListener(layout));
                cBox.setOnCheckedChangeListener(getCheckboxListener(layout, position));
            } catch (Exception ex) {
                Log.e("MainActivity", "error:: " + ex + " position:: " + position);
            }

            return layout;
        }

        /**
         * Next is enabled exactly when a target is selected.
         */
        private void updateNextButtonStatus() {
            if (mSelectedDestList.isEmpty()) {
                setNextBtnEnabled(false);
            } else {
                setNextBtnEnabled(true);
            }
        }

        /**
         * Only touches rows currently attached to the list, while rows scrolled off are rebuilt by
         * getView from mCheckedPos. The header has no radio button, so the null check skips it.
         */
        private void uncheckOthers(int checkPos) {
            if (mHtcListView != null) {
                int count = mHtcListView.getChildCount();
                for (int i = 0; i < count; i++) {
                    ViewGroup v = (ViewGroup) mHtcListView.getChildAt(i);
                    if (v != null) {
                        HtcRadioButton cBox = (HtcRadioButton) v.findViewById(R.id.radioBtn);
                        if (cBox != null && cBox.isChecked()) {
                            Integer position = (Integer) cBox.getTag();
                            if (position != null && position.intValue() != checkPos) {
                                cBox.setChecked(false);
                            }
                        }
                    }
                }
            }
        }

        private boolean isCheckedPosition(int pos) {
            return (mCheckedPos != null) && (mCheckedPos.intValue() == pos);
        }

        /**
         * The row view's tag is the ResolveInfo set in getView, and the key stored in the
         * selection is always its package name.
         */
        private OnCheckedChangeListener getCheckboxListener(
                final View v, final int pos) {
            OnCheckedChangeListener listener = new OnCheckedChangeListener() {
                public void onCheckedChanged(HtcCompoundButton buttonView,
                        final boolean isChecked) {
                    ResolveInfo resolveInfo = (ResolveInfo) v.getTag();
                    String destKey = resolveInfo.activityInfo.packageName;

                    // Check the application package name.
                    if ((resolveInfo.activityInfo.packageName.contains("com.facebook.katana")) ||
                            (resolveInfo.activityInfo.packageName.contains("com.twitter.android")) ||
                            (resolveInfo.activityInfo.packageName.contains("com.sina.weibo") )) {
                        destKey = resolveInfo.activityInfo.packageName;
                    } else {
                        destKey = resolveInfo.activityInfo.packageName;
                    }

                    // Example: with row 0 checked, checking row 2 sets mCheckedPos to 2 and
                    // replaces the set's entry. Unchecking row 0 then reaches the else branch with
                    // a position that is no longer current, so it changes nothing.
                    if (isChecked) {
                        // This implementation assumes only one checkbox
                        // can be checked.
                        mCheckedPos = pos;
                        mSelectedDestList.clear();
                        mSelectedDestList.add(destKey);
                        uncheckOthers(pos);
                        updateNextButtonStatus();
                    } else  {
                        // Only clearing the current selection resets the set, mCheckedPos and
                        // the Next button. Cascaded unchecks of other rows leave them as they are.
                        if (isCheckedPosition(pos)) {
                            mSelectedDestList.remove(destKey);
                            mCheckedPos = null;
                            updateNextButtonStatus();
                        }
                    }
                }
            };
            return listener;
        }

        /**
         * Tapping anywhere on the row toggles its radio button, and that toggle runs the checkbox
         * listener above.
         */
        private OnClickListener getClickActionListener(View v) {
            final HtcRadioButton cBox = (HtcRadioButton) v.findViewById(R.id.radioBtn);
            OnClickListener listener = new OnClickListener() {
                public void onClick(View v) {
                    boolean isCurrentChecked = cBox.isChecked();
                    cBox.setChecked(!isCurrentChecked);
                }
            };
            return listener;
        }
    }
    /**
     * Gives the three preferred packages their slots 0 to 2, which fix their order at the top of
     * the list.
     */
    private ArrayList<PreferItem> getDefaultShareDestinationList() {
        ArrayList<PreferItem> preferOrder = new ArrayList<PreferItem>();
        preferOrder.add(new PreferItem("com.facebook.katana", 0, true));
        preferOrder.add(new PreferItem("com.twitter.android", 1, true));
        preferOrder.add(new PreferItem("com.sina.weibo", 2, true ));
        return preferOrder;
    }

    /**
     * Builds mResultList from the apps that accept a plain-text ACTION_SEND: preferred packages
     * first in slot order, then the rest in resolver order, with the two excluded packages
     * skipped.
     */
    private void loadSharePackageList() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shareIntent.setType("text/plain");

        Context context = this;
        HtcShareViaAdapter shareList = new HtcShareViaAdapter(shareIntent, context);
        List<ResolveInfo> infoList = shareList.getShareListResolveInfo();
        ArrayList<PreferItem> preferOrder = getDefaultShareDestinationList();

        ArrayList<SparseArray<Object>> result = new ArrayList<SparseArray<Object>>(preferOrder.size());
        ArrayList<SparseArray<Object>> other = new ArrayList<SparseArray<Object>>();

        // Reserves one more placeholder slot than there are preferred items, so four nulls. The
        // non-preferred targets are appended after these slots, and unfilled ones are dropped at
        // the end.
        for (int i=0; i<preferOrder.size()+1; i++)
            result.add(null);

        for (ResolveInfo resolveInfo : infoList) {
            SparseArray<Object> sa = new SparseArray<Object>();

            PreferItem foundVal = null;
            for (PreferItem value : preferOrder) {
                // Matching uses contains, so any package whose name includes a preferred name
                // takes that slot, and the first preferred item that matches wins.
                if (resolveInfo.activityInfo.packageName.contains(value.itemName)) {
                    foundVal = value;
                    break;
                }
            }

            // Ignore share to Google Docs and the Weibo plugin.
            if (resolveInfo.activityInfo.packageName.contains("com.google.android.apps.docs") ||
                    resolveInfo.activityInfo.packageName.contains("com.htc.sense.weiboplugin")) {
                continue;
            }

            // Every kept target is stored under key 1003. A preferred one fills its reserved slot;
            // the rest end up after the placeholders, in the order the resolver returned.
            sa.put(1003, resolveInfo);
            if (foundVal != null)
                result.set(foundVal.pos, sa);
            else
                other.add(sa);
            // Removing the matched item means a second target from the same package finds no match
            // and goes to the other list. When foundVal is null, remove changes nothing.
            preferOrder.remove(foundVal);
        }

        // Update result list.
        for (SparseArray<Object> o : other) {
            result.add(o);
        }

        // Check the empty object.
        mResultList = new ArrayList<SparseArray<Object>>();
        // Drops the unfilled placeholders. Example: the resolver returns A, then the second
        // preferred app, then the first, which gives [first, second, null, null, A] and then
        // [first, second, A].
        for (SparseArray<Object> o : result) {
            if (o != null) {
                mResultList.add(o);
            }
        }
    }

    /**
     * Sets inNativeAlloc through reflection when the platform's Options class exposes it. Without
     * that field, the exception is printed and default options are returned.
     */
    private BitmapFactory.Options getDecodeOpts() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        try {
            Field nativeAllocFiled = BitmapFactory.Options.class.getField("inNativeAlloc");
            nativeAllocFiled.setBoolean(opts, true);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return opts;
    }

    /**
     * Keeps the current locale and reapplies it in finally, so the configuration returns to that
     * locale whether LocalizeUtil.getStrings succeeds or throws. Returns null on a JSONException.
     */
    private JSONObject getCloudi18n() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        Configuration conf = getResources().getConfiguration();
        Locale locale = conf.locale;
        JSONObject json = null;
        try {
           json = LocalizeUtil.getStrings(this, dm);
        } catch (JSONException e) {
           e.printStackTrace();
        } finally {
           conf.locale = locale;
           getResources().updateConfiguration(conf, dm);
        }
        return json;
    }
}
