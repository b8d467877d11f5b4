/*
 * Describes a local gallery image by its MediaStore row id. With type 'l', SavedBookWorkerTask
 * turns the id into a content URI for the page.
 */
package com.garriria.imaphotos;

import android.graphics.Bitmap;

public class SelectedImageLocal extends SelectedImage{
	
	/**
	 * Must be set with putId before a book is built, because SavedBookWorkerTask unboxes it to int
	 * and a null id throws NullPointerException.
	 */
	Integer id;
	
	public SelectedImageLocal(){
		super();
		type='l';   
	}
	
		
	public void putId(Integer id){
		this.id=id;
	}
	
	
	public Integer getId(){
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
