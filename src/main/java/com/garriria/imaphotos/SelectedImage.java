/*
 * Holds the shared per-image state for a selection that can come from Facebook, Instagram or local
 * storage. Each subclass sets the public type char in its constructor, and SavedBookWorkerTask
 * switches on it to decide how each image becomes a page. Thumbnails go through the abstract
 * putThumb and getThumb, which the subclasses store in the public thumbBitmap field.
 */
package com.garriria.imaphotos;

import android.graphics.Bitmap;

public abstract class SelectedImage {
	
	/**
	 * Stays at the char default of zero unless a subclass constructor assigns it.
	 */
	public char type;
	public Bitmap thumbBitmap=null;
	public Bitmap fullSizeBitmap=null;
	private int orientation=0;
	private int orden=0;
	private int ordenPortada=0;
	private int numC=0;
	private boolean crop=false;
	private String name = "";
	private int estado =0;

	public char getType(){
		return type;
	}
	
	public void setOrientation(int o){
		orientation=o;
	}
	 public int getOrientation(){
		return orientation;
	}
	 public void setOrden(int o){
		orden=o;
	}
	 public int getOrden(){
		return orden;
	}
	 public void setOrdenPortada(int o){
		ordenPortada=o;
	}
	 public int getOrdenPortada(){
		return ordenPortada;
	}
	 public void setNumCopies(int n){
		numC=n;
	}
	 public int getNumCopies(){
		return numC;
	}
	 public void setCrop(boolean c){
		crop=c;
	}
	 public boolean getCrop(){
		return crop;
	}
	 public void setName(String n){
		name = n;
	}
	 public String getName(){
		return name;
	}
	 public void setEstado(int e){
		estado =e;
	}
	 public int getEstado(){
		return estado;
	}
	 /**
	  * estado starts at 0, so this is true only after setEstado stores the E_SUBIDA constant from
	  * DBContract.Fotos.
	  */
	 public boolean estaSubida(){
		return (getEstado() == DBContract.Fotos.E_SUBIDA);
	}
	
	 abstract public void putThumb(Bitmap bmp);
	 abstract public Bitmap getThumb();
	 

}
