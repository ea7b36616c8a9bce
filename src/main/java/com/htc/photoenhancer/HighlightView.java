/*
 * Keeps a crop rectangle in image coordinates, maps it to screen coordinates through a matrix, and
 * draws it over the host view. Everything outside the selection is dimmed, and corner handles are
 * shown while growing. Touch handling goes from getHit, which turns a touch point into edge flags
 * or MOVE, to handleMotion, which converts screen deltas to image units and calls moveBy or
 * growBy. Both of those clamp the rectangle and recompute mDrawRect. handleScale snaps the crop to
 * a preset aspect ratio from the snapshot in mInitRect. The constructor must be followed by setup,
 * because computeLayout and draw use the matrix, crop rect and handle buttons that only setup
 * assigns.
 */
package com.htc.photoenhancer;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.htc.lib1.cc.widget.HtcRimButton;

public class HighlightView {
	private static final String TAG = "HighlightView";

	/**
	 * Host view: used for invalidation, its size, its drawing rect and its resources.
	 */
	View mContext; // The View displaying the image.

	/**
	 * Scratch path reused for every shape; each use starts with reset() so earlier shapes do not
	 * accumulate.
	 */
	Path mPath;

	/**
	 * Filled with the host view's drawing rect on each focused draw, then painted with mFocusPaint
	 * as the dim layer.
	 */
	Rect mViewDrawingRect = new Rect();

	/**
	 * Face indices are only stored and returned here; no drawing or geometry reads them.
	 */
	int mFaceIndex = 0;
	int mMappedFaceIndex = 0;
	/**
	 * When both are non-zero and the highlight is not a circle, draw cuts out a cross of two
	 * centred bars sized by these fractions of the draw rect.
	 */
	private float mSpotlightRatioX = 0, mSpotlightRatioY = 0;
	/**
	 * Values below 1 raise the minimum crop size in image units; 0.5 turns the default 64 into
	 * 128.
	 */
	private float mPreviewShrinkRatio = 1;

    /**
     * Outputs of updateBoundary; -1 means not computed yet.
     */
    float mfAspectScreen = -1, mfAspectImage = -1,  mfWidthBoundary = -1, mfHeightBoundary = -1;
    boolean mbOversize = false;

