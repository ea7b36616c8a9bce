/*
 * Shows the available themes as a grid of covers with labels and tracks one selected theme in
 * mContentsSelected. The constructor wires the grid, the adapter and the listeners. start2Pick
 * reads the project's current theme, marks its index and posts a redraw and a scroll to it on the
 * main thread. A tap clears every flag, sets the tapped one, reports the theme title through
 * PickerListener.onSingleItemSelect and posts a redraw. For each position, the adapter reads
 * mContentsSelected and ThemeMapping to bind the cover, the label and the checkbox. While
 * setStopUpdateView(true) is in effect, the adapter reports zero items.
 */
package com.htc.videohighlights.fragment.picker;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.videohighlights.fragment.ui.dialog.LoadingProgress;
import com.htc.videohighlights.widget.VHAdapterView;
import com.htc.videohighlights.widget.VHGridCheckBox;
import com.htc.videohighlights.widget.VHGridView;
import com.htc.zeroediting.R;
import com.htc.zeroediting.service.VideoEditorProject;

import java.util.logging.Level;

public class ThemePicker extends BasePicker {
    private static String LOG_TAG = "ThemePicker";
    public static String PICKER_NAME = "ThemePicker";
    /**
     * Used by getView to split the grid width into square cells.
     */
    protected int mNumColumns;
    private VHGridView mGridView = null;
    ThemeAdapter mThemeAdapter = null;
    /**
     * One flag per grid position. After a tap or project initialisation at most one is true, and
     * the adapter reports its length as the item count.
     */
    private final boolean[] mContentsSelected = new boolean[ThemeMapping.THEME_COUNT];
    /**
     * Bound to the main looper, so redraws and scrolls posted here run on the UI thread whatever
     * thread posts them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set from the gradient drawable's intrinsic height and applied to every cell's mask view in
     * getView.
     */
    private int mGradientMaskHeight = 0;
    /**
     * A single drawable instance set as the mask background of every cell.
     */
    private Drawable mGradientMask;


    public ThemePicker(Context pcontext, Context packageContext, PickerViewPager tabHost, ViewGroup layout, int tabId, PickerListener listner) {
        super(tabHost, layout, tabId);
        // An early return leaves mGridView and mThemeAdapter null, and the later methods check for
        // that.
        if (packageContext == null || layout == null) {
            Log.d(LOG_TAG, "ThemePicker has no context or layout");
            return;
        }
        this.mGradientMask = packageContext.getResources().getDrawable(R.drawable.common_feed_gradient);
        // The cast requires the gradient resource to be a nine-patch.
        this.mGradientMaskHeight = ((NinePatchDrawable) this.mGradientMask).getIntrinsicHeight();

        setPickerName(PICKER_NAME);
        setContext(pcontext);
        setResourceContext(packageContext);
        setPickerListener(listner);

        for (int index = 0; index < mContentsSelected.length; index++) {
            mContentsSelected[index] = false;
        }

        mGridView = (VHGridView) layout.findViewById(R.id.grid_view);
        mGridView.setDrawSelectorOnTop(true);
        if (mGridView == null) {
            Log.d(LOG_TAG, "ThemePicker has no mGridView");
            return;
        }

        setContentView(mGridView);
        mGridView.setFocusableInTouchMode(false);

        Log.d(LOG_TAG, "ThemePicker going to create ImageAdapter");
        mThemeAdapter = new ThemeAdapter();

        Log.d(LOG_TAG, "ThemePicker going to get GridView");
        // Three columns; getView divides the available width by this count.
        setNumColumns(3);

        mGridView.setBackgroundResource(R.color.white);
        mGridView.setAdapter(mThemeAdapter);

        mGridView.setOnItemSelectedListener(new VHAdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ViewGroup parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(ViewGroup arg0) {
            }
        });

