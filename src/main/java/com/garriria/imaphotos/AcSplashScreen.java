/*
 * Shows a splash screen, starts GetConfigService and GetEnviosService, and runs GetAdsWorkerTask
 * to load an ad image. The image the task passes to callbackGetAds decides how long the splash
 * stays before AcInicial opens.
 */
package com.garriria.imaphotos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.garriria.server.imaphotos.GetAdsInterface;
import com.garriria.server.imaphotos.GetAdsWorkerTask;
import com.garriria.server.imaphotos.GetConfigService;
import com.garriria.server.imaphotos.GetEnviosService;

public class AcSplashScreen extends Activity implements GetAdsInterface{

	private ImageView mImageViewFull;
	private ImageView mImageViewSmall;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_splashscreen);
		
		// Start background services
		mImageViewSmall = (ImageView) findViewById(R.id.imageView);
		mImageViewFull = (ImageView) findViewById(R.id.imageViewFull);
		startService(new Intent(this,GetConfigService.class));
		startService(new Intent(this,GetEnviosService.class));
		
		// Check for Ads (or waits a maximum of 3 seconds.)
		try { 
			AsyncTask<String, Integer, Bitmap> ads = new GetAdsWorkerTask(this).execute("http://ads-admin.example/api/PublicidadesAPI/getads");
			// This holds the main thread in onCreate for up to 3000 ms, or less if something
			// notifies on the task object.
			synchronized (ads) { ads.wait(3000); }
		} catch (Exception e) {
			e.printStackTrace();
			// Enviar reporte de error
			AcDatos ac = new AcDatos();
			ac.sendError(e.toString());
		}
	}

	@Override
	public void callbackGetAds(Bitmap ad) {
		int secDelayed = 0;
		// With an ad, the full-size image replaces the small one and the delay is 3 s. With null
		// it is 0, so AcInicial opens as soon as the posted runnable runs.
		if (ad != null && mImageViewSmall != null && mImageViewFull != null){
			mImageViewSmall.setVisibility(View.GONE);
			mImageViewFull.setImageBitmap(ad);
			mImageViewFull.setVisibility(View.VISIBLE);
			secDelayed = 3;
		}
		new Handler().postDelayed(new Runnable(){
			@Override
	    	public void run(){
				Intent iniIntent = new Intent(AcSplashScreen.this, AcInicial.class);
				startActivity(iniIntent);
				finish();
			}
		}, secDelayed*1000); // 3 segundos si se muestra publicidad
	}

	
}
