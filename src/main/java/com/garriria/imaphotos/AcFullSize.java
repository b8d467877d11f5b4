/*
 * Shows one selected photo at full size and lets the user keep it or remove it from the selection.
 * The type extra picks the source: a local MediaStore id, a Facebook photo whose source URL comes
 * from the application's selection, or an Instagram photo found through the application's id and
 * source lists. The delete dialog passes the type and all three ids to the application's
 * removeImage.
 */
package com.garriria.imaphotos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.garriria.fb.imaphotos.FacebookCoverImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.InputStream;
import java.net.URL;

public class AcFullSize extends Activity {
	ImaPhotosApplication app;
	
	/**
	 * Expected values are 'l', 'f' and 'i'; with any other value no image is set and delete passes
	 * only the default ids.
	 */
	public final static String PARAM_TYPE = "type";
	public final static String PARAM_LOCAL_ID = "local_id";
	public final static String PARAM_FB_ID = "fb_id";
	public final static String PARAM_INSTA_ID = "insta_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_fullsize);
		Intent intent = getIntent();
		char type = intent.getCharExtra(PARAM_TYPE, ' ');
		app = (ImaPhotosApplication)getApplication();
		ImageView image = (ImageView) findViewById(R.id.imageView);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Defaults of -1 and "" stand for the ids that do not match the type; they are passed as
		// they are to getIndexOf and removeImage.
		int localId = -1;
		String fbId = "";
		String instaId = "";
		switch(type) {
		case 'l':
			localId = intent.getIntExtra(PARAM_LOCAL_ID, -1);
			image.setImageBitmap(CustomImageView.getFullSizeBitmap(localId, this));
			break;
		case 'f':

			fbId = intent.getStringExtra(PARAM_FB_ID);
			// Looks up the selected image's position using the Facebook id only, with -1 and ""
			// for the unused keys; the result is cast to SelectedImageFacebook to read its book
			// source URL.
			int index = app.getIndexOf(type, -1, fbId, "");
			String source = ((SelectedImageFacebook)app.getSelectedImage(index)).getBookSource();

			FacebookCoverImageView facebookCoverImageView = new FacebookCoverImageView(this);
			facebookCoverImageView.setImageView(image);
			// The photo is downloaded off the screen's thread, then shown (or the icon, if it fails)
			new AsyncTask<String, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(String... src) {
					try {
						Bitmap m = null;
						URL newurl = new URL(src[0]);
						InputStream in = newurl.openConnection().getInputStream();
						m = BitmapFactory.decodeStream(in);
						in.close();
						return m;
					} catch (Exception e) {
						// A failed download or decode is reported through AcDatos, and the null
						// result makes onPostExecute show the Facebook icon.
						AcDatos acDatos = new AcDatos();
						acDatos.sendError(e.toString());
						return null;
					}
				}

				@Override
				protected void onPostExecute(Bitmap m) {
					if (m != null) image.setImageBitmap(m);
					else image.setImageResource(R.drawable.facebook_icon);
				}
			}.execute(source);
			

			break;
		case 'i':
			
			instaId = intent.getStringExtra(PARAM_INSTA_ID);
			// getInstaIds holds Integers, so the string id is converted first; indexOf returns -1
			// for an id not in the list.
			int instaIndex = app.getInstaIds().indexOf(Integer.valueOf(instaId));
			try {
				// instaIndex must be a valid position in getInstaSources. A bad index lands in the
				// catch and shows the Instagram icon. The loader downloads off the screen's thread.
				ImageLoader.getInstance().loadImage(app.getInstaSources().get(instaIndex), new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String uri, View view, Bitmap bitm) {
						image.setImageBitmap(bitm);
					}
				});
			} catch (Exception e) {
				image.setImageResource(R.drawable.instagram_icon);
				AcDatos acDatos = new AcDatos();
				acDatos.sendError(e.toString());
			}
			break;
		}
		
		// The ids are set inside the switch, so they are copied into finals that the delete
		// listener can capture.
		final int localIdValue = localId;
		final String fbIdValue = fbId;
		final String instaIdValue = instaId;
		
		Button keepButton = (Button) findViewById(R.id.keep_button);
		keepButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {	
            	finish();
            }
        });
		
		Button deleteButton = (Button) findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {	
            	AlertDialog.Builder dialogBuild = new AlertDialog.Builder(AcFullSize.this);
    			dialogBuild.setTitle("imaPhotos");
    			dialogBuild.setMessage("La foto será eliminada. ¿Estás de acuerdo?");
    			dialogBuild.setPositiveButton("Si", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					// Removes the image from the application's selection; only the id matching
    					// the type carries a real value.
    					app.removeImage(type, localIdValue, fbIdValue, instaIdValue);
						dialog.cancel();
						finish();
    				}
    			});
    			dialogBuild.setNegativeButton("No", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.cancel();
    				}
    			});
    			AlertDialog dialog = dialogBuild.create();
    			dialog.show();
            }
        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.screen_5, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed without any action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