	/**
	 * Unfocused, only the outline is stroked. Focused, the selection shape is clipped out, the
	 * rest of the view is filled with translucent black, the clip is restored, and then the
	 * outline and any Grow handles are drawn.
	 */
	protected void draw(Canvas canvas) {


		if (mHidden) {
			return;
		}

		// The save lets the DIFFERENCE clips below be undone before the outline and handles are
		// drawn.
		canvas.save();

		mPath.reset();
		if (!hasFocus()) {
			canvas.drawRect(mDrawRect, mOutlinePaint);
		} else {


			mContext.getDrawingRect(mViewDrawingRect);
			if (mCircle) {
				// The padding getters return 0, so the circle's diameter is the full draw-rect
				// width, centred in the rect.
				float width = mDrawRect.width() - (getPaddingLeft() + getPaddingRight());
				float height = mDrawRect.height() - (getPaddingTop() + getPaddingBottom());
				mPath.addCircle(
						mDrawRect.left + getPaddingLeft() + width / 2,
						mDrawRect.top + getPaddingTop() + height / 2,
						width / 2,
						Path.Direction.CW);

				// If the canvas rejects the clip, the exception is only logged, and the dim fill
				// that follows then covers the selection too.
				try
				{
					canvas.clipPath(mPath, Region.Op.DIFFERENCE);
				}
				catch (Exception e)
				{
					Log.i(TAG, "CropView don't support GPU rendering");
				}

			} else if ((mSpotlightRatioX != 0) && (mSpotlightRatioY != 0)) {
				// Example: a 200x100 draw rect with ratios 0.5 and 0.4 gives a 100x40 horizontal
				// bar here and, with the sizes swapped, a 40x100 vertical bar below, both centred
				// on the rect.
				float scaledSpotlightWidth = mDrawRect.width() * mSpotlightRatioX;
				float scaledSpotlightHeight = mDrawRect.height() * mSpotlightRatioY;
				float left = mDrawRect.left + mDrawRect.width() / 2;
				float top = mDrawRect.top + mDrawRect.height() / 2;
				RectF rectP = new RectF(left - scaledSpotlightWidth / 2, top - scaledSpotlightHeight / 2,
						scaledSpotlightWidth / 2 + left, scaledSpotlightHeight / 2 + top);
				mPath.addRect(rectP, Path.Direction.CW);

				// The bar outline is stroked before clipping. The clip rect is then widened by
				// half the stroke so the dim fill does not cover the stroke.
				canvas.drawPath(mPath, mOutlinePaint);
				rectP.inset(-mHalfLineWidth, -mHalfLineWidth);

				try
				{
					canvas.clipRect(rectP, Region.Op.DIFFERENCE);
				}
				catch (Exception e)
				{
					Log.i(TAG, "CropView don't support GPU rendering");
				}

				mPath.reset();
				// Same centre with width and height swapped, giving the perpendicular bar of the
				// cross.
				RectF rectL = new RectF(left - scaledSpotlightHeight / 2, top - scaledSpotlightWidth / 2,
						scaledSpotlightHeight / 2 + left, scaledSpotlightWidth / 2 + top);
				mPath.addRect(rectL, Path.Direction.CW);

				canvas.drawPath(mPath, mOutlinePaint);
				rectL.inset(-mHalfLineWidth, -mHalfLineWidth);

				try
				{
					canvas.clipRect(rectL, Region.Op.DIFFERENCE);
				}
				catch (Exception e)
				{
					Log.i(TAG, "CropView don't support GPU rendering");
				}
			} else {
				mPath.addRect(new RectF(mDrawRect), Path.Direction.CW);

				try
				{
					canvas.clipPath(mPath, Region.Op.DIFFERENCE);
				}
				catch (Exception e)
				{
					Log.i(TAG, "CropView don't support GPU rendering");
				}
			}
			// After the clips, the path is rebuilt as the plain draw rect so the final outline is
			// always rectangular, even for the circle and cross shapes.
			mPath.reset();
			mPath.addRect(new RectF(mDrawRect), Path.Direction.CW);
			// Alpha 179 of 255 gives roughly 70% black over the whole view except the clipped-out
			// area.
			canvas.drawRect(mViewDrawingRect, mFocusPaint);
			// The restore removes the clips so the outline and handles drawn after it are not cut
			// away.
			canvas.restore();
			canvas.drawPath(mPath, mOutlinePaint);


			if (mMode == ModifyMode.Grow) {
				// Half the button size, used to centre each handle on a corner rather than placing
				// its top-left there.
				int lx = mResizeRimButtonLeftRight.getWidth() / 2;
				int ly = mResizeRimButtonLeftRight.getHeight() / 2;
				int left = mDrawRect.left;
				int right = mDrawRect.right;
				int top = mDrawRect.top;
				int bottom = mDrawRect.bottom;

				canvas.save();
				canvas.translate(left - lx, top - ly);
				// All four corners use the left/right button; the top/bottom button is created but
				// not drawn here.
				mResizeRimButtonLeftRight.draw(canvas);
				canvas.restore();
				canvas.save();
				canvas.translate(left - lx, bottom - ly);
				mResizeRimButtonLeftRight.draw(canvas);
				canvas.restore();
				canvas.save();
				canvas.translate(right - lx, top - ly);
				mResizeRimButtonLeftRight.draw(canvas);
				canvas.restore();
				canvas.save();
				canvas.translate(right - lx, bottom - ly);
				mResizeRimButtonLeftRight.draw(canvas);
				canvas.restore();
			}
		}
	}

    float getPaddingTop() {
        return 0;
    }

    float getPaddingBottom() {
        return 0;
    }

    float getPaddingLeft() {
        return 0;
    }

    float getPaddingRight() {
        return 0;
    }

	/**
	 * Redraws only when the mode actually changes.
	 */
	public void setMode(ModifyMode mode) {
		if (mode != mMode) {
			mMode = mode;
			mContext.invalidate();
		}
	}

	// Determines which edges are hit by touching at (x, y).
	public int getHit(float x, float y) {
		return getHit(x, y, false);
	}

