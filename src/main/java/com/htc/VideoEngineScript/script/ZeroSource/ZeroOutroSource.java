/*
 * Renders an end-of-video card into a bitmap and serves it through the BitmapSource base class.
 * prepare starts a worker thread that calls composeOutroBitmap and stores the result in mBitmap.
 * The thread then either hands off to the base prepare or reports an error to the prepared
 * listener. The card draws an icon, the event bitmap and two text lines, with every fixed
 * coordinate and text size multiplied by mYScaleRatio. setResourcePath only changes anything when
 * OutroInfo carries neither an icon bitmap nor an icon path.
 */
package com.htc.VideoEngineScript.script.ZeroSource;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import com.htc.VideoEngineScript.script.ProjectScript;
import com.htc.videoengine.interfaces.ISourceNode;
import com.htc.videoengine.source.BitmapSource;

import java.io.File;

public class ZeroOutroSource extends BitmapSource {

	/**
	 * Base directory for the default icon file, joined with a fixed relative path in
	 * composeZoeIconPath.
	 */
	@SuppressLint("SdCardPath")
	private String mResourcePath = "/sdcard/Android/data/com.htc.album/files";

	private ProjectScript.OutroInfo mOutroInfo = null;
	/**
	 * Outro height over 1080, used to scale every layout constant; for example, a height of 720
	 * gives about 0.667.
	 */
	private float mYScaleRatio = 1.0f;

	public ZeroOutroSource(ProjectScript.OutroInfo outroInfo, int maxWidth, int maxHeight, boolean autoRecycle) {
		// The base class is built without a bitmap; mBitmap is filled only by the worker thread in
		// prepare.
		super((Bitmap)null, maxWidth, maxHeight, autoRecycle);
		mOutroInfo = outroInfo;
		// Precondition: outroInfo is non-null, because its height is read here. Dividing by
		// 1080.0f keeps the ratio fractional, so a height of 540 gives 0.5.
		mYScaleRatio = mOutroInfo.outroHeight / 1080.0f;
	}

	@Override
	public void prepare(final long time) {
		// The state is set synchronously, but prepare returns before the bitmap exists.
		mState = ISourceNode.State.Preparing;
		// compose the outro bitmap off the caller's thread
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				mBitmap = composeOutroBitmap(mOutroInfo);
				// There are three outcomes: a null bitmap with a listener raises onPrepareError, a
				// non-null bitmap continues the base prepare with the same time, and a null bitmap
				// without a listener is only logged.
				if (mBitmap == null && mOnPreparedListener != null) {
					mOnPreparedListener.onPrepareError(ZeroOutroSource.this, new Exception("failed to create bitmap"));
				} else if (mBitmap != null) {
					// The qualified super call runs BitmapSource.prepare rather than this
					// override, so no second thread is started.
					ZeroOutroSource.super.prepare(time);
				} else {
					Log.d("ZeroOutroSource", "prepare bitmap fail");
				}
			}
		}, "PrepareZeroOutroSource");
		thread.start();
	}

	public void setResourcePath(String resPath) {
		mResourcePath = resPath;
	}

	private String composeZoeIconPath() {
		return mResourcePath + "/" + "zero_editor/resources/texture/icon_btn_zoe_dark.png";
	}

	/**
	 * Returns null when outroInfo is null; otherwise it returns an RGB_565 bitmap of outroWidth by
	 * outroHeight. Drawing runs in a fixed order (icon, event bitmap, first text, second text), so
	 * later draws cover earlier ones where they overlap.
	 */
	private Bitmap composeOutroBitmap(ProjectScript.OutroInfo outroInfo) {
		Bitmap bitmap = null;
		if (outroInfo == null) {
			bitmap = null;
		} else {

			int x, y;
			//Create bitmap
			bitmap = Bitmap.createBitmap(outroInfo.outroWidth, outroInfo.outroHeight, Bitmap.Config.RGB_565);
			if (bitmap == null) {
				bitmap = null;
			} else {
				// Create canvas
				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint();

				// The icon is taken from the supplied bitmap first, then from zoeIconPath, then
				// from the default path. If the file is missing, the icon stays null and is not
				// drawn.
				Bitmap zoeBmp = outroInfo.zoeIconBitmap;

				//zoe icon right part
				if (zoeBmp == null) {
					String zoeIconPath = outroInfo.zoeIconPath;
					if (zoeIconPath == null) {
						zoeIconPath = composeZoeIconPath();
					}
					File fileZoeIcon = new File(zoeIconPath);
					if (fileZoeIcon.exists()) {
						zoeBmp = BitmapFactory.decodeFile(zoeIconPath);
					}
				}

				if (zoeBmp != null) {
					// Scales by the same ratio, clamped to at least 1 pixel per side because
					// createScaledBitmap rejects zero sizes. A 90-pixel icon at ratio 0.5 becomes
					// 45.
					zoeBmp = Bitmap.createScaledBitmap(zoeBmp, (int)Math.max(zoeBmp.getWidth() * mYScaleRatio, 1), (int)Math.max(zoeBmp.getHeight() * mYScaleRatio, 1), false);
				}

				if (zoeBmp != null) {
					// At ratio 0.5 the icon lands at (796, 415), since 796.5 is truncated by the
					// int cast.
					x = (int)(1593 * mYScaleRatio);
					y = (int)(830 * mYScaleRatio);
					canvas.drawBitmap(zoeBmp, x, y, paint);
				}

				paint.setAntiAlias(true);
				paint.setTextSize(30);
				paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

				//event name left part
				canvas.drawBitmap(outroInfo.eventBitmap, outroInfo.eventPos.x, outroInfo.eventPos.y, paint);

				//--film by zoe right part--
				int textX = (int)(1327 * mYScaleRatio);
				// drawText treats these as baseline coordinates. At ratio 0.5 the text starts at
				// (663, 444) with size 24.
				int textY = (int)(888  * mYScaleRatio);
				int textSize = (int)(48 * mYScaleRatio);
				//film by text
				paint.setColor(outroInfo.filmByColor);
				paint.setTextSize(textSize);
				canvas.drawText(outroInfo.filmByText, textX, textY, paint);

				//--HTC zoe right part---
				x = (int)(1691 * mYScaleRatio);
				y = (int)(892 * mYScaleRatio);
				// The second line switches typeface and uses size 72 scaled, which is 36 at ratio
				// 0.5.
				paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
				textSize = (int)(72 * mYScaleRatio);
				paint.setColor(outroInfo.zoeTextColor);
				paint.setTextSize(textSize);
				canvas.drawText(outroInfo.zoeText, x, y, paint);
			}
		}
		return bitmap;
	}
}
