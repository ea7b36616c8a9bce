/*
 * Pairs a numeric id with a file path string in public fields.
 */
package com.htc.inteabm.utils;

public class IdPathPair{
	
	public long id;
	public String path;
	
	public IdPathPair(long i,String p) {
		id = i;
		path = p;
	}
}