	/**
	 * The result is edge bit flags, MOVE, or NONE, measured in screen pixels against the laid-out
	 * rect.
	 */
	public int getHit(float x, float y, boolean isCropMode) {
		Rect r = computeLayout();
		// The NONE bit stays set when edge bits are OR-ed in, so a left-edge hit returns 3. Only a
		// touch near no edge returns exactly NONE.
		int retval = NONE;
		float hysteresis;
		boolean horizCheck;
		boolean verticalCheck;

		if (isCropMode) {
			// The touch tolerance is 125 px in crop mode and 20 px otherwise.
			hysteresis = 125;
		} else {
			hysteresis = 20;
		}

		// Limits edge hits to the rect's span widened by the tolerance, so touches far along an
		// edge's line do not count.
		horizCheck = (x >= r.left - hysteresis) && (x < r.right + hysteresis);
		verticalCheck = (y >= r.top - hysteresis) && (y < r.bottom + hysteresis);

		// Check for edge hits
		if (mMaintainAspectRatio) { // Horiz and Vert equally
			// With the aspect ratio locked, both opposite edges can be flagged when the rect is
			// narrower than twice the tolerance.
			if ((Math.abs(r.left - x) < hysteresis) && verticalCheck) {
				retval |= LEFT;
			}
			if ((Math.abs(r.right - x) < hysteresis) && verticalCheck) {
				retval |= RIGHT;
			}
			if ((Math.abs(r.top - y) < hysteresis) && horizCheck) {
				retval |= TOP;
			}
			if ((Math.abs(r.bottom - y) < hysteresis) && horizCheck) {
				retval |= BOTTOM;
			}
		} else {
			// Horiz and Vert treated as separate sides
			if ((Math.abs(r.left - x) < hysteresis) && verticalCheck) {
				retval |= LEFT;
			} else if ((Math.abs(r.right - x) < hysteresis) && verticalCheck) {
				retval |= RIGHT;
			}
			if ((Math.abs(r.top - y) < hysteresis) && horizCheck) {
				retval |= TOP;
			} else if ((Math.abs(r.bottom - y) < hysteresis) && horizCheck) {
				retval |= BOTTOM;
			}
		}

		// A touch inside the center area always means MOVE
		Rect centerRectangle = new Rect(r.left + 50, r.top + 50, r.right - 50, r.bottom - 50);
		if ((centerRectangle.right - centerRectangle.left) < 60 || (centerRectangle.left >= centerRectangle.right)) {
			centerRectangle.left = r.centerX() - 30;
			centerRectangle.right = r.centerX() + 30;
		}
		if ((centerRectangle.bottom - centerRectangle.top) < 60 || (centerRectangle.top >= centerRectangle.bottom)) {
			centerRectangle.top = r.centerY() - 30;
			centerRectangle.bottom = r.centerY() + 30;
		}
		// A touch in the move zone replaces any edge flags with MOVE.
		if (centerRectangle.contains((int) x, (int) y)) {
			retval = MOVE;
		}
		return retval;
	}

	// Handles motion (dx, dy) in screen space.
	// The "edge" parameter specifies which edges the user is dragging.
	void handleMotion(int edge, float dx, float dy) {
        // Marked as modified even when edge is NONE and nothing changes.
        bIsUserModified = true;

		Rect r = computeLayout();

		if (edge == NONE) {
			return;
		}

		if (edge == MOVE) {
			// Convert to image space before sending to moveBy()
			moveBy(dx * (mCropRect.width() / r.width()), dy * (mCropRect.height() / r.height()));
		} else {
			// Zeroes the axis that no dragged edge controls, so a left-edge drag cannot change the
			// height.
			if (((LEFT | RIGHT) & edge) == 0) {
				dx = 0;
			}

			if (((TOP | BOTTOM) & edge) == 0) {
				dy = 0;
			}

			// Convert to image space before sending to growBy()
			float xDelta = dx * (mCropRect.width() / r.width());
			float yDelta = dy * (mCropRect.height() / r.height());
			// Dragging the left or top edge toward negative coordinates enlarges the rect, so the
			// delta's sign is flipped. growBy takes positive values as growth.
			growBy((((edge & LEFT) != 0) ? -1 : 1) * xDelta, (((edge & TOP) != 0) ? -1 : 1) * yDelta, edge);
		}
	}

	void moveBy(float dx, float dy) {
		Rect invalRect = new Rect(mDrawRect);

		// The first clamp pushes the rect right or down if it left the image's left or top. The
		// second pulls it back if it passed the right or bottom, so that side wins when the crop
		// is larger than the image.
		mCropRect.offset(dx, dy);
		mCropRect.offset(Math.max(0, mImageRect.left - mCropRect.left), Math.max(0, mImageRect.top - mCropRect.top));
		mCropRect.offset(Math.min(0, mImageRect.right - mCropRect.right),
				Math.min(0, mImageRect.bottom - mCropRect.bottom));

		mDrawRect = computeLayout();
		// Repaints the union of the old and new screen rects, padded by 10 px to cover the stroke.
		invalRect.union(mDrawRect);
		invalRect.inset(-10, -10);
		mContext.invalidate(invalRect);
	}

