/*
 * Lets the user pick photos for the current order from one source, chosen by a char extra: 'l' for
 * local, 'f' for Facebook, 'i' for Instagram. onCreate builds a custom action bar, adds a
 * horizontal strip of already chosen photos, and fills a GridView through ImageAdapter. Grid taps
 * call selectItem or unselectItem, which keep three things in step: the application's selected
 * list, the strip (AppScroll) and the tile marks in the adapter. Global-layout listeners update
 * the right button and tick after each layout pass. flagAdd and flagAddSelToScroll carry requests
 * from taps and creation into that pass. onResume reloads the strip, and onStop clears the adapter
 * cache.
 */
package com.garriria.imaphotos;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

/**
 * The order (getPedido) decides the rules: product type 1 needs exactly getCantFotos() photos,
 * while any other type accepts from one up to that many.
 */
public class AcGrid extends Activity {

	/**
	 * Intent extra keys; the type extra is read as a char, and the cases handled below are 'l',
	 * 'f' and 'i'.
	 */
	public static final String PARAM_TYPE = "type";
	public static final String PARAM_ALBUM_FOLDER = "album_folder";
	
	/**
	 * Defaults to ' ' when the extra is absent, in which case no source branch in the click,
	 * select or unselect switches runs.
	 */
	private char type;
	private String album_folder;
	/**
	 * Set by a successful selection and cleared by the strip's layout listener, so the strip
	 * scrolls right only after the new thumbnail has been measured.
	 */
	private boolean flagAdd;
	/**
	 * Starts true in onCreate so that the first layout pass of the strip loads the existing
	 * selection exactly once.
	 */
	private boolean flagAddSelToScroll;
	
	private String TAG = "AcGrid";
	private boolean flagPDFinished;
	/**
	 * Created only for Facebook and Instagram sources; for local photos it stays null, hence the
	 * null check in onDestroy.
	 */
	private ProgressDialog progressDialog;
	private ImaPhotosApplication app;
	
	/**
	 * Time of the last accepted "Ver álbum" tap, in elapsedRealtime milliseconds; used to drop
	 * repeated taps.
	 */
	private long lastClick = 0;
	
