/*
 * Shows the photos found by a search in a grid where each can be checked or unchecked, then sends
 * the checked and unchecked photo indices on to MMCollectionPickerActivity. onCreate reads three
 * lists of integer indices from the intent, builds the save button and starts QueryDBTask. That
 * task loads the shared path and id lists of MultiPhotoSelectActivity if needed, off the main
 * thread, and records which discovered photos fall in the Zoe, burst or panorama sets queried from
 * MediaManagerStore. When it ends, ImageAdapter is built over the discovered photos followed by
 * the recommended ones, with every item checked. Each toggle recounts the checked items into the
 * save button's label and enables the button only while at least one is checked.
 */
package com.htc.inteabm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.util.SparseBooleanArray;

import com.htc.inteabm.collecitonpicker.MMCollectionPickerActivity;
import com.htc.inteabm.featuredb.AFeatureDBHelper;
import com.htc.inteabm.mservice.BKMediaService;
import com.htc.inteabm.utils.MediaManagerStoreHelper;
import com.htc.inteabm.utils.Utils;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.util.res.HtcResUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarExt;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcFooterTextButton;
import com.htc.lib1.cc.widget.HtcGridView;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.visual_search.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashSet;

public class MultiPhotoStoreActivity extends BaseActivity {

	/**
	 * Total of discovered plus recommended photos, e.g. 4 + 2 = 6; it sets the first save label
	 * and is not updated when items are toggled.
	 */
	private int MAX_COND = 0 ;
	HtcGridView oCond = null ; 
    /**
     * Indices into MultiPhotoSelectActivity.All_image_ID and All_File_Path; they come first in the
     * grid, so grid position k shows Discovered_photos.get(k) for every k below its size.
     */
    ArrayList Discovered_photos;
    /**
     * Rebuilt on each save click from the current check states.
     */
    ArrayList lstPosSelect ;
	ArrayList lstNegSelect ;
	/**
	 * Negatives that came in with the intent; they are never shown, only passed on ahead of the
	 * newly unchecked photos.
	 */
	ArrayList Negative_photos ;
	ArrayList Recommend_photos;
	
	/**
	 * Grid positions filled by QueryDBTask; a position lands in at most one of these three lists,
	 * because Zoe is tested first, then burst, then panorama.
	 */
	ArrayList zoe_indicator_position ;
	ArrayList burst_indicator_position ;
	ArrayList panorama_indicator_position ;
	
    /**
     * Id sets queried from MediaManagerStore and compared with All_image_ID entries; they are
     * HashSets so each lookup in the classification loop is a constant-time contains.
     */
    HashSet Zoelist;
    HashSet Burstlist;
    HashSet Panoramalist;
    HtcProgressDialog hdialog ;

    /**
     * Prepends a single space to the formatted save label.
     */
    private final static String FMT_TIT = " %s";
    HtcFooterTextButton m_oBtnSave = null ;
    
	Context mContext = null ;
	private ActionBarExt actionBarExt = null;
	private ActionBarText actionBarText = null;
	private ActionBarContainer actionBarContainer = null;
	ImageAdapter imageAdapter ;
	int tag_type = 0;
	
    /**
     * View holder kept in each row's tag: the image view, the check box and the last path loaded
     * into that image, so a recycled row skips finding its views again.
     */
    static class ImageAdapterDataSet {
        protected HtcCheckBox m_oColo = null ;
        protected ImageView m_oImg = null;
        protected String m_szPath = null ;