    /**
     * Computes a box with the screen's aspect ratio that holds both the image and the screen.
     * Example: screen 1000x500 (aspect 2) and image 800x800 (aspect 1) give a height of 800 and a
     * width of 1600.
     */
    void updateBoundary()
    {
        float fScreenWidth = 0, fScreenHeight = 0;
        float fImageWidth = 0, fImageHeight = 0;

        float lineWidth = 0;

        if (mOutlinePaint != null) {
            lineWidth = mOutlinePaint.getStrokeWidth();
        }

        if (mContext != null)
        {
        	fScreenWidth = mContext.getWidth() -  2 * lineWidth;
        	fScreenHeight = mContext.getHeight() - 2 * lineWidth;
        }

        if (mImageRect != null)
        {
            fImageWidth = mImageRect.width();
            fImageHeight = mImageRect.height();
        }

        // On any zero or negative size it returns early and leaves all boundary fields and
        // mbOversize unchanged.
        if ((fScreenHeight <= 0) || (fScreenWidth <= 0) ||
            (fImageHeight <= 0) || (fImageWidth <= 0))
            return;

        mbOversize = false;

        mfAspectScreen = fScreenWidth / fScreenHeight;
        mfAspectImage = fImageWidth / fImageHeight;
        if (mfAspectImage < mfAspectScreen)
        {
            if (fImageHeight > fScreenHeight) {
                mfHeightBoundary = fImageHeight;
            } else {
                mfHeightBoundary = fScreenHeight;
            }
            mfWidthBoundary = mfHeightBoundary * mfAspectScreen;
        }
        else if (mfAspectImage > mfAspectScreen)
        {
            if (fImageWidth > fScreenWidth) {
                mfWidthBoundary = fImageWidth;
            } else {
                mfWidthBoundary = fScreenWidth;
            }
            mfHeightBoundary = mfWidthBoundary / mfAspectScreen;
        }
        else
        {
            // With equal aspects, each field is set only when the image exceeds the screen on that
            // axis; otherwise the earlier values stay.
            if (fImageWidth > fScreenWidth) {
            	mfWidthBoundary = fImageWidth;
            }
            if (fImageHeight > fScreenHeight) {
                mfHeightBoundary = fImageHeight;
            }
        }
    }

    float getInsetWhenOverWidth(float fWidth)
    {
    	// Negative means no inset; growBy treats any value at or below zero as none.
    	return -1;
    }

    float getInsetWhenOverHeight(float fHeight)
    {
    	return -1;
    }

    void growBy(float dx, float dy, boolean changeScale, float scaleValue) {
    	// Edge 30 is LEFT|RIGHT|TOP|BOTTOM (2+4+8+16), so these overloads act on all four sides.
    	growBy(dx, dy, 30, changeScale, scaleValue);
    }

    void growBy(float dx, float dy) {
    		growBy(dx, dy, 30, false, 0.0f);
    }

    void growBy(float dx, float dy, int edge) {
    		growBy(dx, dy, edge, false, 0.0f);
	}

