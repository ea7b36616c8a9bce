package com.htc.photoenhancer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.ListPopupWindow;
import com.htc.lib1.cc.widget.SlidingMenu;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.photoenhancer.BI.BIRecorder;
import com.htc.photoenhancer.Effect.EffectController;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.dualLens.DualLensController;
import com.htc.photoenhancer.gif.control.FrameController;
import com.htc.photoenhancer.imagefile.ImageFile;
import com.htc.photoenhancer.imagefile.ImageFileFactory;
import com.htc.photoenhancer.recentlyused.RecentlyUsed;
import com.htc.photoenhancer.utility.PresetStore;
import com.htc.photoenhancer.widget.TipDialog;
import com.htc.photoenhancer.widget.TwoWayGallery;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

public class PhotoEnhancer extends BaseActivity {

	private static final String TAG = PhotoEnhancer.class.getName();

	private boolean mAccSupportDualLens = false;
	private boolean mIsDualLensInited = false; 

	private MorphoEngine mMorphoEngine;

	private int orientation = 0;
	private RecentlyUsed mRecentlyUsed;

	private EnhancerHost mRelativeLayout = null;
	private ImageView mImageView = null;

	private TwoWayGallery mTwoWayGalleryFilters = null;
	private TwoWayGallery mTwoWayGalleryFrames = null;
	private TwoWayGallery mTwoWayGalleryEffects = null;
	private TwoWayGallery mTwoWayGalleryTools = null;
	private TwoWayGallery mTwoWayGalleryCustomFilter = null; 
	private TwoWayGallery mTwoWayGalleryCrop = null;

	private ListPopupWindow mFilterItemPopupWindow = null;
	private EffectController mEffectController = null;

	private HtcProgressDialog dialog = null;
	private HtcProgressDialog myProgressDialog;

	private FiltersAdapter mFiltersAdapter = null;
    private FrameAdapter mFrameAdapter = null;
    private BasicTwoWayGalleryAdapter mEffectsAdapter = null;
    private BasicTwoWayGalleryAdapter mToolsAdapter = null;

	private BeautyEngine mBeautyEngine = null;
	private SlidingMenu mSlidingMenu;
	private TipsHelp mTipsHelp = null;

	private String mLiveRetouchFilePath = null;
	private BIRecorder mBIRecorder;

	/**
	 * Random per activity instance, so each activity gets its own DualLensController; onDestroy
	 * must deinit with this same key.
	 */
	private String mDualLenControllerKey = UUID.randomUUID().toString();
	private PresetStore mPresetStore = new PresetStore();

	private ImageFile mImageFile = null;

	private EffectControllerCallback<PhotoEnhancer> mEffectControllerCallback = new EffectControllerCallback<PhotoEnhancer>(
			this);
	private TipDialog.Builder mTipDialogBuilder = null;
	
	/**
	 * Background task that removes the cache directory after the activity is destroyed. It keeps
	 * only a weak reference, so the thread never keeps the activity alive; if the activity has
	 * already been collected when run() starts, nothing is deleted.
	 */
	public static class DeleteCacheThread extends Thread {
		private WeakReference<Activity> mActivity;

