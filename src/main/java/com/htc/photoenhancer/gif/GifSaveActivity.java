/*
 * Drives the last step of making an animated GIF: a looping preview of the chosen frames, controls
 * for loop direction, speed and color effect, and saving or sharing the result at one of three
 * sizes. Work is split across three threads: the UI thread handles mHandler and handler, a
 * HandlerThread runs BitmapHandler for effect previews, gallery thumbnails and the final file
 * write, and FrameController's effect thread renders frames and reports back through callbacks. A
 * save runs as a chain of messages: SaveFileTask queues frame tasks, BitmapHandler writes the
 * file, mHandler starts a media scan, and the scan callback leads to a toast, then a share or a
 * finish broadcast. mLockObject guards the thumbnail array and the preview bitmap, which both the
 * bitmap thread and the UI thread touch.
 */
package com.htc.photoenhancer.gif;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;
import android.app.ProgressDialog;

import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcRadioButton;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.photoenhancer.BI.BIRecorder;
import com.htc.photoenhancer.CustSkinnable;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.ShareViaManager;
import com.htc.photoenhancer.gif.control.Frame;
import com.htc.photoenhancer.gif.control.FrameConstant;
import com.htc.photoenhancer.gif.control.FrameController;
import com.htc.photoenhancer.gif.control.IFrameControllerApplyEffectCallback;
import com.htc.photoenhancer.gif.control.IFrameControllerSaveStateChanged;
import com.htc.photoenhancer.gif.control.IFrameControllerStateCallback;
import com.htc.photoenhancer.gif.effect.PresetXML;
import com.htc.photoenhancer.graphics.ColorFilterStateDrawable;
import com.htc.photoenhancer.utility.FileSaveUtils;
import com.htc.photoenhancer.utility.SystemUiController;
import com.htc.photoenhancer.widget.BaseImageTextAdapter;
import com.htc.photoenhancer.widget.EnhancerAdapterView;
import com.htc.photoenhancer.widget.ToolBox;
import com.htc.photoenhancer.widget.ToolBoxLayout;
import com.htc.photoenhancer.widget.TwoWayGallery;

import java.io.File;
import java.util.ArrayList;

/**
 * Also receives effect-apply progress and save-state callbacks from the FrameController singleton;
 * regCallback in onCreate and unregCallback in onDestroy bracket that registration.
 */
