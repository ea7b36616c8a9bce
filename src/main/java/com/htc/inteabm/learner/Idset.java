/*
 * Pairs a user id with a media id and compares both fields, so instances can serve as keys in
 * hash-based collections.
 */
package com.htc.inteabm.learner;

public class Idset
{
	long user_id;
	long media_id;
	
	public Idset(long uid, long mid)
	{
		user_id=uid;
		media_id=mid;		
	}
	 @Override 
	 public boolean equals(Object o) { 
	        if (o == null || !(o instanceof Idset)) { 
	            return false; 
	        } else { 
	            return ((user_id==((Idset) o).user_id)&(media_id==((Idset) o).media_id));
	        } 
	  }
	 @Override 
     public int hashCode() { 
         // Equal pairs give equal products, so the hash agrees with equals.
         return Long.valueOf((user_id+1)*(media_id)).hashCode(); 
     } 
	
};
