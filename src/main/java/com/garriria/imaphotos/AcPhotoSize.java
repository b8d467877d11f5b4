/*
 * Lets the user pick a print size from a list fetched in the background. Creation builds the same
 * custom top bar as the photo list, shows a cancelable progress dialog and starts
 * GetSizesWorkerTask with this activity as its GetSizesInterface. When the sizes arrive through
 * callbackGetSizes, the list gets a PhotoSizeAdapter over them and the progress dialog closes.
 * Pressing back during loading closes both the dialog and the screen.
 */
package com.garriria.imaphotos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garriria.server.imaphotos.GetSizesInterface;
import com.garriria.server.imaphotos.GetSizesWorkerTask;

import java.util.List;

public class AcPhotoSize extends Activity implements GetSizesInterface{
	private String TAG = "AcPhotoSize";
	private ImaPhotosApplication app;
	/**
	 * onCreate creates this dialog. It is closed by callbackGetSizes, by the back key, or in
	 * onDestroy.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.ac_photo_size);
		
		app = (ImaPhotosApplication) getApplication();
		
		/**************************************************************************************
		 * Custom action bar
		 **************************************************************************************/
	    LayoutInflater inflater = (LayoutInflater) this
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout mainLinearLayout = (LinearLayout)findViewById(R.id.ac_photo_size_layout);
		LinearLayout actionBarLayout = (LinearLayout)findViewById(R.id.actionBarLayout);
		View v = inflater.inflate(R.layout.actionbar_layout, actionBarLayout, false);
		// Logo laterar
		LinearLayout pasoLL = (LinearLayout)v.findViewById(R.id.pasoLinearLayout);
		pasoLL.setVisibility(View.VISIBLE);
		TextView mPasoTV = (TextView)v.findViewById(R.id.pasoTextView);
		Typeface typeface = Typeface.createFromAsset(getAssets(),"fonts/Lobster1.3.otf");	// Ruta del archivo de la fuente.
		mPasoTV.setTypeface(typeface);
		// Logo
		View imageView = v.findViewById(R.id.imageView);
		imageView.setVisibility(View.GONE);
		// Menu
		View menu = v.findViewById(R.id.menu);
		menu.setVisibility(View.GONE);
		// Logo paso
		ImageButton pasoImageView = (ImageButton)v.findViewById(R.id.pasoImageView);
		pasoImageView.setVisibility(View.VISIBLE);
		// This is the same confirmation as on the photo list: Yes returns to AcInicial and
		// finishes this screen, and No only closes the dialog.
		pasoImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialogBuild = new AlertDialog.Builder(AcPhotoSize.this);
				alertDialogBuild.setTitle(R.string.imaPhotos);
				alertDialogBuild.setPositiveButton(R.string.main_si, new android.content.DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int id) {
	            		dialog.cancel();
	            		// Ir a pantalla inicial.
	            		Intent intent = new Intent(AcPhotoSize.this, AcInicial.class);
	            		startActivity(intent);
	            		finish();
	            	}
	            });
				alertDialogBuild.setNegativeButton(R.string.main_no, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alertDialogBuild.setMessage(R.string.perdida_de_informacion_volver_atras);
				android.app.AlertDialog dialog = alertDialogBuild.create();
				dialog.show();
			}
		});
		v.setBackgroundResource(R.drawable.gradient_black);
		// Back
		ImageButton buttonBack = (ImageButton)v.findViewById(R.id.buttonBack);
		buttonBack.setVisibility(View.VISIBLE);
		buttonBack.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Here the bar's back button finishes directly instead of going through
				// onBackPressed.
				finish();
			}
		});
		
		
		mPasoTV.setText("Tamaño de copia");
		mainLinearLayout.addView(v,0);
		// Fin configuración action bar________________________________________________________________
		
		progressDialog = new ProgressDialog(this) { 
            // Back on the dialog also leaves the screen. Without this, cancelling would leave the
            // user on a list that has no adapter yet.
            @Override 
            public void onBackPressed() { 
	            super.onBackPressed(); 
	            finish();
            } 
        };
		
		progressDialog.setTitle("imaphotos");
		progressDialog.setMessage("Obteniendo tamaños de copias disponibles.");
		// The dialog must be cancelable for the back key to reach the override above.
		progressDialog.setCancelable(true);
		progressDialog.show();
		
		GetSizesWorkerTask task = new GetSizesWorkerTask(this);
		// The thread pool executor lets this task run alongside other AsyncTasks instead of
		// waiting in the default serial queue, and it is passed no string arguments.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}

	@Override
	public void callbackGetSizes(List<PhotoSize> sizes) {
		ListView list = (ListView) findViewById(R.id.list_view);
		PhotoSizeAdapter adapter = new PhotoSizeAdapter(sizes,this, app);
		list.setAdapter(adapter);
		
		// Cerrar progress dialog
		progressDialog.cancel();
		
	}

	@Override
	protected void onDestroy() {
		// A loading dialog still showing goes with the screen's window.
		progressDialog.dismiss();
		super.onDestroy();
	}

	
}
