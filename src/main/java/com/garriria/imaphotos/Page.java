/*
 * Pairs a color fixed at construction with an optional bitmap; isBitmap tells whether one is set.
 */
package com.garriria.imaphotos;

import android.graphics.Bitmap;

public class Page {
	private int color;
	public int getColor(){
		return color;
	}
	
	public Page(int c) {
		color = c;
		bitmap = null;
	}
	
	private Bitmap bitmap;
	
	public Bitmap getBitmap(){
		return bitmap;
	}
	public boolean isBitmap(){
		return (bitmap != null);
	}
	public void setBitmap(Bitmap b){
		bitmap = b;
	}

}