        protected ImageAdapterDataSet (ImageView alb, HtcCheckBox cb) {
            // constructor
            m_oImg = alb;
            m_oColo = cb;
            m_szPath = null ;
            return ;
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The intent is read before super.onCreate; nothing here depends on that order beyond the
		// local variable.
		final Intent itData = getIntent();
		oCond = null ;
		
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		

		// Missing extras become empty lists, so the later size() and addAll calls work on any
		// intent.
		Discovered_photos =itData.getIntegerArrayListExtra("select_list_int");
		if (Discovered_photos==null){
			Discovered_photos = new ArrayList();
		}
		
		Negative_photos = itData.getIntegerArrayListExtra("negative_list_int");
		if (Negative_photos==null){
			Negative_photos = new ArrayList();
		}
		
		Recommend_photos = itData.getIntegerArrayListExtra("recommand_list_int");
		if (Recommend_photos==null){
			Recommend_photos = new ArrayList();
		}
		 
		zoe_indicator_position = new ArrayList();
		
		burst_indicator_position = new ArrayList();
		
		panorama_indicator_position = new ArrayList();
		
		// Passed through unchanged to the collection picker when saving.
		tag_type= itData.getIntExtra("Tag_type",0);
		
		mContext = this ;
		options = null;
		// A stub frame is shown while loading and for an empty URI; RGB_565 and power-of-two
		// sampling keep the decoded bitmaps small for the grid.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.common_photo_frame)
	               .showImageForEmptyUri(R.drawable.common_photo_frame)
	               .bitmapConfig(Bitmap.Config.RGB_565)
		           .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
	               .build();
		MAX_COND = Discovered_photos.size()+Recommend_photos.size() ;

		initActionBar();
		setContentView(R.layout.vs_ac_image_store_grid);
		
		MyFrameLayout m_oRLay = (MyFrameLayout)findViewById(R.id.vs_store_frame);
		m_oRLay.addView(new View(mContext));
		m_oRLay.setInsetActionBar(true);
		m_oRLay.setInsetStatusBar(true);
		setInsetStatusBar(true);
		
		oCond = (HtcGridView) findViewById(R.id.grid_cond2);		
		oCond.setSelector(Utils.getDrawableGridViewSelector(this));
		
        m_oBtnSave = (HtcFooterTextButton)findViewById(R.id.tag_btn_save);
        
		// The first label counts MAX_COND because onPostExecute checks every item; with 4
		// discovered and 2 recommended it shows a count of 6.
		m_oBtnSave.setText(HtcResUtil.toUpperCase(this,String
				.format(FMT_TIT,getString(R.string.button_save_num,MAX_COND))));
        m_oBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
            	// Fresh lists on every click, because getFeedback only appends and would otherwise
            	// add to an earlier save's results.
            	lstPosSelect =new ArrayList();
                lstNegSelect =new ArrayList();
                // Image loading is stopped and its memory cache cleared before leaving for the
                // picker.
                imageLoader.stop();
				imageLoader.clearMemoryCache() ;
            	imageAdapter.getFeedback(lstPosSelect,lstNegSelect);
            	// The unchecked photos are appended to a copy of the negatives that came in with the
            	// intent. The whole list then goes out as the negative extra.
            	ArrayList lstNegOut = new ArrayList(Negative_photos);
            	lstNegOut.addAll(lstNegSelect);
            	Intent data = new Intent();
         	    data.putIntegerArrayListExtra(MMCollectionPickerActivity.PositivePhotos,lstPosSelect);
         	   data.putIntegerArrayListExtra(MMCollectionPickerActivity.NegativePhotos,lstNegOut);
         	   data.putExtra("Tag_type",tag_type);
         	   data.setClass(MultiPhotoStoreActivity.this, MMCollectionPickerActivity.class);
         		// Results travel forward in a new intent rather than back to a caller.
         		startActivity(data);
         		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
		 
        m_oBtnSave.setTextAppearance(this,R.style.button_primary_l);
        m_oBtnSave.setTextColor(Color.WHITE);
        //do image loading afterward
        new QueryDBTask(this).execute() ;
         
	}
	
	/**
	 * Static task holding the activity explicitly; doInBackground writes the activity's sets and
	 * position lists, and onPostExecute reads them on the main thread.
	 */
	static class QueryDBTask extends AsyncTask<Void, Integer, Void>{
		final MultiPhotoStoreActivity activity;
		
