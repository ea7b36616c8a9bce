/*
 * Represents a group of geographic points that is drawn as one marker. A group records its head
 * point, the lowest-ordered member as its first point, a member count, and optionally the member
 * list. It also keeps region bounds and a drawable anchored at its bottom-center. Groups sort by
 * their head points through HtcGMapView's grouping comparator. Pressing a group swaps in a pressed
 * copy of its drawable, and releasing it restores the original.
 */
package com.htc.album.mapview.htcgmapview;

import android.graphics.drawable.Drawable;

import java.util.Collection;
import java.util.LinkedList;

public abstract class HtcGMapGroup implements Comparable<HtcGMapGroup> {
	public static final int[] DRAWABLE_STATE_PRESSED = { android.R.attr.state_pressed };
	/**
	 * Passed to Drawable.setState to clear the state, in place of an empty array.
	 */
	public static final int[] DRAWABLE_STATE_NONE = null;

	HtcGMapGeoPoint m_gptHead = null;
	/**
	 * Lowest member according to HtcGMapGeoPoint.compareTo, which is the earliest-created point.
	 */
	HtcGMapGeoPoint m_gptFirst = null;
	double m_fRegionTop;
	double m_fRegionBottom;
	double m_fRegionLeft;
	double m_fRegionRight;
	Drawable m_drawable = null;
    protected Drawable m_tmp_drawable;
	/**
	 * Both frame fields are reset to -1 and 0 whenever a drawable is set.
	 */
	int m_nLastFrame = -1;
	long m_nLastTime = 0;
	boolean m_bStatePressed;
	/**
	 * Created only when details are saved, and kept for reuse across later init calls.
	 */
	LinkedList<HtcGMapGeoPoint> m_groupedPoints = null;
	int m_nGroupType = 0;
	int m_nSize = 0;
	boolean m_bSaveDetails = false;

	
	HtcGMapGroup() {
	}
	
	/**
	 * The head is counted through add, so the size grows by one and the head becomes a first-point
	 * candidate.
	 */
	HtcGMapGroup init(HtcGMapGeoPoint gptHead, boolean bSaveDetails) {
		m_gptHead = gptHead;
		m_bSaveDetails = bSaveDetails;
		if(m_bSaveDetails) {
			if(m_groupedPoints == null) m_groupedPoints = new LinkedList<HtcGMapGeoPoint>();
		}
		add(m_gptHead);
		return this;
	}

	@Override
	public final int compareTo(HtcGMapGroup other) {
		int nRet = 0;
		
		// A group with a null head sorts after any group that has a head, and two null heads
		// compare equal.
		if(m_gptHead == null) {
			if(other.m_gptHead == null) nRet = 0;
			else nRet = 1;
		} else {
			if(other.m_gptHead == null) nRet = -1;
			else nRet = HtcGMapView.m_comparatorGrouping.compare(m_gptHead, other.m_gptHead);
		}
		
		return nRet;
	}
	
	public void setDrawable(Drawable d) {
		m_drawable = d;
		int w = m_drawable.getIntrinsicWidth();
		int h = m_drawable.getIntrinsicHeight();
		// Bounds put the drawing origin at the bottom-center of the image; for example a 40x60
		// image gets (-20, -60, 20, 0), so it sits above the point.
		m_drawable.setBounds((int) (w * -0.5), (int) (h * -1.0), (int) (w * 0.5), (int) (h * 0.0));
		m_nLastFrame = -1;
		m_nLastTime = 0;
	}

	public Drawable getDrawable() {
		return m_drawable;
	}
	
	public void setPressed(boolean isPressed) {
		if(m_drawable != null) {
			m_bStatePressed = isPressed;
			// The original drawable is kept in m_tmp_drawable. A new Drawable is made from its
			// constant state and marked pressed, and setDrawable also recomputes the bounds and
			// resets the frame fields.
			if(isPressed) {
				m_tmp_drawable = m_drawable;
				setDrawable(m_tmp_drawable.getConstantState().newDrawable());
				m_drawable.setState(DRAWABLE_STATE_PRESSED);
			} else {
				m_drawable.setState(DRAWABLE_STATE_NONE);
				// The original is restored only if one was saved; otherwise the current drawable
				// just has its state cleared.
				if(m_tmp_drawable != null) {
				    m_tmp_drawable.setState(DRAWABLE_STATE_NONE);
				    m_drawable = m_tmp_drawable;
				}
			}
		}
	}

	void add(HtcGMapGeoPoint gpt) {
		// The count grows on every call, including duplicates and when member details are not
		// saved.
		m_nSize++;
		if(m_gptFirst == null) {
			m_gptFirst = gpt;
		} else {
			// The first point is replaced only by a point that compares lower.
			if(m_gptFirst.compareTo(gpt) > 0) m_gptFirst = gpt;
		}
		if(m_bSaveDetails) {
			m_groupedPoints.add(gpt);
		}
	}

	void addAll(Collection<HtcGMapGeoPoint> pointCollection) {
		for(HtcGMapGeoPoint gpt : pointCollection) {
			add(gpt);
		}
	}

	public int size() {
		return m_nSize;
	}
	
	public HtcGMapGeoPoint first() {
		return m_gptFirst;
	}

	public double getRegionLeft() {
		return m_fRegionLeft;
	}
	
	public double getRegionTop() {
		return m_fRegionTop;
	}

	public double getRegionRight() {
		return m_fRegionRight;
	}

	public double getRegionBottom() {
		return m_fRegionBottom;
	}
    
}
