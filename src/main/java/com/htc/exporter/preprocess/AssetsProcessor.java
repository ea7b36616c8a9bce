/*
 * Builds the files for a shareable HTML page from a depth image, and renders that image's preview
 * frames. process() runs prepareExportData, which fills placeholders in index.html and in either
 * MeshRender.js or ufcs.js, copies the asset files chosen by mDuoFormat, writes a 150x150 icon,
 * and records the files it writes as ExportItem entries in mExportItems; cleanResources later
 * deletes those entries and the workspace. generateThunmnail, generateUFCSSources and
 * generateForegrounderSources each start a background thread that writes frames into a workspace
 * and reports the paths through OnGenerateDuoImageListener on that thread. A UFCS run stops
 * between frames when cancelUFCSProcess sets a volatile flag shared with generateUFCSSources.
 */
package com.htc.exporter.preprocess;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.htc.A3DMacro.Mesh3DRender;
import com.htc.A3DMacro.ThreeDMacro;
import com.htc.A3DMacro.macrorender.InputSurface;
import com.htc.duoexporter.R;
import com.htc.duoexporter.bokeh.BokehEngine;
import com.htc.duoexporter.publisher.GDriveItemPublisher;
import com.htc.duoexporter.publisher.HtcShareItemPublisher;
import com.htc.duoexporter.publisher.IItemPublisher.Env;
import com.htc.duoexporter.util.ArrayUtil;
import com.htc.duoexporter.util.BitmapUtil;
import com.htc.duoexporter.util.DuoFormat.DUO_FOREGROUNDER_TYPE;
import com.htc.duoexporter.util.DuoFormat.DUO_FORMAT;
import com.htc.duoexporter.util.FileUtil;
import com.htc.exporter.IHtmlExporterWrapper.EXPORT_ITEM_TYPE;
import com.htc.exporter.IHtmlExporterWrapper.ExportItem;
import com.htc.matrix.MatrixEffects;
import com.htc.matrix.MatrixJNILib;
import com.htc.matrix.MatrixUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * mExportItems is never cleared, so calling process() twice on one instance appends a second set
 * of entries for the same paths.
 */
public class AssetsProcessor {
	
	/**
	 * Callbacks run on the worker thread that did the rendering, not on the thread that started
	 * it; onSuccess receives paths in the order the files were written.
	 */
	public static interface OnGenerateDuoImageListener {
		public void onSuccess(String[] filePaths);
		public void onError(Exception e);
	}
	/**
	 * processIndexPage puts these values into the page templates. i18n, when non-null, is spliced
	 * into the script files as a JSON literal. subType is read by processUFocusJS, so it must be
	 * set for every format except DIMENSION_PLUS.
	 */
	static public class PageInfo {
		public String title = "HTC Dimension Plus";
		public String oriTitle = "Dimension Plus";
		public String subTitle = "";
		public String appVersion = "1.0";
		public String dateString = "";
		public String displayName = "";
		public Bitmap profileThumbnail = null;
		public String message ="";
		public JSONObject i18n = null;
		public DUO_FOREGROUNDER_TYPE subType;
		public boolean useGDrive = true;
	}
	/**
	 * Asset names from the 3dmacro folder that prepareExportData copies only for DIMENSION_PLUS;
	 * every other format skips them.
	 */
	private String[] m3DMacroOnlyList = 
		{"aes.js", 
		 "DepthReader.js", 
		 "embed.html", 
		 "gl-matrix.js", 
		 "index.js",
		 "MeshRender.js", 
		 "logo.png", 
		 "icon_mobile.png"
	};

	private String mWorkSpace = null;
	private String mTargetImage = null;
	private Resources mResources = null;
	private DUO_FORMAT mDuoFormat = DUO_FORMAT.UNKNOWN;
	private PageInfo mPageInfo;
	private boolean mExportObj = false;
    /**
     * generateUFCSSources clears this flag and cancelUFCSProcess sets it, both under
     * mLockCancelUFCS; volatile lets the worker thread read it between frames without taking the
     * lock.
     */
    private volatile boolean mCancelUFCSGenerate = false;
    private Object mLockCancelUFCS = new Object();
	
	private ArrayList<ExportItem> mExportItems = new ArrayList<ExportItem>();
	
	/**
	 * Filled by initPositions; each entry is one camera offset and yields one static_<index>.jpg
	 * frame.
	 */
	private PointF[] mCamPosition = new PointF[8];
	
	private Resources getResources() {
		return mResources;
	}
	
	private AssetManager getAssetManager() {
		return mResources != null ? mResources.getAssets() : null;
	}
	