	@SuppressLint("NewApi") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_grid);

		app = (ImaPhotosApplication) getApplication();
		
		//get main layout
		final LinearLayout mainLinearLayout = (LinearLayout) findViewById(R.id.ac_grid_layout);
		
		//custom actionbar
		LayoutInflater inflater = (LayoutInflater) getSystemService
				  (Context.LAYOUT_INFLATER_SERVICE);		
		//inflate actionbar layout
		LinearLayout actionBarLayout = (LinearLayout) findViewById(R.id.actionBarLayout);
		// Inflated with attachToRoot false, so the view gets layout params but no parent; it is
		// inserted at index 0 of mainLinearLayout further down.
		final View actionBarView = inflater.inflate(R.layout.actionbar_layout, actionBarLayout, false);
		//inflate paso linear layout
		LinearLayout pasoLL = (LinearLayout) actionBarView.findViewById(R.id.pasoLinearLayout);
		//set visibility
		pasoLL.setVisibility(LinearLayout.VISIBLE);
		//find paso text view
		final TextView pasoTV = (TextView) actionBarView.findViewById(R.id.pasoTextView);
		//set custom font from assets
		Typeface typeface = Typeface.createFromAsset(getAssets(),"fonts/Lobster1.3.otf");
		pasoTV.setTypeface(typeface);
		
		actionBarView.findViewById(R.id.circle1).setVisibility(View.VISIBLE);
		actionBarView.findViewById(R.id.circle2).setVisibility(View.VISIBLE);
		actionBarView.findViewById(R.id.circle3).setVisibility(View.VISIBLE);
		
		actionBarView.findViewById(R.id.imageView).setVisibility(View.GONE);
		actionBarView.findViewById(R.id.menu).setVisibility(View.GONE);		
		ImageButton imageButton = (ImageButton) actionBarView.findViewById(R.id.pasoImageView);
		imageButton.setVisibility(View.VISIBLE);
		// Home-style button: a confirmation dialog warns that information will be lost; "yes"
		// opens AcInicial and finishes this screen, "no" only closes the dialog.
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AlertDialog.Builder alertDialogBuild = new AlertDialog.Builder(AcGrid.this);
				alertDialogBuild.setTitle(R.string.imaPhotos);
		    	alertDialogBuild.setPositiveButton(R.string.main_si,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						startActivity(new Intent(AcGrid.this, AcInicial.class));
						finish();
					}
		        });
				alertDialogBuild.setNegativeButton(R.string.main_no,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alertDialogBuild.setMessage(R.string.perdida_de_informacion_volver_atras);
				AlertDialog dialog = alertDialogBuild.create();
				dialog.show();
			}
		});
		//change action bar background for product type 2
		if(app.getPedido().getTipoProducto() == 2){
			// Product type 2 swaps the bar and its three step circles to the black gradient
			// drawables.
			actionBarView.setBackgroundResource(R.drawable.gradient_black);
			actionBarView.findViewById(R.id.circle1).setBackgroundResource(R.drawable.circle_shape_gradient_black);
			actionBarView.findViewById(R.id.circle2).setBackgroundResource(R.drawable.circle_shape_gradient_black);
			actionBarView.findViewById(R.id.circle3).setBackgroundResource(R.drawable.circle_shape_gradient_black);
		}
		//find backbutton & set action
		ImageButton backButton = (ImageButton) actionBarView.findViewById(R.id.buttonBack);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//find right button	
		final Button rightButton = (Button) actionBarView.findViewById(R.id.buttonRight);		
		//setup button check depending on selected pictures
		final ViewTreeObserver rightButtonTreeObserver = rightButton.getViewTreeObserver();
		switch(app.getPedido().getTipoProducto()){
		case 1:						//libro
			
			//texts
			pasoTV.setText("Elegí "+app.getPedido().getCantFotos()+" fotos");
			rightButton.setText("Ver álbum");			
			//set click listener
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ignores taps within 3000 ms of the last accepted one. Example: accepted at
					// 10000 ms, a tap at 12500 gives 2500, which is not above 3000 and is dropped;
					// a tap at 13500 opens the book.
					if (SystemClock.elapsedRealtime() - lastClick > 3000) {
						lastClick = SystemClock.elapsedRealtime();
						openBook();
					}
				}
			});

			if (rightButtonTreeObserver.isAlive()) {
				rightButtonTreeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						
						// Book mode shows the button only at the exact count. With getCantFotos()
						// = 20, 19 selected keeps the button hidden and circle1 shown, and 20
						// shows the button and tick1.
						if(app.countSelected() == app.getPedido().getCantFotos()){
							rightButton.setVisibility(View.VISIBLE);
							actionBarView.findViewById(R.id.circle1).setVisibility(View.GONE);
							actionBarView.findViewById(R.id.tick1).setVisibility(View.VISIBLE);
						} else{							
							rightButton.setVisibility(View.GONE);
							actionBarView.findViewById(R.id.circle1).setVisibility(View.VISIBLE);
							actionBarView.findViewById(R.id.tick1).setVisibility(View.GONE);
						}
					}
				});
			}
			
			break;
		default:

			//textos
			pasoTV.setText("Elegí hasta "+app.getPedido().getCantFotos()+" fotos");
			rightButton.setText("Ver fotos");
			rightButton.setBackgroundResource(R.drawable.button_shape_gradient_blue);
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AcGrid.this, AcPhotoList.class);  
					startActivity(intent);
				}
			});
			if (rightButtonTreeObserver.isAlive()) {
				rightButtonTreeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						
						// Other products show the button as soon as at least one photo is
						// selected.
						if(app.countSelected() > 0){
							rightButton.setVisibility(View.VISIBLE);
							actionBarView.findViewById(R.id.circle1).setVisibility(View.GONE);
							actionBarView.findViewById(R.id.tick1).setVisibility(View.VISIBLE);
						} else{							
							rightButton.setVisibility(View.GONE);
							actionBarView.findViewById(R.id.circle1).setVisibility(View.VISIBLE);
							actionBarView.findViewById(R.id.tick1).setVisibility(View.GONE);
						}
					}
				});
			}
			break;
		}
		//add action bar view to main layout
		mainLinearLayout.addView(actionBarView,0);
		
		//create linearlayout & inflate scroll layout, add it to mainLinearLayout
		LinearLayout scrollLayout = (LinearLayout) inflater.inflate(R.layout.scroll_layout, null);		
		// Height 0 with weight 0.7 makes the strip take its share of the leftover vertical space
		// instead of wrapping its content.
		scrollLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.7f));	
		mainLinearLayout.addView(scrollLayout);
		
		//for product type 2, change text
		if(app.getPedido().getTipoProducto() == 2){
			((TextView) scrollLayout.findViewById(R.id.textViewLeft)).setText(R.string.seleccionar_fotos);
		}
		
		//get Intent and type of images to use
		Intent intent = getIntent();
		type = intent.getCharExtra(PARAM_TYPE, ' ');
		album_folder = intent.getStringExtra(PARAM_ALBUM_FOLDER);
		
		//set boolean to add selected image to scroller
		this.flagAdd = false;
		this.flagAddSelToScroll = true;
		//set GridView
		GridView gridView = (GridView) findViewById(R.id.gridView);
		// The adapter is built for the chosen source and folder; the Instagram ids and sources
		// kept in the application are handed to it so tiles can be resolved by position.
		ImageAdapter imageAdapter = new ImageAdapter(this, type, album_folder, app.getInstagramSession());		
		imageAdapter.setInstaIds(app.getInstaIds());
		imageAdapter.setInstaSources(app.getInstaSources());		
		gridView.setAdapter(imageAdapter);
		
		/**
		 * on item gridView click listener
		 */
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
				Log.v("Ready" + TAG, "Ready " + ((LoaderImageView) v).isReady()); 
				
				// Taps on tiles whose image has not finished loading are ignored, since selectItem
				// reads the tile's tag and bitmap.
				if(v != null && ((LoaderImageView) v).isReady()){
					Log.v(TAG, "Ready " + ((LoaderImageView) v).isReady());
					
					//image information
					Integer iId = -1;
					String sId = "", instaId = "";					
					switch(type){
					case 'i':
						iId = 0;
						instaId = ((ImageAdapter) parent.getAdapter()).getInstaId(position);
						break;
					case 'f': 
						iId = 0;
						sId = ((ImageAdapter) parent.getAdapter()).getFbId(position);
						break;
					case 'l':
						iId = ((ImageAdapter) parent.getAdapter()).getLocalId(position);
						sId = "";
						break;
					}
					
					// Tapping a selected tile removes it; tapping an unselected one adds it only
					// while below the limit. Example: limit 20 with 20 selected, so a new tile is
					// ignored until one is removed.
					if ( app.isSelected(type, iId, sId, instaId)) {
						// remove from selected list
						unselectItem(position, (LoaderImageView) v);
					} 
					else if(app.countSelected() < app.getPedido().getCantFotos() ){
						// add to selected list
						selectItem(position, (LoaderImageView) v);
						// Makes the next strip layout pass scroll to the right end, where the new
						// thumbnail sits.
						flagAdd = true;
					}					
				}
			}				
		});
		// scroll
		final AppScroll scrollView = (AppScroll) findViewById(R.id.appScroll);
		scrollView.setApplication(app);
		// The strip gets both the application, where it reads the selection, and the inflated
		// scroll layout it fills with thumbnails.
		scrollView.setInflateLayout(scrollLayout);
		scrollView.setSmoothScrollingEnabled(true);
		ViewTreeObserver scrollViewTreeObserver = scrollView.getViewTreeObserver();
		if (scrollViewTreeObserver.isAlive()) {
			scrollViewTreeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					// scrolls right after layout calculations with new image addition posterior to adding
					if(flagAdd){						
						scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
						flagAdd = false;
					}
					// The first pass fills the strip from the existing selection; the flag is then
					// cleared so later passes do not reload it.
					if(flagAddSelToScroll){
						scrollView.loadSelected();
						flagAddSelToScroll = false;
					}
				}
			});
		}
		
		//if from facebook
		if(type == 'f'){
			// Pressing back on the loading dialog also finishes the activity, leaving the grid
			// rather than showing it half-loaded.
			progressDialog = new ProgressDialog(this){
				@Override
				public void onBackPressed() {
					super.onBackPressed();
					finish();
				}
			};
			// The dialog is handed to the adapter before the title, message and show calls; the
			// flag's value at this point is its default false.
			imageAdapter.setProgDialog(progressDialog, flagPDFinished);
			progressDialog.setTitle("Acceso a Facebook");
			progressDialog.setMessage("Obteniendo fotos ...");
			progressDialog.setCancelable(true);
			flagPDFinished = false;
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {

				}
			});
			progressDialog.show();
		}
		//if from instagram
		if(type == 'i'){
			// Same loading dialog as for Facebook, titled for Instagram.
			progressDialog = new ProgressDialog(this){
				@Override
				public void onBackPressed() {
					super.onBackPressed();
					finish();
				}
			};
			imageAdapter.setProgDialog(progressDialog, flagPDFinished);
			progressDialog.setTitle("Acceso a Instagram");
			progressDialog.setMessage("Obteniendo fotos ...");
			progressDialog.setCancelable(true);
			flagPDFinished = false;
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			progressDialog.show();
		}
		
	}

	@Override
	public void onResume() {
	    super.onResume();
	    GridView gridView = (GridView) findViewById(R.id.gridView);
	    // Also runs right after onCreate and when returning from another screen. It redraws the
	    // tiles so their selected marks follow the application's list, then reloads the strip and
	    // scrolls to its end.
	    ImageAdapter imageAdapter = (ImageAdapter) gridView.getAdapter();
	    imageAdapter.notifyDataSetChanged();
	    AppScroll scrollView = (AppScroll) findViewById(R.id.appScroll);
	    scrollView.loadSelected();
	    scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.screen_4, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Builds a selection record of the source's type, with ids and sources taken from the tile's
	 * GridHolder tag. Its orden is the list size plus one, so with 3 selected the new one gets 4.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void selectItem(int position, LoaderImageView v){
		GridView gridView = (GridView) findViewById(R.id.gridView);
		ImageAdapter imageAdapter = (ImageAdapter) gridView.getAdapter();
		AppScroll scrollView = (AppScroll) findViewById(R.id.appScroll);
		
		GridImageView imageView = v.getImageView();

		switch (type) {
		case 'f':
			// add selected imaged from facebook to selected list						
			SelectedImageFacebook selImageF = new SelectedImageFacebook();
			Log.v(TAG, ((GridHolder) imageView.getTag()).fb_id);
			selImageF.putId(((GridHolder) imageView.getTag()).fb_id);
			selImageF.putMinSource(((GridHolder) imageView.getTag()).fbMinSource);
			selImageF.putMaxSource(((GridHolder) imageView.getTag()).fbMaxSource);
			selImageF.putBookSource(((GridHolder) imageView.getTag()).fbBookSource);
			// Facebook and Instagram thumbnails come from the adapter's bitmap cache for this
			// position; local ones come from the drawable shown in the tile.
			selImageF.putThumb(imageAdapter.getFbBitmapFromCache(position));
			selImageF.setOrden(app.getSelectedList().size() + 1);
			app.addImage(selImageF);
			Log.v(TAG, "facebook add Selected: " + selImageF.getId());
			break;
		case 'i':
			// add selected image from instagram to selected list
			SelectedImageInstagram selImageI = new SelectedImageInstagram();
			Log.v(TAG, ((GridHolder) imageView.getTag()).instagram_id);
			selImageI.putId(((GridHolder) imageView.getTag()).instagram_id);
			selImageI.putThumb(imageAdapter.getInstagramBitmapFromCache(position));
			selImageI.setOrden(app.getSelectedList().size() + 1);
			app.addImage(selImageI);
			Log.v(TAG, "instagram add Selected: " + selImageI.id);
			break;
		case 'l':
			// add selected local image to selected list
			SelectedImageLocal selImageL = new SelectedImageLocal();
			Log.v(TAG, String.valueOf(((GridHolder) imageView.getTag()).local_id));
			selImageL.putId(((GridHolder) imageView.getTag()).local_id);
			selImageL.putThumb(((BitmapDrawable) imageView.getDrawable()).getBitmap());
			selImageL.setOrden(app.getSelectedList().size() + 1);
			app.addImage(selImageL);
			Log.v(TAG, "local add Selected: " + selImageL.getId());
			break;
		default:
			break;
		}

		LinearLayout scrollLayout = (LinearLayout) findViewById(R.id.scrollLinearLayout);
		Log.v(TAG, "scroll size " + scrollLayout.getChildCount());
		// app.addImage must run first, so countSelected() - 1 is the index of the item just added;
		// e.g. after the 4th selection the strip adds index 3.
		scrollView.addItem(app.countSelected() - 1);
		Log.v(TAG, "scroll size " + scrollLayout.getChildCount());
		// Marks the tile as selected in the adapter only after the application and strip were
		// updated.
		imageAdapter.selectImage(position, v);
		Log.v(TAG, app.countSelected() + " selected images");
	}
	
	@SuppressWarnings("unused")
	@SuppressLint("NewApi")
	private void unselectItem(int position, LoaderImageView v) {
		GridView gridView = (GridView) findViewById(R.id.gridView);
		ImageAdapter imageAdapter = (ImageAdapter) gridView.getAdapter();
		AppScroll scrollView = (AppScroll) findViewById(R.id.appScroll);
		
		GridImageView imageView = v.getImageView();
		
		switch (type) {
		case 'f':
			// remove selected image from facebook from selected list
			String sId = imageAdapter.getFbId(position);
			scrollView.removeItem(app.getIndexOf(type, -1, sId, ""));
			Log.v(TAG, "" + ((GridHolder) imageView.getTag()).fb_id);
			app.removeImage(type, -1, ((GridHolder) imageView.getTag()).fb_id,	"");
			Log.v(TAG, "facebook image remove Selected: " + sId);
			break;
		case 'i':	
			// remove selected image from instagram from selected list
			String instaId = imageAdapter.getInstaId(position);
			scrollView.removeItem(app.getIndexOf(type, -1, "", instaId));
			Log.v(TAG, "" + ((GridHolder) imageView.getTag()).instagram_id);
			app.removeImage(type, -1, "", ((GridHolder) imageView.getTag()).instagram_id);
			Log.v(TAG, "instagram image remove Selected: " + instaId);
			break;
		case 'l':
			// remove selected local image from selected list
			int iId = imageAdapter.getLocalId(position);
			scrollView.removeItem(app.getIndexOf(type, iId, "", ""));
			Log.v(TAG, "" + ((GridHolder) imageView.getTag()).local_id);
			app.removeImage(type, ((GridHolder) imageView.getTag()).local_id,"", "");
			Log.v(TAG, "local image remove Selected: " + iId);
			break;
		default:
			break;
		}
	
		// Clears the tile's selected mark after the list and strip entries are gone.
		imageAdapter.unselectImage(position, v);
		
	}
	
	/**
	 * Passes the grid layout's size to AcBook with the larger side always as "width". Example: a
	 * 720x1280 portrait layout sends width 1280 and height 720; a 1280x720 landscape layout sends
	 * the same pair.
	 */
	public void openBook(){
		final Intent intent = new Intent(this, AcBook.class);

		//get main layout
		final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.ac_grid_layout);

		//sets the width & height for the layout in intent
		final int width = mainLayout.getWidth();
		final int height = mainLayout.getHeight();
		if(width > height){
			intent.putExtra("width", width);
			intent.putExtra("height", height);
		} else{
			intent.putExtra("height", width);
			intent.putExtra("width", height);
		}
		
		// Finishing before starting AcBook removes this grid from the back stack, so back from the
		// book does not return here.
		finish();
		
		startActivity(intent);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GridView gridView = (GridView) findViewById(R.id.gridView);
		ImageAdapter adapter = (ImageAdapter) gridView.getAdapter();
		// Cached bitmaps are dropped when the screen is no longer visible; onResume triggers
		// notifyDataSetChanged so the grid redraws when shown again.
		adapter.clearCache();
	}
	
	@Override
	protected void onDestroy() {
		// A loading dialog still showing goes with the screen's window.
		if (progressDialog != null) progressDialog.dismiss();
		super.onDestroy();
	}
}