    /**
     * dx and dy are growth per side in image units; negative values shrink. The steps are: clamp
     * the growth, apply it, enforce the minimum size, fit the rect into the visible part of the
     * image, then store the result and lay it out again.
     */
    void growBy(float dx, float dy, int edge, boolean changeScale, float scaleValue) {
        if (mMaintainAspectRatio) {
            // The locked ratio derives the other axis: with a ratio of 2, dx 10 gives dy 5.
            if (dx != 0) {
                dy = dx / mInitialAspectRatio;
            } else if (dy != 0) {
                dx = dy * mInitialAspectRatio;
            }
        }

        // Don't let the cropping rectangle grow too fast.
        // Grow at most half of the difference between the image rectangle and
        // the cropping rectangle.
        RectF r = new RectF(mCropRect);
        // Growth on both sides may not exceed the image. With an image 1000 wide, a crop 900 wide
        // and dx 80, 900+160 is too wide, so dx becomes 50 and the crop exactly fills the width.
        if (dx > 0 && r.width() + 2 * dx > mImageRect.width()) {
            dx = (mImageRect.width() - r.width()) / 2;
            if (mMaintainAspectRatio) {
                dy = dx / mInitialAspectRatio;
            }
        }
        if (dy > 0 && r.height() + 2 * dy > mImageRect.height()) {
            dy = (mImageRect.height() - r.height()) / 2;
            if (mMaintainAspectRatio) {
                dx = dy * mInitialAspectRatio;
            }
        }

        // Locked or preset-ratio resizing grows symmetrically about the centre; free-form moves
        // only the dragged edges.
        if (mMaintainAspectRatio || changeScale) {
            r.inset(-dx, -dy);
        } else {
            if ((edge & LEFT) != 0) {
                // Subtracting dx moves the left edge outward when dx is positive; the right edge
                // mirrors this.
                r.left += -dx;
            }

            if ((edge & RIGHT) != 0) {
                r.right -= -dx;
            }

            if ((edge & TOP) != 0) {
                r.top += -dy;
            }

            if ((edge & BOTTOM) != 0) {
                r.bottom -= -dy;
            }
        }

        float minCropWidth;
        float minCropHeight;

        if (mUseCustomizedMinCropSize) {
            minCropWidth = mCustomizedMinCropWidth;
        } else {
            minCropWidth = DEFAULT_MIN_CROP_SIZE;
        }

        if (mUseCustomizedMinCropSize) {
            minCropHeight = mCustomizedMinCropHeight;
        } else {
            minCropHeight = DEFAULT_MIN_CROP_SIZE;
        }

        float widthCap = minCropWidth;
        float heightCap = minCropHeight;

        // Free-form drags with the default minimum scale it by the preview shrink ratio, so 64
        // becomes 128 at a ratio of 0.5.
        if (!mMaintainAspectRatio && !changeScale && !mUseCustomizedMinCropSize) {
            if (!(mPreviewShrinkRatio >= 1)) {
                widthCap = DEFAULT_MIN_CROP_SIZE / mPreviewShrinkRatio;
                heightCap = DEFAULT_MIN_CROP_SIZE / mPreviewShrinkRatio;
            }
        }

        // A minimum larger than the image is reduced to the image size.
        if (widthCap > mImageRect.width())
            widthCap = mImageRect.width();

        if (heightCap > mImageRect.height())
            heightCap = mImageRect.height();

        // Fits the minimum box to the locked ratio from its longer side, then raises it if either
        // side falls under its own minimum.
        if (mMaintainAspectRatio) {
            if (mInitialAspectRatio > 1) {
                heightCap = widthCap / mInitialAspectRatio;
            } else {
                widthCap = heightCap * mInitialAspectRatio;
            }

            if (heightCap < minCropHeight) {
                heightCap = minCropHeight;
                widthCap = heightCap * mInitialAspectRatio;
            } else if (widthCap < minCropWidth) {
                widthCap = minCropWidth;
                heightCap = widthCap / mInitialAspectRatio;
            }

            if (!mUseCustomizedMinCropSize) {
		            // Shrink-ratio scaling is applied after the ratio fit, so both sides scale and
		            // the ratio is kept.
		            if (mPreviewShrinkRatio < 1) {
		            	widthCap = widthCap / mPreviewShrinkRatio;
		            }

		            if (mPreviewShrinkRatio < 1) {
		            	heightCap = heightCap / mPreviewShrinkRatio;
		            }
            }
        }

        if (changeScale) {
            if (scaleValue > 1) {
                heightCap = widthCap / scaleValue;
            } else {
                widthCap = heightCap * scaleValue;
            }

            if (heightCap < minCropHeight) {
                heightCap = minCropHeight;
                widthCap = heightCap * scaleValue;
            } else if (widthCap < minCropWidth) {
                widthCap = minCropWidth;
                heightCap = widthCap / scaleValue;
            }

            if (!mUseCustomizedMinCropSize) {
            		if (mPreviewShrinkRatio < 1) {
		            	widthCap = widthCap / mPreviewShrinkRatio;
		            }

		            if (mPreviewShrinkRatio < 1) {
		            	heightCap = heightCap / mPreviewShrinkRatio;
		            }
            }
        }

        // Too-small rects are enlarged to the minimum: centred when locked, otherwise by moving
        // whichever dragged edges are set. With neither horizontal edge set, the width stays
        // small.
        if (r.width() < widthCap) {
        	if (mMaintainAspectRatio || changeScale) {
        		r.inset(-(widthCap - r.width()) / 2, 0);
        	} else {
	            if ((edge & LEFT) != 0) {
	                r.left -= widthCap - r.width();
	            }
	            if ((edge & RIGHT) != 0) {
	                r.right += widthCap - r.width();
	            }
        	}
        }

        if (r.height() < heightCap) {
        	if (mMaintainAspectRatio || changeScale) {
        		r.inset(0, -(heightCap - r.height()) / 2);
        	} else {
	            if ((edge & TOP) != 0) {

	                r.top -= heightCap - r.height();
	            }
	            if ((edge & BOTTOM) != 0) {
	                r.bottom += heightCap - r.height();
	            }
        	}
        }

        Log.d(TAG, "TEAAAA adjust 1 cropRect width = " + r.width() + ", height = " + r.height());

        // Both helpers return -1, so no inset is applied below and the else branch sets mbOversize
        // to false.
        float fInsetX = getInsetWhenOverWidth(r.width());
        float fInsetY = getInsetWhenOverHeight(r.height());

        // The inset on the larger side sets the other one from the ratio, keeping the shape when
        // shrinking.
        if (mMaintainAspectRatio) {
            if(mInitialAspectRatio != 0) {
                if ((fInsetX > 0) && (fInsetX >= fInsetY)) {
                    fInsetY = fInsetX / mInitialAspectRatio;
                } else if ((fInsetY > 0) && (fInsetY > fInsetX)) {
                    fInsetX = fInsetY * mInitialAspectRatio;
                }
            }
        }

        if (changeScale) {
            if(scaleValue != 0) {
                if ((fInsetX > 0) && (fInsetX >= fInsetY)) {
                    fInsetY = fInsetX / scaleValue;
                } else if ((fInsetY > 0) && (fInsetY > fInsetX)) {
                    fInsetX = fInsetY * scaleValue;
                }
            }
        }

        if (fInsetX > 0 || fInsetY > 0) {
            r.inset(fInsetX, fInsetY);
        }

        if ((fInsetX >= 0) || (fInsetY >= 0)) {

            mbOversize = true;

            // Give up if the shrunk rectangle still leaves the image
            if (r.top < 0 || r.bottom > mImageRect.bottom
                  || r.left < 0 || r.right > mImageRect.right)
                return;
        } else {
            mbOversize = false;
        }

        Log.d(TAG, "TEAAAA adjust 2 cropRect width = " + r.width() + ", height = " + r.height());

        // The inverse of the image-to-screen matrix maps the view bounds into image units, which
        // gives the visible part of the image.
        Matrix mInverseMatrix = new Matrix();
        mInverseMatrix.set(mMatrix);
		mInverseMatrix.invert(mInverseMatrix);
		RectF rect = new RectF(0, 0, mContext.getWidth(), mContext.getHeight());
		mInverseMatrix.mapRect(rect);

        // Clamps to 0 and to the image's right and bottom, so the target is the part that is both
        // visible and inside the image.
        if (rect.left < 0) rect.left = 0;
        if (rect.top < 0) rect.top = 0;

        if (rect.right > mImageRect.right) rect.right = mImageRect.right;
        if (rect.bottom > mImageRect.bottom) rect.bottom = mImageRect.bottom;

        Log.d(TAG, "TEAAAA before shift cropRect width = " + r.width() + ", height = " + r.height());

        // Each if below will keep resizing rect so that it will always fit into the screen
        if (r.left < rect.left) {
        	float d = rect.left - r.left;
            shift(r, d, 0);
            if ((edge & (LEFT | RIGHT)) != 0) {
            	r.right -= d;
            }
            if (r.right > rect.right) {
            	r.right = rect.right;
            }
            if (mMaintainAspectRatio) {
            	// Re-derives the height from the clipped width. Example: width 200, ratio 2 and
            	// height 120 give (120-100)/2 = 10, which trims the height to 100.
            	float flDist = (r.height() - r.width() / mInitialAspectRatio) / 2f;
            	r.inset(0, flDist);
            }
            if (changeScale) {
            	float flDist = (r.height() - r.width() / scaleValue) / 2f;
            	r.inset(0, flDist);
            }
        } else if (r.right > rect.right) {
            float d = r.right - rect.right;
            shift(r, -d, 0);
           	if ((edge & (LEFT | RIGHT)) != 0) {
            	r.left += d;
            }
           	if (r.left < rect.left) {
           		r.left = rect.left;
           	}
            if (mMaintainAspectRatio) {
            	float flDist = (r.height() - r.width() / mInitialAspectRatio) / 2f;
            	r.inset(0, flDist);
            }
            if (changeScale) {
            	float flDist = (r.height() - r.width() / scaleValue) / 2f;
            	r.inset(0, flDist);
            }
        }

        if (r.top < rect.top) {
        	float d = rect.top - r.top;
            shift(r, 0, d);
            if ((edge & (TOP | BOTTOM)) != 0) {
            	r.bottom -= d;
            }
            if (r.bottom > rect.bottom) {
            	r.bottom = rect.bottom;
            }
            if (mMaintainAspectRatio) {
            	// The vertical passes adjust the width from the height in the same way.
            	float flDist = (r.width() - r.height() * mInitialAspectRatio) / 2f;
            	r.inset(flDist, 0);
            }
            if (changeScale) {
            	float flDist = (r.width() - r.height() * scaleValue) / 2f;
            	r.inset(flDist, 0);
            }
		} else if (r.bottom > rect.bottom) {
			float d = r.bottom - rect.bottom;
			shift(r, 0, -d);
			if ((edge & (TOP | BOTTOM)) != 0) {
				r.top += d;
			}
			if (r.top < rect.top) {
				r.top = rect.top;
			}
            if (mMaintainAspectRatio) {
            	float flDist = (r.width() - r.height() * mInitialAspectRatio) / 2f;
            	r.inset(flDist, 0);
            }
            if (changeScale) {
            	float flDist = (r.width() - r.height() * scaleValue) / 2f;
            	r.inset(flDist, 0);
            }
		}

        // mCropRect is the RectF passed to setup, kept as the same object, so this writes into the
        // caller's object as well.
        mCropRect.set(r);

        Log.d(TAG, "TEAAAA done cropRect width = " + r.width() + ", height = " + r.height());
        mDrawRect = computeLayout();
        mContext.invalidate();
    }

