/*
 * Holds one entry of a pack list: a type character fixed at construction plus id, name, copy
 * counts, photo size, descriptions and price. PackAdapter shows type v and f rows differently and
 * uses a copy count of 0 to send the user to size choice.
 */
package com.garriria.imaphotos;

public class Pack {

	public Pack(char t) {
		type = t;
	}

	private char type;
	public char getType(){
		return type;
	}

	private int id;
	public void setId(int i){
		id = i;
	}
	public int getId(){
		return id;
	}

	private String name;
	public void setName(String n){
		name = n;
	}
	public String getName(){
		return name;
	}

	private int numC;
	public void setNumCopies(int n){
		numC = n;
	}
	public int getNumCopies(){
		return numC;
	}
	
	private PhotoSize photoS;
	public void setPhotoSize(PhotoSize ps){
		photoS = ps;
	}
	public PhotoSize getPhotoSize(){
		return photoS;
	}
	
	private String desc;
	public void setDesc(String d){
		desc = d;
	}
	public String getDesc(){
		return desc;
	}
	
	private String descPS;
	public void setDescPS(String dps) {
		descPS = dps;
	}
	public String getDescPS() {
		return descPS;
	}
	
	private float price;
	public void setPrice(float p) {
		price = p;
	}
	public float getPrice() {
		return price;
	}

	/**
	 * PackAdapter copies this to the order as cantFotosMinima.
	 */
	private int numCMin;

	public int getNumCMin() {
		return numCMin;
	}

	public void setNumCMin(int numCMin) {
		this.numCMin = numCMin;
	}


}
