package com.garriria.mp.imaphotos;

import android.content.Context;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.SingleClientConnManager;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Cliente HTTP para MercadoPago y para el envío del pedido: registra sus propios esquemas http y
 * https, con el SSLSocketFactory que confía en los certificados del sistema.
 */
public class MPHttpClient extends DefaultHttpClient {

	final Context context;

	public MPHttpClient(Context context) {
		this.context = context;
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return new SingleClientConnManager(getParams(), registry);
	}
}
