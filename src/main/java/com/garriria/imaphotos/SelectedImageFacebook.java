/*
 * Describes an image from Facebook by its id and three URL strings. The type char 'f' makes
 * SavedBookWorkerTask add a page built from getBookSource. Thumbnails and full-size bitmaps live
 * in the inherited public fields.
 */
package com.garriria.imaphotos;

import android.graphics.Bitmap;

public class SelectedImageFacebook extends SelectedImage{
	
	private String minSource;
	private String maxSource;
	private String id;
	private String bookSource;
	
	
	public SelectedImageFacebook(){
		super();
		// Assigned after super() so getType reports 'f'.
		type='f';
	}
		
	public void putId(String id){
		this.id=id;
	}
	
	public String getMinSource(){
		return minSource;
	}
	
	public void putMinSource(String src){
		minSource=src;
	}
	
	public String getMaxSource(){
		return maxSource;
	}
	public void putMaxSource(String src){
		maxSource=src;
	}
	/**
	 * Returns null until putBookSource is called, and that null would be passed straight to
	 * Book.addPage.
	 */
	public String getBookSource(){
		return bookSource;
	}
	
	public void putBookSource(String src){
		bookSource=src;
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