		QueryDBTask(MultiPhotoStoreActivity activity) {
			super();
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The shared static lists are loaded only when one of them is missing; later runs
			// reuse them. The code addresses both lists with the same index.
			if ((MultiPhotoSelectActivity.All_image_ID == null)||(MultiPhotoSelectActivity.All_File_Path == null))
	   		{
	   	    	MultiPhotoSelectActivity.All_image_ID= new ArrayList();
	   	 		MultiPhotoSelectActivity.All_File_Path= new ArrayList();
	   	 		AFeatureDBHelper oDBHelper = new AFeatureDBHelper(activity);		
	   	 		oDBHelper.GetPathandId(MultiPhotoSelectActivity.All_File_Path, MultiPhotoSelectActivity.All_image_ID);	
	   		} 
			// The three id sets are rebuilt on every run, unlike the shared path and id lists.
			activity.Zoelist = new HashSet(MediaManagerStoreHelper.queryZoeV1andV2(activity.getContentResolver(),
					MediaManagerStore.Files.EXTERNAL_CONTENT_URI ));
	   		activity.Burstlist = new HashSet(MediaManagerStoreHelper.queryBurstCoverlist(activity.getContentResolver(),
					MediaManagerStore.Files.EXTERNAL_CONTENT_URI ));
			activity.Panoramalist = new HashSet(MediaManagerStoreHelper.queryPanoramapluslist(activity.getContentResolver(),
					MediaManagerStore.Files.EXTERNAL_CONTENT_URI));
			// Example: with Discovered_photos [7, 2] and All_image_ID of size 5, k=0 is skipped
			// because 7 is out of range, while k=1 looks up All_image_ID.get(2) and records
			// position 1 in the first set that holds that id.
			for (int k = 0;k < activity.Discovered_photos.size();k++) {
				if ((MultiPhotoSelectActivity.All_image_ID != null) && (MultiPhotoSelectActivity.All_image_ID.size()>(Integer)activity.Discovered_photos.get(k))){
					if (activity.Zoelist.contains(MultiPhotoSelectActivity.All_image_ID.get((Integer)activity.Discovered_photos.get(k)))){
						activity.zoe_indicator_position.add(k);
					}else if (activity.Burstlist.contains(MultiPhotoSelectActivity.All_image_ID.get((Integer)activity.Discovered_photos.get(k)))){
						activity.burst_indicator_position.add(k);
					}else if (activity.Panoramalist.contains(MultiPhotoSelectActivity.All_image_ID.get((Integer)activity.Discovered_photos.get(k)))){
						activity.panorama_indicator_position.add(k);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown on the main thread before the background work starts, and hidden once the
			// adapter is in place.
			activity.hdialog= new HtcProgressDialog(activity);
			activity.hdialog.setMessage(HtcResUtil.toUpperCase(activity,activity.getString(R.string.msg_finish_search_beg)));
			activity.hdialog.show();
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(final Void v) {
			super.onPostExecute(v);
			// Discovered photos go first so that the indicator positions, counted over
			// Discovered_photos, match grid positions; recommended photos after them get no
			// indicator from these lists.
			ArrayList list = new ArrayList();
			list.addAll(activity.Discovered_photos);
			list.addAll(activity.Recommend_photos);
			activity.imageAdapter = new ImageAdapter(activity,activity.mContext, list);
			activity.oCond.setAdapter(activity.imageAdapter);
			activity.oCond.setOnItemClickListener(activity.imageAdapter);
			 // Default: select all
	        for (int i=0; i<activity.Discovered_photos.size()+(activity.Recommend_photos.size()); i++) {
	        	activity.imageAdapter.mSparseBooleanArray.put(i, true);           
	        }
	      
	        activity.imageAdapter.notifyDataSetChanged();
			// Only hidden here; the dialog is dismissed in onDestroy.
			if(activity.hdialog!=null){
				activity.hdialog.hide();
			}

		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

    /**
     * Adapter that also handles item clicks, holding the photo indices in grid order and a check
     * state per position.
     */
    public static class ImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        Context mContext;
        LayoutInflater mInflater;
        /**
         * Position to checked state; a position never put reads as false, i.e. unchecked.
         */
        SparseBooleanArray mSparseBooleanArray;
        ArrayList mSampleList  ;
        final MultiPhotoStoreActivity activity;
    
        /**
         * Returns true when it replaces mSampleList: a null argument while the current list is
         * non-empty gives an empty list, and a list containing an element the current one lacks is
         * taken as is. When both are null or empty, the list becomes empty and it returns false.
         * Every check state is cleared in all cases.
         */
        public boolean resetImages (ArrayList sampleList) {
            boolean bSameSet = false ;
            if (((sampleList==null || sampleList.isEmpty()) == false)
                || ((mSampleList==null || mSampleList.isEmpty()) == false)) {
                if (sampleList == null) {
                    mSampleList = new ArrayList(1) ;
                    bSameSet = true ;
                } else {
                    if (mSampleList != null) {
                        bSameSet = mSampleList.containsAll(sampleList) == false ;
                    } else {
                        bSameSet = true ;
                    }

                    if (bSameSet)
                        mSampleList = sampleList ;
                }
            } else {
                mSampleList = new ArrayList(1) ;
            }

            mSparseBooleanArray.clear();
            return bSameSet;
        }              

        public ImageAdapter(MultiPhotoStoreActivity context,Context c, ArrayList sampleList) {
        	super();
        	this.activity = context;
            mContext = c;
            mInflater = LayoutInflater.from(mContext);
            mSparseBooleanArray = new SparseBooleanArray();           
            mSampleList =new ArrayList() ;
            // Contents are copied into a new list, so later changes to the caller's list do not
            // reach the grid.
            mSampleList.addAll(sampleList) ;
        }

        /**
         * Appends each index to the first list if its position is checked, otherwise to the
         * second, e.g. [7, 2, 9] with only position 1 checked gives [2] and [7, 9]; callers pass
         * empty lists.
         */
        public void getFeedback (ArrayList lstShftLastPosPos, ArrayList lstShftLastPosNeg) {
            int nCnt = mSampleList.size();
            for (int i=0; i<nCnt; i++) {
                if (mSparseBooleanArray.get(i)) {
                    lstShftLastPosPos.add(mSampleList.get(i)) ;
                } else {
                    lstShftLastPosNeg.add(mSampleList.get(i)) ;
                }
            }

            return;
        }

        @Override
        public int getCount() {
            return mSampleList.size();
        }

        @Override
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	// A recycled row keeps its holder in the tag; only a new row is inflated.
        	if (convertView == null){
				convertView = mInflater.inflate(R.layout.vs_row_multiphotostore_item, null);
			}
        	
            // display image
            final String path = "file://" + activity.getFullPathById((Integer) mSampleList.get(position)) ;
            ImageAdapterDataSet oImgDat = null;
            Object oTag = convertView.getTag () ;
            if (oTag != null && oTag instanceof ImageAdapterDataSet)
                oImgDat = ImageAdapterDataSet.class.cast(oTag) ;
            else
                oImgDat = new ImageAdapterDataSet ((ImageView)convertView.findViewById(R.id.imageView1),
                        (HtcCheckBox) convertView.findViewById(R.id.checkBox1)) ;
            
            ImageView zimg = (ImageView) convertView.findViewById(R.id.zoe);
            // When either static BKMediaService check is true, position 0 always shows the Zoe
            // indicator, overriding the position lists.
            if((BKMediaService.IsZoe()|| BKMediaService.IsZoeV1())&&position==0){
                zimg.setImageResource(R.drawable.icon_indicator_zoe_l);
                zimg.setVisibility(View.VISIBLE);
            }else{
	            if(activity.zoe_indicator_position.contains(position)){
	            	zimg.setImageResource(R.drawable.icon_indicator_zoe_l);
		            zimg.setVisibility(View.VISIBLE);
	            }else if(activity.burst_indicator_position.contains(position)){
	           	 	zimg.setImageResource(R.drawable.icon_indicator_burst_shot_l);
		            zimg.setVisibility(View.VISIBLE);
	            }else if(activity.panorama_indicator_position.contains(position)){
	           	 	zimg.setImageResource(R.drawable.icon_indicator_panorama_plus_l);
		            zimg.setVisibility(View.VISIBLE);
	            }else{
	            	// INVISIBLE rather than GONE keeps the row layout the same whether or not an
	            	// indicator shows.
	            	zimg.setVisibility(View.INVISIBLE);
	            }
            }
            // The image is reloaded only when the row last showed a different path, so rebinding
            // the same row does not restart loading.
            if (path == null || path.equals(oImgDat.m_szPath) == false) {
                final ImageView m_oImg = oImgDat.m_oImg ;
                m_oImg.setBackground(null);
                // Background and scale type are reset first because the failure callback changes
                // both, and the view may be reused for another photo.
                m_oImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            	activity.imageLoader.displayImage(path, oImgDat.m_oImg, activity.options, new SimpleImageLoadingListener() {
                     @Override                    
                     public void onLoadingFailed (String imageUri, View view, FailReason failReason) {
                         m_oImg.setImageResource(R.drawable.icon_default_warning_light);
                         m_oImg.setBackgroundResource(R.drawable.common_photo_frame) ;
                         m_oImg.setScaleType(ImageView.ScaleType.CENTER);
                     }
                 });
            }
           
            // The listener is set on every bind so it captures this row's current position; it
            // runs the same toggle and recount as onItemClick.
            oImgDat.m_oColo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mSparseBooleanArray.put(position, !mSparseBooleanArray.get(position));
		            notifyDataSetChanged();
		            ArrayList lstShftLastPosPos = new ArrayList();
		            ArrayList lstShftLastPosNeg = new ArrayList();
		            activity.imageAdapter.getFeedback(lstShftLastPosPos,lstShftLastPosNeg);
		            	activity.m_oBtnSave.setText(HtcResUtil.toUpperCase(mContext,String
		    					.format(FMT_TIT,activity.getString(R.string.button_save_num,lstShftLastPosPos.size()))));
		            	if (lstShftLastPosPos.size()==0){
		            		activity.m_oBtnSave.setEnabled(false);
		            	}else{
		            		activity.m_oBtnSave.setEnabled(true);
		            	}
				}
			} );
			
            // setChecked only reflects the stored state; it does not fire the click listener, so
            // binding never toggles anything.
            if (oImgDat.m_oColo != null)
                oImgDat.m_oColo.setChecked (mSparseBooleanArray.get(position)) ;
            oImgDat.m_szPath = path ;
            convertView.setTag (oImgDat) ;
            return convertView;
        }

        @Override
        public void onItemClick (final AdapterView parent, final View view, final int position, final long id) {
            // Toggles the tapped position and recounts; e.g. with 6 items all checked, unchecking
            // two relabels the button with 4, and unchecking all 6 disables it.
            mSparseBooleanArray.put(position, !mSparseBooleanArray.get(position));
            notifyDataSetChanged();
            ArrayList lstShftLastPosPos = new ArrayList();
            ArrayList lstShftLastPosNeg = new ArrayList();
            activity.imageAdapter.getFeedback(lstShftLastPosPos, lstShftLastPosNeg);
            activity.m_oBtnSave.setText(HtcResUtil.toUpperCase(mContext,String
					.format(FMT_TIT,activity.getString(R.string.button_save_num,lstShftLastPosPos.size()))));
            if (lstShftLastPosPos.size()==0){
        		activity.m_oBtnSave.setEnabled(false);
        	}else{
        		activity.m_oBtnSave.setEnabled(true);
        	}
        }
    }
	/**
	 * Sets the title and routes the action bar's back-up arrow to onBackPressed, the same path as
	 * the home item and the back key.
	 */
	private void initActionBar() {

		Context oCtx = getApplicationContext();
		actionBarExt = new ActionBarExt(this, getActionBar());
		actionBarContainer = actionBarExt.getCustomContainer();
		actionBarText = new ActionBarText(oCtx);
		actionBarText.setPrimaryText(getString(R.string.title_query_result));
		actionBarContainer.setBackUpEnabled(true);
		actionBarContainer.setBackUpOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	MultiPhotoStoreActivity.this.onBackPressed();
            }
        });
		actionBarContainer.addView(actionBarText);

    }
   

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {

		// Stops pending image loads and dismisses the dialog that onPostExecute only hid.
		imageLoader.stop();
		if (hdialog!= null){
			hdialog.dismiss();
		}
		super.onDestroy();
		
	}
    
	@Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean bHandled = false ;
        switch (item.getItemId()) {
            case android.R.id.home:
            	// Home takes the same route as the back key; other items go to the superclass.
            	this.onBackPressed();
                bHandled = true ;
                break ;
            default:
                bHandled = super.onOptionsItemSelected(item) ;
                break ;
        }

        return bHandled ;
    }
	
	@Override
    public void onBackPressed() { 
		// Does not call super; it starts MultiPhotoSelectActivity with FLAG_ACTIVITY_CLEAR_TOP,
		// which finishes the activities above it if it is already in the task, and passes an EXIT
		// flag.
		final Intent itBtn = new Intent(MultiPhotoStoreActivity.this, MultiPhotoSelectActivity.class);
		
		itBtn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		itBtn.putExtra("EXIT", true);
	    startActivity(itBtn);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    } 
	
	/**
	 * Looks up a path by index in the shared list; returns an empty string when the list is
	 * missing or the index is at or past its end.
	 */
	String getFullPathById (final int nId) {
        String szRes = "" ;
        if (MultiPhotoSelectActivity.All_File_Path == null)
        	return szRes ;
        if (nId < MultiPhotoSelectActivity.All_File_Path.size()) {
            szRes = (String)MultiPhotoSelectActivity.All_File_Path.get(nId) ;
        }
        return szRes ;
    }
	
}
