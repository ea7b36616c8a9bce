/*
 * Holds the state of one gesture for subclasses that each keep their own GestureType: the touch
 * points of up to two fingers, a click position and an X/Y distance pair. Add appends one point
 * per finger, the getters read those points by index, and clean() empties both point lists. The
 * click position is stored as floats and read back truncated to ints.
 */
package com.htc.photoenhancer.Gesture.GestureInfo;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public abstract class GestureInfoBase {
	protected final String TAG = this.getClass().getSimpleName();

	/**
	 * Created once per instance and never replaced, so clean() empties its lists instead of
	 * discarding them.
	 */
	private PointInfo m_PointInfo = new PointInfo(); 

	private float m_PosX;

	private float m_PosY;
	
	private float m_distanceX;
	
	private float m_distanceY;

	protected GestureInfoBase() {
	}

	/**
	 * A null point is skipped, so the two finger lists can differ in length and their indices need
	 * not pair up. For example, Add(p, null) then Add(p2, q) leaves sizes 2 and 1.
	 */
	public void Add(PointF x, PointF y) {
		m_PointInfo.add(x, y);
	}

	/**
	 * Returns null only for an empty list; an index beyond the last point still throws
	 * IndexOutOfBoundsException from the ArrayList.
	 */
	public PointF getFingerOne(int index) {
		if (m_PointInfo.m_PointFList == null || m_PointInfo.m_PointFList.size() == 0) {
			return null;
		}
		return m_PointInfo.m_PointFList.get(index);
	}

	/**
	 * Returns the stored list itself, so a later clean() also empties the list the caller holds.
	 */
	public List<PointF> getOneFingerPointList() {
		return m_PointInfo.m_PointFList;
	}

	public int getFingerOneSize() {
		return (m_PointInfo.m_PointFList == null) ? 0 : m_PointInfo.m_PointFList.size();
	}

	public PointF getFingerTwo(int index) {
		if (m_PointInfo.m_PointFList1 == null || m_PointInfo.m_PointFList1.size() == 0) {
			return null;
		}
		return m_PointInfo.m_PointFList1.get(index);
	}

	public int getFingerTwoSize() {
		return (m_PointInfo.m_PointFList1 == null) ? 0 : m_PointInfo.m_PointFList1.size();
	}

	public void clean() {
		if (m_PointInfo != null) {
			m_PointInfo.resetPoint();
		}
	}

	public abstract GestureType getType();
	
    public abstract void setType(GestureType type);
    
    protected void setCilckPosition(float x, float y){
    	m_PosX=x;
    	m_PosY=y;
    }
    
    /**
     * The casts truncate toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
     */
    protected int [] getClickPosition(){
    	return (new int[]{(int)m_PosX,(int)m_PosY});
    }
    
    public void setDistanceXY(float x, float y) {
    	m_distanceX=x;
    	m_distanceY=y;
    }
    
    /**
     * A new array is built on each call, so writing into it does not change the stored distances.
     */
    public float [] getDistanceXY() {
    	return (new float[]{m_distanceX,m_distanceY});
    }    

	/**
	 * Points of the first and the second finger.
	 */
	public class PointInfo {
		List<PointF> m_PointFList,m_PointFList1;

		public PointInfo(){
			m_PointFList = new ArrayList<PointF>();
			m_PointFList1 = new ArrayList<PointF>();
		}
		
		public void add(PointF x, PointF y) {
			if (x != null && m_PointFList != null) {
				m_PointFList.add(x);
			}
			if (y != null && m_PointFList1 != null) {
				m_PointFList1.add(y);
			}
		}

		public void resetPoint() {
			if (m_PointFList != null) {
				m_PointFList.clear();
			}
			if (m_PointFList1 != null) {
				m_PointFList1.clear();
			}
		}

	}
}