        mGridView.setOnItemClickListener(new VHGridView.OnItemClickListener() {
            @Override
            public void onItemClick(VHGridView parent, View view, int position, long id) {
                // Taps are ignored while item clicks are disabled or a loading progress dialog is
                // showing.
                if (!isEnableItemClick() || LoadingProgress.isShowing()) {
                    return;
                }
                Object tag = view.getTag();
                // getView stores a ViewHolder as each cell's tag; any other tag is logged and the
                // tap is dropped.
                if (tag == null || tag instanceof ViewHolder == false) {
                    LOG.log(Level.SEVERE, "Fail to retrieve ViewHolder from getTag(): " + tag);
                    return;
                }
                ViewHolder curHolder = (ViewHolder)tag;
                // Toggles the tapped cell's checkbox at once. The redraw posted later rebinds
                // every cell from mContentsSelected, so the other cells lose their check marks
                // then.
                curHolder.setSelected(!curHolder.mSelected);
                PickerListener listener = getPickerListener();
                if (listener != null) {

                     // Clearing every flag before setting the tapped one keeps the selection
                     // single. This only happens when a listener is present.
                     for (int index = 0; index < mContentsSelected.length; index++) {
                         mContentsSelected[index] = false;
                     }
                     // The theme title is looked up by grid position, because the adapter lays out
                     // cells in ThemeMapping index order.
                     Object[] ret = ThemeMapping.getThemeInfoByIndex(position);
                     mContentsSelected[position] = true;

                     String themeName = (String) ret[ThemeMapping.THEME_NAME];

                    Log.d(LOG_TAG, "ThemePicker type=ThemePicker" +
                        ", tile=" + themeName +
                        ", index=" + position);

                    listener.onSingleItemSelect(getPickerName(), themeName);

                    if(mThemeAdapter != null && mGridView != null) {
                        updateView();
                    }
                } else {
                    Log.d(LOG_TAG, "ThemePicker mPickerListener=null");
                }

            }

        });

