/*
 * Callbacks for re-edit object changes and pen view dirty state.
 */
package com.htc.lucy.pen;

public interface IStateListener {
	
	void onReEditObjChanged(boolean isUpdate);
	void onPenViewStateChanged(boolean isDirty);
	
}
