/*
 * Entry activity that reads the launching intent's extras and then starts the portrait or
 * landscape drawing activity. With no file Uri, it starts a blank canvas the size of the real
 * display. Otherwise a background task decodes the image to fit the screen, stores it in BasePhoto
 * and passes only its dimensions on. When the drawing activity returns, its file path becomes a
 * file Uri, typed raw or image/jpeg, in this activity's own result; the activity finishes after
 * any result. A recreated instance with saved state does nothing.
 */
package com.htc.drawingboard.drawing;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;

import com.htc.drawingboard.util.ImageUtil;
import com.htc.drawingboard.util.LogUtil;

import java.io.File;

public class DrawingPreProcessActivity extends Activity {

    private static final String LOGTAG = DrawingPreProcessActivity.class.getSimpleName();

    /**
     * Overwritten from the intent, where -1 means no preference, and again by the decoder from the
     * image's shape.
     */
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;// default portrait
    private Uri fileUri = null;
    private boolean isTempFile = false;
    private boolean requestHighQuality = false;
    private int nBg_Color = Color.WHITE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.d(LOGTAG + "[onCreate]");
        super.onCreate(savedInstanceState);
        // Only a fresh launch handles the intent; a restored instance skips it.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            handleIntent(intent);
        } else {
            LogUtil.d(LOGTAG + "[onCreate]savedInstanceState != null, mean killed, then do nothing");
        }
    }

    private void handleIntent(Intent intent) {
        LogUtil.d(LOGTAG + "[onHandleIntent]");
        fileUri = intent.getParcelableExtra("fileUri");
        mOrientation = intent.getIntExtra("preferOrienation", -1);
        isTempFile = intent.getBooleanExtra("is_temp_file", false);
        requestHighQuality = intent.getBooleanExtra("request_high_quality", false);
        nBg_Color = intent.getIntExtra("bg_color", Color.WHITE);

        // No image: if no orientation was given, use the current configuration, and size the
        // canvas to the full real display pixels.
        if (fileUri == null) {
            if (mOrientation == -1) {
                mOrientation = getApplicationContext().getResources().getConfiguration().orientation;
            }

            DisplayMetrics dm = new DisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            display.getRealMetrics(dm);

            startDrawActivity(false, dm.widthPixels, dm.heightPixels, mOrientation);
        } else {
            // Image given: decoding runs off the main thread, and onPostExecute starts the drawing
            // activity.
            ScreenShotBmpDecoder bmpDecoder = new ScreenShotBmpDecoder();
            bmpDecoder.execute(fileUri);
        }
    }

    /**
     * bVal tells the drawing activity whether a picture was placed in BasePhoto.
     */
    private void startDrawActivity(boolean bVal, int width, int height, int orientation) {
        LogUtil.d(LOGTAG + "[startDrawActivity]mOrientation = " + orientation);
        String action = "com.htc.drawingboard.PORTRAIT_DRAW";;
        // Landscape picks the landscape action; every other orientation value uses portrait.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            action = "com.htc.drawingboard.LANDSCAPE_DRAW";
        }
        Intent intent = new Intent(action);
        intent.putExtra("havePicToDrawOn", bVal);
        intent.putExtra("imageWidth", width);
        intent.putExtra("imageHeight", height);
        intent.putExtra("fileUri", fileUri);
        intent.putExtra("is_temp_file", isTempFile);
        intent.putExtra("request_high_quality", requestHighQuality);
        intent.putExtra("bg_color", nBg_Color);
        // Request code 1; the reply is handled in onActivityResult.
        startActivityForResult(intent, 1);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(LOGTAG + "[onActivityResult]");
        // If RESULT_OK arrives without data, no result is set before finishing.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                String filePath = data.getStringExtra("filePath");
                File file = new File(filePath);
                Uri outputFileUri = Uri.fromFile(file);
                LogUtil.d(LOGTAG + "[onActivityResult]file uri = " + outputFileUri);
                Intent intent = new Intent();
                intent.putExtra("fileUri", outputFileUri);
                // The returned type records quality: raw for high-quality requests, otherwise
                // image/jpeg.
                if (data.getBooleanExtra("request_high_quality", false)) {
                    intent.setType("raw");
                } else {
                    intent.setType("image/jpeg");
                }
                this.setResult(Activity.RESULT_OK, intent);
            }
        } else {
            LogUtil.d(LOGTAG + "[onActivityResult]result is cancelled");
            this.setResult(Activity.RESULT_CANCELED);
        }

        // Finishes on every result, so this activity only spans the drawing session.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.d(LOGTAG + "[onConfigurationChanged]");
    }

    /**
     * Wider than tall means landscape and taller means portrait, e.g. 1920x1080 is landscape; a
     * square image takes the current configuration's orientation.
     */
    private int getActivityOrientation(int width, int height) {
        int newOrientation = Configuration.ORIENTATION_PORTRAIT;// default portrait
        if (width == height) {
            LogUtil.d(LOGTAG + "[getActivityOrientation]width == height");
            newOrientation = getApplicationContext().getResources().getConfiguration().orientation;
        } else if (width > height) {
            newOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        LogUtil.d(LOGTAG + "[getActivityOrientation]orientation = " + newOrientation);
        return newOrientation;
    }

    /**
     * Real display size, with the long side matched to the orientation; a 1080x1920 display gives
     * {1920, 1080} for landscape and {1080, 1920} otherwise.
     */
    private int[] getWindowSize(int orientation) {

        int newWidth;
        int newHeight;
        int maxLength, minLength;
        DisplayMetrics dm = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getRealMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        if (height > width) {
            maxLength = height;
            minLength = width;
        } else {
            maxLength = width;
            minLength = height;
        }

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            newWidth = maxLength;
            newHeight = minLength;
        } else {
            newWidth = minLength;
            newHeight = maxLength;
        }

        return new int[] {
                newWidth, newHeight
        };
    }

    /**
     * Decodes the image at the given Uri on a background thread; a null result cancels the whole
     * flow.
     */
    private class ScreenShotBmpDecoder extends AsyncTask<Uri, String, Bitmap> {

        @Override
        protected Bitmap doInBackground(Uri... params) {
            LogUtil.d(LOGTAG + "[ScreenShotBmpDecoder]decode screenshot in background thread");
            Bitmap bmp = null;
            if (params != null && params.length > 0) {

                int[] size = ImageUtil.getImageSize(params[0], requestHighQuality);
                // At least width and height are needed; otherwise bmp stays null and the activity
                // cancels.
                if (size != null && size.length > 1) {
                    // Sets the field from the background thread; onPostExecute reads it afterwards
                    // to choose the drawing action.
                    mOrientation = getActivityOrientation(size[0], size[1]);
                    int[] windowSize = getWindowSize(mOrientation);

                    // High quality: raw decode, shrunk only when either side exceeds the window,
                    // so smaller images keep their size.
                    if (requestHighQuality) {
                        Bitmap tmpBmp = ImageUtil.decodeRawFile(params[0]);
                        if (tmpBmp != null) {
                            if (tmpBmp.getWidth() > windowSize[0]
                                    || tmpBmp.getHeight() > windowSize[1]) {
                                bmp = ImageUtil.resizeToFixScreen(tmpBmp, windowSize[0],
                                        windowSize[1]);
                            } else {
                                bmp = tmpBmp;
                            }
                        }
                    } else {
                        // Normal path decodes from the Uri using both the image size and the
                        // target window size.
                        bmp = ImageUtil.decodeBmpFromUri(params[0], size[0], size[1], windowSize[0],
                                windowSize[1]);
                    }
                }
            }

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            LogUtil.d(LOGTAG + "[ScreenShotBmpDecoder]onPostExecute");
            super.onPostExecute(result);
            if (result != null) {
                LogUtil.d(LOGTAG + "[ScreenShotBmpDecoder]width = " + result.getWidth()
                        + ", height = " + result.getHeight());
                // The bitmap goes through the singleton rather than the intent; only its width and
                // height are sent as extras.
                BasePhoto baseBmp = BasePhoto.getInstance();
                baseBmp.setBitmap(result);
                startDrawActivity(true, result.getWidth(), result.getHeight(), mOrientation);
            } else {
                LogUtil.e(LOGTAG + "[ScreenShotBmpDecoder]onPostExecute result bmp is null");
                DrawingPreProcessActivity.this.setResult(Activity.RESULT_CANCELED);
                DrawingPreProcessActivity.this.finish();
            }
        }
    }

}
