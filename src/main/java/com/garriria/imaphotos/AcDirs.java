/*
 * Builds the source-picker screen: a custom action bar whose step text, tick and continue button
 * follow how many photos the application has selected, a list of local MediaStore image folders
 * followed by Facebook and Instagram entries, and an AppScroll strip showing the current
 * selection. onCreate first fills localInfo from a MediaStore query and then turns it into
 * AlbumInfo rows for LocalSourceAdapter. When the order's product type is 1, a progress dialog
 * stays up while GetLibroWorkerTask runs, and callbackGetLibro from GetLibroInterface closes it
 * and resets the step text. Global-layout listeners recheck the selection count and reload the
 * strip each time the screen is laid out again.
 */
package com.garriria.imaphotos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garriria.server.imaphotos.GetLibroInterface;
import com.garriria.server.imaphotos.GetLibroWorkerTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lists the device's local photo folders plus Facebook and Instagram entries, opens the chosen
 * source, and keeps a strip of the current selection at the bottom.
 */
public class AcDirs extends Activity implements GetLibroInterface {
	/**
	 * Maps each MediaStore bucket id to its display name and the ids of every image in it.
	 * getLocalDirAndImgIds fills it and createAlbumInfoList reads it, so it must be filled first.
	 * Each list is created holding its bucket's first image, so it is never empty.
	 */
	Map <String, Pair<String, List<Integer> > > localInfo = new ArrayMap< String, Pair<String, List<Integer> > >();
	private ImaPhotosApplication app;
	/**
	 * True until the first layout pass after onCreate or onStop has loaded the selection into the
	 * strip; the layout listener clears it so later passes skip the reload.
	 */
	private boolean flagAddSelToScroll;
	/**
	 * Only created when the product type is 1, so it stays null for other products; onDestroy
	 * checks for that.
	 */
	private ProgressDialog progressDialog;
	private TextView pasoTV;
	private String TAG = "AcDirs";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);		
		setContentView(R.layout.ac_dirs);
		app = ((ImaPhotosApplication)getApplication());

		// Custom Bar
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout mainLinearLayout = (LinearLayout)findViewById(R.id.ac_dirs_layout);
		LinearLayout actionBarLayout = (LinearLayout)findViewById(R.id.actionBarLayout);
		final View actionBarView = inflater.inflate(R.layout.actionbar_layout, actionBarLayout, false);
		LinearLayout pasoLL =(LinearLayout) actionBarView.findViewById(R.id.pasoLinearLayout);
		pasoLL.setVisibility(View.VISIBLE);
		pasoTV = (TextView) actionBarView.findViewById(R.id.pasoTextView);
		Typeface typeface = Typeface.createFromAsset(getAssets(),"fonts/Lobster1.3.otf");
		pasoTV.setTypeface(typeface);
		actionBarView.findViewById(R.id.circle1).setVisibility(View.VISIBLE);
		actionBarView.findViewById(R.id.circle2).setVisibility(View.VISIBLE);
		actionBarView.findViewById(R.id.circle3).setVisibility(View.VISIBLE);
		actionBarView.findViewById(R.id.imageView).setVisibility(View.GONE);
		actionBarView.findViewById(R.id.menu).setVisibility(View.GONE);

		ImageButton imageButton = (ImageButton) actionBarView.findViewById(R.id.pasoImageView);
		imageButton.setVisibility(View.VISIBLE);
		imageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				AlertDialog.Builder alertDialogBuild = new AlertDialog.Builder(AcDirs.this);
				alertDialogBuild.setTitle(R.string.imaPhotos);
				alertDialogBuild.setPositiveButton(R.string.main_si, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						startActivity(new Intent(AcDirs.this, AcInicial.class));
						finish();
					}
				});
				alertDialogBuild.setNegativeButton(R.string.main_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alertDialogBuild.setMessage(R.string.perdida_de_informacion_volver_atras);
				AlertDialog dialog = alertDialogBuild.create();
				dialog.show();
			}
		});

		
		// Product type 2 gets the black gradient on the bar and its three step circles; other
		// types keep the layout's default look.
		if (app.getPedido().getTipoProducto()==2) {
			actionBarView.setBackgroundResource(R.drawable.gradient_black);
			actionBarView.findViewById(R.id.circle1).setBackgroundResource(R.drawable.circle_shape_gradient_black);
			actionBarView.findViewById(R.id.circle2).setBackgroundResource(R.drawable.circle_shape_gradient_black);
			actionBarView.findViewById(R.id.circle3).setBackgroundResource(R.drawable.circle_shape_gradient_black);
		}

		ImageButton backButton = (ImageButton) actionBarView.findViewById(R.id.buttonBack);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		final Button rightButton = (Button) actionBarView.findViewById(R.id.buttonRight);
		final ViewTreeObserver rightButtonTreeObserver = rightButton.getViewTreeObserver();
		// Case 1 needs exactly getCantFotos photos and leads to AcBook; any other type accepts one
		// or more photos and leads to AcPhotoList.
		switch(app.getPedido().getTipoProducto()) {
		case 1:
			// Pone el texto en el paso con la cantidad de fotos indicada para seleccionar
			pasoTV.setText("Elegí "+app.getPedido().getCantFotos()+" fotos");
			
			// On click del boton pasa a la vista del album
			rightButton.setText("Ver álbum");
			rightButton.setBackgroundResource(R.drawable.button_shape_gradient_blue);
			rightButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(AcDirs.this, AcBook.class);
					LinearLayout mainLayout = (LinearLayout) findViewById(R.id.ac_dirs_layout);
					int width = mainLayout.getWidth();
					int height = mainLayout.getHeight();
					// AcBook always receives the longer side as "width". Example: a 720 x 1280
					// layout takes the else branch and sends height 720 and width 1280.
					if(width>height) {
						intent.putExtra("width", width);
						intent.putExtra("height", height);
					} else {
						intent.putExtra("height", width);
						intent.putExtra("width", height);
					}
					startActivity(intent);
				}
			});

			// Si se apreto el boton back en la activity de abajo, se vuelve visible el boton de continuar si estan todas las fotos
			if(rightButtonTreeObserver.isAlive()){
				// A global layout listener fires on every layout pass, so the button and tick
				// follow the count whenever the screen redraws, such as after coming back from
				// another screen. Here the button shows only when the count equals getCantFotos
				// exactly: with 20 required, 19 or 21 both hide it.
				rightButtonTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

					@Override
					public void onGlobalLayout() {
						if(app.countSelected()==app.getPedido().getCantFotos()) {
							rightButton.setVisibility(View.VISIBLE);
							actionBarView.findViewById(R.id.circle1).setVisibility(View.GONE);
							actionBarView.findViewById(R.id.tick1).setVisibility(View.VISIBLE);
						} else {
							rightButton.setVisibility(View.GONE);
							actionBarView.findViewById(R.id.circle1).setVisibility(View.VISIBLE);
							actionBarView.findViewById(R.id.tick1).setVisibility(View.GONE);
						}
					}            
				});
			}
			
			//////////////
			// Dialogo //
			////////////
			progressDialog = new ProgressDialog(this) {
				// Pressing back on the loading dialog closes it and this screen too, rather than
				// leaving the list usable without the book info.
				public void onBackPressed() {
					super.onBackPressed();
					finish();
				}
			};
			progressDialog.setTitle(getString(R.string.imaPhotos));
			progressDialog.setMessage(getString(R.string.obteniendo_info_libro));
			progressDialog.setCancelable(true);
			progressDialog.show();
			
			//////////////////////////////////////////////////////////////////
			// Inicia el thread que espera la respuesta de obtener el libro //
			//////////////////////////////////////////////////////////////////
			GetLibroWorkerTask task = new GetLibroWorkerTask(AcDirs.this, app);
			// Runs on the shared thread pool, so the task does not wait behind other AsyncTasks on
			// the default serial executor.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			break;
		default:
			
			// Pone el texto en el paso con la cantidad de fotos indicada para seleccionar
			pasoTV.setText("Elegí hasta "+app.getPedido().getCantFotos()+" fotos");
			
			// On click del boton pasa a la ventana de seleccion de fotos
			rightButton.setText("Ver fotos");
			rightButton.setBackgroundResource(R.drawable.button_shape_gradient_blue);
			rightButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(AcDirs.this, AcPhotoList.class);
					startActivity(intent);
				}
			});

			// Si se apreto el boton back en la activity de abajo, se vuelve visible el boton de continuar si hay alguna foto seleccionada
			if(rightButtonTreeObserver.isAlive()){
				rightButtonTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

					@Override
					public void onGlobalLayout() {
						// Unlike case 1, any selection of at least one photo shows the continue
						// button.
						if(app.countSelected()>0) {
							rightButton.setVisibility(View.VISIBLE);
							actionBarView.findViewById(R.id.circle1).setVisibility(View.GONE);
							actionBarView.findViewById(R.id.tick1).setVisibility(View.VISIBLE);
						} else {
							rightButton.setVisibility(View.GONE);
							actionBarView.findViewById(R.id.circle1).setVisibility(View.VISIBLE);
							actionBarView.findViewById(R.id.tick1).setVisibility(View.GONE);
						}
					}            
				});
			}
		
			break;
		}
		
		// Index 0 puts the action bar above every view the layout already holds.
		mainLinearLayout.addView(actionBarView, 0);

		LinearLayout scrollLayout = (LinearLayout) inflater.inflate(R.layout.scroll_layout, null);
		// A height of 0 with weight 0.7 lets the strip take its share of the layout's leftover
		// height instead of wrapping its content.
		scrollLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.7f));
		mainLinearLayout.addView(scrollLayout);
		ListView listView = (ListView) findViewById(R.id.list_view);
		// Must run before createAlbumInfoList, which reads the localInfo this call fills.
		getLocalDirAndImgIds();
		LocalSourceAdapter adapter = new LocalSourceAdapter(this, createAlbumInfoList());
		listView.setAdapter(adapter);

		AlertDialog.Builder dialogBuild = new AlertDialog.Builder(this);
		dialogBuild.setTitle("Acceso a Facebook");
		dialogBuild.setMessage("Iniciá sesión en tu cuenta de Facebook para conectarte con ImaPhotos");
		dialogBuild.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		final AlertDialog dialog = dialogBuild.create();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				AlbumInfo albumInfo = ((LocalSourceAdapter)parent.getAdapter()).getItemAlbumInfo(position);
				// Local entries open AcGrid with type 'l' and the bucket id. An entry whose name
				// is null goes to the else branch, where neither check matches, so at most the
				// no-connection dialog appears.
				if(albumInfo.getName()!=null && !albumInfo.getName().equals("FACEBOOK") && !albumInfo.getName().equals("INSTAGRAM")) {
					Intent intent = new Intent(AcDirs.this, AcGrid.class);
					intent.putExtra(AcGrid.PARAM_TYPE, 'l');
					intent.putExtra(AcGrid.PARAM_ALBUM_FOLDER, albumInfo.getId());
					startActivity(intent);
				} else {
					// Both remote sources need a connection; without one, only the dialog built
					// above is shown and nothing is opened.
					if(app.hasInternetConn()) 
					{
						if(albumInfo.getName()!=null && albumInfo.getName().equals("FACEBOOK")) {
							Intent intent = new Intent(AcDirs.this, AcFB.class);
							startActivity(intent);
						}
						if(albumInfo.getName()!=null && albumInfo.getName().equals("INSTAGRAM")) {
							Intent intent = new Intent(AcDirs.this, AcInstagram.class);
							startActivity(intent);
						}
					} else {
						dialog.show();
					}
				}
			}
		});

		final AppScroll scrollView = (AppScroll) findViewById(R.id.appScroll);
		// The strip reads the selection from the application and draws its items into
		// scrollLayout.
		scrollView.setApplication((ImaPhotosApplication) getApplication());
		scrollView.setInflateLayout(scrollLayout);
		scrollView.setSmoothScrollingEnabled(true);
		flagAddSelToScroll = true;
		ViewTreeObserver scrollViewTreeObserver = scrollView.getViewTreeObserver();
		if(scrollViewTreeObserver.isAlive()){
			scrollViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

				@Override
				public void onGlobalLayout() {
					// The flag limits this to one load per create or stop, then scrolls to the
					// right end so the newest selections show.
					if(flagAddSelToScroll) {
						scrollView.loadSelected();
						scrollView.fullScroll(View.FOCUS_RIGHT);
						flagAddSelToScroll = false;
					}
				}            
			});
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		final AppScroll scrollView = (AppScroll) findViewById(R.id.appScroll);
		// Reloads the strip each time the screen comes back, so changes made on other screens show
		// here.
		scrollView.loadSelected();
		scrollView.fullScroll(View.FOCUS_RIGHT);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		final AppScroll scrollView = (AppScroll) findViewById(R.id.appScroll);
		// The strip's views are removed while the screen is hidden, and the flag is set again so
		// the next layout pass reloads them.
		scrollView.clearAllViews();
		flagAddSelToScroll = true;
	}

	@Override
	protected void onDestroy() {
		// A loading dialog still showing goes with the screen's window.
		if (progressDialog != null) progressDialog.dismiss();
		super.onDestroy();
	}

	private void getLocalDirAndImgIds() {
		String[] projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		// Folders whose display name begins with the device's ANDROID_ID are left out by the NOT
		// LIKE prefix match; rows come sorted by folder name.
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " NOT LIKE ?", new String[] { android_id + "%" }, MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
		if (cursor != null) {
			
			int dirIdIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
			int dirNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			int imageIdIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			
			int size = cursor.getCount();

			// With no images, or a null cursor, localInfo stays empty and the list shows only the
			// Facebook and Instagram entries.
			if (size == 0) {
				Log.v(TAG, "no images");
			} else {
				// Rows are grouped by bucket id. Example: rows (bucket A, image 5), (A, 9), (B, 7)
				// give A with [5, 9] and B with [7].
				for (int i = 0; i < size; i++) {
					cursor.moveToPosition(i);
					String dirId = cursor.getString(dirIdIndex);
					String dirName = cursor.getString(dirNameIndex);
					if (localInfo.containsKey(dirId)) {
						localInfo.get(dirId).second.add(cursor.getInt(imageIdIndex));
					} else {
						List <Integer> idList = new ArrayList <Integer>();
						idList.add(cursor.getInt(imageIdIndex));
						localInfo.put(dirId, Pair.create(dirName, idList));
					}
				}
			}

			cursor.close();
		}
	}

	private List<AlbumInfo> createAlbumInfoList() {
		// ArrayMap iterates in its own key order, not the query's name order, so local folders may
		// not appear alphabetically.
		Set <String> dirs = localInfo.keySet();
		List<AlbumInfo> albumInfoList = new ArrayList<AlbumInfo>();
		for(String id : dirs){
			AlbumInfo albumInfo = new AlbumInfo();
			albumInfo.setType('l');
			albumInfo.setId(id);
			albumInfo.setName(localInfo.get(id).first);
			albumInfo.setCount(localInfo.get(id).second.size());
			// The bucket's first image id, in query order, serves as its cover.
			albumInfo.setLocalCoverId(localInfo.get(id).second.get(0));
			albumInfoList.add(albumInfo);
		}
		// The two remote entries go last and carry only a name; the click handler tells them apart
		// from local folders by that name alone.
		AlbumInfo albumInfo = new AlbumInfo();
		albumInfo.setName("FACEBOOK");
		albumInfoList.add(albumInfo);
		albumInfo = new AlbumInfo();
		albumInfo.setName("INSTAGRAM");
		albumInfoList.add(albumInfo);
		return albumInfoList;
	}

	@Override
	public void callbackGetLibro() {
		// The dialog always exists here, because the task that leads to this callback is only
		// started in the product-type-1 branch, which also creates the dialog.
		progressDialog.cancel();
		pasoTV.setText("Elegí "+app.getPedido().getCantFotos()+" fotos");
	}

}
