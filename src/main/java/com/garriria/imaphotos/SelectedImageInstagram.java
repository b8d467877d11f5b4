/*
 * Describes an Instagram image by its string id; its type char 'i' makes SavedBookWorkerTask add
 * no page for it.
 */
package com.garriria.imaphotos;

import android.graphics.Bitmap;

public class SelectedImageInstagram extends SelectedImage{
	/**
	 * Package-private, so classes in this package can read it without getId.
	 */
	String id;
	
	public SelectedImageInstagram(){
		type='i';
	}
	
	public void putId(String id){
		this.id=id;
	}
	public String getId(){
		return id;
	}
	
	public void putThumb(Bitmap bmp) {
			this.thumbBitmap=bmp;
		
	}
	
	public Bitmap getThumb(){
			return thumbBitmap;
	}
	
	public Bitmap getFullSize(){
		return fullSizeBitmap;
	}
}