	/**
	 * Applies a preset ratio starting from the snapshot in mInitRect. It shrinks one axis through
	 * growBy with changeScale, then locks the new ratio.
	 */
	void handleScale(int scale) {
	    // This code only turns off the ratio lock; the crop rect is left as it is.
	    if (scale == (long)0x00001B59)
	    {
	        setMaintainRatio(false);
	        return;
	    }

	    Log.d(TAG, "handleScale bIsUserModified = " + bIsUserModified);

	    mCropRect.set(mInitRect);

	    Log.d(TAG, "handleScale mInitRect = " + mInitRect);
        Log.d(TAG, "handleScale mCropRect = " + mCropRect);
        RectF r = new RectF(mCropRect);
        float width = r.width();
        float height = r.height();
        float oldRatio = width / height;
        float newRatio = 0;
        switch (scale)
        {
            case 7002: // Original
                // Uses the image's own width-to-height ratio.
                newRatio = mImageRect.width() / mImageRect.height();
                break;
            case 7003: // 1:1
                newRatio = 1;
                break;
            case 7004: // 2:3
                newRatio = 2f / 3f;
                break;
            case 7005: // 3:2
                newRatio = 3f / 2f;
                break;
            case 7006: // 3:4
                newRatio = 3f / 4f;
                break;
            case 7007: // 4:3
                newRatio = 4f / 3f;
                break;
            case 7008: // 8:3
                newRatio = 8f / 3f;
                break;
            default:
                break;
        }

        PointF pGrow = countGrowValues(oldRatio, newRatio, width, height);
        // The lock is dropped first so growBy's locked-ratio branches do not override the preset.
        // It is locked again afterwards with the new ratio.
        setMaintainRatio(false);
        growBy(pGrow.x, pGrow.y, true, newRatio);
        setMaintainRatio(true, newRatio);
	}