	/**
	 * Static and shared by all instances, so every constructor rewrites the same entries. Index 0
	 * stays null because the foregrounder loop reads only indices 1 to 4; frame 0 uses the
	 * effect's initial setup.
	 */
	private static PointF[] mZoomBlurPoints = new PointF[5];
	private void initZoomBlurPoints() {
		mZoomBlurPoints[0] = null;
		mZoomBlurPoints[1] = new PointF(0.25f, 0.25f);
		mZoomBlurPoints[2] = new PointF(0.75f, 0.25f);
		mZoomBlurPoints[3] = new PointF(0.25f, 0.75f);
		mZoomBlurPoints[4] = new PointF(0.75f, 0.75f);
		
	}
	
	public AssetsProcessor(String workspace, String image, Resources resource, DUO_FORMAT duoFormat, PageInfo pageInfo) {
		mWorkSpace = workspace;
		mTargetImage = image;
		mResources = resource;
		mDuoFormat = duoFormat;
		mPageInfo = pageInfo;
		initZoomBlurPoints();
	}
	
	public ArrayList<ExportItem> process() throws Exception {
		prepareExportData(mTargetImage);
		return mExportItems;
	}
	
	/**
	 * The templated files are written first and their names kept in postProcessList, so the raw
	 * copies from the asset folders are skipped and cannot overwrite them. The returned workspace
	 * path is not used by process().
	 */
	private String prepareExportData(String exportImage) throws Exception {
		String workspace = mWorkSpace;
		
		ArrayList<String> postProcessList = new ArrayList<String>();
	    postProcessList.add("index.html");
	    processIndexPage(workspace);
	    if(mDuoFormat == DUO_FORMAT.DIMENSION_PLUS){
	    	postProcessList.add("MeshRender.js");
	    	processMeshRenderJS(workspace);
	    }else {
	    	postProcessList.add("ufcs.js");
	    	processUFocusJS(workspace);
	    }
	    
		
		AssetManager am = getAssetManager();
		try {
			// Needs non-null resources: getAssetManager returns null without them, and this list
			// call would then fail.
			String[] list = am.list("3dmacro");
			for (String s : list) {
				boolean ignoreThisItem = false;
				for (String o : postProcessList) {
					if (o.equalsIgnoreCase(s)) {
						ignoreThisItem = true;
						break;
					}
				}
				// A name can be skipped for both reasons; for example MeshRender.js is both
				// post-processed and 3D-only.
				if(mDuoFormat != DUO_FORMAT.DIMENSION_PLUS && ArrayUtil.isInArray(s, m3DMacroOnlyList)){
					ignoreThisItem = true;
				}

				if (!ignoreThisItem) {
					String target = workspace + "/" + s;
					FileUtil.copyAssetFile(getResources(), "3dmacro/" + s,
							target);
					ExportItem item = new ExportItem(target, EXPORT_ITEM_TYPE.HTML, true, 1);
					mExportItems.add(item);
				}
			}
			
			// Only DUO_IMAGE and FORGROUNDER get the bokeh folder, again skipping the files
			// already templated, such as ufcs.js.
			if(mDuoFormat == DUO_FORMAT.DUO_IMAGE || mDuoFormat == DUO_FORMAT.FORGROUNDER){
				list = am.list("bokeh");
				for (String s : list) {
					boolean ignoreThisItem = false;
					for (String o : postProcessList) {
						if (o.equalsIgnoreCase(s)) {
							ignoreThisItem = true;
							break;
						}
					}
					
					if (!ignoreThisItem) {
						String target = workspace + "/" + s;
						FileUtil.copyAssetFile(getResources(), "bokeh/" + s,
								target);
						ExportItem item = new ExportItem(target, EXPORT_ITEM_TYPE.HTML, true, 1);
						mExportItems.add(item);
					}
				}
			}
			
			// The foregrounder assets are copied but not added to mExportItems, so
			// removePreparedFiles reaches them only through removing the workspace.
			if(mDuoFormat == DUO_FORMAT.FORGROUNDER){
				list = am.list("foregrounder");
				for (String s : list) {
					String target = workspace + "/" + s;
					FileUtil.copyAssetFile(getResources(), "foregrounder/" + s,
							target);
				}
			}
			
			// The full image is decoded only to cut the icon and is recycled as soon as the
			// thumbnail exists.
			Bitmap bmp = BitmapFactory.decodeFile(exportImage, BitmapUtil.getNativeDecodeOpts());
			if(bmp == null) {
				throw new Exception("failed to decode bitmap");
			}
			// ThumbnailUtils scales and center-crops, so any aspect ratio becomes a 150x150
			// square.
			Bitmap iconBmp = ThumbnailUtils.extractThumbnail(bmp, 150, 150);
			if(iconBmp == null) {
				throw new Exception("failed to resize bitmap");
			}
			bmp.recycle();
			FileOutputStream fos = new FileOutputStream(workspace + "/" + "icon.jpg");
			iconBmp.compress(CompressFormat.JPEG, 85, fos);		
			fos.close();
			ExportItem item = new ExportItem(workspace + "/" + "icon.jpg", EXPORT_ITEM_TYPE.IMAGE, true, 1);
			mExportItems.add(item);
			
			// The 60x60 avatar is written only when a profile thumbnail exists, and it is not
			// recorded as an export item.
			if(mPageInfo != null &&  mPageInfo.profileThumbnail != null) {
				 iconBmp = ThumbnailUtils.extractThumbnail(mPageInfo.profileThumbnail, 60, 60);			        
				if(iconBmp == null) {
					throw new Exception("failed to resize bitmap");
				}
				
				fos = new FileOutputStream(workspace + "/" + "Default-Avatar.jpg");
				iconBmp.compress(CompressFormat.JPEG, 85, fos);
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		

	    // For DIMENSION_PLUS the source file itself is copied, without re-encoding, as macro.jpg.
	    if(mDuoFormat == DUO_FORMAT.DIMENSION_PLUS){
	    	FileUtil.copyFile(exportImage, workspace + "/" + "macro.jpg");
	    	ExportItem item = new ExportItem(workspace + "/" + "macro.jpg", EXPORT_ITEM_TYPE.IMAGE, true, 1);
			mExportItems.add(item);
	    }
	    return workspace;
	}
	
	/**
	 * The "\"export\":\"export.data\"," entry is replaced by the i18n fragment, or removed when
	 * i18n is null. For example, i18n {"a":"b"} becomes `i18n : {"a":"b"},`.
	 */
	private void processMeshRenderJS(String workspace){
	    String indexContent = FileUtil.readAssetFile(getResources(), "3dmacro/" + "MeshRender.js");
	    
	    String jsFragment = "";
	    if (mPageInfo.i18n != null) {
	    	jsFragment = "i18n : " + mPageInfo.i18n.toString() + ",";
	    }
	    indexContent = indexContent.replace("\"export\":\"export.data\",", jsFragment);
	    
	    FileUtil.writeFile(indexContent, workspace + "/" + "MeshRender.js");
	    ExportItem item = new ExportItem(workspace + "/" + "MeshRender.js", EXPORT_ITEM_TYPE.HTML, true, 1);
	    mExportItems.add(item);
	}
	
	/**
	 * Same i18n splice as processMeshRenderJS. In addition, the script's zoom-blur switch is
	 * turned on only for the ZOOM_BLUR subtype.
	 */
	private void processUFocusJS(String workspace){
		String indexContent = FileUtil.readAssetFile(getResources(), "bokeh/" + "ufcs.js");
	    String jsFragment = "";
	    if (mPageInfo.i18n != null) {
			jsFragment = "i18n : " + mPageInfo.i18n.toString() + ",";
		}
		indexContent = indexContent.replace("\"export\":\"export.data\",", jsFragment);
	    
		if(mPageInfo.subType.ordinal() == DUO_FOREGROUNDER_TYPE.ZOOM_BLUR.ordinal()){
			indexContent = indexContent.replace("this._isZoomBlur=false;", "this._isZoomBlur=true;");
		}
		
		FileUtil.writeFile(indexContent, workspace + "/" + "ufcs.js");
		ExportItem item = new ExportItem(workspace + "/" + "ufcs.js", EXPORT_ITEM_TYPE.HTML, true, 1);
	    mExportItems.add(item);
	}
	
	/**
	 * Text from PageInfo is HTML-encoded before it is inserted; appVersion, the localized strings
	 * and the locale code are inserted as they are.
	 */
	private void processIndexPage(String workspace) {
		 String indexContent = FileUtil.readAssetFile(getResources(), "3dmacro/" + "index.html");  
		 indexContent = indexContent.replace("<!--Export.HtmlTitle-->", TextUtils.htmlEncode(mPageInfo.title));
		 indexContent = indexContent.replace("<!--Export.HtmlOriTitle-->", TextUtils.htmlEncode(mPageInfo.oriTitle));
		 indexContent = indexContent.replace("<!--Export.AppVersion-->", mPageInfo.appVersion);
		 indexContent = indexContent.replace("<!--Export.ClickHere-->", getResources().getString(R.string.duo_share_export_click_here));
		 indexContent = indexContent.replace("<!--Export.toManageYourHTCNote-->", getResources().getString(R.string.duo_share_export_manage_note));
		 indexContent = indexContent.replace("<!--Export.terms-->", getResources().getString(R.string.duo_share_export_terms));
		 indexContent = indexContent.replace("<!--Export.privacy-->", getResources().getString(R.string.duo_share_export_privacy));
		 indexContent = indexContent.replace("<!--Export.copyright-->", getResources().getString(R.string.duo_share_export_copyright));
		 indexContent = indexContent.replace("<!--Export.LangCode-->", Locale.getDefault().toString());
		 
		 // useGDrive picks which publisher supplies the manage link and host domain.
		 if(mPageInfo.useGDrive){
			 indexContent = indexContent.replace("<!--Export.ManageUrl-->", GDriveItemPublisher.ManageLink(null));
			 indexContent = indexContent.replace("<!--Export.HostDomain-->", GDriveItemPublisher.HostDomain(null));
		 } else {
			 indexContent = indexContent.replace("<!--Export.ManageUrl-->", HtcShareItemPublisher.ManageLink(Env.Production));
			 indexContent = indexContent.replace("<!--Export.HostDomain-->", HtcShareItemPublisher.HostDomain(Env.Production));
		 }
		 // The CSS rewrite widens the left column to 100% and hides the right column, so the page
		 // shows one column.
		 indexContent = indexContent.replace("<!--Export.SubTitle-->", TextUtils.htmlEncode(mPageInfo.message))
				 .replace(".leftColumn  {width:65%; float:left; text-align: center;}", ".leftColumn  {width:100%; float:left; text-align: center;}")
				 .replace(".rightColumn {width:35%; float:left; text-align: left;}", ".rightColumn {width:0%; float:left; text-align: left; display:none}");
		 // When displayName is null, its placeholder stays in the page.
		 if (mPageInfo.displayName != null) {
			 indexContent = indexContent.replace("<!--Export.profile_name-->", TextUtils.htmlEncode(mPageInfo.displayName));
		 }
		 
		 String jsFragment = "";
		 if (mPageInfo.i18n != null) {
		   jsFragment = "i18n : " + mPageInfo.i18n.toString() + ",";
		 }
		 indexContent = indexContent.replace("\"export\":\"export.data\",", jsFragment);
		 
		 // Every embed.html reference is redirected to ufcs.html, and the title's i18n key is
		 // switched, for both bokeh-based formats.
		 if(mDuoFormat == DUO_FORMAT.DUO_IMAGE || mDuoFormat == DUO_FORMAT.FORGROUNDER){
			 indexContent = indexContent.replace("embed.html", "ufcs.html")
					 				    .replace("i18n=\"dimension_plus_ori_title\"", "i18n=\"ufocus_title\"");
		 }
		 
		 // Any format not matched below, such as UNKNOWN, leaves the share-type placeholder
		 // replaced with an empty string.
		 String shareTypeName = "";
		 if (DUO_FORMAT.DIMENSION_PLUS == mDuoFormat) {
			 shareTypeName = getResources().getString(R.string.duo_share_duoexpoter_dimension_plus);
		 } else if (DUO_FORMAT.UFOCUS == mDuoFormat || DUO_FORMAT.DUO_IMAGE == mDuoFormat) {
			 shareTypeName = getResources().getString(R.string.duo_share_duoexpoter_ufocus);
		 } else if (DUO_FORMAT.FORGROUNDER == mDuoFormat) {
			 shareTypeName = getResources().getString(R.string.duo_share_duoexpoter_foregrounder);
		 }
		 indexContent = indexContent.replace("<!-- Export.share_type_name -->", shareTypeName);
			  		
		 String currentDateTimeString = mPageInfo.dateString;
		 indexContent = indexContent.replace("<!--Export.Date-->", TextUtils.htmlEncode(currentDateTimeString));
		 
		 FileUtil.writeFile(indexContent, workspace + "/" + "index.html");
		 ExportItem item = new ExportItem(workspace + "/" + "index.html", EXPORT_ITEM_TYPE.HTML, true, 1);
		 mExportItems.add(item);

	}
	
	/**
	 * The horizontal offsets ±0.5 and ±1.0 come first, then the vertical ones ±0.8 and ±1.3; the
	 * array order fixes the static_0 to static_7 file numbers.
	 */
	private void initPositions() {
		mCamPosition[0] = new PointF(-0.5f, 0.0f);
		mCamPosition[1] = new PointF(-1.0f, 0.0f);
		mCamPosition[2] = new PointF(0.5f, 0.0f);
		mCamPosition[3] = new PointF(1.0f, 0.0f);
		mCamPosition[4] = new PointF(0.0f, 0.8f);
		mCamPosition[5] = new PointF(0.0f, 1.3f);
		mCamPosition[6] = new PointF(0.0f, -0.8f);
		mCamPosition[7] = new PointF(0.0f, -1.3f);
		
	}
	
	/**
	 * Returns at once without a thread handle; results arrive only through the listener.
	 */
	public void generateThunmnail(String workspace, OnGenerateDuoImageListener listener) {
		initPositions();
		
		Thread t = new Thread(new Runnable() {
			@SuppressLint("SdCardPath")
			@Override
			public void run() {
				try {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(mTargetImage, opt);
					// ratio is height over width, taken from a bounds-only decode. A 4000x3000
					// source gives ratio 0.75 and a 640x480 frame; a 3000x4000 source gives ratio
					// about 1.33, so height is capped at 640 and width becomes 480.
					float ratio = (float)opt.outHeight/(float)opt.outWidth;
					
					
					String[] results = new String[mCamPosition.length];
					
					// An offscreen SurfaceTexture sized to the frame is the render target. The
					// surface is made current before Mesh3DRender is created and before any
					// transform runs.
					SurfaceTexture st = new SurfaceTexture(16);
					int width = 640;
					int height = (int) (width * ratio);
					if ( ratio > 1 ){
					    height = 640;
					    width = (int) (height * (1.0 / ratio));
					}
					st.setDefaultBufferSize(width, height);
					Surface s = new Surface(st);
					InputSurface is = new InputSurface(s);
					try {
					is.makeCurrent();

					Mesh3DRender m3dRender = new Mesh3DRender(mTargetImage);
					
					// Only when mExportObj is set is the depth mesh also written out as an OBJ
					// file.
					if(mExportObj) {
						Mesh3DRender.DepthData dd = m3dRender.getExportDepthData();
						String imageName = FileUtil.getFilename(mTargetImage);
					    String objFile = ThreeDMacro.exportDepthToObj(dd.vertexBuffer, dd.indexBuffer, imageName, "/sdcard/");
						Log.i("AssetsProcessor", "objFile: " + objFile);
					}
					int index = 0;
					// Each transform renders one view. readPixels captures it at the frame size,
					// the JPEG is written at quality 90, and swapBuffers follows before the next
					// offset.
					for(PointF pf : mCamPosition){
						m3dRender.transform( pf.x, pf.y );
						
						Bitmap bmp = is.readPixels(width, height);
						results[index] = workspace + "/" + "static_" + index + ".jpg";
						FileOutputStream fos = new FileOutputStream(results[index]);
						try {
							bmp.compress(CompressFormat.JPEG, 90, fos);
						} finally {
							fos.close();
						}
						index++;
						is.swapBuffers();
					}
					} finally {
						st.release();
						s.release();
						is.release();
					}
					if (listener != null) {
						listener.onSuccess(results);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if(listener!= null){
						listener.onError(e);
					}
				}
			}
		}); 
		t.start();
	}
	
	/**
	 * The cancel flag is cleared before the thread starts, so an earlier cancel cannot stop this
	 * run. The thread is returned so callers can join it.
	 */
	public Thread generateUFCSSources(final String workspace, final String sourcePath,
			final int bokehCurveType, final double[] inputROI, final OnGenerateDuoImageListener listener) {
		synchronized(mLockCancelUFCS) {
			mCancelUFCSGenerate = false;
		}

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.i("AssetsProcessor", "before generating UFCS Bitmap");
					String[] ret = generateRawUFCSBitmapImpl(workspace, sourcePath, bokehCurveType, inputROI);
					Log.i("AssetsProcessor", "after generating UFCS Bitmap");
					if (listener != null) {
						listener.onSuccess(ret);
					}
				} catch (IOException e) {
					e.printStackTrace();
					if(listener!= null){
						listener.onError(e); 
					}
				} catch (Exception e) {
					e.printStackTrace();
					if(listener!= null){
						listener.onError(e);
					}
				}
			}
		});
		t.start();
		return t;
	}
	
	/**
	 * Takes effect only at the next frame check in generateRawUFCSBitmapImpl; that run still ends
	 * with onSuccess and the files written so far.
	 */
	public void cancelUFCSProcess() {
		synchronized(mLockCancelUFCS) {
			mCancelUFCSGenerate = true;
		}
	}
	
	/**
	 * Unlike the UFCS path, this run has no cancel flag; it always runs to the end or to an
	 * exception.
	 */
	public Thread generateForegrounderSources(final String workspace, final String sourcePath,
			final DUO_FOREGROUNDER_TYPE subType, final double[] inputROI, final double[] INKRandom, final OnGenerateDuoImageListener listener ) {
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.i("AssetsProcessor", "before generating foregrounder Bitmap");
					String[] ret = generateRawForegrounderBitmapImpl( workspace, sourcePath, subType, inputROI, INKRandom);
					Log.i("AssetsProcessor", "after generating foregrounder Bitmap");
					if(listener!= null){
						listener.onSuccess(ret);
					}
					
				} catch (IOException e) {
					e.printStackTrace();
					if(listener!= null){
						listener.onError(e); 
					}
				} catch(Exception e){
					e.printStackTrace();
					if(listener!= null){
						listener.onError(e);
					}
				}
			}
		});
		t.start();
		return t;
	}
	/**
	 * Maps a subtype to the effect code passed to setupForegrounder; null or any unlisted subtype
	 * gives 1, the same as SKETCH.
	 */
	private int getFilterType(DUO_FOREGROUNDER_TYPE subType){
		int ret = 1; //default sketch
		if(subType == DUO_FOREGROUNDER_TYPE.COLORIZE){
			ret = 0;
		} else if(subType == DUO_FOREGROUNDER_TYPE.SKETCH){
			ret = 1;
		} else if(subType == DUO_FOREGROUNDER_TYPE.ZOOM_BLUR){
			ret = 2;
		} else if(subType == DUO_FOREGROUNDER_TYPE.CARTOON){
			ret = 3;
		} else if(subType == DUO_FOREGROUNDER_TYPE.DRAFT){
			ret = 4;
		} else if(subType == DUO_FOREGROUNDER_TYPE.RETRO){
			ret = 5;
		} else if(subType == DUO_FOREGROUNDER_TYPE.WATERCOLOR){
			ret = 6;
		} else if(subType == DUO_FOREGROUNDER_TYPE.PASTEL){
			ret = 7;
		} else if(subType == DUO_FOREGROUNDER_TYPE.INK){
			ret = 8;
		} else if(subType == DUO_FOREGROUNDER_TYPE.POINTILLISM){
			ret = 9;
		}
		return ret;
	}
	
	/**
	 * Only codes 1, 5, 6, 7, 8 and 9 have a texture; codes 0, 2, 3 and 4 return null, and that
	 * null is passed on as the asset bitmap.
	 */
	private Bitmap getTextureBitmap(int effectType){
		Bitmap assetBmp = null;
		if(effectType == 1){ 		//sketch
			assetBmp = BitmapFactory.decodeResource(getResources(), 
					R.drawable.effect_sketch);
		} else if(effectType == 5){ //retro
			assetBmp = BitmapFactory.decodeResource(getResources(), 
					R.drawable.effect_retro);
		} else if(effectType == 6){ //watercolor
			assetBmp = BitmapFactory.decodeResource(getResources(), 
					R.drawable.effect_watercolor);
		} else if(effectType == 7){ //pastel
			assetBmp = BitmapFactory.decodeResource(getResources(), 
					R.drawable.effect_pastel);
		} else if(effectType == 8){ //ink
			assetBmp = BitmapFactory.decodeResource(getResources(), 
					R.drawable.effect_ink);
		} else if(effectType == 9){ //pointillism
			assetBmp = BitmapFactory.decodeResource(getResources(), 
					R.drawable.effect_pointillism);
		}
		return assetBmp;
	}
	
	/**
	 * Writes, in order, ROI.js when a ROI exists, mask.png, maskZoomBlur.png for zoom blur only,
	 * then 0.jpg and 1.jpg to 2.jpg (or 1.jpg to 4.jpg for zoom blur), returning the paths in that
	 * order.
	 */
	private String[] generateRawForegrounderBitmapImpl(String workspace,
			String sourcePath, DUO_FOREGROUNDER_TYPE subType,  double[] inputRoi, double[] INKRandom) throws Exception {
		
		ArrayList<String> ret = new ArrayList<String>();

		BokehEngine engine = new BokehEngine();
		engine.initEngine(sourcePath);
		
		BitmapFactory.Options opts = BitmapUtil.getNativeDecodeOpts();
		opts.inJustDecodeBounds = true;
		// A bounds-only decode sets the orientation; a square image counts as portrait because the
		// width must exceed the height.
		BitmapFactory.decodeFile(sourcePath, opts);

		MatrixEffects matrixEffects = null;
		Bitmap assetBmp = null;
		Bitmap targetBmp = null;
		try {
		Log.i("AssetsProcessor", "generateRawForegrounderBitmapImpl: source dimension: (" +  opts.outWidth + ", " + opts.outHeight + ")");
		boolean isLandscape = opts.outWidth > opts.outHeight;
		

		Point engineRoi = calcEngineRoi(isLandscape, inputRoi);
		Log.i("AssetsProcessor", "generateRawUFCSBitmapImpl: engine ROI (" + engineRoi + ")");
		
		// The strength maps and every output frame share this size: 1280x720 for landscape,
		// 720x1280 for portrait.
		int nStrengthWidth  = (isLandscape ? 1280 : 720);
		int nStrengthHeight = (isLandscape ? 720 : 1280);
		
		byte[] depthBuffer = engine.getDepthRawBuffer();
		int depthWidth = engine.getDepthMapWidth();
		int depthHeight = engine.getDepthMapHeight();
		
		int filterType = getFilterType(subType);
		assetBmp = getTextureBitmap(filterType);
		
		
		
		// This must run before any getStrengthMapBuffer call below.
		engine.generateStrengthMaps(engineRoi.x, engineRoi.y);

        Bitmap bmp;
        FileOutputStream fos;
        String path;
        Point ROI;
        
		Log.i("AssetsProcessor", "getUFocusROIPoint");
		// (-1, -1) from calcEngineRoi means no user point, so the engine picks the focus point
		// itself.
		if (engineRoi.x == -1 || engineRoi.y == -1) {
			Log.i("AssetsProcessor", "default ROI");
			ROI = engine.getUFocusROIPoint();
		} else {
				Log.i("AssetsProcessor", "user specified ROI");
			ROI = calcWebRoi(isLandscape, inputRoi);
		}
		
		Log.i("AssetsProcessor", "try to write ROI.js " + ROI);
		if( ROI != null ) {
			FileOutputStream roiFos = new FileOutputStream(workspace + "/ROI.js");
			JSONObject json = new JSONObject();  
			json.put("x", ROI.x);  
			json.put("y", ROI.y);  
			String jsonString = json.toString();
			// Writes a one-line script such as var ROI = {"x":640,"y":180}; for the page to load.
			roiFos.write(("var ROI = " + jsonString + ";").getBytes());
			roiFos.close();
			ret.add(workspace + "/ROI.js");
		}
		
        bmp = engine.getUFocusMaskBitmap(isLandscape);
        path = workspace + "/mask.png";
        fos = new FileOutputStream(path);
        bmp.compress(CompressFormat.PNG, 85, fos);
        fos.close();
        bmp.recycle();
        ret.add(path);
        
        byte[] strength = engine.getStrengthMapBuffer(0);
        matrixEffects = new MatrixEffects();
        matrixEffects.init();
        boolean isZoomBlur = false;
        if(subType.ordinal() == DUO_FOREGROUNDER_TYPE.ZOOM_BLUR.ordinal()){
        	isZoomBlur = true;
        }
        if(isZoomBlur){
            // output the zoom blur strength mask
        	byte[] zoomBlurMask = matrixEffects.genZoomEffectStrengthBuffer(strength, nStrengthWidth, nStrengthHeight);
        	bmp = BokehEngine.getForegrounderMaskBitmap(isLandscape, zoomBlurMask);
        	path = workspace + "/maskZoomBlur.png";
        	fos = new FileOutputStream(path);
        	bmp.compress(CompressFormat.PNG, 85, fos);
        	fos.close();
	        bmp.recycle();
	        ret.add(path);
        	// Only for zoom blur in portrait is the depth buffer rotated and its width and height
        	// swapped before setupForegrounder; other cases pass it as the engine returned it.
        	if (!isLandscape) {
    			depthBuffer = MatrixUtility.rotateDepthBuff(depthBuffer, depthWidth, depthHeight);
    			int tmp = depthWidth;
    			depthWidth = depthHeight;
    			depthHeight = tmp; 
    		}
        }
		
        targetBmp = BitmapFactory.decodeFile(sourcePath);
       
        matrixEffects.setupForegrounder(targetBmp, depthBuffer, depthWidth, depthHeight, 
        								strength, nStrengthWidth, nStrengthHeight,
        								filterType, assetBmp,
        								nStrengthWidth, nStrengthHeight);
		// For INK, INKRandom must hold at least two values; other subtypes never read it.
		boolean isINK = subType.ordinal() == DUO_FOREGROUNDER_TYPE.INK.ordinal();
		if(isINK){
			float offsetX = (float) INKRandom[0];
			float offsetY = (float) INKRandom[1];
			MatrixJNILib.setInkOffset(offsetX, offsetY);
		}
		ByteBuffer buffer = matrixEffects.readBuffer();
		bmp = Bitmap.createBitmap(nStrengthWidth, nStrengthHeight, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(buffer);					
        path = workspace + "/" + "0" + ".jpg";
        fos = new FileOutputStream(path);
        bmp.compress(CompressFormat.JPEG, 85, fos);
        fos.close();
        ret.add(path);
        bmp.recycle();
        
        // Zoom blur re-renders frames 1 to 4 around the quadrant centers in mZoomBlurPoints, for
        // example frame 3 at (0.25, 0.75). Other effects swap in strength maps 1 and 2 for frames
        // 1 and 2.
        int imageCount = isZoomBlur ? 5 : 3;
        for (int i = 1; i < imageCount; i++) {
        	if(isZoomBlur){
        		PointF zoomBlurCenter = mZoomBlurPoints[i];
        		MatrixJNILib.setForegrounderPoint(zoomBlurCenter.x, zoomBlurCenter.y);
		    } else {
		    	strength = engine.getStrengthMapBuffer(i);
		    	matrixEffects.updateStrengthMap(strength, nStrengthWidth, nStrengthHeight);
		    }
			bmp = Bitmap.createBitmap(nStrengthWidth, nStrengthHeight, Bitmap.Config.ARGB_8888);
			buffer = matrixEffects.readBuffer();
			bmp.copyPixelsFromBuffer(buffer);
			path = workspace + "/" + i + ".jpg";
            fos = new FileOutputStream(path);
            bmp.compress(CompressFormat.JPEG, 85, fos);
            fos.close();
            ret.add(path);
            bmp.recycle();
		}
		
		
		
		} finally {
		// The native effects, both bitmaps and the engine are released whether the run succeeded
		// or threw.
		if(matrixEffects != null) {
			matrixEffects.destroy();
		}
		if(assetBmp != null){
			assetBmp.recycle();
		}
		if(targetBmp != null){
			targetBmp.recycle();
		}
		
		if(engine != null) {
			engine.deinit();
		}
		}
		
		return ret.toArray(new String[0]);
	}

	private String[] generateRawUFCSBitmapImpl(String workspace, String sourcePath,
			int bokehCurveType,  double[] inputROI) throws Exception {

		BokehEngine engine = new BokehEngine();
		engine.initEngine(sourcePath);
		
		BitmapFactory.Options opts = BitmapUtil.getNativeDecodeOpts();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(sourcePath, opts);

		try {
		Log.i("AssetsProcessor", "generateRawUFCSBitmapImpl: source dimension: (" +  opts.outWidth + ", " + opts.outHeight + ")");
		boolean isLandscape = opts.outWidth > opts.outHeight;
		

		Point engineRoi = calcEngineRoi(isLandscape, inputROI);
		Log.i("AssetsProcessor", "generateRawUFCSBitmapImpl: engine ROI (" + engineRoi + ")");
		
		// Generates the images that getUFocusImageBitmap reads below, so this must come first.
		engine.generateUFocusImages(bokehCurveType, engineRoi.x, engineRoi.y);

		Log.i("AssetsProcessor", "getUFocusROIPoint");
		Point ROI;
		if (engineRoi.x == -1 || engineRoi.y == -1) {
			Log.i("AssetsProcessor", "default ROI");
			ROI = engine.getUFocusROIPoint();
		} else {
			Log.i("AssetsProcessor", "user specified ROI");
			ROI = calcWebRoi(isLandscape, inputROI);
		}
		
		ArrayList<String> ret = new ArrayList<String>();
		
		Log.i("AssetsProcessor", "try to write ROI.js " + ROI);
		if( ROI != null ) {
			FileOutputStream fos = new FileOutputStream(workspace + "/ROI.js");
			JSONObject json = new JSONObject();  
			json.put("x", ROI.x);  
			json.put("y", ROI.y);  
			String jsonString = json.toString();
			fos.write(("var ROI = " + jsonString + ";").getBytes());
			fos.close();
			
			ret.add(workspace + "/ROI.js");
		}
		
        Bitmap bmp = engine.getUFocusMaskBitmap(isLandscape);
        String path = workspace + "/mask.png";
        FileOutputStream fos = new FileOutputStream(path);
        bmp.compress(CompressFormat.PNG, 85, fos);
        fos.close();
        bmp.recycle();
        
		ret.add(path);
		
		// The cancel flag is checked before each frame, so a cancel keeps frames already written.
		// generateUFCSSources clears it before each run. A null frame is
		// skipped, leaving a gap in the file numbers.
		for (int i = 0; i < 3 && !mCancelUFCSGenerate; i++) {
			bmp = engine.getUFocusImageBitmap(i, isLandscape);
			if (bmp != null) {
				path = workspace + "/" + i + ".jpg";
				fos = new FileOutputStream(path);
				bmp.compress(CompressFormat.JPEG, 85, fos);
				fos.close();
	            bmp.recycle();
	            ret.add(path);
			}
		}
		
		return ret.toArray(new String[0]);
		} finally {
			engine.deinit();
		}
	}
	
	/**
	 * inputRoi holds fractions of the image. Either value negative gives (-1, -1). In landscape
	 * (0.5, 0.25) gives (1344, 380); in portrait the same input gives (760, 672).
	 */
	private Point calcEngineRoi(boolean isLandscape, double[] inputRoi) {
		Point engineRoi;
		if (inputRoi[0] < 0 || inputRoi[1] < 0) {
			engineRoi = new Point(-1, -1);
		} else {
			int x = (int)(inputRoi[0] * (isLandscape ? 2688 : 1520));
			int y = (int)(inputRoi[1] * (isLandscape ? 1520 : 2688));
			engineRoi = new Point(x, y);
		}
		return engineRoi;
	}
	
	/**
	 * Scales the same fractions to the output frame size: (0.5, 0.25) gives (640, 180) in
	 * landscape and (360, 320) in portrait.
	 */
	private Point calcWebRoi(boolean isLandscape, double[] inputRoi) {
		int x = (int)(inputRoi[0] * (isLandscape ? 1280 : 720));
		int y = (int)(inputRoi[1] * (isLandscape ? 720 : 1280));
		Point webRoi = new Point(x, y);
		return webRoi;
	}
	public void cleanResources() {
		removePreparedFiles(mExportItems, mWorkSpace);
	}
	
	
	/**
	 * Each recorded file is removed and the result logged; the workspace path is removed only when
	 * the item list is non-null and the path is non-empty.
	 */
	public static void removePreparedFiles(List<ExportItem> items, String workspace) {
		if (items != null) {
			for (ExportItem item : items) {
				boolean ret = FileUtil.removeFile(item.filePath);
				Log.i("AssetsProcessor", String.format("delete %s with result %s", item.filePath, ret + ""));
			}
			if(workspace != null && ! workspace.isEmpty() ){
				FileUtil.removeFile(workspace);
			}
		}
	}
	
	public static String generateWorkspace(Context ctx) {
		// The directory is <external cache dir>/duo_export/<current millis>, so each call gets its
		// own timestamped folder.
		String exportPathGen = String.format(Locale.US, "%s/%s/%d", ctx.getExternalCacheDir(), "duo_export", System.currentTimeMillis());
		File file = new File(exportPathGen);
		file.mkdirs();
		return file.getAbsolutePath();
	}

}