		public DeleteCacheThread(Activity activity) {
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void run() {
			Activity activity = mActivity.get();
			if (null != activity) {
				try {
					// Any failure while resolving or deleting the cache is only printed, so the
					// thread ends quietly and the next cleanup can try again.
					File dir = new File(PEUtils.getCachePath(activity));
					if (dir != null && dir.isDirectory()) {
						deleteDir(dir);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		// delete the directory and everything in it
		private static boolean deleteDir(File dir) {
			// Depth first: children go before their parent, because File.delete() fails on a
			// directory that still has entries. Plain files skip this block and are deleted
			// directly.
			if (dir != null && dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					Log.d("JJ", "delete dir children: " + children[i]);
					boolean success = deleteDir(new File(dir, children[i]));
					// Stops at the first child that cannot be deleted and leaves the rest,
					// including this directory, in place.
					if (!success) {
						return false;
					}
				}
			}
			Log.d("JJ", "delete dir");
			// The directory is now empty so delete it
			return dir.delete();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "[onActivityResult], requestCode: " + requestCode);
		switch (requestCode) {
		case 1:
		case 2:
		case 3:
		case 7:
		case 8:
			Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode);
			// On success, tell holders of the EDIT permission that saving is complete, then close
			// the editor.
			if (resultCode == RESULT_OK) {
				// notify that saving has completed
				Intent intent = new Intent("com.htc.photoenhancer.effect3d.SAVE_COMPLETED");
				sendBroadcast(intent, "com.htc.photoenhancer.permission.EDIT");
				Log.d(TAG, "onActivityResult: finish");
				finish();
			} else {
				// error
				if (resultCode == 2) {
					show3DEffectErrorMsg(6);
				}
			}
			break;

		case 5:
		case 6:

			Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode);

			if (resultCode == RESULT_OK) {
				
				// Missing data or SaveType ends the editor without setting a result.
				if (data == null) {
					Log.d(TAG, "onActivityResult: finish. data is null");
					finish();
				} else {
					String saveType = data.getStringExtra("SaveType");

					if (saveType == null) {
						Log.d(TAG, "onActivityResult: finish. saveType is null");
						finish();
					} else {
						String path = data.getStringExtra("FilePath");
						String uriString = data.getStringExtra("UriString");
						Log.d(TAG, "saveType = " + saveType + ", path = " + path);

						if (saveType.equals("image")) {
							
							// clone to original url
							ArrayList<Uri> cloneUriList = new ArrayList<Uri>();
							// The saved copy is registered as a clone of the source item.
							cloneUriList.add(Uri.parse(uriString));
							MediaManager.cloneSources(getBaseContext(), mImageFile.getUri(),
									cloneUriList, null);																									
							// The date taken is read from the source image's row and written to
							// the saved file's row, so the result keeps the source's date. The
							// read must come first; if the source has no row, null is written.
							String originalDateTaken = getImageDateTakenInDB(mImageFile.getFilePath());
							modifyImageDateTakenInDB(path, originalDateTaken);
							
							// Share
							int shareMode = data.getIntExtra("ShareMode", -1);
						    Log.d(TAG, "[onActivityResult]: shareMode:" + shareMode);
							if (shareMode != -1) {
								if (shareMode == 0) {
									String sharePath = null;
									// Request 6 shares the newly saved file; other requests share
									// the source file.
									if (requestCode == 6) {
										sharePath = path;
									} else {
										sharePath = mImageFile.getFilePath();
									}
									shareViaDuoShare(
											Uri.parse(Uri.decode(Uri.fromFile(new File(sharePath)).toString())),
											data.getExtras());
								} else if (shareMode == 1) {
									Bundle extras = new Bundle();
									extras.putString("filePath", path);
									// The result is set before the share screen opens. The break
									// leaves the switch without finishing, so the activity stays
									// until request 17 returns.
									setResult(RESULT_OK,
											new Intent().setAction(cloneUriList.get(0).toString())
													.putExtras(extras));

									ShareViaManager.launchShareActivity(PhotoEnhancer.this,
									                                    Uri.parse(uriString),
									                                    17);
									break;
								} else {
									Log.d(TAG, "unknown share mode...");
								}
							}

							// Reached after share mode 0, when no share mode was given, and when
							// the mode is unknown.
							Bundle extras = new Bundle();
							extras.putString("filePath", path);
							setResult(RESULT_OK, new Intent().setAction(cloneUriList.get(0).toString()).putExtras(extras));
							Log.d(TAG, "onActivityResult: setResult to Album");
							finish();									
						} else if (saveType.equals("video")) {
							
							// clone to original url
							ArrayList<Uri> cloneUriList = new ArrayList<Uri>();
							cloneUriList.add(Uri.parse(uriString));
							MediaManager.cloneSources(getBaseContext(), mImageFile.getUri(),
								cloneUriList, null);																									
							// The source is an image even on the video path, so its date is still
							// read from the images table.
							String originalDateTaken = getImageDateTakenInDB(mImageFile.getFilePath());
							modifyVideoDateTakenInDB(path, originalDateTaken);
							Bundle extras = new Bundle();
							extras.putString("filePath", path);
							setResult(RESULT_OK, new Intent().setAction(cloneUriList.get(0).toString()).putExtras(extras));
							Log.d(TAG, "onActivityResult: setResult to Album");
							finish();
						} else {
							Log.d(TAG, "onActivityResult: finish. Unknown save type");
							finish();
						}
					}
				}
			} else {
				// error
				if (resultCode == 2) {
					show3DEffectErrorMsg(6);
				}
			}
			break;

		case 17:
			// Starts the intent the share screen returned, if any, and finishes whether or not
			// sharing went ahead.
			if(RESULT_OK == resultCode && data != null)
			{
				startActivity( data );
			}
			finish();
			break;

		case 2000:
			if (resultCode == RESULT_OK) {
				mLiveRetouchFilePath = data.getStringExtra("fileName");
				Log.d(TAG, "LiveRetouch return file path = " + mLiveRetouchFilePath);

				ImageFile imageFile = ImageFileFactory.createImageFile(this, mLiveRetouchFilePath);

				// Runs after the new preview is loaded: preset 3 in the effect group is disabled
				// and the group is reloaded. The effects list is refreshed only if it has been
				// created.
				mEffectController.loadPreview(imageFile, new Runnable() {
					@Override
					public void run() {						
						mEffectControllerCallback.onStorePreviewRenderResultDone();
						mPresetStore.setEffectPresetEnabled(3, false);
						mPresetStore.loadEffectGroupPreset(PhotoEnhancer.this);
						if(mEffectsAdapter != null) {
							mEffectsAdapter.notifyDataSetChanged();
						}
					}
				});

				// Passes true for copying the source.
				boolean bCopySource = true;
				mEffectController.loadOriginalFile(imageFile, bCopySource);
			}
			break;

		case 2001:

			if (data != null && resultCode == RESULT_OK) {
				if (mBIRecorder != null) {
					mBIRecorder.add("draw");
					mBIRecorder.writeLog(this);
				}
				Uri drawUri = data.getParcelableExtra("fileUri");
				Log.d(TAG, "Drawing Board return file uri = " + drawUri);

				ImageFile imageFile = ImageFileFactory.createBitmapImageFile(this, drawUri);

				mEffectController.loadPreview(imageFile, new Runnable() {
					@Override
					public void run() {
						mEffectControllerCallback.onStorePreviewRenderResultDone();
						mPresetStore.setEffectPresetEnabled(3, false);
						mPresetStore.loadEffectGroupPreset(PhotoEnhancer.this);
						if(mEffectsAdapter != null) {
							mEffectsAdapter.notifyDataSetChanged();
						}
					}
				});

				boolean bCopySource = true;
				mEffectController.loadOriginalFile(imageFile, bCopySource);
			}
			break;

		default:
			break;
		}
	}

	private void shareViaDuoShare(Uri uri, Bundle extras) {
		if (uri != null) {
			// Nothing is started unless PreferType is non-empty.
			String preferType = extras.getString("PreferType");
			String preferSubType = extras.getString("PreferSubType");
			double[] refocusPoint = null;
			int curveType = 0;

			if (preferType != null && !preferType.isEmpty()) {
				Log.d(TAG, "[shareViaDuoShare]: Uri: " + uri.toString());
				Log.d(TAG, "[shareViaDuoShare]: preferType: " + preferType);
				Log.d(TAG, "[shareViaDuoShare]: preferSubType: " + preferSubType);

				Intent i = new Intent();
				i.setAction("com.htc.duoshare.SHARE_IMAGE");
				i.putExtra(Intent.EXTRA_STREAM, uri);
				i.putExtra("PreferType", preferType);

				if (preferSubType != null && !preferSubType.isEmpty()) {
					i.putExtra("PreferSubType", preferSubType);
				}

				if (preferType.equals("UFOCUS") || preferType.equals("FORGROUNDER")) {
					refocusPoint = extras.getDoubleArray("PreferROI");
					i.putExtra("PreferROI", refocusPoint);
					Log.d(TAG, "[shareViaDuoShare]: refocusPoint: " + refocusPoint[0] + ", "
							+ refocusPoint[1]);
				}

				if (preferType.equals("UFOCUS")) {
					// Bundle.getInt gives 0 when the key is absent.
					curveType = extras.getInt("BokehCurveType");
					i.putExtra("BokehCurveType", curveType);
					Log.d(TAG, "[shareViaDuoShare]: curveType: " + curveType);
				} else if (preferType.equals("FORGROUNDER")) {
					// Constant-first equals keeps a null sub type on the false branch.
					if ("INK".equals(preferSubType)) {
						double[] inkOffset = extras
								.getDoubleArray("EffectINKRandom");
						i.putExtra("EffectINKRandom", inkOffset);
						Log.d(TAG, "[shareViaDuoShare]: inkOffset: " + inkOffset[0] + ", "
								+ inkOffset[1]);
					}
				}

				startActivity(i);
			}
		}
	}

	/* just get value of datetaken from mediaprovider, not cover the value */
	private String getImageDateTakenInDB(String path) {
		Log.d(TAG, "getImageDateTakenInDB(): path = " + path);
		ContentResolver cr = getContentResolver();
		String ret = null;
		if (null == cr) {
			Log.d(TAG, "getImageDateTakenInDB() null == cr");
		} else {
			Cursor c = null;
			try {
				// The path goes in as a bound argument, so quotes in file names need no escaping.
				String[] selectionArgs = {
					path
				};
				c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
						new String[] {MediaStore.Images.Media.DATE_TAKEN}, MediaStore.Images.Media.DATA
						+ "=?", selectionArgs, null);

				if (null != c  && c.moveToFirst()) {
					ret = c.getString(0);
				}
			} catch (Exception e) {
				Log.w(TAG, "getImageDateTakenInDB() e = " + e);
			} finally {
				if (null != c) {
					c.close();
					c = null;
				}
			}
		}
		return ret;
	}