	void setMaintainRatio(boolean bMaintain) {
		mMaintainAspectRatio = bMaintain;
	}

	void setMaintainRatio(boolean bMaintain, float newRatio) {
		mMaintainAspectRatio = bMaintain;
		if (mMaintainAspectRatio) {
			mInitialAspectRatio = newRatio;
		}
	}

	/**
	 * Returns the per-side shrink, as a negative growth, that trims the longer axis to the new
	 * ratio. For 400x300 to 1:1, dx is -(400-300)/2 = -50, giving a width of 300. For 2:1, dy is
	 * -(300-200)/2 = -50, giving a height of 200.
	 */
	PointF countGrowValues(float oldRatio, float newRatio, float w, float h) {
		float dx = 0, dy = 0;
		if (oldRatio > newRatio) {
			dx = -((w - newRatio * h) / 2f);
		} else {
			dy = -((h - w / newRatio) / 2f);
		}
		return new PointF(dx, dy);
	}

	/**
	 * Translates the rect without changing its size.
	 */
	private void shift(RectF r, float dx, float dy)
	{
		r.bottom += dy;
		r.right += dx;
		r.top += dy;
		r.left += dx;
	}

	/**
	 * Stores the current crop as the base that handleScale starts from.
	 */
	void updateInitRect()
	{
		Log.d(TAG, "updateInitRect mInitRect = " + mInitRect);
		Log.d(TAG, "updateInitRect mCropRect = " + mCropRect);
		mInitRect.set(mCropRect);
	}

	/**
	 * The matrix, the image rect and the initial rect are copied, but cropRect is kept by
	 * reference. mMatrix and mCropRect are assigned before computeLayout, which reads both.
	 */
	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
	Log.d(TAG, "setup... " + imageRect + "; " + cropRect + "; maintain "+maintainAspectRatio+"; circle "+circle);
		mMatrix = new Matrix(m);
		mInitRect = new RectF(cropRect);
		bIsUserModified = false;
		mCircle = circle;
		mMaintainAspectRatio = maintainAspectRatio;

		mImageRect = new RectF(imageRect);
		mCropRect = cropRect;
		// The crop's starting shape becomes the locked ratio.
		mInitialAspectRatio = mCropRect.width() / mCropRect.height();
		mDrawRect = computeLayout();

		mOutlinePaint.setAntiAlias(true);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setColor(CustSkinnable.getColor_Theme(mContext.getContext()));
		mOutlinePaint.setStrokeWidth(mContext.getResources().getInteger(R.integer.enhancer_corp_line_width));
        mFocusPaint.setARGB(179, 0, 0, 0);
        // The half stroke widens the spotlight clip rects in draw.
        mHalfLineWidth = mContext.getResources().getInteger(R.integer.enhancer_corp_line_width) / 2;

		mMode = ModifyMode.None;

