/*
 * Shows the chosen photos with their copy counts and leads from choosing copies to the order-data
 * screen. On creation it gives the shared order a new ID, builds a custom bar at the top of the
 * layout and fills the list through PrintAdapter. The Comprar button runs checkCantidadCopias,
 * which can compare the summed copies against the order's minimum and maximum. AcDatos opens
 * through seguirPantallaResumen either when that check returns true or from a dialog button. The
 * order, selected images and chosen photo size all live in the shared application object.
 */
package com.garriria.imaphotos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

public class AcPhotoList extends Activity implements PhotoListInterface{
	private String TAG = "AcPhotoList";
	private ImaPhotosApplication app;
	private AlertDialog dialog;
	/**
	 * checkCantidadCopias returns this field in the in-range case, before the user has pressed any
	 * button of the dialog it shows.
	 */
	boolean seguir = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.ac_photolist);
        
        
        app = (ImaPhotosApplication) getApplication();
        
        // Generar nuevo ID de pedido
        String timestamp = (String)android.text.format.DateFormat.format("yyMMddkkmmss",(new Date()).getTime());
        // The ID joins the device's ANDROID_ID and a 12-digit timestamp down to the second, so the
        // order gets a fresh ID each time this screen is created.
        app.getPedido().setId(Secure.getString(getContentResolver(), 
        						 Secure.ANDROID_ID) + "-" + timestamp);
        
        /**************************************************************************************
         * Custom action bar
         **************************************************************************************/
        LayoutInflater inflator = (LayoutInflater) this
		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout mainLinearLayout = (LinearLayout)findViewById(R.id.ac_photolist_layout);
		LinearLayout actionBarLayout = (LinearLayout)findViewById(R.id.actionBarLayout);
		// Inflating with attachToRoot false takes layout params from actionBarLayout, but the bar
		// appears only once it is added to the main layout below.
		View v = inflator.inflate(R.layout.actionbar_layout, actionBarLayout, false);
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
		// This asks before leaving. Yes opens AcInicial and finishes this screen, and No only
		// closes the dialog.
		pasoImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialogBuild = new AlertDialog.Builder(AcPhotoList.this);
				alertDialogBuild.setTitle(R.string.imaPhotos);
				alertDialogBuild.setPositiveButton(R.string.main_si, new android.content.DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int id) {
	            		dialog.cancel();
	            		// Ir a pantalla inicial.
	            		Intent intent = new Intent(AcPhotoList.this, AcInicial.class);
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
				// Routing through onBackPressed makes the bar's back button act like the system
				// back key.
				onBackPressed();
			}
		});
		
		// Right
		Button buttonRight = (Button)v.findViewById(R.id.buttonRight);
		buttonRight.setText("Comprar");
		buttonRight.setBackgroundResource(R.drawable.button_shape_gradient_blue);
		buttonRight.setVisibility(View.VISIBLE);
		// Here AcDatos opens only on a true result. In the in-range case the dialog's own button
		// continues instead.
		buttonRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Chequear la cantidad de copias antes de seguir.
				if (checkCantidadCopias())
					seguirPantallaResumen();
			}
		});
		mPasoTV.setText(R.string.cantidad_copias);
		// Index 0 places the bar above the layout's existing content.
		mainLinearLayout.addView(v,0);
		// Fin configuración action bar________________________________________________________________
		
		/*
		 *  Mostrar listado de imagenes con copias.
		 */
		ListView list = (ListView) findViewById(R.id.list_view);
		PrintAdapter adapter = new PrintAdapter(this,app);
		list.setAdapter(adapter);
	}
	
	/**
	 * Deberá chequear que la cantidad de copias sea coherente con el pack seleccionado.
	 */
	private boolean checkCantidadCopias() {
		boolean response = false;
		if (app.getPhotoSize() != null){
			if (app.getPhotoSize() != null && app.getPhotoSize().getId() != 0){
				response = true;
			}else{
				int numMax = app.getPedido().getCantFotos();
				int numMin = app.getPedido().getCantFotosMinima();
				int sum = 0;
				List<SelectedImage> sel = app.getSelectedList();
				// It adds copies, not images: three images with 2, 1 and 4 copies give a sum of 7.
				for (SelectedImage si:sel){
					sum += si.getNumCopies();
				}
				// La cantidad de copias tiene que ser mayor o igual al la cantidad mínima
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.imaPhotos);
				// The in-range case replaces this plain OK button.
				builder.setPositiveButton(R.string.main_OK, new android.content.DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int id) {
			    		dialog.cancel();
			    	}
			    });
				// With a minimum of 10 and a maximum of 20, a sum of 8 warns and returns false,
				// and 25 warns about the excess and returns false. A sum of 15 asks whether to
				// continue, and exactly 20 reaches the last branch and returns true with no
				// dialog.
				if ( sum < numMin){
					builder.setMessage("No alcanzaste la cantidad de fotos que incluye el pack elegido" +
							" (mínimo " + String.valueOf(numMin)+"). Agregá otras fotos o hacé más" +
							" copias de tus favoritas.");
					AlertDialog alert = builder.create();
					alert.show();
				}else if ( sum > numMax){
					builder.setMessage(R.string.excede_cantidad_copias);
					AlertDialog alert = builder.create();
					alert.show();
				}else if ( numMin <= sum && sum < numMax){
					builder.setMessage("Imprimí la cantidad de fotos que quieras, pero recordá" +
							" que podés agregar más fotos o copias de ellas a tu pedido" +
							" (máximo " + String.valueOf(numMax) + ") y pagar un sólo envío!");
					// This replaces the OK button set above. Continuing opens the summary and also
					// finishes this screen, which the direct path from Comprar does not do.
					builder.setPositiveButton("Seguir la compra", new android.content.DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int id) {
				    		dialog.dismiss();
				    		seguirPantallaResumen();
				    		finish();
				    	}
				    });
					builder.setNegativeButton("Elegir más fotos", new android.content.DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int id) {
				    		dialog.dismiss();
				    	}
				    });
					AlertDialog alert = builder.create();
					alert.show();
					// The dialog does not block, so this returns seguir as it stands now, and the
					// user's choice acts later through the buttons above.
					response = seguir;
				}else{
					response = true;
				}
			}
		}else{
			response = true;
		}
		return response;
	}

	/**
	 * This counts selected entries, not their copies.
	 */
	private int getCantidadFotos() {
		return app.getSelectedList().size();
	}

	/**
	 * The activity-wide lookup finds the buttonRight inside the custom bar, since onCreate added
	 * the bar to the content.
	 */
	private void enableButtons(boolean b) {
		findViewById(R.id.buttonRight).setEnabled(b);
	}
	
	@Override
	public void callbackCropDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.imaPhotos);
		builder.setPositiveButton(R.string.main_OK, new android.content.DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		dialog.cancel();
	    	}
	    });
		builder.setMessage(R.string.mensaje_crop);
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	private void seguirPantallaResumen(){
		Intent datosIntent = new Intent(AcPhotoList.this, AcDatos.class);
		// With CLEAR_TOP, if an AcDatos is already in the task, the activities above it are
		// cleared instead of stacking a second copy.
		datosIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		datosIntent.putExtra("FROM", "IMG_SELECTED");
		startActivity(datosIntent);
	}
}
