/*
 * Tags a list position with the set of engine ids that picked it. equals and hashCode use only the
 * position, so labels with different engine sets still count as equal in hash-based collections.
 */
package com.htc.inteabm.learner;

import java.util.BitSet;

public class PickLabel {
	public int List_postion;
	public BitSet EngineSet;
	public static final int VIMA = 0;
	public static final int FACE = 1;
	public static final int TIME = 2;
	public static final int GPS = 3;
	public static final int RANDOM = 4;
	public static final int INIT = 5;
	
	public PickLabel(int index, int[] engineIds) {
		this.List_postion = index;
		EngineSet = new BitSet(6);
		EngineSet.clear();
		for (int i = 0; i < engineIds.length; i++) {
			// A negative id makes BitSet.set throw.
			EngineSet.set(engineIds[i]);
		}
	}
	
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj != null && obj instanceof PickLabel) {
			return this.List_postion == ((PickLabel)obj).List_postion ? true : false;
		}
		return false;
	}
	
	 public int hashCode() {
		return this.List_postion;
	 }
}