		initHighlightView();
	}

	private void initHighlightView() {
		Resources resources = mContext.getResources();

		// Both buttons are laid out at the drawable's intrinsic size, so getWidth and getHeight in
		// draw return it for centring handles.
		mResizeRimButtonLeftRight = new HtcRimButton(mContext.getContext());
		mResizeRimButtonTopBottom = new HtcRimButton(mContext.getContext());
		Drawable drawable = resources.getDrawable(R.drawable.effect_button);
		mResizeRimButtonLeftRight.setButtonBackgroundDrawable(drawable, drawable, drawable);
		mResizeRimButtonTopBottom.setButtonBackgroundDrawable(drawable, drawable, drawable);
		mResizeRimButtonLeftRight.setColorOn(true);
		mResizeRimButtonTopBottom.setColorOn(true);
		mResizeRimButtonLeftRight.setIconResource(R.drawable.effect_button);
		mResizeRimButtonTopBottom.setIconResource(R.drawable.effect_button);
		final int intrinsicWidth = drawable.getIntrinsicWidth();
		final int intrinsicHeight = drawable.getIntrinsicHeight();
		mResizeRimButtonLeftRight.layout(0, 0, intrinsicWidth, intrinsicHeight);
		mResizeRimButtonTopBottom.layout(0, 0, intrinsicWidth, intrinsicHeight);

	}

	public boolean hasFocus() {
		return mIsFocused;
	}

	public void setFocus(boolean f) {
		mIsFocused = f;
	}

	public void setFaceIndex(int faceIndex, int mapFaceIndex) {
		mFaceIndex = faceIndex;
		mMappedFaceIndex = mapFaceIndex;
	}

	/**
	 * Only recomputes the screen rect, for example after mMatrix changes; no redraw is requested.
	 */
	public void invalidate() {
		mDrawRect = computeLayout();
	}

	/**
	 * Maps the crop through mMatrix and rounds each edge to the nearest pixel.
	 */
	private Rect computeLayout() {
		RectF r = new RectF(mCropRect.left, mCropRect.top, mCropRect.right, mCropRect.bottom);
		mMatrix.mapRect(r);
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}

	public Rect getCropRect() {
		// The casts truncate toward zero, so fractional edges drop their fraction.
		return new Rect((int) mCropRect.left, (int) mCropRect.top, (int) mCropRect.right, (int) mCropRect.bottom);
	}

	public int getFaceIndex() {
		return mFaceIndex;
	}

	public int getMappedFaceIndex() {
		return mMappedFaceIndex;
	}

	/**
	 * Converts the requested sizes to image units by dividing by the shrink ratio, with 64 as the
	 * floor. At 0.5, a width of 100 becomes 200. The custom sizes are used only if either one ends
	 * up above 64.
	 */
	public void setMinCropSize(int minCropWidth, int minCropHeight) {
	    mCustomizedMinCropWidth = Math.max(minCropWidth / mPreviewShrinkRatio, DEFAULT_MIN_CROP_SIZE);
	    mCustomizedMinCropHeight = Math.max(minCropHeight / mPreviewShrinkRatio, DEFAULT_MIN_CROP_SIZE);
	    if (mCustomizedMinCropWidth == DEFAULT_MIN_CROP_SIZE
	            && mCustomizedMinCropHeight == DEFAULT_MIN_CROP_SIZE) {
	        mUseCustomizedMinCropSize = false;
	    } else {
	        mUseCustomizedMinCropSize = true;
	    }
	}

	// Constructor
	public HighlightView(View ctx, float shrinkRatio) {
		// Only the host view, path and sizing fields are set here; setup must run before drawing
		// or touch handling.
		mContext = ctx;
	    mPath = new Path();
		mPreviewShrinkRatio = shrinkRatio;
		mUseCustomizedMinCropSize = false;
		mCustomizedMinCropWidth = 0;
		mCustomizedMinCropHeight = 0;
	}

	// Hit results of getHit(); the edge values are bit flags
	private static final int NONE = 1, LEFT = 1 << 1, RIGHT = 1 << 2, TOP = 1 << 3, BOTTOM = 1 << 4, MOVE = 1 << 5;

	// Smallest crop size used when no customized size is set
	private static final float DEFAULT_MIN_CROP_SIZE = 64f;


	// Modes of operation / interaction
	enum ModifyMode {
		None, Move, Grow
	}

	// Instance variables
	ModifyMode mMode = ModifyMode.None;

	/**
	 * Read by hasFocus; draw dims and clips only while this is true.
	 */
	boolean mIsFocused;
	boolean mHidden;

	// The cropping rectangle in image space
	RectF mCropRect;

	// The bounding rectangle of the image being cropped in image space
	RectF mImageRect;

	// The rectangle to draw in the Canvas in screen space.
	Rect mDrawRect;

	// The matrix to convert from image space to screen space
	Matrix mMatrix;

	Paint mFocusPaint = new Paint();
	Paint mOutlinePaint = new Paint();

	/**
	 * Set in setup to half the integer stroke width, using integer division.
	 */
	int mHalfLineWidth = 0;

	// Aspect ratio kept while mMaintainAspectRatio is set
	float mInitialAspectRatio;

	// True if the cropping rectangle keeps its aspect ratio
	boolean mMaintainAspectRatio = false;

	// True if the cropping rectangle should be circular
	boolean mCircle = false;

    private boolean mUseCustomizedMinCropSize;
    private float mCustomizedMinCropWidth;
    private float mCustomizedMinCropHeight;

	HtcRimButton mResizeRimButtonLeftRight;
	HtcRimButton mResizeRimButtonTopBottom;
	/**
	 * The snapshot handleScale resets to before applying a ratio.
	 */
	RectF mInitRect;
	/**
	 * Set by handleMotion and cleared by setup; in the code shown here it is only logged.
	 */
	boolean bIsUserModified;
}
