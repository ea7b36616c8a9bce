/*
 * Builds lists of IComparableRI wrappers from ResolveInfo query results and filters them in place.
 * The make and add methods wrap each entry via ComparableRI.getInstance with the queried action,
 * and the filter methods then remove entries by package name or collapse ones sharing an activity
 * name. All methods are static and mutate or return the caller's list.
 */
package com.htc.album;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class CompListUtil {
    private static final String TAG = "CompListUtil";

    public static List<IComparableRI> makeComparableRIList(List<ResolveInfo> riList, String queriedAction, Context context) {
        ArrayList<IComparableRI> criList = new ArrayList<IComparableRI>();
        // One wrapper per entry, in the query's order.
        for(ResolveInfo info: riList){
            criList.add(ComparableRI.getInstance(info, queriedAction, context));
        }
        return criList;
    }

    public static void addComparableRIList(List<IComparableRI> criList, List<ResolveInfo> riList, String queriedAction, Context context) {
        // A null target list makes the call do nothing.
        if(criList != null){
            IComparableRI ri = null;
            for(ResolveInfo info: riList){
                ri = ComparableRI.getInstance(info, queriedAction, context);
                criList.add(ri);
                Log.d(TAG, "[HTCAlbum][CompListUtil][addComparableRIList]: "+ri.getPackageName());
            }
        }
    }
	
    /********************************************************************************************************************************
    filter function
    *********************************************************************************************************************************/    
    public static void FilterOutItemsExceptMailAndMMSAndBT(List<IComparableRI> criList){    
        // Keeps only entries whose package is one of the two names below; null entries are kept.
        for(int i=0;i<criList.size();i++){
            IComparableRI cri = criList.get(i);
            if(cri == null){
                continue;
            }
            if((!cri.getPackageName().equals("com.htc.android.mail")) &&
               (!cri.getPackageName().equals("com.android.bluetooth"))                
            )
            {
                // Stepping i back after removal makes the loop revisit the element that shifted
                // into slot i.
                criList.remove(i);
                i--;
                continue;
            }                            
        }
    }

    /**
     * With bnot true, removes entries whose package matches any of strsPkgName; with bnot false
     * nothing is removed.
     */
    public static void FilterOutItems(List<IComparableRI> criList,String strsPkgName[],boolean bnot){    
        for(int i=0;i<criList.size();i++){
            IComparableRI cri = criList.get(i);
			for(int j=0;j<strsPkgName.length;j++){  
	            if(cri == null){
	                continue;
	            }
	            if(	(cri.getPackageName().equals(strsPkgName[j])) &&
	                (bnot)
	            )
	            {
	                // Removal by object is followed by i-- and break, since the entry is gone and
	                // no further names need checking.
	                criList.remove(cri);
	                i--;
	                break;
	            } 
            }
        }
    }

    public static void FilterOutDuplicateItems(List<IComparableRI> criList){

		// Keys by activity name, so a later entry with the same name replaces an earlier one; the
		// rebuilt list follows HashMap order, not the original order.
		HashMap<String, IComparableRI> mActivityMap = new HashMap<String, IComparableRI>();
		{
			for (IComparableRI item: criList) {
				mActivityMap.put(item.getActivityName(), item);
			}
			criList.clear();
		}
		
		criList.addAll(mActivityMap.values());
    }
	
    /**
     * Removes entries for the one package name below, skipping nulls.
     */
    public static void FilterOutMMSItems(List<IComparableRI> criList){    
        for(int i=0;i<criList.size();i++){
            IComparableRI cri = criList.get(i);
            if(cri == null){
                continue;
            }
            if(	(cri.getPackageName().equals("com.android.mms"))
            )
            {
                criList.remove(i);
                i--;
                continue;
            }                            
        }
    }

}
