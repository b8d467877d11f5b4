/*
 * Callback that receives SendPedidoWorkerTask's outcome; true means the order was not confirmed.
 */
package com.garriria.server.imaphotos;

public interface SendPedidoInterface {
	public void callbackSendPedido(boolean pedidoError);
}
