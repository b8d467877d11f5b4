/*
 * Holds one print size as a plain value: the id is fixed by the constructor, while the
 * description, width and height are set afterwards through setters.
 */
package com.garriria.imaphotos;

/**
 * Tamaño de copia: id del servidor, descripción y medidas.
 */
public class PhotoSize {

	private int id;
	private String desc;
	private float width;
	private float height;

	public PhotoSize(int id){
		this.id = id;
	}

	public int getId(){
		return this.id;
	}

	public void setDesc(String d){
		this.desc = d;
	}

	public String getDesc(){
		return this.desc;
	}

	public void setWidth(float w){
		this.width = w;
	}

	public float getWidth(){
		return this.width;
	}

	public void setHeight(float h){
		this.height = h;
	}

	public float getHeight(){
		return this.height;
	}
}
