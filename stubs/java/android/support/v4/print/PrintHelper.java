// Stand-in for the Android support library's PrintHelper (served only as an AAR): prints a photo through the platform's PrintManager.
package android.support.v4.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class PrintHelper {
    public static final int SCALE_MODE_FIT = 1;
    public static final int SCALE_MODE_FILL = 2;

    private final Context mContext;
    private int mScaleMode = SCALE_MODE_FILL;

    public PrintHelper(Context context) {
        mContext = context;
    }

    public void setScaleMode(int scaleMode) {
        mScaleMode = scaleMode;
    }

    /**
     * This stub decodes the whole image on the calling thread before printing, and returns
     * silently when decoding fails or there is no print service. The support library's PrintHelper
     * instead loads the image, scaled down, during the print adapter's layout step.
     */
    public void printBitmap(final String jobName, Uri imageFile) throws FileNotFoundException {
        final Bitmap bitmap;
        try (InputStream in = mContext.getContentResolver().openInputStream(imageFile)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new FileNotFoundException(String.valueOf(e));
        }
        if (bitmap == null) return;
        PrintManager printManager = (PrintManager) mContext.getSystemService(Context.PRINT_SERVICE);
        if (printManager == null) return;
        printManager.print(jobName, new PrintDocumentAdapter() {
            private PrintAttributes mAttributes;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel,
                    LayoutResultCallback callback, Bundle extras) {
                mAttributes = newAttributes;
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(jobName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO).setPageCount(1).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
                    WriteResultCallback callback) {
                PrintedPdfDocument pdf = new PrintedPdfDocument(mContext, mAttributes);
                try {
                    PdfDocument.Page page = pdf.startPage(0);
                    Canvas canvas = page.getCanvas();
                    RectF content = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
                    float sx = content.width() / bitmap.getWidth(), sy = content.height() / bitmap.getHeight();
                    float scale = mScaleMode == SCALE_MODE_FIT ? Math.min(sx, sy) : Math.max(sx, sy);
                    Matrix m = new Matrix();
                    m.postScale(scale, scale);
                    m.postTranslate((content.width() - bitmap.getWidth() * scale) / 2, (content.height() - bitmap.getHeight() * scale) / 2);
                    canvas.drawBitmap(bitmap, m, null);
                    pdf.finishPage(page);
                    pdf.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                    callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
                } catch (Exception e) {
                    callback.onWriteFailed(String.valueOf(e));
                } finally {
                    pdf.close();
                }
            }
        }, null);
    }
}
