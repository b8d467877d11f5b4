package com.garriria.imaphotos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.garriria.server.imaphotos.AlbumLocalCopyService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Shows an order's photobook and builds it once both the layout is measured and the thumbnails are
 * loaded. It also drives the local-copy service and reacts to its status broadcasts.
 */
public class AcBook extends Activity{

	final Vector<Dialog> dialogs = new Vector<Dialog>();
	private String TAG = "AcBook";
	// ImaPhotos App
	private ImaPhotosApplication app = null;
	private boolean populating = false;
	private boolean populated = false;
	private ProgressDialog progressDialog;
	private boolean layout_ready = false;
	private boolean book_created = false;
	private Order pedido = null;
	private boolean PDFinished = false;
	private ResponseReceiver responseReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_book);

        // Receiver para escuchar al servicio que hace las copias locales de las fotos seleccionadas por el usuario
		IntentFilter statusIntentFilter = new IntentFilter("com.garriria.imaphotos.local_copy.BROADCAST");
		// Instantiates a new ResponseReceiver
		responseReceiver = new ResponseReceiver();
		// Registers the ResponseReceiver and its intent filters
		LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver, statusIntentFilter);

        // Application-wide data (current order, selected images)
        app = (ImaPhotosApplication) this.getApplication();
        
        // All setup below runs on every creation. A recreation with saved state (e.g. the phone
        // turned) keeps the order the application holds: it is neither reloaded nor given a new id.
        	// Get order information from caller
	        String pedidoID = getIntent().getStringExtra(PARAM_ALBUM_ID);
	        // An id means an existing order is being reopened. Without one, a new order id is
	        // built from the device ANDROID_ID and a timestamp.
	        if (pedidoID!=null && !pedidoID.isEmpty()){
	        	// Reopening, get saved order information
	        	if (savedInstanceState == null) app.setPedido(DBHelper.GetPedido(this, pedidoID));
	        	
	        	if (!app.getPedido().estaEnEstado(DBContract.Pedidos.E_CREADO, DBContract.Pedidos.E_GUARDADO)) {
					//Si no es un pedido en proceso, oculto los botones: editar y guardar.
	    			findViewById(R.id.buttonLeft).setVisibility(View.GONE);
	    			findViewById(R.id.buttonCenter).setVisibility(View.GONE);
				}
	        } else if (savedInstanceState == null) {
	        	// Order id not provided, generate one and proceed with order creation
	        	String timestamp = (String) DateFormat.format("yyMMddkkmmss", new Date().getTime());
	        	app.getPedido().setId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)+ "-" + timestamp);
	        }
	        
        	// local reference to the order
	        pedido = app.getPedido();

	        // Get reference to UI elements

	        // Find the main view of the page layout
            final RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainLayout);
            // Obtain the ViewTreeObserver of the view
            ViewTreeObserver vto = layout.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                    	layout_ready = true;
                        // onGlobalLayout fires on every layout pass, so these flags make
                        // population run once. populateSelectedImages already starts the book here
                        // because layout_ready is true by then.
                        if (!populating && !populated) {
                            // If not already populated, populate the images
                            populating = true;
                            populateSelectedImages(pedido);
                            populated = true;
                        } 
                        if (!book_created && populated) {
                            Log.v(TAG, "called");
                            // Do not call again this override
                            book_created = true;
                            // Layout and images ready, set passed data to book and render
                            createBookAsync();
                        }
                    }
                });
            }
            
            // progress dialog for book creation notification
            progressDialog = new ProgressDialog(this) {
            	@Override
            		public void onBackPressed() {
            			super.onBackPressed();
            			// close activity
	            		finish();
            		}
            	};
            progressDialog.setTitle(getString(R.string.creando_album));
            progressDialog.setMessage(getString(R.string.cargando));
            // Cancelling does nothing itself. Back closes the whole activity through the override
            // above.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {	                
	    		@Override
				public void onCancel(DialogInterface dialog) {
				}
	    	});
            progressDialog.show();
            
            final Book book = (Book) findViewById(R.id.book);
            
            // configure back button functionality
            ImageButton backButton = (ImageButton) findViewById(R.id.buttonBack);
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            
            // configure left (don't give up editing) Editar button functionality
            Button gridButton = (Button) findViewById(R.id.buttonLeft);
            gridButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
    				// Copy state as set in this class: E_GUARDANDO_COPIA before the service starts,
    				// E_COPIA_GUARDADA on a "finished" broadcast, E_INICIAL on a "failed" one. While
    				// it is E_GUARDANDO_COPIA, every button only reshows the progress dialog.
    				if(pedido.estaEnEstadoCopiaLocal(Order.E_GUARDANDO_COPIA)) {
    					showImageLocalSaveProgressDialog();
    				} else if(pedido.estaEnEstado(DBContract.Pedidos.E_CREADO)){
    					book.updateGrid(Color.WHITE, 3, 3, 2);
    				}
                }
            });
            
            // configure center Guardar button functionality
            Button saveButton = (Button) findViewById(R.id.buttonCenter);
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
    				if(app.getPedido().estaEnEstadoCopiaLocal(Order.E_GUARDANDO_COPIA)) {
        				showImageLocalSaveProgressDialog();
    				} else if(app.getPedido().estaEnEstadoCopiaLocal(Order.E_INICIAL)){
    					// The state is set before the service starts, so further taps reshow
    					// the dialog instead of starting a second copy.
    					app.getPedido().setEstadoCopiaLocal(Order.E_GUARDANDO_COPIA);
        				showImageLocalSaveProgressDialog();

    					// Start service to create local copies of the images
	    		        Intent serviceIntent = new Intent(AcBook.this, AlbumLocalCopyService.class);
	    		        startService(serviceIntent); 
	    		        
    				} else if(app.getPedido().estaEnEstadoCopiaLocal(Order.E_COPIA_GUARDADA) 
    						&& app.getPedido().estaEnEstado(DBContract.Pedidos.E_CREADO)){
    					// Estoy en edición, las fotos estan copiadas pero faltan retoques. Igualmente copio, para sobreescribir.
        				showImageLocalSaveProgressDialog();

	    		        Intent serviceIntent = new Intent(AcBook.this, AlbumLocalCopyService.class);
	    		        startService(serviceIntent); 
	    		        
    				}
                }
            });
            
            // configure right (like buy) Comprar button functionality
            Button buyButton = (Button) findViewById(R.id.buttonRight);
            buyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
    				if(app.getPedido().estaEnEstadoCopiaLocal(Order.E_GUARDANDO_COPIA)) {
    					showImageLocalSaveProgressDialog();
    				} 
    				else if(app.getPedido().estaEnEstadoCopiaLocal(Order.E_INICIAL)){
    					pedido.setEstadoCopiaLocal(Order.E_GUARDANDO_COPIA);
        				showImageLocalSaveProgressDialog();
    					
    					// Start service to create local copies of the images
	    		        Intent serviceIntent = new Intent(AcBook.this, AlbumLocalCopyService.class);
	    		        startService(serviceIntent); 
	    		        
    				} else if(app.getPedido().estaEnEstadoCopiaLocal(Order.E_COPIA_GUARDADA) 
    						&& app.getPedido().estaEnEstado(DBContract.Pedidos.E_CREADO)){
    					// Estoy en edición, las fotos estan copiadas pero faltan retoques. Igualmente copio, para sobreescribir.
        				showImageLocalSaveProgressDialog();

	    		        Intent serviceIntent = new Intent(AcBook.this, AlbumLocalCopyService.class);
	    		        startService(serviceIntent); 
	    		        
    				}
                }
            });
    }

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(responseReceiver);
		progressDialog.dismiss();
		super.onDestroy();
	}

	private void informationDialog(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  		
		builder.setTitle(R.string.imaPhotos);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.main_OK, new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int id) {
		    	   dialog.cancel();
		       }
		   });
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	public void onCancel(DialogInterface dialog) {        		
	    		// Removing on cancel keeps dialogs limited to dialogs still open.
	    		if(dialogs.contains(dialog)){
	    			dialogs.remove(dialog);
	    		}
			}
	     });
		Dialog dialog = builder.create();
		// Nothing is shown on a finishing activity, because its window is going away.
		if(!this.isFinishing()){
			dialogs.add(dialog);
			dialog.show();
		}
	}	

	private void closeAcBookOpenAcDatos(){
	    Intent intent = new Intent(this, AcDatos.class);
	    intent.putExtra(PARAM_ALBUM_ID, pedido.getId());
	    // CLEAR_TOP removes activities above an existing AcDatos instead of stacking a new one.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // The order is reset only after its id has been put into the intent above.
	    app.setPedido(new Order());
		startActivity(intent); 
		finish();
	}

    @SuppressWarnings("unchecked")
	public void createBookAsync() {

    	RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainLayout);

        // These sizes are non-zero only after a layout pass, which is why book creation waits for
        // layout_ready.
        int w = layout.getWidth();
        int h = layout.getHeight();
    	
    	Log.v(TAG, w+" "+h);
    	double ratio_books_w = 0.4;
    	double ratio_books_h = 0.7;
    	
        Book book = (Book)findViewById(R.id.book);
        
        // This gives a square page that fits 40% of the width and 70% of the height. Example:
        // w=1080, h=1920 gives min(432, 1344) = 432.
        int m = (int) Math.min(w * ratio_books_w, h * ratio_books_h);
        book.setPageSize(m, m);
        
        Button ref_button = (Button) findViewById(R.id.buttonRight);
        int b_height = ref_button.getHeight();
		// The book is centred horizontally. Its y is h*(1.7)/2 plus half the button height, so
		// h=1920 and b_height=100 give 1632+50 = 1682.
		book.setPosition(w/2, (int) ((h * (1.00 + ratio_books_h) / 2.00) + (b_height / 2)));

		// With m=432, the margin is 20, the grid margin is 43 and the grid size is (int)(432/4.2)
		// = 102.
		int m1 = m / 21;
		int m2 = m / 10;
		book.setMargin(m1,m1,m1,m1);
		book.setGridMargin(m2,m2,m2,m2);
		book.setGridSize((int) (m / 4.2));
		
		book.setBackground(R.drawable.transparent);

		List<SelectedImage> gridBook = new ArrayList<SelectedImage>(9);
		//Imagenes vacías (en blanco) por defecto
		while(gridBook.size()<9){
			gridBook.add(new SelectedImageLocal());
		}
		//Actualizo las imagenes con colocaciones de portada
		// Muevo cada uno de los que tengan asignadas posiciones de portada a esa posicion.
		for (SelectedImage selectedImage : app.getSelectedList()) {
			// Cover order 0 means no cover position, and other values are 1-based. add(index)
			// inserts and shifts the blank entries right. An index above the list size throws
			// IndexOutOfBoundsException.
			if(selectedImage.getOrdenPortada()!=0){
				gridBook.add(selectedImage.getOrdenPortada()-1,selectedImage);
			}			
		}

			
		book.setSelectedList(app.getSelectedList());
		SavedBookWorkerTask task = new SavedBookWorkerTask(book, layout);
		// PDFinished is a primitive, so the task gets a copy of its value. Changes made in the
		// task don't reach this field.
		task.setProgDialog(progressDialog, PDFinished);
		AlertDialog ad = null;
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setPositiveButton(R.string.main_OK, new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
			}
			
		});
		task.setAlertDialog(ad, adb);
		// THREAD_POOL_EXECUTOR runs the task in parallel instead of on the default serial
		// executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pedido.getImages());
    }

    private boolean populateSelectedImages(Order pedido) {
    	String[] projection = new String[] {
    	        MediaStore.Images.Media.DATA,
    	        MediaStore.Images.Media._ID,
    	        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.ORIENTATION,
    	        MediaStore.Images.Media.DISPLAY_NAME      	        
    	        };
    	// Passing null returns all columns. Rows are limited to images whose bucket (folder) name
    	// equals the order id.
    	Cursor imagecursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
    	        null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?", new String[] { pedido.getId() },
    	        MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
    	
    	// A missing _ID or ORIENTATION column throws IllegalArgumentException. A missing
    	// DISPLAY_NAME gives -1.
    	int image_id_column_index = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
    	int image_name_column_index = imagecursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
		int image_orientation_column_index = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
    	
    	imagecursor.moveToFirst();
    	
    	Log.v(TAG, "completo "+imagecursor.getCount());

    	// Rows are matched to selected images by display name. Only the first match per row gets
    	// the thumbnail, because of the break.
    	for (int i = 0; i < imagecursor.getCount(); i++){
    	    imagecursor.moveToPosition(i);
    	    int id = imagecursor.getInt(image_id_column_index);
    	    String name = imagecursor.getString(image_name_column_index);
    	    
    	    BitmapFactory.Options options = new BitmapFactory.Options();
    	    // RGB_565 uses 2 bytes per pixel instead of 4, which halves thumbnail memory and drops
    	    // alpha.
    	    options.inPreferredConfig = Bitmap.Config.RGB_565;
			String orientation = imagecursor.getString(image_orientation_column_index);
			
    	    for (SelectedImage selectedImage : app.getSelectedList()) {
				if (selectedImage.getName().equals(name)){
					Bitmap bitmap = null;
					Bitmap newBitmap = null;
					try {
						bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, options);
						orientation = imagecursor.getString(image_orientation_column_index);
						Matrix matrix = new Matrix();
						Log.v(TAG, "orientation" + orientation);
						// A null orientation throws here. So does a null thumbnail in
						// createBitmap. The catch below then refetches the thumbnail without
						// rotation.
						if (orientation.equals("90")) {
							matrix.postRotate(90);
							newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
									bitmap.getHeight(), matrix, true);
							bitmap = newBitmap;
						} else if (orientation.equals("180")) {
							matrix.postRotate(180);
							newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
									bitmap.getHeight(), matrix, true);
							bitmap = newBitmap;
						} else if (orientation.equals("270")) {
							matrix.postRotate(270);
							newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
									bitmap.getHeight(), matrix, true);
							bitmap = newBitmap;
						}
					} catch (Exception e) {

						Log.v(TAG, "hola"+e.toString());
						bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), 
								id, 
								MediaStore.Images.Thumbnails.MINI_KIND, 
								options);
						AcDatos ac = new AcDatos();
						ac.sendError(e.toString());
					}
					// A missing thumbnail becomes the placeholder drawable, so every matched image
					// gets a bitmap.
					if (bitmap == null){
						bitmap = BitmapFactory.decodeResource(this.getResources(),
						        R.drawable.sample_0, options);
					}
					selectedImage.putThumb(bitmap); 
					// The saved photo's id is its database row: the book reads the copy by its media id.
					((SelectedImageLocal) selectedImage).putId(id);
					break;
				}			
			}
    	}
    	imagecursor.close();
    	populated = true;
        // Population and layout can finish in either order. Whichever finishes second starts the
        // book, and book_created keeps createBookAsync to a single run.
        if (!book_created && layout_ready) {
            // Do not call again this override
            book_created = true;
            // Layout and images ready, set passed data to book and render
            createBookAsync();
        }
    	return true;
    }

	private void disableButtons(){
		findViewById(R.id.buttonLeft).setEnabled(false);
		findViewById(R.id.buttonCenter).setEnabled(false);
		findViewById(R.id.buttonRight).setEnabled(false);
	}
	
	private void enableButtons(){
		findViewById(R.id.buttonLeft).setEnabled(true);
		findViewById(R.id.buttonCenter).setEnabled(true);
		findViewById(R.id.buttonRight).setEnabled(true);
	}
    
	@Override
	public void onBackPressed() {
		// While copying, back asks for confirmation. Finishing does not stop the started service.
		if(pedido.estaEnEstadoCopiaLocal(Order.E_GUARDANDO_COPIA)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);  		
			builder.setTitle("imaPhotos");
			builder.setMessage(getString(R.string.su_photobook_esta_siendo_guardado)
			   +"\n"
			   +getString(R.string.desea_cancelarlo));
			
			builder.setPositiveButton(R.string.main_si, new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			    	   dialog.cancel();
			    	   finish();
			       }
			});
			builder.setNegativeButton(R.string.main_no, new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			    	   dialog.cancel();
			       }
			});
			Dialog dialog = builder.create();
			if(!this.isFinishing()){
				// Open tracked dialogs are cancelled before the new one shows, so only one stays
				// on screen.
				for(Dialog d: dialogs){
					d.cancel();
				}
				dialogs.clear();
				dialog.show();
			}
		}else{
			super.onBackPressed();
		}
	}
	
	/**
	 * Registered with LocalBroadcastManager, so it gets only in-process broadcasts on the main
	 * thread. Statuses other than "finished" and "failed" are ignored.
	 */
	private class ResponseReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra(AcBook.PARAM_STATUS);
			Log.v(TAG, "onReceived "+status);
			if(status.equals("finished")){
				if (progressDialog!=null){
					if (progressDialog.isShowing()) {
						progressDialog.cancel();
					}
				}
				// E_COPIA_GUARDADA marks the local copies as done. Later taps only copy again
				// while the order is E_CREADO.
				pedido.setEstadoCopiaLocal(Order.E_COPIA_GUARDADA);
				AlertDialog.Builder builder = new AlertDialog.Builder(AcBook.this);
				builder.setTitle(R.string.imaPhotos);
				builder.setMessage(getString(R.string.las_fotos_se_guardaron_exitosamente)
				   +"\n"
				   +getString(R.string.desea_continuar_compra_fotolibro_ahora));
				builder.setPositiveButton(R.string.main_si, new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				    	   dialog.cancel();
				    	   closeAcBookOpenAcDatos();
				       }
				   });
				builder.setNegativeButton(R.string.main_no_mas_tarde, new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				    	   dialog.cancel();
				       }
				   });
				Dialog dialog = builder.create();
				if(!AcBook.this.isFinishing()){
					for(Dialog d: dialogs){
						d.cancel();
					}
					dialogs.clear();
					dialog.show();
				}
			}else if(status.equals("failed")){
				// The service shows the error. Closing the progress and going back to E_INICIAL lets
				// the next Guardar or Comprar tap start the copy service again.
				if (progressDialog!=null && progressDialog.isShowing()) progressDialog.cancel();
				pedido.setEstadoCopiaLocal(Order.E_INICIAL);
			}
		}
	}

	public static final String PARAM_ALBUM_ID = "album_id";
	public static final String PARAM_STATUS = "status";

	/**
	 * This replaces the field, so the receiver cancels this dialog. The creation dialog is no
	 * longer referenced.
	 */
	private void showImageLocalSaveProgressDialog() {
		//Muestro el progress dialog mientras se guardan las imágenes.
		progressDialog = new ProgressDialog(this) {
			@Override
			public void onBackPressed() {
				super.onBackPressed();
				//Al volver, cierro la actividad
				finish();
			}
		};
		progressDialog.setMessage("Tus imágenes están siendo guardadas.\nEsperá por favor...");
		// The dialog is not cancelable, so back doesn't cancel it. The override below finishes the
		// activity instead.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
}