        mGridView.setOnScrollListener(new VHGridView.OnScrollListener() {

            @Override
            public void onScroll(VHGridView arg0, int arg1, int arg2, int arg3) {
                // Each scroll event asks the animation checker, if one is set, whether the grid
                // has returned to the top.
                AnimationChecker checker = getAnimationChecker();
                if (checker != null) {
                    checker.checkScrollToTop();
                }
            }

            @Override
            public void onScrollStateChanged(VHGridView view, int scrollState) {
                switch (scrollState) {
                default:
                    break;
                }
            }
        });


     }//end of ThemePicker

     @Override
     public void setStopUpdateView(boolean stop) {
         super.setStopUpdateView(stop);
         if(stop==false) {
             updateViewNow();
         }
     }

     /**
      * Returns null for a null project; otherwise returns the project's theme title.
      */
     private String getThemeFromProject(VideoEditorProject project) {
         String themeName = null;
         if (project == null) {
            Log.d(LOG_TAG, "ThemePicker getThemeFromProject but project == null");
         } else {
            Log.d(LOG_TAG, "ThemePicker going to getThemeFromProject");
            themeName = project.getZTheme();
         }
         return themeName;
     }

     private void initGridViewFromProject(final VideoEditorProject project) {
         if (project == null || mGridView == null) {
             Log.d(LOG_TAG, "ThemePicker initGridViewFromProject but project == null || mGridView == null");
             return;
         }
         Log.d(LOG_TAG, "ThemePicker going to initGridViewFromProject");
         String currentTheme = getThemeFromProject(project);
         if (currentTheme == null) {
             Log.d(LOG_TAG, "ThemePicker select current theme = null");
             return;
         }

         // Drops any earlier selection before marking the project's theme.
         for (int index = 0; index < mContentsSelected.length; index++) {
             if (mContentsSelected[index]) {
             }
             mContentsSelected[index] = false;
         }

         // Converts the project's theme title into its grid position through ThemeMapping.
         final int index = (Integer)ThemeMapping.getThemeInfoByName(currentTheme)[ThemeMapping.THEME_INDEX];
         mContentsSelected[index] = true;

         // Posted so that notifying the adapter and the smooth scroll run on the main thread.
         mHandler.post(new Runnable() {
             @Override
             public void run() {
                 updateViewNow();
                 scrollToPos(index);
             }
         });
     }

     @Override
     public void start2Pick(final VideoEditorProject project, PickerListener listner, boolean introAnimation) {
         super.start2Pick(project, listner, introAnimation);
         setPickerListener(listner);

         setVideoProject(project);

         if (project == null || mGridView == null) {
             Log.d(LOG_TAG, "ThemePicker setVideoProject but project == null || mGridView == null");
             return;
         }
         Log.d(LOG_TAG, "ThemePicker going to initialGridView");
         initGridViewFromProject(project);
         // The intro animation plays only after the selection has been restored from the project.
         if (introAnimation) {
             mGridView.startIntroAnimation();
         }
     }

     /** Returns the number of columns to use.
      *
      * @return The number of columns.
      */
 public int getNumColumns() {
         return mNumColumns;
     }

     /** Sets the number of columns to use.
      *
      * @param numColumns The new number of columns to use.
      */
     public void setNumColumns(int numColumns) {
         mNumColumns = numColumns;
         if (mGridView != null) {
             mGridView.setNumColumns(mNumColumns);
         } else {
             LOG.log(Level.WARNING, "mGridView was null");
         }
     }

     @Override
     public void updateItemFrames(BitmapDrawable[] imgs) {

     }

     /**
      * The checkbox is visible only when checked; INVISIBLE keeps its space in the cell layout.
      */
     private void setSelect(VHGridCheckBox checkBox, boolean select) {
         checkBox.setChecked(select);
         if(select) {
             checkBox.setVisibility(View.VISIBLE);
         } else {
             checkBox.setVisibility(View.INVISIBLE);
         }
     }

     @Override
     public void onStop(boolean bOnPause) {
         super.onStop(bOnPause);
      }

    /**
     * Holds the child views of one grid cell and is stored as that cell's tag. mSelected mirrors
     * whether its checkbox is shown.
     */
    class ViewHolder {
        ImageView mImageview;
        TextView mText;
        int mPosition;
        boolean mSelected = false;

        private LinearLayout mGradientMask = null;
        private VHGridCheckBox mCheckBox = null;
        private Animation mFadeInAnimation = null;
        private Animation mFadeOutAnimation = null;
        public static final int DE_SELECT_LAYER_ID = 0;
        public static final int SELECT_LAYER_ID = 1;

        /**
         * Touches the checkbox only when the state actually changes, so repeated calls with the
         * same value do nothing.
         */
        public void setSelected(boolean b) {
            boolean isSelected = this.mSelected;
            this.mSelected = b;
            if (isSelected != this.mSelected) {
                setSelect(mCheckBox, this.mSelected);
            }

       }// end of setSelected()

        // Cancels running animations and resets the selection state of a reused holder.

        public void reset(boolean selected) {
            boolean isSelected = this.mSelected;
             if (mFadeInAnimation != null) {
                 mFadeInAnimation.cancel();
                 mFadeInAnimation = null;
             }
             if (mFadeOutAnimation != null) {
                 mFadeOutAnimation.cancel();
                 mFadeOutAnimation = null;
             }
             // Clears any animation left on the image so a recycled cell does not keep playing one
             // from its previous position.
             mImageview.setAnimation(null);

            this.mSelected = selected;
            // The checkbox is updated only when the recycled holder's old state differs from the
            // new position's flag.
            if (isSelected != this.mSelected) {
                setSelect(mCheckBox, selected);
            }
       }// end of reset()

    }// end of ViewHolder



    @Override
    public void updateView() {
        // Posted, so callers on any thread cause a redraw that runs later on the main looper;
        // updateViewNow does the same work at once on the calling thread.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                updateViewNow();
            }

        });
    }

    @Override
    public void setOnItemSelectListner(VHAdapterView.OnItemSelectedListener listener) {
        if(mGridView!=null) {
            mGridView.setOnItemSelectedListener(listener);
        }
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener listener) {

    }


    @Override
    public void cleanSelected() {

    }

    @Override
    public int getBackupTouchSlop() {
        return 0;
    }

    public void scrollToPos(int pos) {
        if (mGridView != null) {
            mGridView.smoothScrollToPosition(pos);
        }
    }

    public int getViewWidth() {
        int viewW = mGridView.getWidth();
        // A grid that has not been laid out yet reports width 0.
        if ( viewW <= 0 && mTabHost != null) {
            // Fall back to the tab host width when the grid has not been laid out yet.
                viewW = mTabHost.getWidth();
        }
        return viewW;
    }

    @Override
    public void updateViewNow() {
        if(mThemeAdapter!=null) {
            // notifyDataSetChanged makes the grid re-read getCount and the cells, and
            // invalidateViews redraws the children already on screen.
            mThemeAdapter.notifyDataSetChanged();
        }
        if(mGridView!=null) {
            mGridView.invalidateViews();
        }
    }

    public class ThemeAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public ThemeAdapter() {
            Context context = getResourceContext();
            if (context != null) {
                mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
        }

        public int getCount() {
            // Zero while view updates are stopped, which empties the grid; otherwise one cell per
            // flag.
            return isStopUpdateView() ? 0 : mContentsSelected.length;
        }

        /**
         * The position stands in for both the item and its id, since the data is looked up by
         * index in ThemeMapping.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Cell size is the width left after the gaps between columns, divided by the column
            // count. For example, width 1080, spacing 12 and 3 columns give spacing 24 and
            // itemSize floor(1056 / 3) = 352.
            int spacing = mGridView.getHorizontalSpacing() * (getNumColumns() - 1);
            int itemSize = (int) Math.floor(((double)getViewWidth()- spacing) / (double)getNumColumns());
            // A negative result, for example width 0 with spacing 24 giving floor(-24 / 3) = -8,
            // falls back to a fixed 262-pixel cell.
            if (itemSize < 0) {
                itemSize = 262;
            }
            if (mContentsSelected == null || position > mContentsSelected.length) {
                return convertView;
            }

            // Each bind reads the cover drawable id and the display string id for this position
            // from ThemeMapping.
            Object[] ret = ThemeMapping.getThemeInfoByIndex(position);
            int themeCover = (Integer) ret[ThemeMapping.THEME_COVER_ID];
            int displayTitle = (Integer) ret[ThemeMapping.THEME_DISPLAY_STRING_ID];
            Boolean isChecked = mContentsSelected[position];

            // A new cell inflates the layout and builds a holder. A fresh holder starts
            // unselected, so setSelected is only needed when this position is checked.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.vh_theme_grid_item, parent, false);

                holder = new ViewHolder();

                holder.mImageview = (ImageView) convertView.findViewById(R.id.image);
                holder.mText = (TextView)convertView.findViewById(R.id.text);
                holder.mGradientMask = (LinearLayout) convertView.findViewById(R.id.gradient_mask);
                holder.mCheckBox = (VHGridCheckBox) convertView.findViewById(R.id.chk_dark);

                if (isChecked) {
                    holder.setSelected(isChecked);
                }

                convertView.setTag(holder);

            }
            else {

                // A recycled cell reuses its holder; reset cancels leftover animations and applies
                // this position's selection flag.
                holder = (ViewHolder) convertView.getTag();
                holder.reset(isChecked);
            }

            // The text and image views take the position as their view id, so the id changes each
            // time a cell is rebound.
            holder.mText.setId(position);
            holder.mImageview.setId(position);
            holder.mImageview.setImageDrawable(getResourceContext().getResources().getDrawable(themeCover));
            holder.mText.setText(getResourceContext().getResources().getString(displayTitle));
            holder.mPosition = position;
            holder.mGradientMask.setBackground(ThemePicker.this.mGradientMask);

            RelativeLayout itemLayout = (RelativeLayout)convertView;
            AbsListView.LayoutParams params =  (AbsListView.LayoutParams)itemLayout.getLayoutParams();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.mGradientMask.getLayoutParams();
            // When the layout params exist, the cell is sized to a square of itemSize and the
            // gradient mask spans its full width at the nine-patch's intrinsic height; otherwise
            // the sizing is skipped.
            if(params !=null && lp != null) {
                params.width = itemSize;
                params.height = itemSize;
                itemLayout.setLayoutParams(params);
                lp.height = ThemePicker.this.mGradientMaskHeight;
                lp.width = itemSize;
                holder.mGradientMask.setLayoutParams(lp);
            }

            return convertView;
        }// end of getView()

    }
}
