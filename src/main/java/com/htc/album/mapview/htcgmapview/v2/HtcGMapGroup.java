package com.htc.album.mapview.htcgmapview.v2;

import com.htc.album.mapview.util.RectD;

import java.util.LinkedList;

/**
 * It is a model class, all data in this class must be initialized before use
 */
public class HtcGMapGroup implements Cloneable, Comparable<HtcGMapGroup> {
    /** get the point that pin on map , and thumbnail will show on it */
    private HtcGMapGeoPoint mGptHead = null;

    /**get the first geo point in this group*/
    private HtcGMapGeoPoint mGptFirst = null;

    /**get the most top boundary at this group*/
    double m_fRegionTop;
    /**get the most bottom boundary at this group*/
    double m_fRegionBottom;
    /**get the most left boundary at this group*/
    double m_fRegionLeft;
    /**get the most right boundary at this group*/
    double m_fRegionRight;

    private LinkedList<HtcGMapGeoPoint> mGroupedPoints = null;
    private int mSize = 0;

    /** Construct a HtcGMapGroup Object */
    private HtcGMapGroup() {
        // do nothing
    }

    @Override
    protected Object clone() {
        // Copies the bounds and count; the point objects are shared with the original, and only
        // the list holding them is duplicated.
        HtcGMapGroup tmpGroup = new HtcGMapGroup();
        tmpGroup.mGptHead = this.mGptHead;
        tmpGroup.mGptFirst = this.mGptFirst;
        tmpGroup.m_fRegionTop = this.m_fRegionTop;
        tmpGroup.m_fRegionBottom = this.m_fRegionBottom;
        tmpGroup.m_fRegionLeft = this.m_fRegionLeft;
        tmpGroup.m_fRegionRight = this.m_fRegionRight;
        tmpGroup.mSize = this.mSize;

        if(mGroupedPoints != null) {
            final LinkedList<HtcGMapGeoPoint> tmpPoints = (LinkedList<HtcGMapGeoPoint>)mGroupedPoints.clone();
            tmpGroup.mGroupedPoints = tmpPoints;
        }

        return tmpGroup;
    }

    /**
     * The head point becomes the pin and is also counted as the first member, so a new group
     * always has size 1.
     */
    static HtcGMapGroup create(final HtcGMapGeoPoint gptHead) {
        HtcGMapGroup group = new HtcGMapGroup();
        return group.init(gptHead);
    }

    private HtcGMapGroup init(final HtcGMapGeoPoint gptHead) {
        mGptHead = gptHead;

        add(mGptHead);
        return this;
    }

    @Override
    public final int compareTo(HtcGMapGroup another) {
        // Groups without a pin point sort after all groups that have one; two pinless groups
        // compare equal.
        if (mGptHead == null) {
            return (another.mGptHead == null ? 0 : 1);
        } else {
            return (another.mGptHead == null ? -1 : GeoPointComparatorByLatitude.INSTANCE.compare(mGptHead, another.mGptHead));
        }
    }

    /**
     * Only the count and the smallest point by the point's own ordering are kept; the point itself
     * is not stored.
     */
    void add(HtcGMapGeoPoint point) {
        mSize ++ ;
        if(mGptFirst == null) {
            mGptFirst = point;
        } else {
            if(mGptFirst.compareTo(point) > 0)
                mGptFirst = point;
        }
    }

    /**
     * @return total in this group
     */
    public int size() {
        return mSize;
    }
    /**
     * @return the pin point
     */
    public HtcGMapGeoPoint getPinPoint() {
        return mGptHead;
    }

    /**
     * @return get the first geo point in this group
     */
    public HtcGMapGeoPoint first() {
        return mGptFirst;
    }

    /**
     * @return the most left boundary at this group
     */
    public double getRegionLeft() {
        return m_fRegionLeft;
    }

    /**
     * @return the most top boundary at this group
     */
    public double getRegionTop() {
        return m_fRegionTop;
    }

    /**
     * @return the most right boundary at this group
     */
    public double getRegionRight() {
        return m_fRegionRight;
    }

    /**
     * @return the most bottom boundary at this group
     */
    public double getRegionBottom() {
        return m_fRegionBottom;
    }

