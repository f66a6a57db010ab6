/*
 * Immutable pair of a toy type id and a unique id, set once at construction.
 */
package com.raldalia.platform.mw.communication;

public class ToyInfo {

	private int mToyTypeId, mUniqueId;
	
	public ToyInfo(int toyTypeId, int uniqueId){
		mToyTypeId = toyTypeId;
		mUniqueId = uniqueId;
	}
	
	public int getToyTypeId(){
		return mToyTypeId;
	}
	
	public int getUniqueId(){
		return mUniqueId;
	}
}
