/*
 * Public fields for an order id, mail and error text.
 */
package com.garriria.imaphotos;

public class LogHolder {
	
	public String pedidoId;
	public String mail;
	public String error;

}