public class GifSaveActivity extends GifBaseActivity implements IFrameControllerApplyEffectCallback,
		IFrameControllerSaveStateChanged {
	private static final String TAG = "GifSaveActivity";

	private GifViewer mGifViewer;
	private ImageView mImageView;
	private ImageView mShareIcon;
	private TwoWayGallery effectsTwoWayGallery;
	private TwoWayGallery mFunctionGallery;
	private FunctionAdapter mFunctionAdapter;
	private ImageAdapter mImageAdapter = null;
	private ActionBarContainer mActionContainer = null;
	private ActionBarItemView mActionItemSave = null;
	private ActionBarText mActionTitleText = null;
	private ActionBarText mActionEffectSelectBar = null;
	private ActionBarItemView mActionItemNext = null;
	/**
	 * Color type of the effect last reported by onEffectChanged as applied to the frames.
	 * startGifPlayer passes it to the viewer, and the Next button compares the highlighted preset
	 * with it to decide whether a new apply is needed.
	 */
	private int mVHColorType = 0;

	// value
	private PresetXML mPresetXML = null;
	/**
	 * Preview render size, set once in onCreate from the first frame size for mSizeMode and the
	 * current orientation. Every first-frame and thumbnail render uses it.
	 */
	private int mGifBitmapWidth = 0;
	private int mGifBitmapHeight = 0;
	/**
	 * One slot per preset, indexed like the effects gallery. A slot stays null until BitmapHandler
	 * fills it, and ImageAdapter falls back to slot 0 for slots that are still empty. Reads and
	 * writes of the slots happen under mLockObject.
	 */
	private Bitmap[] mThumbnailBitmaps;
	/**
	 * Still preview of the first frame with the highlighted effect, shown while the effect list is
	 * open. It is replaced on each MSG 5 and released through the first frame or by recycle.
	 */
	private Bitmap mGifBitmap;
	/**
	 * Copy of the preview for the committed effect. It is taken when the effect list opens or when
	 * an apply reaches 100%, so the list reopens on the last committed look.
	 */
	private Bitmap mGifChooseBitmap;
	private BitmapHandler mBitmapHandler;
	/**
	 * Monitor shared by the UI thread and the bitmap thread for mThumbnailBitmaps and mGifBitmap.
	 */
	private Object mLockObject = new Object();
	private HandlerThread mBitmapThread;
	/**
	 * Started in initView and quit in onDestroy.
	 */
	private HandlerThread mPreviewHandlerThread = null;
	/**
	 * Whether the action bar, toolbox and system UI are showing; a tap on the GIF viewer flips it.
	 * mbShowEffectControls below does the same for taps on the still image.
	 */
	private boolean mbShowControls = true;
	private boolean mbShowEffectControls = true;
	private ToolBox mToolBox;

	private Uri mSourceUri;
	private String mDstPath;
	private Uri mDstUri;

	private HtcAlertDialog mSavedialog;

	/**
	 * Size index for the live preview. It indexes GifConst.SIZE_WIDTH_LIST and SIZE_HEIGHT_LIST
	 * the same way save modes do.
	 */
	private int mSizeMode = 0;
	/**
	 * Save size that the dialog preselects. Mode 2 is the Small row, 1 Medium and 0 Large, and the
	 * mode indexes the GifConst size lists.
	 */
	private int mSaveDefaultMode = 2;
	/**
	 * Size picked in the open save dialog. showSaveDialog resets it to mSaveDefaultMode, and the
	 * radio rows change it.
	 */
	private int mSaveMode = 2;
	private ArrayList<Frame> mForwardFrameList;
	private String mSavePath;
	private SystemUiController mSystemUiController;
	private ToolBoxLayout mToolBoxLayout;
	/**
	 * What started the current save: 1 for the action bar Save button, 2 for the share icon, -1
	 * once a share has been launched. MSG 2 reads it to choose between sharing and finishing.
	 */
	private int mSaveBy = -1;
	private BIRecorder mBIRecorder;
	/**
	 * Preset highlighted in the effects gallery but not yet applied. It resets to
	 * mCurrentChoosePosition each time the list opens.
	 */
	private int mCurrentVHColorTypePosition = -1;
	/**
	 * Preset whose effect was last applied in full. saveToFile and SaveFileTask read it to pick
	 * the color type written to the GIF.
	 */
	private int mCurrentChoosePosition = 0;
	
	private GifConst.ViewMode mActionBarMode = GifConst.ViewMode.UNKNOWN;

	/**
	 * Creates the bitmap worker and its BitmapHandler. Call it before InitXMLTask runs, because
	 * that task posts to mBitmapHandler at once. A second call is ignored while a thread exists.
	 */
	private void startBitmapThread() {
		Log.d(TAG, "Call startBitmapThread()");
		if (mBitmapThread != null) {
			Log.w(TAG, "stopBitmapThread fail. Started");
			return;
		}

		mBitmapThread = new HandlerThread("Bitmap Handler Thread");
		mBitmapThread.start();
		mBitmapHandler = new BitmapHandler(mBitmapThread.getLooper());
	}

	/**
	 * First sets the handler's interrupt flag and drops its queued messages, so nothing queued
	 * runs after teardown begins. It then tries up to 10 times, 300 ms apart, to quit the looper,
	 * so it can block the calling thread for about 3 s. The reference is cleared, and the loop
	 * ends, only in a round where quit() returns false.
	 */
	private void stopBitmapThread() {
		Log.d(TAG, "Call stopBitmapThread()");
		if (mBitmapThread != null) {
			mBitmapHandler.interrupt();

			int retryNum = 10;
			while (retryNum > 0) {
				if (mBitmapThread != null) {
					if (!mBitmapThread.quit()) {
						mBitmapThread = null;
					}
				}

				if (mBitmapThread == null) {
					Log.d(TAG, "stopBitmapThread: Stop success.");
					return;
				}

				try {
					Thread.sleep(300);
				} catch (Exception e) {
					e.printStackTrace();
				}

				retryNum--;
				if (retryNum == 0) {
					Log.e(TAG, "stopBitmapThread: Stop fail.");
				}
			}
		} else {
			Log.w(TAG, "stopBitmapThread fail. No start");
			return;
		}
	}

	/**
	 * Runs on the InitXMLTask background thread after the presets load. The array is sized to the
	 * preset count only on its first allocation. The first pass queues one thumbnail render per
	 * empty slot on FrameController's effect thread, seeded with the first forward frame, and
	 * skips this when there are no frames. The second pass posts an MSG 2 per slot that is still
	 * empty, so BitmapHandler fills each slot later.
	 */
	private void initThumbnailBitmaps() {
		Log.d(TAG, "Call initThumbnailBitmaps()");
		if (mPresetXML != null) {
			int colorTypeCount = mPresetXML.getPresetSize();
			Log.d(TAG, "colorTypeCount = " + colorTypeCount);
			synchronized (mLockObject) {
				if (mThumbnailBitmaps == null) {
					mThumbnailBitmaps = new Bitmap[colorTypeCount];
				}
			}

			int index;
			for (index = 0; index < colorTypeCount; ++index) {
				if (mThumbnailBitmaps != null && mThumbnailBitmaps[index] == null) {
					PresetXML.PHPresetItem phPresetItem = null;
					if (mPresetXML != null) {
						phPresetItem = mPresetXML.getPresetItem(index);
					}

					if (phPresetItem == null) {
						Log.w(TAG, "BitmapHandler: Get thumbnail fail. phPresetItem is wrong");
						continue;
					}

					int vhColorType = phPresetItem.getVHColorType();
					Log.d(TAG, "send MSG_GET_GALLERY_THUMBNAIL to mFrameApplyHtcEffectThread index : " + index);
					if (mForwardFrameList != null && mForwardFrameList.size() > 0) {
						FrameController.getInstance().getFrameApplyHtcEffectThread(getBaseContext())
								.addGenerateGalleryThumbnailTask(mForwardFrameList.get(0),
										mBitmapHandler, vhColorType, 
										mGifBitmapWidth, mGifBitmapHeight,
										index);
					}
				}
			}

			// Queue a thumbnail request on the bitmap handler for each missing thumbnail
			for (index = 0; index < colorTypeCount; ++index) {
				if (mThumbnailBitmaps != null && mThumbnailBitmaps[index] == null) {
					Log.d(TAG, "send MSG_GET_GALLERY_THUMBNAIL to mBitmapHandler index : " + index);

					Message msg = Message.obtain(mBitmapHandler);
					msg.what = 2;
					msg.arg1 = index;

					mBitmapHandler.sendMessage(msg);
				}
			}
		} else {
			Log.w(TAG, "initThumbnailBitmaps() mPresetXML is null");
		}
	}

	/**
	 * Recycles every filled thumbnail and nulls its slot under the lock but keeps the array
	 * itself. Returns early if the thumbnails were never allocated.
	 */
	private void releaseThumbnailBitmaps() {
		Log.d(TAG, "Call releaseThumbnailBitmaps()");

		if (mThumbnailBitmaps == null) {
			Log.w(TAG, "releaseThumbnailBitmaps: ThumbnailBitmaps is null");
			return;
		}

		synchronized (mLockObject) {
			int nCount = mThumbnailBitmaps.length;
			int i = 0;
			for (; i < nCount; ++i) {
				if (mThumbnailBitmaps[i] != null) {
					mThumbnailBitmaps[i].recycle();
					mThumbnailBitmaps[i] = null;
				}
			}
		}
	}

	/**
	 * Hands the preview back through the first frame's releaseBitmap when frames exist, and
	 * recycles it directly only when there are none.
	 */
	private void releaseImageViewBitmap() {
		Log.d(TAG, "Call releaseImageViewBitmap()");
		synchronized (mLockObject) {
			if (mGifBitmap != null) {
				if (mForwardFrameList != null && mForwardFrameList.size() > 0){
					mForwardFrameList.get(0).releaseBitmap(mGifBitmap);
					mGifBitmap = null;
				} else {
					mGifBitmap.recycle();
					mGifBitmap = null;
				}
			}
		}
	}

	/**
	 * Broadcasts the finish-page intent with the save path. The result bundle with the scanned
	 * path and content Uri is attached only after a media scan has filled both fields.
	 */
	private void finishGifPage() {
		Log.d(TAG, "finishGifPage: save path = " + mSavePath);

		Intent intent = new Intent("com.htc.photoenhancer.gif.finishpage");
		intent.putExtra("Extra_File_Path", mSavePath);
		if (mDstPath != null && mDstUri != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("result", RESULT_OK);
			bundle.putString("filePath", mDstPath);
			bundle.putString("uriString", mDstUri.toString());
			intent.putExtras(bundle);
		}

		sendBroadcast(intent);
	}

	/**
	 * UI-thread handler for player restarts and the save pipeline. What 0 and 1 come from speed
	 * and loop changes, 3 from a completed effect apply, 4 from the bitmap thread with the
	 * file-write result, and 2 from the media-scan callback.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int nMsg = msg.what;
			switch (nMsg) {
			// switchSpeed and switchLoop stop the player before changing the setting, and
			// startGifPlayer refuses to start while playing, so this restart picks up the new
			// timing or order.
			case 0:
				startGifPlayer();
				break;
			case 1:
				startGifPlayer();
				break;
			case 2: {
				Log.d(TAG, "MSG_SCAN_COMPLETED");

				String filepath = mDstPath;
				Uri srcUri = mSourceUri;
				Uri dstUri = mDstUri;

				// Show save result Toast message
				if (filepath != null) {
					String resultFolder = null;
					// Takes the parent folder name as the second-to-last path segment. For
					// "/storage/DCIM/a.gif" the split gives "", "storage", "DCIM", "a.gif", so the
					// toast names "DCIM". A path with fewer than two segments throws and lands in
					// the outer catch, and then no toast is shown.
					String[] split = filepath.split("/");
					try {
						resultFolder = split[split.length - 2];
						try {
							// A file sitting directly in the storage root gets a generic folder
							// label, because its parent segment would not be a meaningful folder
							// name.
							String fullFolderPath = filepath.substring(0, filepath.lastIndexOf("/")).toLowerCase();
							if (fullFolderPath.equals("/mnt/sdcard")) {
								resultFolder = getResources().getString(R.string.enhancer_comm_nn_other);
							}

							String toastMsg = String.format(getResources().getString(
									R.string.gif_save_dialog_saved_toast), resultFolder);
							Toast.makeText(GifSaveActivity.this, toastMsg, Toast.LENGTH_LONG).show();
						} catch (Exception ex) {
							Log.e(TAG, "Get fullFolderPath fail");
							ex.printStackTrace();
						}
					} catch (Exception ex) {
						Log.e(TAG, "Get resultFolder fail");
						ex.printStackTrace();
					}
				}

				// Update VFolder to new Uri
				String vFolder = PEUtils.queryVFolderFromDatabase(GifSaveActivity.this, srcUri);
				PEUtils.updateVFolder(GifSaveActivity.this, dstUri, vFolder);
				PEUtils.sendShoeboxWeight(GifSaveActivity.this, srcUri, dstUri);

				if (mHtcProgressDialog != null && mHtcProgressDialog.isShowing()) {
					mHtcProgressDialog.dismiss();
				}

				Log.d(TAG, "Save by " + mSaveBy);

				// Sharing launches the share sheet and clears mSaveBy. The page is then finished
				// from onActivityResult. A plain save finishes right away.
				if (mSaveBy == 2) {
					shareFile();
					mSaveBy = -1;
				} else {
					Log.d(TAG, "Finish GIF pages");
					finishGifPage();
				}
				break;
			}
			case 4: {
				boolean bSuccessful;
				// arg1 is 0 on success and -1 on failure; BitmapHandler case 3 sets it.
				if (msg.arg1 == 0) {
					bSuccessful = true;
				} else {
					bSuccessful = false;
				}

				if (bSuccessful) {
					// Success continues asynchronously: the scan listener posts what 2, which
					// dismisses the progress dialog. Only the failure branch dismisses it here.
					scanFile(mSavePath, "image/gif");
				} else {
					if (mHtcProgressDialog != null && mHtcProgressDialog.isShowing()) {
						mHtcProgressDialog.dismiss();
					}

					Toast.makeText(GifSaveActivity.this,
							getResources().getString(R.string.gif_save_file_fail), Toast.LENGTH_LONG).show();
				}
				break;
			}
			case 3: {
				// Reached after onEffectChanged, once the effect has been applied to the frames.
				// The player restarts so the viewer is re-initialised with the new mVHColorType.
				if (mHtcEffectProgressDialog != null && mHtcEffectProgressDialog.isShowing()) {
					mHtcEffectProgressDialog.dismiss();
				}
				
				Log.d(TAG, "MSG_EFFECT_CHANGED");
				stopGifPlayer();
				startGifPlayer();
				break;
			}

			default:
				Log.d(TAG, "not catched message id");
				break;
			}
		}
	};

	private HtcProgressDialog mHtcProgressDialog;
	private HtcProgressDialog mHtcEffectProgressDialog;
	
	private View.OnClickListener onBackActionBarClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	/**
	 * FrameController calls these on setting changes. Each one only posts to mHandler, so the
	 * player work runs on the UI thread whatever thread makes the call.
	 */
	private IFrameControllerStateCallback mStateCallback = new IFrameControllerStateCallback() {
		@Override
		public void onSpeedChaged(FrameController.Speed speed) {
			Log.d(TAG, "onSpeedChaged");

			mHandler.sendEmptyMessage(0);
		}

		@Override
		public void onLoopTypeChaged(FrameController.Loop loop) {
			Log.d(TAG, "onLoopTypeChaged");

			mHandler.sendEmptyMessage(1);
		}

		@Override
		public void onEffectChanged(int vhColorType) {
			Log.d(TAG, "onEffectChanged vhColorType:"+vhColorType);
			
			// Recorded before the message is posted, so the restart in mHandler case 3 reads the
			// new color type.
			mVHColorType = vhColorType;
			Message msg = Message.obtain();
			msg.what = 3;
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * UI-thread handler for the effects list: 5 shows a rendered first-frame preview, 6 updates
	 * apply progress, 8 opens the effect list, and 7 refreshes the gallery thumbnails.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5: {
				Log.d(TAG, "[MSG_EFFECT_SELECT] mCurrentVHColorTypePosition " + mCurrentVHColorTypePosition);
				// The gallery is made focusable and clickable again here, because it is set
				// non-focusable during initView.
				effectsTwoWayGallery.setItemFocusable(true);
				effectsTwoWayGallery.setAcceptLongClick(false);
				effectsTwoWayGallery.setItemClickFlag(true);
				effectsTwoWayGallery.requestLayout();
				
				Bitmap newBitmap = (Bitmap) msg.obj;
				// The bitmap thread may send null when no preset or frame was available to render.
				if (newBitmap == null || newBitmap.isRecycled()) {
					Log.w(TAG, "MSG_EFFECT_SELECT: Git bitmap fail.");
					break;
				}

				Log.w(TAG, "MSG_EFFECT_SELECT: Git bitmap success.");

				// Add to view
				synchronized (mLockObject) {
					// The old preview is recycled and the new one installed inside one lock, so
					// the bitmap thread and onDestroy never see a recycled bitmap still in
					// mGifBitmap.
					Bitmap tempBitmap = mGifBitmap;
					if (tempBitmap != null && !tempBitmap.isRecycled()) {
						tempBitmap.recycle();
					}

					mGifBitmap = newBitmap;
					mImageView.setImageBitmap(mGifBitmap);
				}
				break;
			}
			case 6: {
				int currentProcessFrameCount = msg.arg1;
				int totalSelectSize = msg.arg2;
				
				Log.d(TAG, "update progressloading currentProcessFrameCount = " + currentProcessFrameCount);
				Log.d(TAG, "update progressloading totalSelectSize = " + totalSelectSize);
				
				if ( (mHtcEffectProgressDialog != null) && (mHtcEffectProgressDialog.isShowing()) ) {
                    // The float cast avoids integer division. For example 3 of 12 frames gives
                    // 0.25, and the bar shows 25.
                    final float per = (float) currentProcessFrameCount/totalSelectSize;
                    Log.d(TAG, "update progressloading per = " + per);
                    mHtcEffectProgressDialog.setProgress((int)(per*100));
                    
                    // Only an exact ratio of 1, that is current equal to total, commits the
                    // effect. The highlighted position becomes the chosen one, and the current
                    // preview is copied into mGifChooseBitmap for the next time the list opens.
                    if (per == 1) {
                    	mHtcEffectProgressDialog.dismiss();
                		changeEffectsTwoWayGallery(false);

                		mCurrentChoosePosition = mCurrentVHColorTypePosition;
                		
                		if ((mGifChooseBitmap != null) && (!mGifChooseBitmap.isRecycled())) {
                			mGifChooseBitmap.recycle();
                			mGifChooseBitmap = null;
            			}
                		mGifChooseBitmap = Bitmap.createBitmap(mGifBitmap);
                    }
				}else {
					Log.d(TAG, "update progressloading is null or not showing");
				}
				break;
			}
			case 8: {
				// Opening the list always starts on the committed effect, dropping any earlier
				// highlight that was never applied.
				mCurrentVHColorTypePosition = mCurrentChoosePosition;
				Log.d(TAG, "[MSG_EFFECT_SHOW] mCurrentVHColorTypePosition " + mCurrentVHColorTypePosition);
				effectsTwoWayGallery.setItemFocusable(true);
				effectsTwoWayGallery.setAcceptLongClick(false);
				effectsTwoWayGallery.setItemClickFlag(true);
				effectsTwoWayGallery.requestLayout();
				changeEffectsTwoWayGallery(true);
				break;
			}
			case 7: {
				updateGalleryFrame();
				break;
			}
			
			default: {
				break;
			}
			}
		}
	};

	/**
	 * A tap on a new preset opens selection mode, records the highlight and asks the bitmap thread
	 * for that preset's first-frame preview. Any queued MSG 1 is removed and the new one is put at
	 * the front, so quick taps render only the latest choice. Tapping the highlighted item again
	 * does nothing.
	 */
	private EnhancerAdapterView.OnItemClickListener gallaryOnClickListener = new EnhancerAdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(EnhancerAdapterView<?> parent, View view, int position, long id) {

			if (mCurrentVHColorTypePosition == position) {
				Log.d(TAG, "gallaryOnClickListener: Click the same item. " + position);
				return;
			}

			changeEffectsTwoWayGallery(true);
			mCurrentVHColorTypePosition = position;
			if (mBitmapHandler != null && !mBitmapHandler.isInterrupt()) {
				mBitmapHandler.removeMessages(1);

				Message msg = Message.obtain(mBitmapHandler);
				msg.what = 1;
				msg.arg1 = mCurrentVHColorTypePosition;
				mBitmapHandler.sendMessageAtFrontOfQueue(msg);
			} else {
				Log.w(TAG, "gallaryOnClickListener: send MSG_GET_FIRST_FRAME fail.");
			}
		}
	};

	private View.OnClickListener mImageViewClickLisener=new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			Log.d(TAG, "ImageViewClickLisener.onClick() +++");

			showHideEffectControls(!mbShowEffectControls);			
		}
	};
	
	/**
	 * Cancel button of the effect-apply dialog. It flags FrameController to stop applying and
	 * returns to the normal view. onDestroy clears the flag again.
	 */
	private DialogInterface.OnClickListener effectOnClick=new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			FrameController.getInstance().setIsCancel(true);
			changeEffectsTwoWayGallery(false);
		}
		
	};

	/**
	 * Save-size rows map Small to mode 2, Medium to 1 and Large to 0.
	 */
	private View.OnClickListener mSizeSmallClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			setSaveMode(2);
		}
	};

	private View.OnClickListener mSizeMediumClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			setSaveMode(1);
		}
	};

	private View.OnClickListener mSizeLargeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			setSaveMode(0);
		}
	};

	/**
	 * Runs when the media scan of the new GIF ends. It stores the destination path and Uri for MSG
	 * 2 and finishGifPage, and copies source data onto the new Uri through
	 * MediaManager.cloneSources. It then posts what 2 so the rest runs on the UI thread.
	 */
	private MediaScannerConnection.OnScanCompletedListener mOnScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
		@Override
		public void onScanCompleted(String path, Uri uri) {
			Log.d(TAG, "onScanCompleted " + path);

			mSourceUri = FrameController.getInstance().getSourceUri();
			mDstPath = path;
			mDstUri = uri;
			if (null == mSourceUri)
				Log.e(TAG, "source is null. Clone source will fail");

			ArrayList<Uri> uris = new ArrayList<Uri>();
			uris.add(uri);
			MediaManager.cloneSources(getBaseContext(), mSourceUri, uris, null);

			Message msg = Message.obtain();
			msg.what = 2;
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Toggles the controls on a tap. ACTION_DOWN returns true so the view keeps getting the
	 * gesture, and ACTION_UP toggles only if a DOWN was seen first. Other actions return false.
	 */
	private View.OnTouchListener mGifViewerTouchListener = new View.OnTouchListener() {
		private Object eventLockObject = new Object();
		private boolean isDownEvent = false;

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			boolean result = false;
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				result = true;
				setDownEvent(true);
				break;
			case MotionEvent.ACTION_UP:
				if (getDownEvent()) {
					showHideControls(!mbShowControls);
				}
				setDownEvent(false);
				result = true;
				break;
			default:
				break;
			}
			return result;
		}

		private void setDownEvent(boolean event) {
			synchronized (eventLockObject) {
				isDownEvent = event;
			}
		}

		private boolean getDownEvent() {
			synchronized (eventLockObject) {
				return isDownEvent;
			}
		}
	};
	
	/**
	 * Same tap logic as the GIF viewer listener, but for the still image shown in effect-selection
	 * mode, and it flips mbShowEffectControls.
	 */
	private View.OnTouchListener mImageViewTouchListener = new View.OnTouchListener() {
		private Object eventLockObject = new Object();
		private boolean isDownEvent = false;
		
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			boolean result = false;
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				result = true;
				setDownEvent(true);
				break;
			case MotionEvent.ACTION_UP:
				if (getDownEvent()) {
					showHideEffectControls(!mbShowEffectControls);
				}
				setDownEvent(false);
				result = true;
				break;
			default:
				break;
			}
			return result;
		}
		
		private void setDownEvent(boolean event) {
			synchronized (eventLockObject) {
				isDownEvent = event;
			}
		}
		
		private boolean getDownEvent() {
			synchronized (eventLockObject) {
				return isDownEvent;
			}
		}
	};

	/**
	 * Switches between the playing GIF with the toolbox and function gallery, and the effect list
	 * over a still image. Entering stops the player and shows mGifChooseBitmap, creating it from
	 * the current preview the first time. Leaving clears the ImageView and restores the player
	 * views, but does not restart playback.
	 */
	private void changeEffectsTwoWayGallery(boolean isSelectEffect) {
		if (isSelectEffect) {
			mToolBox.hide();
			mFunctionGallery.setVisibility(View.INVISIBLE);

			stopGifPlayer();
			
			if (mGifViewer.getVisibility() == View.VISIBLE) {
				mGifViewer.setVisibility(View.INVISIBLE);
			}	

			if (mImageView.getVisibility() != View.VISIBLE) {
				// The copy is made only while the preview is live and no copy exists yet, so later
				// entries reuse the committed snapshot.
				if ((mGifChooseBitmap == null) && (mGifBitmap != null) && (!mGifBitmap.isRecycled())) { 
					mGifChooseBitmap = Bitmap.createBitmap(mGifBitmap);
				}
				
				if ((mGifChooseBitmap != null) && (!mGifChooseBitmap.isRecycled())) {
					mImageView.setImageBitmap(mGifChooseBitmap);
				}
				mImageView.setVisibility(View.VISIBLE);
			}
			showEffects();
			changeActionBar(GifConst.ViewMode.EFFECT_SELECT);
		} else {
			if (mImageView.getVisibility() == View.VISIBLE) {
				mImageView.setVisibility(View.INVISIBLE);
				mImageView.setImageBitmap(null);
			}
			
			if (mGifViewer.getVisibility() != View.VISIBLE) {
				mGifViewer.setVisibility(View.VISIBLE);
			}
			mToolBox.show();
			mFunctionGallery.setVisibility(View.VISIBLE);
			hiddenEffects();
			changeActionBar(GifConst.ViewMode.EFFECT);
		}
	}
	
	private void showHideControls(boolean bShow) {
		Log.d(TAG, "showHideControls: " + bShow);
		mbShowControls = bShow;
		if (bShow) {
			getActionBar().show();
			mToolBoxLayout.setVisibility(View.VISIBLE);
			if (mSystemUiController != null) {
				mSystemUiController.show();
			}
		} else {
			getActionBar().hide();
			mToolBoxLayout.setVisibility(View.INVISIBLE);
			if (mSystemUiController != null) {
				mSystemUiController.hide();
			}
		}
	}
	
	private void showHideEffectControls(boolean bShow) {
		Log.d(TAG, "showHideEffectControls: " + bShow);
		mbShowEffectControls = bShow;
		if (bShow) {
			getActionBar().show();
			mToolBoxLayout.setVisibility(View.VISIBLE);
			if (mSystemUiController != null) {
				mSystemUiController.show();
			}
		} else {
			getActionBar().hide();
			mToolBoxLayout.setVisibility(View.INVISIBLE);
			if (mSystemUiController != null) {
				mSystemUiController.hide();
			}
		}
	}

	private int getGifFrameWidth(int frameIndex) {
		return getGifFrameWidth(frameIndex, mSizeMode);
	}

	private int getGifFrameHeight(int frameIndex) {
		return getGifFrameHeight(frameIndex, mSizeMode);
	}

	private int getGifFrameWidth(int frameIndex, int sizeMode) {
		// Portrait swaps the two lists. In landscape sizeMode 1 gives width SIZE_WIDTH_LIST[1] and
		// height SIZE_HEIGHT_LIST[1]; in portrait the width becomes SIZE_HEIGHT_LIST[1].
		return FrameController.getInstance().isLandscape(this) ? GifConst.SIZE_WIDTH_LIST[sizeMode] : GifConst.SIZE_HEIGHT_LIST[sizeMode];
	}

	private int getGifFrameHeight(int frameIndex, int sizeMode) {
		return FrameController.getInstance().isLandscape(this) ? GifConst.SIZE_HEIGHT_LIST[sizeMode] : GifConst.SIZE_WIDTH_LIST[sizeMode];
	}

	/**
	 * Returns false without changes if the viewer is already playing, so callers that change the
	 * loop, speed or effect must call stopGifPlayer first. Otherwise it re-initialises the viewer
	 * from FrameController's current loop and speed and from mVHColorType, then starts it.
	 */
	private boolean startGifPlayer() {
		Log.d(TAG, "startGifPlayer +++");

		if (mGifViewer.isPlaying()) {
			Log.d(TAG, "startGifPlayer fail. GIF is playing");
			return false;
		}

		FrameController.Loop loop = FrameController.getInstance().getLoop();
		// speed2Duration is in seconds and the viewer takes milliseconds; a value of 0.2 becomes
		// 200.
		int duration = (int) (FrameController.getInstance().speed2Duration() * 1000.0f);
		Log.d(TAG, "startGifPlayer loop:" + loop);
		
		mGifViewer.init(this, mPresetXML, getGifFrameWidth(0), getGifFrameHeight(0), duration,	loop, 5, mVHColorType);
		mGifViewer.start();
		
		return true;
	}

	private boolean stopGifPlayer() {
		Log.d(TAG, "stopGifPlayer +++");

		mGifViewer.stop();
		mGifViewer.deinit();
		
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate() +++");		

		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mSystemUiController = new SystemUiController(getWindow().getDecorView());
		mSystemUiController.enableSystemGestureChecking(true);

		setContentView(R.layout.specific_enhancer_gif_save_page);

		mForwardFrameList = FrameController.getInstance().getAllFrames(FrameController.Loop.FORWARD);
		if (mForwardFrameList != null && mForwardFrameList.size() > 0) {
			mGifBitmapWidth = getGifFrameWidth(0);
			mGifBitmapHeight = getGifFrameHeight(0);
		} else if (mForwardFrameList == null || mForwardFrameList.size() == 0) {
			Log.e(TAG, "mForwardFrameList is null or empty.");
			finish();
		}

		startBitmapThread();
		initActionBar();
		initView();
		new InitXMLTask().execute();
		initListener();	
		initToolbox();
        orientation = getResources().getConfiguration().orientation;

		regCallback();

		mBIRecorder = BIRecorder.getInstance();
		if (mBIRecorder != null) {
			mBIRecorder.add("gif creator");
			mBIRecorder.writeLog(this);
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy() +++");
		// The bitmap thread is stopped before the bitmaps are released, so its handler is flagged
		// and its queue emptied before the arrays it writes to are recycled.
		stopBitmapThread();
		if (mPreviewHandlerThread != null) {
			mPreviewHandlerThread.quit();
			mPreviewHandlerThread = null;
		}
		mBIRecorder.release();
		unregCallback();

		// Clears any cancel request left by the apply dialog.
		FrameController.getInstance().setIsCancel(false);
		if (effectsTwoWayGallery != null) {
			effectsTwoWayGallery.setAdapter(null);
		}

		releaseThumbnailBitmaps();
		releaseImageViewBitmap();
		
		if ((mGifChooseBitmap != null) && (!mGifChooseBitmap.isRecycled())) {
			mGifChooseBitmap.recycle();
			mGifChooseBitmap = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume() +++");
		super.onResume();

		startGifPlayer();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause() +++");
		stopGifPlayer();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "start onActivityResult " + requestCode);

		switch (requestCode) {
		// 17 is the request code shareFile uses for the share sheet. Its returned intent is
		// launched in turn with request 100, and the result of that finishes the GIF pages.
		case 17:
			if (RESULT_OK == resultCode && null != data) {
				startActivityForResult(data, 100);
			}
			break;
		case 100:
			finishGifPage();
			break;
		}

		Log.i(TAG, "end onActivityResult");
	}

	@Override
	public void onBackPressed() {
		// While the effect list is open, Back closes the list instead of leaving the activity.
		if (mActionBarMode == GifConst.ViewMode.EFFECT_SELECT) {
			changeEffectsTwoWayGallery(false);
		} else {
			super.onBackPressed();
		}
	}

	private void regCallback() {
		Log.i(TAG, "regCallback +++");
		FrameController.getInstance().regFrameControllerSaveStateChangedCallback(this);
		FrameController.getInstance().regFrameControllerApplyEffectCallback(this);
		FrameController.getInstance().regFrameControllerStateCallback(mStateCallback);
	}

	private void unregCallback() {
		Log.i(TAG, "unregCallback +++");
		FrameController.getInstance().unregFrameControllerSaveStateChangedCallback(this);
		FrameController.getInstance().unregFrameControllerApplyEffectCallback(this);
		FrameController.getInstance().unregFrameControllerStateCallback(mStateCallback);
	}

	/**
	 * Binds the preview views and both galleries, and creates the two reusable progress dialogs.
	 * The effects gallery gets handler, which it may post to, and its tap listener. Function items
	 * act by position: 0 cycles the loop, 1 cycles the speed, 2 opens the effect list and 3 opens
	 * frame selection.
	 */
	private void initView() {
		mGifViewer = (GifViewer) findViewById(R.id.trim_save_gifviewer);
		mImageView = (ImageView) findViewById(R.id.image1);

		effectsTwoWayGallery = (TwoWayGallery) findViewById(R.id.trimsave_effects);
		effectsTwoWayGallery.setHandler(handler);
		effectsTwoWayGallery.setAcceptLongClick(false);
		effectsTwoWayGallery.setItemFocusable(false);
		effectsTwoWayGallery.setFocusable(false);
		effectsTwoWayGallery.setOnItemClickListener(gallaryOnClickListener);

		mFunctionGallery = (TwoWayGallery) findViewById(R.id.trimsave_functions);
		mFunctionGallery.setAcceptLongClick(false);
		mFunctionGallery.setItemFocusable(false);
		mFunctionGallery.setFocusable(false);
		mFunctionAdapter = new FunctionAdapter(this, R.array.photo_enhancer_gif_function_strings,
				R.array.photo_enhancer_gif_function_icons);
		mFunctionGallery.setAdapter(mFunctionAdapter);
		mFunctionGallery.setOnItemClickListener(new EnhancerAdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(EnhancerAdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0: {
					switchLoop();
					// After switchLoop the controller already holds the new loop, so reading it
					// back gives the icon and label for the new state. The adapter is updated too,
					// so a rebuilt item keeps them.
					int loopIcon = getLoopModeIcon((FrameController.getInstance().getLoop()));
					setImageResId(((BaseImageTextAdapter.ImageTextViewHolder) view.getTag()).mainImage, loopIcon);
					String loopString = getResources().getString(
							getLoopModeStringResId(FrameController.getInstance().getLoop()));
					((BaseImageTextAdapter.ImageTextViewHolder) view.getTag()).text.setText(loopString);
					mFunctionAdapter.setItem(position, loopString, loopIcon);
					break;
				}
				case 1: {
					switchSpeed();
					int speedIcon = getSpeedModeIcon(FrameController.getInstance().getSpeed());
					setImageResId(((BaseImageTextAdapter.ImageTextViewHolder) view.getTag()).mainImage, speedIcon);
					String speedString = getResources().getString(
							getSpeedModeStringResId(FrameController.getInstance().getSpeed()));
					((BaseImageTextAdapter.ImageTextViewHolder) view.getTag()).text.setText(speedString);
					mFunctionAdapter.setItem(position, speedString, speedIcon);
					break;
				}
				case 2: {
					Message msg = Message.obtain();
					msg.what = 8;
					handler.sendMessage(msg);
					break;
				}
				case 3: {
					launchSelectFrameActivity();
					break;
				}

				default:
					break;
				}
			}

			private void setImageResId(ImageView iv, int resId) {
				if (iv != null) {
					// The drawable is mutated so the pressed-state color filter does not change
					// other users of the same resource.
					ColorFilterStateDrawable d = new ColorFilterStateDrawable(getResources().getDrawable(resId).mutate());
					d.addState(new int[] { android.R.attr.state_pressed }, new PorterDuffColorFilter(CustSkinnable
							.getColor_Overlay(GifSaveActivity.this), PorterDuff.Mode.MULTIPLY));
					iv.setImageDrawable(d);
				}
			}
		});

		mHtcProgressDialog = new HtcProgressDialog(this);
		mHtcProgressDialog.setCancelable(false);
		mHtcProgressDialog.setCanceledOnTouchOutside(false);
		
		mHtcEffectProgressDialog = new HtcProgressDialog(this);
		mHtcEffectProgressDialog.setCancelable(false);
		mHtcEffectProgressDialog.setCanceledOnTouchOutside(false);
		// horizontal progress style
		mHtcEffectProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Progress goes from 0 to 100; MSG 6 sets it from the ratio of processed frames.
		mHtcEffectProgressDialog.setTitle(getResources().getString(R.string.gif_applay_effect_frame));
		mHtcEffectProgressDialog.setMax(100);
		mHtcEffectProgressDialog.setProgress(0);
		// An empty number format hides the dialog's "current/max" label.
		mHtcEffectProgressDialog.setProgressNumberFormat(String.format("%s", "")); 
		mHtcEffectProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.cancel).toUpperCase(), effectOnClick);

		if (mPreviewHandlerThread == null) {
			mPreviewHandlerThread = new HandlerThread("RenderPreviewSize");
			mPreviewHandlerThread.start();
		}
	}

	private void initListener() {
		mGifViewer.setOnTouchListener(mGifViewerTouchListener);
		mImageView.setOnTouchListener(mImageViewTouchListener);
	}

	/**
	 * Records the mode that onBackPressed checks and rebuilds the action bar. LOOP, SPEED, EFFECT,
	 * FRAMES and UNKNOWN all get the normal bar with Save, and EFFECT_SELECT gets the Effects
	 * title with Next. The title and button views are created once and re-added on later switches.
	 */
	private void changeActionBar(GifConst.ViewMode viewMode) {
		mActionBarMode = viewMode;
		switch (viewMode) {
		case LOOP:
		case SPEED:
		case EFFECT:
		case FRAMES:
			changeNormalActionBar();
			break;
		case EFFECT_SELECT:
			
			mActionContainer.removeAllViews();
			mActionContainer.setBackUpEnabled(true);
			mActionContainer.setBackUpOnClickListener(onBackActionBarClick);
			
			if (mActionEffectSelectBar == null) {
				mActionEffectSelectBar = new ActionBarText(this);
				mActionEffectSelectBar.setPrimaryText(getResources().getString(R.string.actionbar_title_name_effects));
				mActionEffectSelectBar.setSecondaryVisibility(View.GONE);
			}
			mActionContainer.addStartView(mActionEffectSelectBar);

			// Next
			if (mActionItemNext == null) {
				mActionItemNext = new ActionBarItemView(this);
				mActionItemNext.setIcon(R.drawable.icon_btn_next_dark);
				mActionItemNext.setContentDescription(getResources().getString(R.string.enhancer_comm_next));
				mActionItemNext.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Next applies the highlighted preset to every frame only if its color
						// type differs from the one applied now, and only when no apply is already
						// showing progress. The player is stopped and the cancel flag cleared
						// first. Either way, the view leaves selection mode at once; progress then
						// arrives through onApplyEffect.
						int vhColorType = 0;
						if (mPresetXML != null) {
							// Reads the highlighted position, not the committed one;
							// mCurrentChoosePosition changes only when the apply reaches 100%.
							PresetXML.PHPresetItem presetItem = mPresetXML.getPresetItem(mCurrentVHColorTypePosition);
							if (presetItem != null) {
								vhColorType = presetItem.getVHColorType();
							}

							Log.d(TAG, "[Click DoneBtn]  mCurrentVHColorTypePosition" + mCurrentVHColorTypePosition);
							Log.d(TAG, "[Click DoneBtn]  colorType" + vhColorType);
							Log.d(TAG, "[Click DoneBtn]  Current mVHColorType" + mVHColorType);
							if (vhColorType != mVHColorType) {

								if (mHtcEffectProgressDialog != null && !mHtcEffectProgressDialog.isShowing()) {
									stopGifPlayer();
									FrameController.getInstance().setIsCancel(false);
									
									Log.d(TAG, "[Click DoneBtn] show HtcEffectProgressDialog");
									mHtcEffectProgressDialog.show();
									mHtcEffectProgressDialog.setProgress(0);
									// Apply Frame Effect
									FrameController.getInstance().applyEffect(GifSaveActivity.this, mPresetXML, vhColorType);
								}
							}
						}
						changeEffectsTwoWayGallery(false);
					}
				});
			}
			mActionContainer.addEndView(mActionItemNext);
			break;
		case UNKNOWN:
			changeNormalActionBar();
			break;

		default:
			break;
		}
	}

	private void changeNormalActionBar() {
		mActionContainer.removeAllViews();
		mActionContainer.setBackUpEnabled(true);
		mActionContainer.setBackUpOnClickListener(onBackActionBarClick);
		
		if (mActionTitleText == null) {
			mActionTitleText = new ActionBarText(this);
			mActionTitleText.setPrimaryText(getResources().getString(R.string.retouch_effect_gif_creator));
			mActionTitleText.setSecondaryVisibility(View.GONE);
		}
		mActionContainer.addStartView(mActionTitleText);
		
		// Save
		if (mActionItemSave == null) {
			mActionItemSave = new ActionBarItemView(this);
			mActionItemSave.setIcon(R.drawable.icon_btn_done_dark);
			mActionItemSave.setContentDescription(getResources().getString(R.string.enhancer_comm_va_save));
			mActionItemSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSaveBy = 1;
					showSaveDialog();
				}
			});
		}
		mActionContainer.addEndView(mActionItemSave);
	}

    /**
     * Set in onCreate and onConfigurationChanged.
     */
    private int orientation;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A rotation refreshes the effects gallery so its items redraw for the new layout.
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "orientation " + newConfig.orientation);
        	orientation = newConfig.orientation;
        	updateGalleryFrame();
    }

	
	private void updateGalleryFrame() {
		if (mImageAdapter != null) {
			mImageAdapter.notifyDataSetChanged();
		}
	}

	private void hiddenEffects() {
		effectsTwoWayGallery.setVisibility(View.INVISIBLE);
	}

	private void showEffects() {
		effectsTwoWayGallery.setVisibility(View.VISIBLE);
	}

	/**
	 * Cycles YOYO to FORWARD to BACKWARD and back to YOYO. The player is stopped before setLoop,
	 * so the restart posted by the loop callback can take effect.
	 */
	private void switchLoop() {
		FrameController.Loop loop = FrameController.getInstance().getLoop();
		if (loop == FrameController.Loop.YOYO) {
			loop = FrameController.Loop.FORWARD;
		}
		else if (loop == FrameController.Loop.FORWARD) {
			loop = FrameController.Loop.BACKWARD;
		}
		else if (loop == FrameController.Loop.BACKWARD) {
			loop = FrameController.Loop.YOYO;
		}
		else {
			Log.d(TAG, "switchLoop() fail. No handle this loop mode. " +  loop);
			return;
		}
		
		stopGifPlayer();
		FrameController.getInstance().setLoop(loop);
	}

	/**
	 * The icon and string lookups below return 0 for a value outside their three known cases.
	 */
	private int getLoopModeIcon(FrameController.Loop loop) {
		int resId = 0;
		if (loop == FrameController.Loop.YOYO) {
			resId = R.drawable.effects_icon_repeat;
		}
		else if (loop == FrameController.Loop.FORWARD) {
			resId = R.drawable.effects_icon_next_song;
		}
		else if (loop == FrameController.Loop.BACKWARD) {
			resId = R.drawable.effects_icon_previous_song;
		}
		
		return resId;
	}

	private int getLoopModeStringResId(FrameController.Loop loop) {
		int stringResId = 0;
		if (loop == FrameController.Loop.YOYO) {
			stringResId = R.string.gif_save_footer_btn_name_loop_yoyo;
		}
		else if (loop == FrameController.Loop.FORWARD) {
			stringResId = R.string.gif_save_footer_btn_name_loop_forward;
		}
		else if (loop == FrameController.Loop.BACKWARD) {
			stringResId = R.string.gif_save_footer_btn_name_loop_backward;
		}
		
		return stringResId;
	}

	/**
	 * Cycles NORMAL to FAST to SLOW and back to NORMAL, stopping the player first for the same
	 * reason as switchLoop.
	 */
	private void switchSpeed() {
		FrameController.Speed speed = FrameController.getInstance().getSpeed();
		if (speed == FrameController.Speed.NORMAL) {
			speed = FrameController.Speed.FAST;
		}
		else if (speed == FrameController.Speed.FAST) {
			speed = FrameController.Speed.SLOW;
		}
		else if (speed == FrameController.Speed.SLOW) {
			speed = FrameController.Speed.NORMAL;
		}
		else {
			Log.d(TAG, "switchSpeed() fail. No handle this speed mode. " +  speed);
			return;
		}
		
		stopGifPlayer();
		FrameController.getInstance().setSpeed(speed);
	}

	private int getSpeedModeIcon(FrameController.Speed mode) {
		int resId = 0;
		if (mode == FrameController.Speed.NORMAL) {
			resId = R.drawable.effects_icon_speed;
		}
		else if (mode == FrameController.Speed.FAST) {
			resId = R.drawable.effects_icon_speed_fast;
		}
		else if (mode == FrameController.Speed.SLOW) {
			resId = R.drawable.effects_icon_slow_motion;
		}
		
		return resId;
	}

	private int getSpeedModeStringResId(FrameController.Speed mode) {
		int stringResId = 0;
		if (mode == FrameController.Speed.NORMAL) {
			stringResId = R.string.gif_save_footer_btn_name_speed_normal;
		}
		else if (mode == FrameController.Speed.FAST) {
			stringResId = R.string.gif_save_footer_btn_name_speed_fast;
		}
		else if (mode == FrameController.Speed.SLOW) {
			stringResId = R.string.gif_save_footer_btn_name_speed_slow;
		}
		
		return stringResId;
	}

	/**
	 * Passes the current preview size mode and applied effect so the frame picker can render
	 * matching frames.
	 */
	private void launchSelectFrameActivity() {
		Intent intentActivity = new Intent();
		intentActivity.setClass(this, GifSelectFrameActivity.class);
		intentActivity.putExtra("Extra_Size_Mode", mSizeMode);
		Log.d(TAG, "chooseHight mVHColorType " + mVHColorType);
		intentActivity.putExtra("Extra_Effect_Id", mVHColorType);			
		startActivity(intentActivity);  
	}	

	/**
	 * Backs the effects gallery with one item per preset. It is created only in
	 * InitXMLTask.onPostExecute, after mPresetXML exists, which getCount and getItem rely on.
	 */
	class ImageAdapter extends BaseImageTextAdapter {
		public ImageAdapter(Context c) {
			super(c);
		}

		@Override
		public int getCount() {
			return mPresetXML.getPresetSize();
		}

		@Override
		public Object getItem(int position) {
			return mPresetXML.getPresetItem(position);
		}

		@Override
		protected void setContent(int position, BaseImageTextAdapter.ImageTextViewHolder holder) {
			if (mPresetXML != null) {
				if (holder.focusRect != null) {
					holder.focusRect.setVisibility(View.VISIBLE);
				}
				PresetXML.PHPresetItem phPresetItem = mPresetXML.getPresetItem(position);
				if (phPresetItem != null) {
					holder.text.setText(phPresetItem.getDisplayName());
					// Reads under the lock because the bitmap thread may be filling slots at the
					// same moment. A slot not yet rendered shows thumbnail 0 as a placeholder, and
					// shows nothing if that is missing too.
					synchronized (mLockObject) {
						if (mThumbnailBitmaps != null && position >= 0 && position < mThumbnailBitmaps.length) {
							if (mThumbnailBitmaps[position] != null && !mThumbnailBitmaps[position].isRecycled()) {
								holder.mainImage.setImageBitmap(mThumbnailBitmaps[position]);
							} else {
								if (mThumbnailBitmaps != null && mThumbnailBitmaps.length != 0
										&& mThumbnailBitmaps[0] != null && !mThumbnailBitmaps[0].isRecycled()) {
									holder.mainImage.setImageBitmap(mThumbnailBitmaps[0]);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds the "W x H" label shown under each save-size row, using the current orientation. For
	 * example, Large rows use size mode 0.
	 */
	private String getSavaDialogSizeString(int sizeMode) {
		return String.format("%d x %d", getGifFrameWidth(0, sizeMode),getGifFrameHeight(0, sizeMode));
	}
	
	private void setProgressText(int resid) {
		if (null != mHtcProgressDialog) {
			mHtcProgressDialog.setMessage(getResources().getString(resid));
		} else {
			Log.d(TAG, "mHtcProgressDialog is null ");
		}
	}
	
	private ListViewAdapter myListViewAdapter;
	/**
	 * Shows the size dialog only if it is not already open. Playback stops while the dialog is up
	 * and resumes on Cancel. OK records the usage log and starts SaveFileTask. The default mode is
	 * copied into mSaveMode before the dialog is built, so rows open with the last saved size
	 * checked.
	 */
	private void showSaveDialog() {
		if (null != mSavedialog && mSavedialog.isShowing()) {
			Log.d(TAG, "Save dialog is showing");
		} else {
			// Stop the effect preview while the dialog is shown
			stopGifPlayer();

			HtcAlertDialog.Builder savedBuilder = new HtcAlertDialog.Builder(this);
			savedBuilder.setTitle(getResources().getString(R.string.enhancer_comm_va_save));
			savedBuilder.setNegativeButton(getResources().getString(R.string.enhancer_comm_dialog_button_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Log.d(TAG, "Savedialog: Click Cancel");
							startGifPlayer();
						}
					});
			savedBuilder.setPositiveButton(getResources().getString(R.string.enhancer_comm_dialog_button_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Log.d(TAG, "Savedialog: Click OK");

							mBIRecorder.writeLog(getApplicationContext());
							new SaveFileTask().execute();
						}
					});
			if (null == myListViewAdapter) {
				myListViewAdapter = new ListViewAdapter();
			}

			mSaveMode = mSaveDefaultMode;
			// A null item listener leaves row taps to the click listeners each row sets in
			// ListViewAdapter.getView.
			savedBuilder.setAdapter(myListViewAdapter, null);
			mSavedialog = savedBuilder.create();
			PEUtils.setFullScreenFlag(mSavedialog);
			mSavedialog.show();
		}
	}

	/**
	 * Finds the radio buttons through the dialog's list children 0 to 2, so the dialog must be
	 * showing with all three rows laid out. Row order matches modes 2, 1 and 0.
	 */
	private void setSaveMode(int saveMode) {
		HtcRadioButton radioButtonsmall = (HtcRadioButton) mSavedialog.getListView().getChildAt(0)
				.findViewById(R.id.trim_save_radio_button);
		HtcRadioButton radioButtonmedium = (HtcRadioButton) mSavedialog.getListView().getChildAt(1)
				.findViewById(R.id.trim_save_radio_button);
		HtcRadioButton radioButtonlarge = (HtcRadioButton) mSavedialog.getListView().getChildAt(2)
				.findViewById(R.id.trim_save_radio_button);
		
		radioButtonsmall.setChecked(saveMode == 2);
		radioButtonmedium.setChecked(saveMode == 1);
		radioButtonlarge.setChecked(saveMode == 0);
		mSaveMode = saveMode;		
		Log.d(TAG, "new save mode " + mSaveMode);
	}

	/**
	 * Proceeds only when mSavePath and the MIME type are set. Completion arrives on
	 * mOnScanCompletedListener.
	 */
	private void scanFile(String filepath, String mimeType) {
		if (mSavePath != null && mimeType != null) {
			Log.d(TAG, " MediaManager.scanFile");
			MediaManager.scanFile(getBaseContext(), new String[] { filepath },
					new String[] { mimeType }, mOnScanCompletedListener);
		} else {
			Log.w(TAG, "scanFile fail: Argument is emtpy");
		}
	}

	/**
	 * Runs on the bitmap thread from MSG 3. It names the output after the first selected forward
	 * frame, and for Zoe or burst frames uses a path from getFrameSavePath. It encodes the
	 * selected frames at the chosen size with the committed effect, then copies the source file's
	 * modified time onto the GIF. Every early return sets mSavePath to null, which the caller
	 * reports as a failure.
	 */
	private void saveToFile() {
		stopGifPlayer();

		mSaveDefaultMode = mSaveMode;
		Log.d(TAG, "saveToFile(): new save default mode " + mSaveDefaultMode);

		int width = getGifFrameWidth(0, mSaveMode);
		int height = getGifFrameHeight(0, mSaveMode);

		ArrayList<Frame> frames = FrameController.getInstance().getSelectedFrames(FrameController.Loop.FORWARD);
		if (frames == null || frames.size() <= 0) {
			Log.e(TAG, "saveToFile(): fail. select frame is empty");
			mSavePath = null;
			return;
		}

		String framePath = frames.get(0).getPath();
		long lastModified = PEUtils.getLastModified(framePath);
		FrameConstant.FrameType type = frames.get(0).getType();
		
		// Zoe and burst frames are cut down to their shared prefix, so all members of one capture
		// map to the same base name.
		if (type == FrameConstant.FrameType.FRAME_TYPE_ZOE || type == FrameConstant.FrameType.FRAME_TYPE_BURST) {
			framePath = getFrameSavePath(framePath);
		}
		
		Log.d(TAG, String.format("saveToFile(): frame save path = %s", framePath));

		if (framePath == null || framePath.isEmpty()) {
			Log.e(TAG, "saveToFile(): fail. save path is empty");
			mSavePath = null;
			return;
		}

		mSavePath = FileSaveUtils.getGifSavePath(framePath);
		Log.d(TAG,  String.format("saveToFile(): gif save path = %s, mCurrentVHColorTypePosition = %d ", mSavePath, mCurrentVHColorTypePosition));

		int colorType = 0;
		if (mPresetXML != null) {
			// Uses the committed effect, not a highlight in the effect list that was never
			// applied.
			PresetXML.PHPresetItem presetItem = mPresetXML.getPresetItem(mCurrentChoosePosition);
			if (presetItem != null) 
				colorType = mPresetXML.getPresetItem(mCurrentChoosePosition).getVHColorType();
		}
		Log.d(TAG, "saveToFile() colorType: " + colorType);
		FrameController.getInstance().framesToGifFile(mSavePath, this, mPresetXML, width, height, colorType);
		
		PEUtils.setLastModified(mSavePath, lastModified);
	}
	
	/**
	 * Cuts the name just after the first "_BURST", or else the first "_ZOE", keeping the
	 * extension, then swaps any non-GIF extension for "_01.gif". For example "/d/IMG_BURST003.jpg"
	 * becomes "/d/IMG_BURST.jpg" and then "/d/IMG_BURST_01.gif". A null input returns null.
	 */
	private String getFrameSavePath(String srcFilePath) {
		String newFilePath = null;
		if (srcFilePath == null) {
			Log.e(TAG, "getFrameSavePath() fail. srcFilePath is null");
		} else {
			newFilePath = srcFilePath;

			int lastIndex = newFilePath.lastIndexOf(".");
			String fileType = newFilePath.substring(lastIndex, newFilePath.length());			
			
			if (newFilePath.contains("_BURST")) {
				int start = newFilePath.indexOf("_BURST");
				String prefix = newFilePath.substring(0, start + "_BURST".length());
				newFilePath = prefix + fileType;
			} else if (newFilePath.contains("_ZOE")) {
				int start = newFilePath.indexOf("_ZOE");
				String prefix = newFilePath.substring(0, start + "_ZOE".length());
				newFilePath = prefix + fileType;
			} 

			// If not GIF file, replace extended name
			lastIndex = newFilePath.lastIndexOf(".");
			if (!newFilePath.substring(lastIndex, newFilePath.length()).equals(".gif")) {
				newFilePath = newFilePath.substring(0, lastIndex) + "_01.gif";
			}
		}

		return newFilePath;
	}
	
	/**
	 * The three fixed rows of the save dialog. Positions 0, 1 and 2 are Small, Medium and Large,
	 * and they map to save modes 2, 1 and 0.
	 */
	private class ListViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) GifSaveActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.common_enhancer_gif_save_dialog_list_item, null);
			}

			HtcListItem2LineText text = (HtcListItem2LineText) convertView.findViewById(R.id.trim_save_textview_line2);
			HtcRadioButton radioButton = (HtcRadioButton) convertView
					.findViewById(R.id.trim_save_radio_button);
			// The row view takes the click, so the radio button is display only and is checked
			// from mSaveMode.
			radioButton.setFocusable(false);
			radioButton.setClickable(false);

			switch (position) {
			case 0:
				text.setPrimaryText(R.string.enhancer_comm_st_small);
				text.setSecondaryText(getSavaDialogSizeString(2));
				radioButton.setChecked(mSaveMode == 2);
				convertView.setOnClickListener(mSizeSmallClickListener);
				break;
			case 1:
				text.setPrimaryText(R.string.enhancer_comm_st_medium);
				text.setSecondaryText(getSavaDialogSizeString(1));
				radioButton.setChecked(mSaveMode == 1);
				convertView.setOnClickListener(mSizeMediumClickListener);
				break;
			case 2:
				text.setPrimaryText(R.string.enhancer_comm_st_large);
				text.setSecondaryText(getSavaDialogSizeString(0));
				radioButton.setChecked(mSaveMode == 0);
				convertView.setOnClickListener(mSizeLargeClickListener);
				break;
			default:
				break;
			}
			return convertView;
		}
	}
	
	/**
	 * Loads the presets off the UI thread, then at once asks the bitmap thread for the first-frame
	 * preview of preset 0, ahead of any other message, and queues all thumbnails. The gallery
	 * adapter is attached only in onPostExecute, after mPresetXML has been assigned.
	 */
	private class InitXMLTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Initialize the PresetXML with raw.gif_settings
			mPresetXML = new PresetXML(GifSaveActivity.this, R.raw.gif_settings, "gif_settings.xml", null);
			mPresetXML.loadDefaultVHEffectSetting();
			mBitmapHandler.removeMessages(1);
			Message msg = Message.obtain(mBitmapHandler);
			msg.what = 1;
			msg.arg1 = 0;
			mBitmapHandler.sendMessageAtFrontOfQueue(msg);

			// Generate all thumbnails of the effects.
			initThumbnailBitmaps();
			
			return null;
		}

		@Override  
		protected void onPostExecute(Void result) {
			mImageAdapter = new ImageAdapter(GifSaveActivity.this);
			effectsTwoWayGallery.setAdapter(mImageAdapter);
		}
	}
	
	/**
	 * Saves in the background while a spinner shows. onPreExecute shows the dialog on the UI
	 * thread. doInBackground fixes the size and committed color type, queues one saved-bitmap task
	 * per selected frame on the effect thread with mBitmapHandler as the target, then triggers
	 * that thread. The spinner is dismissed later by mHandler, not in onPostExecute.
	 */
	class SaveFileTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (mHtcProgressDialog != null && !mHtcProgressDialog.isShowing()) {
				setProgressText(R.string.gif_save_dialog_saving);
				// spinner progress style
				mHtcProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mHtcProgressDialog.show();
			}
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			// Storing the mode here makes the next save dialog preselect the size just used.
			mSaveDefaultMode = mSaveMode;
			int width = getGifFrameWidth(0, mSaveMode);
			int height = getGifFrameHeight(0, mSaveMode);
			
			int colorType = 0;
			if (mPresetXML != null && mPresetXML.getPresetItem(mCurrentChoosePosition) != null) {
				colorType = mPresetXML.getPresetItem(mCurrentChoosePosition).getVHColorType();
			}
			Log.d(TAG, "SaveFileTask doInBackground colorType:" + colorType);					

			ArrayList<Frame> listFrames = FrameController.getInstance().getSelectedFrames(
					FrameController.getInstance().getLoop());
			int nFramesCount = listFrames.size();
			for (int frameNum = 0; frameNum < nFramesCount; ++frameNum) {
				Frame frame = listFrames.get(frameNum);
				if (frame != null) {						
					Log.d(TAG, "addGenerateSavedBitmapTask: #" + frame.getIndex()+", colorType: "+colorType+", nFramesCount: "+nFramesCount);						
					FrameController.getInstance().getFrameApplyHtcEffectThread(getBaseContext())
						.addGenerateSavedBitmapTask(
							frame,
							mBitmapHandler,
							colorType,
							width, height,
							nFramesCount,
							frameNum);
				}
			}

			FrameController.getInstance().getFrameApplyHtcEffectThread(getBaseContext()).triggerThread();

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs on mBitmapThread. What 1 renders the first frame with one preset for the still preview,
	 * 2 renders one gallery thumbnail, and 3 writes the GIF file. After interrupt(), messages
	 * still pending are removed and any that arrive are ignored.
	 */
	private class BitmapHandler extends Handler {
		private boolean mbInterrupt = false;

		public BitmapHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Sets the flag first, so a message already running sees it at its next check.
		 */
		public void interrupt() {
			mbInterrupt = true;
			removeCallbacksAndMessages(null);
		}

		public boolean isInterrupt() {
			return mbInterrupt;
		}

		@Override
		public void handleMessage(Message msg) {
			if (mbInterrupt || Thread.currentThread().isInterrupted()) {
				Log.w(TAG, "BitmapHandler: Thread is interrupted");
				return;
			}

			switch (msg.what) {
			case 1: {
				int effectPosition = msg.arg1;
				Log.d(TAG, "BitmapHandler: MSG_GET_FIRST_FRAME: effectPosition = " + effectPosition);
				Bitmap firstBitmap = null;
				int vhColorType = 0;
				if (mPresetXML != null) {
					PresetXML.PHPresetItem phPresetItem = mPresetXML.getPresetItem(effectPosition);
					if (phPresetItem != null) {
						vhColorType = phPresetItem.getVHColorType();
						Log.d(TAG, "BitmapHandler:  vhColorType = " + vhColorType);
						if ( (mForwardFrameList != null) && (mForwardFrameList.size() > 0) ) {
							firstBitmap = mForwardFrameList.get(0)
									.get256BitmapFromHtcVHEffect(GifSaveActivity.this, 
											mGifBitmapWidth, mGifBitmapHeight,
											vhColorType);
						}
					}
					else {
						Log.w(TAG, "BitmapHandler: MSG_GET_FIRST_FRAME: phPresetItem is wrong");
					}
				}
				
				if (firstBitmap == null) {
					Log.w(TAG, "BitmapHandler: First bitmap is null");
				}

				// If teardown started during the render, the new bitmap is recycled here instead
				// of being sent to a UI handler that would show it.
				if (mbInterrupt || isFinishing()) {
					Log.w(TAG, "BitmapHandler: thread is interrupt.");
					if (firstBitmap != null ){
							firstBitmap.recycle();
					}
										
				} else {		
					Log.d(TAG, "BitmapHandler: send MSG_EFFECT_SELECT");		
					// Only the newest preview is kept; a pending one still in the queue is
					// dropped.
					handler.removeMessages(5);					
					Message msgEffectSelect = Message.obtain(handler);
					msgEffectSelect.what = 5;
					msgEffectSelect.obj = firstBitmap;				
					handler.sendMessage(msgEffectSelect);
				}
				break;
			}				
			case 2: {
				int thumbnailIndex = msg.arg1;
				Log.d(TAG, "BitmapHandler: MSG_GET_GALLERY_THUMBNAIL: " + thumbnailIndex);

				if (mForwardFrameList == null || mForwardFrameList.isEmpty()) {
					Log.w(TAG, "BitmapHandler: Get thumbnail fail. mForwardFrameList is wrong");
					return;
				}

				PresetXML.PHPresetItem phPresetItem = null;
				if (mPresetXML != null) {
					phPresetItem = mPresetXML.getPresetItem(thumbnailIndex);
				}

				if (phPresetItem == null) {
					Log.w(TAG, "BitmapHandler: Get thumbnail fail. phPresetItem is wrong");
					break;
				}

				int vhColorType = phPresetItem.getVHColorType();

				// Renders at preview size, then center-crops to a square as wide as the gallery
				// icon dimension.
				Bitmap bitmap256 = mForwardFrameList.get(0).get256TempBitmapFromHtcVHEffect(GifSaveActivity.this,
						mGifBitmapWidth, mGifBitmapHeight, vhColorType);

				int newWidth = getResources().getDimensionPixelSize(
						R.dimen.enhancer_gallery_item_icon_image_width);
				int newHeight = newWidth;
				Bitmap bitmap = ThumbnailUtils.extractThumbnail(bitmap256, newWidth, newHeight);

				if (bitmap == null) {
					Log.w(TAG, "BitmapHandler: Get thumbnail fail. bitmap is null.");
					break;
				}

				synchronized (mLockObject) {
					// The slot index comes from initThumbnailBitmaps, which posts only indices
					// within the array length.
					mThumbnailBitmaps[thumbnailIndex] = bitmap;
				}

				if (mbInterrupt || isFinishing()) {
					Log.w(TAG, "BitmapHandler: thread is interrupt.");
				} else {
					// Refreshes are debounced: each new thumbnail removes the pending refresh and
					// schedules another 50 ms out, so a burst of thumbnails leads to one gallery
					// redraw.
					handler.removeMessages(7);

					// Flush the gallery
					handler.sendEmptyMessageDelayed(7, 50);
				}
				break;
			}
			case 3: {
				Log.d(TAG, "MSG_GET_SAVED_BITMAP +++ ");

				// The result is judged by whether a file now exists at mSavePath, and is reported
				// to mHandler as arg1 0 for success or -1 for failure.
				saveToFile();

				boolean bSuccessful = false;
				if (mSavePath != null) {
					File file = new File(mSavePath);
					if (file.exists()) {
						bSuccessful = true;
					}
				}
				Log.d(TAG, "MSG_GET_SAVED_BITMAP bSuccessful: " + bSuccessful);

				Message msgSaveCompleted = Message.obtain();
				msgSaveCompleted.what = 4;
				msgSaveCompleted.arg1 = (bSuccessful) ? 0 : -1;
				mHandler.sendMessage(msgSaveCompleted);

				Log.d(TAG, "MSG_GET_SAVED_BITMAP --- ");
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	public void onApplyEffect(int lastSize, int currentProcessCount, int allcount) {
		Log.d(TAG, String.format("onApplyEffect: currentProcessCount = %d, allcount = %d",currentProcessCount, allcount));

		// Flush progress dialog
		Message message = Message.obtain();
		message.what = 6;
		message.arg1 = currentProcessCount;
		message.arg2 = allcount;
		handler.sendMessage(message);
	}
	
	/**
	 * Binds the toolbox. Its share icon starts the same save dialog as Save, but with mSaveBy set
	 * to 2, so a completed save opens the share sheet instead of finishing.
	 */
	private void initToolbox() {
		mToolBoxLayout = (ToolBoxLayout) findViewById(R.id.toolbox);
		mToolBox = mToolBoxLayout.getToolBoxContent();
		mShareIcon = (ImageView) mToolBox.findViewById(R.id.share);
		ToolBox.setToolBoxIconColor(GifSaveActivity.this, mShareIcon);
		mShareIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSaveBy = 2;
				showSaveDialog();
			}
		});
	}
	
	/**
	 * Shares the saved file by file Uri with request code 17, which onActivityResult handles. A
	 * missing file shows the save-failed toast.
	 */
	private void shareFile() {
		if (mSavePath == null || mSavePath.isEmpty()) {
			Log.d(TAG, "shareFile() fail. mSavePath is empty");
			return;
		}
		
		File file = new File(mSavePath);		
		if (file.exists()) {
			Uri uri = Uri.fromFile(new File(mSavePath));
			ShareViaManager.launchShareActivity(this, uri, 17);
		} else {
			Toast.makeText(this, getResources().getString(R.string.gif_save_file_fail), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
    protected void setupActionBarInternal(ActionBarContainer actionBarContainer) {
        // The base class passes in the action bar container; starting in LOOP mode builds the
        // normal bar with the Save button.
        mActionContainer = actionBarContainer;
		changeActionBar(GifConst.ViewMode.LOOP);
    }
}
