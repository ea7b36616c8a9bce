/*
 * Draws one page of a waveform's frames into a caller-supplied bitmap, one vertical column per
 * frame, and remembers which page is showing. The constructor works out how many frames fit across
 * the bitmap and sets up the paints. render() clears the bitmap and paints each frame's zone band,
 * segment markers, edge line and gain bars. update() turns a frame index into a page and redraws
 * only when that page changes, while refresh() redraws the current page in place.
 */
package com.htc.zeroediting.detector.segment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.htc.zeroediting.R;

import java.util.List;

public class WaveformRenderer {
	private int[] segmentColors;
    private Bitmap bitmap;
    private Canvas canvas;
    private int currentPage;
    private int frameDisplayWidth;
    private int frameDisplayMargin;
    private int frameWidth;
    private int framesPerPage;
    private Paint amplitudePaint;
    private Paint segmentPaint;
    private Paint edgePaint;
    private Paint zonePaint;
    private Paint averagePaint;
    
    public WaveformRenderer(Bitmap bmpWaveform) {
        final int segmentColorTableSize = 7;
        
        setupSegmentColorTable(segmentColorTableSize);
        bitmap = bmpWaveform;
        frameDisplayWidth = 10;
        frameDisplayMargin = 2;
        frameWidth = frameDisplayWidth + frameDisplayMargin;
        // Each frame takes a 10-pixel bar plus a 2-pixel gap, so a 1080-pixel-wide bitmap holds
        // 1080 / 12 = 90 frames per page; a bitmap narrower than 12 pixels gives 0 here, and
        // update() would then divide by zero.
        framesPerPage = bitmap.getWidth() / frameWidth;
        canvas = new Canvas(bmpWaveform);
        amplitudePaint = new Paint();
        amplitudePaint.setColor(Color.GREEN);
        amplitudePaint.setStrokeWidth(frameDisplayWidth);
        segmentPaint = new Paint();
        segmentPaint.setColor(Color.GRAY);
        // Marker paints are 12 pixels wide and cover the gap too, so neighbouring marked frames
        // join into one solid band, while the amplitude bar stays 10 wide.
        segmentPaint.setStrokeWidth(frameDisplayWidth + frameDisplayMargin);
        edgePaint = new Paint();
        edgePaint.setColor(Color.GRAY);
        edgePaint.setStrokeWidth(frameDisplayWidth + frameDisplayMargin);
        zonePaint = new Paint();
        zonePaint.setColor(0xff303030);
        zonePaint.setStrokeWidth(frameDisplayWidth + frameDisplayMargin);
        averagePaint = new Paint();
        averagePaint.setColor(-R.attr.text_selection_opacity_color);
        averagePaint.setStrokeWidth(frameDisplayWidth + frameDisplayMargin);
    }
    
    private void setupSegmentColorTable(int tableSize) {
    	float[] hsv = new float[3];
    	
    	segmentColors = new int[tableSize];
    	
    	for (int i = 0; i < tableSize; i++) {
    		// Integer division sets the hue step: with 7 entries, 360 / 7 = 51, giving hues 0, 51,
    		// 102 up to 306, all at full saturation and low brightness.
    		hsv[0] = 360 / tableSize * i;
    		hsv[1] = 1.0f;
    		hsv[2] = 0.31f;
    		segmentColors[i] = Color.HSVToColor(hsv);
    	}
    }
    
    public void render(Waveform wf, int pageIndex) {
        // The bitmap is cleared first because skipped columns are never painted and would
        // otherwise keep the previous page's pixels.
        canvas.drawColor(0xff000000);
        
        int halfHeight = bitmap.getHeight() / 2;
        List<FrameInfo> frames = wf.getFrames();
        
        for (int i = 0; i < framesPerPage; i++) {
            float xOffset = frameWidth * i;
            // Column 5 of page 2 at 90 frames per page is frame 185. Only indices 0 through size -
            // 2 are drawn, and every other column stays black.
            int frameIndex = i + framesPerPage * pageIndex;
            if (frameIndex < 0 || frameIndex >= frames.size() - 1) {
                continue;
            }
            FrameInfo frame = frames.get(frameIndex);
            // Half-length of the gain bar above and below the vertical centre; there is no clamp,
            // so a bar longer than half the height runs off the bitmap.
            float ampWidth = (float) frame.getNormalizedGain() * 300.0f;
            
            // Drawing order matters: the zone band, segment stubs and edge line are painted before
            // the gain bars, so the bars sit on top of them.
            if (frame.isInZone()) {
            	canvas.drawLine(xOffset,  0, xOffset, bitmap.getHeight(), zonePaint);
            }
            
            // Segment numbers start at 1, and 0 or below means no segment. Values above the
            // 7-entry colour table wrap around to its start.
            int segment = frame.getSegment() - 1;
            if (segment >= 0) {
            	segmentPaint.setColor(segmentColors[segment % segmentColors.length]);
            	final int segmentMarkerHeight = 160;
            	
                canvas.drawLine(xOffset, 0, xOffset, segmentMarkerHeight, segmentPaint);
                canvas.drawLine(xOffset, bitmap.getHeight() - segmentMarkerHeight, xOffset, bitmap.getHeight(), segmentPaint);
            }
            
            if (frame.isSegmentEdge()) {
            	canvas.drawLine(xOffset,  0, xOffset, bitmap.getHeight(), edgePaint);
            }
            
            // The +1 keeps a frame with zero gain visible as a one-pixel line.
            canvas.drawLine(xOffset, halfHeight - ampWidth, xOffset, halfHeight + ampWidth + 1, amplitudePaint);
            // The average gain uses half the scale of the normalized gain and is drawn after it,
            // on top of the same column.
            float avgAmpWidth = (float) frame.getAverageGain() * 150.0f;
            
            canvas.drawLine(xOffset, halfHeight - avgAmpWidth, xOffset, halfHeight + avgAmpWidth + 1, averagePaint);
        }
        
        currentPage = pageIndex;
    }
    
    public int getVisibleFrameCount() {
        return framesPerPage;
    }
    
    public int getFrameWidth() {
        return frameWidth;
    }
    
    public boolean update(Waveform wf, int currentFrameIndex) {
        boolean result = false;
        // Integer division picks the page, e.g. frame 200 at 90 per page is page 2. A true result
        // tells the caller that the bitmap was redrawn.
        int pageIndex = currentFrameIndex / framesPerPage;
        
        if (pageIndex != currentPage) {
            render(wf, pageIndex);
            currentPage = pageIndex;
            result = true;
        }
        return result;
    }
    
    public void refresh(Waveform wf) {
        render(wf, currentPage);
    }
    
    /**
     * Frame shown in the leftmost column; adding a column number gives that column's frame.
     */
    public int getFirstVisibleFrame() {
        return currentPage * framesPerPage;
    }    
}