    /**
     * Wraps across 180 when left > right, e.g. left 170, right -170 gives 20 degrees.
     */
    public double getGroupLongitudeDistance() {
        return new LongitudeDistance(m_fRegionLeft, m_fRegionRight).distance();
    }

    /**
     * Returns the overlap of the two regions as a rectangle, or null when they do not overlap. Top
     * is the larger latitude and bottom the smaller.
     */
    public RectD intersectGroupRegion(HtcGMapGroup group2) {
        HtcGMapGroup group1 = this;
        // The wider group is swapped into group1, so the narrower group's edges are tested against
        // the wider one's span.
        if (group2.getGroupLongitudeDistance() > group1.getGroupLongitudeDistance()) {
            HtcGMapGroup groupTmp = group1;
            group1 = group2;
            group2 = groupTmp;
        }

        RectD rectResult = null;
        // A region whose top only touches the other's bottom counts as no overlap.
        if ((group2.m_fRegionBottom >= group1.m_fRegionTop) || (group2.m_fRegionTop <= group1.m_fRegionBottom)) { // no
            // intersect
            rectResult = null;
        } else if (group1.isCross180()) {
            if (!(group2.m_fRegionLeft >= group1.m_fRegionLeft) && !(group2.m_fRegionLeft < group1.m_fRegionRight)
                    && !(group2.m_fRegionRight > group1.m_fRegionLeft || group2.m_fRegionRight <= group1.m_fRegionRight)) { // complete
                // outside
                rectResult = null;
            } else if (group2.m_fRegionLeft >= group1.m_fRegionLeft || group2.m_fRegionLeft < group1.m_fRegionRight) {
                rectResult = new RectD();
                rectResult.top = Math.min(group1.m_fRegionTop, group2.m_fRegionTop);
                rectResult.bottom = Math.max(group1.m_fRegionBottom, group2.m_fRegionBottom);
                rectResult.left = group2.m_fRegionLeft;
                if (group2.isCross180()) {
                    rectResult.right = Math.min(group1.m_fRegionRight, group2.m_fRegionRight);
                } else if (group2.m_fRegionLeft < group1.m_fRegionRight) {
                    rectResult.right = Math.min(group1.m_fRegionRight, group2.m_fRegionRight);
                } else {
                    rectResult.right = group2.m_fRegionRight;
                }
            } else {
                rectResult = new RectD();
                rectResult.top = Math.min(group1.m_fRegionTop, group2.m_fRegionTop);
                rectResult.bottom = Math.max(group1.m_fRegionBottom, group2.m_fRegionBottom);
                rectResult.left = group1.m_fRegionLeft;
                rectResult.right = group2.m_fRegionRight;
            }

        } else {
            // Neither wraps: group2's left edge inside group1 starts the overlap at that edge.
            if (group2.m_fRegionLeft >= group1.m_fRegionLeft && group2.m_fRegionLeft < group1.m_fRegionRight) {
                rectResult = new RectD();
                rectResult.top = Math.min(group1.m_fRegionTop, group2.m_fRegionTop);
                rectResult.bottom = Math.max(group1.m_fRegionBottom, group2.m_fRegionBottom);
                rectResult.left = group2.m_fRegionLeft;
                if (group2.isCross180()) {
                    rectResult.right = group1.m_fRegionRight;
                } else {
                    rectResult.right = Math.min(group1.m_fRegionRight, group2.m_fRegionRight);
                }
            } else if (group2.m_fRegionRight > group1.m_fRegionLeft && group2.m_fRegionRight <= group1.m_fRegionRight) {
                rectResult = new RectD();
                rectResult.top = Math.min(group1.m_fRegionTop, group2.m_fRegionTop);
                rectResult.bottom = Math.max(group1.m_fRegionBottom, group2.m_fRegionBottom);
                rectResult.left = group1.m_fRegionLeft;
                rectResult.right = group2.m_fRegionRight;
            } else {
                // no longitude overlap
                rectResult = null;
            }
        }

        return rectResult;
    }

    /**
     * The region spans the 180 meridian when its left edge is east of its right edge.
     */
    private boolean isCross180() {
        return (m_fRegionLeft > m_fRegionRight);
    }

} // HtcGMapGroup class
