/*
 * Builds a fixed list row that shows a search icon and a single centered line of text about
 * searching the library. Layout is set up once in init. onClick has an empty body, so a click on
 * this row has no effect here.
 */
package com.htc.videohighlights.settings2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.htc.videohighlights.widget.VHListItem;
import com.htc.videohighlights.widget.VHListItem1LineCenteredText;
import com.htc.videohighlights.widget.VHListItemTileImage;
import com.htc.zeroediting.R;

public class AudioSearchController extends VHListItem implements View.OnClickListener {
    public static final String LOG_TAG = "AudioSearchController";
    
    
    public AudioSearchController(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public AudioSearchController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public AudioSearchController(Context context) {
        super(context);
        init(context);
    }

    private Context mContext;
    private VHListItemTileImage mThumbnail;
    private VHListItem1LineCenteredText mTextInfo;
    
    /**
     * The three constructors all call this, so every instance gets the same icon, text and layout.
     */
    private void init(Context context) {
        mContext = context;
        
        mThumbnail = new VHListItemTileImage(context);
        mThumbnail.setTileImageResource(R.drawable.icon_btn_search_light);
        // CENTER places the icon at its own size without scaling it.
        mThumbnail.setScaleType(ImageView.ScaleType.CENTER);
        mTextInfo = new VHListItem1LineCenteredText(context);
        mTextInfo.setText(R.string.search_my_library);
        addView(mThumbnail);
        // The text fills the whole row, so it is centered across the full width and height.
        addView(mTextInfo, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        requestLayout();
    }
    
    @Override
    public void onClick(View v) {
        
    }


    
}