	/**
	 * Sets DATE_TAKEN on every video row whose DATA equals path. No matching row gives an update
	 * count of 0. A failure is only logged.
	 */
	private String modifyVideoDateTakenInDB(String path, String dateTaken) {
		Log.d(TAG, "modifyVideoDateTakenInDB(): path = " + path);
		ContentResolver cr = getContentResolver();
		String ret = null;
		if (null == cr) {
			Log.d(TAG, "modifyVideoDateTakenInDB() null == cr");
		} else {
			Cursor c = null;
			try {
				ContentValues updateValues = new ContentValues();
				updateValues.put(MediaStore.Video.Media.DATE_TAKEN, dateTaken);

				String selectionClause = MediaStore.Video.Media.DATA + "=?";

				String[] selectionArgs = {
					path
				};

				int updateNum = cr.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, updateValues,
						selectionClause, selectionArgs);
				Log.d(TAG, "modifyVideoDateTakenInDB: updateNum = " + updateNum);

			} catch (Exception e) {
				Log.w(TAG, "modifyVideoDateTakenInDB() e = " + e);
			} finally {
				if (null != c) {
					c.close();
					c = null;
				}
			}
		}
		return ret;
	}

	/**
	 * Same as the video version, for the images table.
	 */
	private String modifyImageDateTakenInDB(String path, String dateTaken) {
		Log.d(TAG, "modifyImageDateTakenInDB(): path = " + path);
		ContentResolver cr = getContentResolver();
		String ret = null;
		if (null == cr) {
			Log.d(TAG, "modifyImageDateTakenInDB() null == cr");
		} else {
			Cursor c = null;
			try {
				ContentValues updateValues = new ContentValues();
				updateValues.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
				String selectionClause = MediaStore.Images.Media.DATA + "=?";
				String[] selectionArgs = {
					path
				};
				
				int updateNum = cr.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, updateValues,
				                          selectionClause, selectionArgs);
				Log.d(TAG, "modifyImageDateTakenInDB: updateNum = " + updateNum);
			} catch (Exception e) {
				Log.w(TAG, "modifyImageDateTakenInDB() e = " + e);
			} finally {
				if (null != c) {
					c.close();
					c = null;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Removes only the media provider rows whose _data equals path. The file on disk is not
	 * touched here.
	 */
	private void deleteTempSavedImageInMediaProvider(String path) {
		Log.d(TAG, "deleteTempSavedImageInMediaProvider path = " + path);
		ContentResolver cr = getContentResolver();
		if (null == cr) {
			Log.d(TAG, "deleteTempSavedImageInMediaProvider cr.delete() null == cr");
		} else {
			int c;
			try {
				c = cr.delete(MediaManagerStore.Images.EXTERNAL_CONTENT_URI,
						"_data=?",
						new String[] { path });
				Log.w(TAG, "deleteTempSavedImageInMediaProvider cr.delete() = " + c);
			} catch (Exception e) {
				Log.w(TAG, "deleteTempSavedImageInMediaProvider cr.delete() e = " + e);
			}
		}
	}

    private void updateImageViewWithRendering(Preset preset, PEConst.RenderOptions option) {
        // Does nothing until the effect controller exists.
        if(null != mEffectController) {
			mEffectController.applyEffect(this, preset,
										  EffectController.getPreviewRenderType(),
										  new ApplyEffectCallback(this),
										  option,
										  getEdiotrTimestamp());	
        }
    }
    
    private void dismissProgressDialog() {
        if(null != dialog) {
            dialog.dismiss();
            dialog= null;
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        updateGalleryFrame();
       	relayout(orientation);
       	// The menu width always comes from the portrait width, whatever the orientation: 1080 px
       	// gives 864 px.
       	mSlidingMenu.setBehindWidth( (int)(PEUtils.getDevicePortraitWidth(this) * 0.8) );
       	// A tip dialog that was showing is closed and rebuilt so it fits the new layout.
       	if(null != mTipDialogBuilder) {
       		TipDialog.dismissTipDialog(getFragmentManager());
       		mTipDialogBuilder.show();
       	}
    }
    
    private void relayout(int orientation) {
    	mBeautyEngine.relayout(orientation, 0, PEUtils.getNavBarHeight(this));
    }
    
    private void updateGalleryFrame() {
        Log.d(TAG, "updateGalleryFrame");
        if(mFiltersAdapter!=null) {
            mFiltersAdapter.notifyDataSetChanged();
        }

        if(mFrameAdapter!=null) {
            mFrameAdapter.notifyDataSetChanged();
        }

        if(mToolsAdapter!=null) {
            mToolsAdapter.notifyDataSetChanged();
        }
    }
    
	@Override
    protected void onResume() {
        super.onResume();
        if(null != mMorphoEngine) {
			mMorphoEngine.onResume();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Ends any drag in progress so it does not resume after the pause.
        if(null != mRelativeLayout) {
        	mRelativeLayout.cancelDrag();
        }
        if(null != mMorphoEngine) {
			mMorphoEngine.onPause();
        }
        // Saves the recently used list on every pause, since the process may be killed after that.
        // mRecentlyUsed must be set before the first pause.
        mRecentlyUsed.flush();
    }
   

    @Override
    protected void onDestroy() {
    	Log.d(TAG, "onDestroy=" + this);
    	// Dual lens is released only if it was supported and init finished.
    	if(true == mAccSupportDualLens && mIsDualLensInited) {
            DualLensController.getInstance(mDualLenControllerKey).asyncDeinit();
    	}
    	if ( mBIRecorder != null ) {
            mBIRecorder.release();
    	}
        unregisterReceiver();
        if(null != mTipsHelp) {
        	mTipsHelp.handleEffectTips();
        }
        // Drops all posted work so no callback runs on the destroyed activity.
        if(null != handler) {
        	handler.removeCallbacksAndMessages(null);
           	handler = null;
        }
        if(null != mEffectController) {
            // Pending messages are cleared before the image buffer is released, so none of them
            // can use a freed buffer. Deinit comes last.
            mEffectController.clearPendingMessage();
			mEffectController.releaseImageBuffer();
            mEffectController.unregisterCallback();
			mEffectController.deinit();
        }
        
        if(null != mImageView) {
        	mImageView.setImageDrawable(null);
        }
        
        // Each gallery is detached from its adapter so the adapters and their items can be freed
        // with the activity.
        if(null != mTwoWayGalleryFilters) {
            mTwoWayGalleryFilters.setAdapter(null);
            mTwoWayGalleryFilters = null;
        }

        if(null != mTwoWayGalleryFrames) {
            mTwoWayGalleryFrames.setAdapter(null);
            mTwoWayGalleryFrames = null;
        }

        if(null != mTwoWayGalleryEffects) {
            mTwoWayGalleryEffects.setAdapter(null);
            mTwoWayGalleryEffects = null;
        }

        if(null != mTwoWayGalleryTools) {
            mTwoWayGalleryTools.setAdapter(null);
            mTwoWayGalleryTools = null;
        }
        
        if(null != mTwoWayGalleryCrop) {
        	mTwoWayGalleryCrop.setAdapter(null);
        	mTwoWayGalleryCrop = null;
        }
        
        if(null != mTwoWayGalleryCustomFilter) {
        	mTwoWayGalleryCustomFilter.setAdapter(null);
        	mTwoWayGalleryCustomFilter = null;
        }

        if(isZoeBurst()) {
            sendCameraBroadCast("com.htc.liveretouch.STOP_PREANALYSIS");
        }
        // Dialogs still showing are closed before the window goes away.
        dismissProgressDialog();
        if (null != myProgressDialog && myProgressDialog.isShowing()) {
        	myProgressDialog.dismiss();
        	myProgressDialog = null;
        }
        if(null != mFilterItemPopupWindow && mFilterItemPopupWindow.isShowing()) {
            mFilterItemPopupWindow.dismiss();
        }

        mFilterItemPopupWindow = null;
        FrameController.getInstance().releaseFrameController();
        mPresetStore.release();
        //execute clear temp cache in background
        new DeleteCacheThread(this).start();
        System.gc();
        super.onDestroy();
    }

}
