/*
 * Builds a screen: an inflated action bar goes at the top of the main layout, two ViewFlippers are
 * filled from the resource arrays, and a font from assets is applied to the title and buttons.
 * Each of two buttons stores a new Order on the shared ImaPhotosApplication and saves a scroll
 * height there before opening the next screen. A third button opens AcPedidos without touching the
 * order. onStop empties both flippers and onRestart refills them, so those two calls must stay
 * paired. Each onCreate also starts UploadPhotosService.
 */
package com.garriria.imaphotos;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.garriria.server.imaphotos.UploadPhotosService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AcInicial extends FragmentActivity {
	ImaPhotosApplication app;

	/**
	 * Drawables for the image flipper, one ImageView per entry, shown in array order.
	 */
	private Integer[] backgroundRes = { 
		R.drawable.libro_cerrado_large,
		R.drawable.libro_abierto_large };
	/**
	 * String resources for the text flipper, one inflated TextView per entry.
	 */
	private Integer[] textRes = { 
			R.string.inicial_text_1,
			R.string.inicial_text_2,
			R.string.inicial_text_3,
			R.string.inicial_text_4,
			R.string.inicial_text_5 };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_inicial);

		app = (ImaPhotosApplication)getApplication();

		// Print out the key hash
		try {
	        // Logs a Base64 SHA digest of each signing certificate of this package. A lookup or
	        // digest failure is only passed as text to AcDatos.sendError, and the screen keeps
	        // building.
	        PackageInfo info = getPackageManager().getPackageInfo(
	                "com.garriria.imaphotos", 
	                PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	    			 AcDatos ac = new AcDatos();
	    			 ac.sendError(e.toString());
	    	
	    } catch (NoSuchAlgorithmException e) { 
	    			 AcDatos ac = new AcDatos();
	    			 ac.sendError(e.toString());
	    	
	    }
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout mainLinearLayout = (LinearLayout) findViewById(R.id.ac_inicial_layout);

		LinearLayout actionBarLayout = (LinearLayout) findViewById(R.id.actionBarLayout);

		// Inflated with attachToRoot false so it gets layout params from actionBarLayout, then
		// added to mainLinearLayout at index 0 so it sits above every other child.
		View actionBarView = inflater.inflate(R.layout.actionbar_layout, actionBarLayout, false);
		mainLinearLayout.addView(actionBarView, 0);
	
		// Logo flipper
        ViewFlipper viewFlipperImg = (ViewFlipper) findViewById(R.id.view_flipper_image);
        viewFlipperImg.setInAnimation(this, R.anim.in_from_right);
        viewFlipperImg.setOutAnimation(this, R.anim.out_to_left);
        // Animations are set before the children are added; the flipper then starts on the first
        // drawable.
        for (int i = 0; i < backgroundRes.length; i++) {
            ImageView view = new ImageView(this);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setImageResource(backgroundRes[i]);
            viewFlipperImg.addView(view);
        }
		
    	// Texto flipper
        ViewFlipper viewFlipperText = (ViewFlipper) findViewById(R.id.view_flipper_text);
        viewFlipperText.setInAnimation(this, R.anim.in_from_right);
        viewFlipperText.setOutAnimation(this, R.anim.out_to_left);
        for (int i = 0; i < textRes.length; i++) {
            // Inflated against mainLinearLayout without attaching, so each TextView belongs only
            // to the flipper it is added to.
            TextView view = (TextView) inflater.inflate(R.layout.inicial_text, mainLinearLayout, false);
            view.setText(textRes[i]);
            viewFlipperText.addView(view);
        }

        //font
		Typeface tf = Typeface.createFromAsset(getAssets(),	"fonts/Lobster1.3.otf");
		// title
		TextView titleTextView = (TextView) findViewById(R.id.title_text_view);
		titleTextView.setTypeface(tf);

		// Button new Album
		Button newAlbumButton = (Button) findViewById(R.id.new_album_button);
		newAlbumButton.setTypeface(tf);
		newAlbumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                
				// The new Order replaces any order already held by the application. Product type 1
				// and product 1 are set, and the photo count comes from app.getBkNum().
				Order pedido = new Order();
				pedido.setTipoProducto(1);
				pedido.setProducto(1);
				pedido.setCantFotos(app.getBkNum());
				app.setPedido(pedido);
				// Runs while this layout is still on screen, so the height it reads is the
				// measured one, not zero.
				setAppScrollHeight();
				Intent i = new Intent(AcInicial.this, AcDirs.class);
				startActivity(i);

			}
		});
		
		// Button new Print
		Button newPrintButton = (Button) findViewById(R.id.new_print_button);
		titleTextView.setTypeface(tf);
		newPrintButton.setTypeface(tf);
		newPrintButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only the product type is set here; the product and photo count are left unset
				// before AcPacks opens.
				Order pedido = new Order();
				pedido.setTipoProducto(2);
				app.setPedido(pedido);
				setAppScrollHeight();
				Intent i = new Intent(AcInicial.this, AcPacks.class);
				startActivity(i);

			}
		});

		// Button second Order
		Button otherButton = (Button) findViewById(R.id.other_button);
		otherButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(AcInicial.this, AcPedidos.class);
				startActivity(i);

			}
		});
		
        // Runs on every onCreate. If the service is already running, Android delivers another
        // start command to it instead of creating a second instance.
        Intent serviceIntent = new Intent(this, UploadPhotosService.class);
        startService(serviceIntent);
        

	}

	
	/**
	 * Builds the popup from R.menu.app_menu each time it is called and shows it anchored to v.
	 */
	public void showMenu(View v) {
		PopupMenu popup = new PopupMenu(this, v);			
		popup.getMenuInflater().inflate(R.menu.app_menu, popup.getMenu());

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Matches the item by its localized title text, not by id. A menu title that has
				// no matching string resource falls through to false.
				String itemTitle = item.getTitle().toString();
				if(itemTitle.equals(getString(R.string.faq))){
					Intent i = new Intent(Intent.ACTION_VIEW , Uri.parse(getString(R.string.faq_imaphotos)));
		            startActivity(i); 
				}else if(itemTitle.equals(getString(R.string.terms_and_conditions))){
					Intent i = new Intent(Intent.ACTION_VIEW , Uri.parse(getString(R.string.terminos_imaphotos)));
		            startActivity(i); 

				}else if(itemTitle.equals(getString(R.string.politicas_privacidad))){
					Intent i = new Intent(Intent.ACTION_VIEW , Uri.parse(getString(R.string.politica_imaphotos)));
		            startActivity(i); 

				}else if(itemTitle.equals(getString(R.string.insta))){
					Intent i = new Intent(Intent.ACTION_VIEW , Uri.parse(getString(R.string.insta_imaphotos)));
		            startActivity(i); 

				}else if(itemTitle.equals(getString(R.string.fbk))){
					Intent i = new Intent(Intent.ACTION_VIEW , Uri.parse(getString(R.string.fbk_imaphotos)));
		            startActivity(i); 

				}else if(itemTitle.equals(getString(R.string.mail))){
					// ACTION_SENDTO with a mailto URI limits the handlers to mail apps, and the
					// chooser lets the user pick one.
					Intent mailer = new Intent(Intent.ACTION_SENDTO); 
					mailer.setData(
							Uri.fromParts("mailto",getString(R.string.mail_imaphotos), null)
							);
					startActivity(Intent.createChooser(mailer, "Enviar mail usando...")); 

				}else if(itemTitle.equals(getString(R.string.web))){
					Intent i = new Intent(Intent.ACTION_VIEW , Uri.parse(getString(R.string.web_imaphotos)));
		            startActivity(i); 

				}else{
					// Returning false leaves the click unconsumed.
					return false;
				}


				return true;
			}
		});

		popup.show();
	}

	/**
	 * Stores the scroll height on the application so later screens can read it.
	 */
	private void setAppScrollHeight() {

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.ac_inicial_layout);

		// The height is divided by 5.8 and truncated; for example, a 1160 px layout gives 200 and
		// a 1000 px layout gives 172.
		app.appScrollHeight = (int) (mainLayout.getHeight() / 5.8);

	}
	
	/**
	 * Removes every child from both flippers. onRestart then rebuilds them; without this step,
	 * each stop and restart would add duplicate images and texts.
	 */
	@Override
	public void onStop() {
		super.onStop();
		ViewFlipper viewFlipperImg = (ViewFlipper) findViewById(R.id.view_flipper_image);
		viewFlipperImg.removeAllViews();
		ViewFlipper viewFlipperText = (ViewFlipper) findViewById(R.id.view_flipper_text);
		viewFlipperText.removeAllViews();
		
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// isFinishing is false when the activity is destroyed for a configuration change. The
		// Facebook logout therefore runs only when the activity is really closing, and only if a
		// current access token exists.
		if (isFinishing()) {
			AccessToken session = AccessToken.getCurrentAccessToken();
			if(session != null)
				  LoginManager.getInstance().logOut();    
			
		}

	}

	/**
	 * Called only after onStop, which emptied both flippers, so this re-adds exactly one set of
	 * children. The image flipper keeps the animations set in onCreate; the text flipper gets its
	 * animations set again.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		 // Logo flipper
        ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper_image);
        for (int i = 0; i < backgroundRes.length; i++) {
            ImageView view = new ImageView(this);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setImageResource(backgroundRes[i]);
            viewFlipper.addView(view);
        }
		
    	// Texto flipper
        ViewFlipper viewFlipperText = (ViewFlipper) findViewById(R.id.view_flipper_text);
        viewFlipperText.setInAnimation(this, R.anim.in_from_right);
        viewFlipperText.setOutAnimation(this, R.anim.out_to_left);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout mainLinearLayout = (LinearLayout) findViewById(R.id.ac_inicial_layout);

        for (int i = 0; i < textRes.length; i++) {
            TextView view = (TextView) inflater.inflate(R.layout.inicial_text, mainLinearLayout, false);
            view.setText(textRes[i]);
            viewFlipperText.addView(view);
        }

	}

}
