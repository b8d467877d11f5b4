/*
 * Plain holder for one album's name, id, one-character type, cover references and count, with a
 * getter and setter for each field.
 */
package com.garriria.imaphotos;

public class AlbumInfo {
	private String name;
	private String id;
	private char type;
	private long localCoverId;
	private String fbCoverId;
	/**
	 * This field starts as an empty string rather than null until a thumbnail source is set.
	 */
	private String fbCoverThumbSource = "";
	private int count;

	public void setName(String n){
		name = n;
	}
	public String getName(){
		return name;
	}
	public void setType(char c){
		type = c;
	}
	public char getType(){
		return type;
	}
	public void setId(String i){
		id = i;
	}
	public String getId(){
		return id;
	}
	public void setLocalCoverId(long c){
		localCoverId = c;
	}
	public long getLocalCoverId(){
		return localCoverId;
	}
	public void setFbCoverId(String c){
		fbCoverId = c;
	}
	public String getFbCoverId(){
		return fbCoverId;
	}
	public void setFbCoverThumbSource(String c){
		fbCoverThumbSource = c;
	}
	public String getFbCoverThumbSource(){
		return fbCoverThumbSource;
	}
	public void setCount(int c){
		count = c;
	}
	public int getCount(){
		return count;
	}
}
