/*
 * Mutable integer coordinate pair with public fields, defaulting to (0,0).
 */
package com.garriria.imaphotos;

public class ImaPoint {
	public int x;
	public int y;
	
	public ImaPoint (int x,int y){
		this.x=x;
		this.y=y;
	}
	
	public ImaPoint (){
		this.x=0;
		this.y=0;
	}
}
