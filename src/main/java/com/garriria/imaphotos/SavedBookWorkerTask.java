/*
 * Builds a book's page sequence on a background thread from a list of selected images, then
 * refreshes the book and handles dialogs on the UI thread. doInBackground adds a front cover, a
 * filler page and a grid, then one page per Facebook or local image, then a logo page, a filler
 * page and a back cover. It ends by going back to page 0 and attaching the touch listener. An
 * OutOfMemoryError drops the book reference, sets a flag and sends the error text through AcDatos,
 * and onPostExecute then shows a memory alert. setProgDialog and setAlertDialog must be called
 * before the task finishes, because only onPostExecute reads them.
 */
package com.garriria.imaphotos;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.List;

class SavedBookWorkerTask extends AsyncTask<List<SelectedImage>, Void, Void> {

	private String TAG = "BookWorkerTask";
	private Book book;
	/**
	 * Set to true only in the catch block; onPostExecute shows the alert only when it is true.
	 */
	private boolean flagOutOfMem;
	private ProgressDialog progD;
	/**
	 * True once the progress dialog has been cancelled, or when the caller passes true, so cancel
	 * runs at most once.
	 */
	private boolean flagProgDF;
	private AlertDialog alertD;
	private AlertDialog.Builder builderAlertD;

	public SavedBookWorkerTask (Book bk, RelativeLayout rl){
		book = bk;
	 }

	@Override
	protected Void doInBackground(List<SelectedImage>... param) {
		
		int topFiller=Color.WHITE;
		int bottomFiller=Color.BLACK;
		
		Bitmap bitmap=null;
		Uri uri =null;

		// Only the first list argument is used; any further lists passed to execute are ignored.
		List<SelectedImage> imageList = param[0];
		
		try{
			
			book.setSelectedList(imageList);

			book.addCover(Color.WHITE, R.drawable.lino);
			
			book.addEmptyPage(bottomFiller);
			book.addGrid(Color.WHITE, 3, 3, 2);
			
			for(int i=0; i<imageList.size(); i++){
				Log.v(TAG, "page: "+ (i+1));
				// The type char comes from each subclass constructor; a type other than 'i', 'f'
				// or 'l' matches no case and adds no page.
				switch(imageList.get(i).getType()){
				case 'i':
					// Instagram images get no page
					break;
				case 'f':
					if(!flagOutOfMem){
						// The cast holds because only SelectedImageFacebook sets type 'f'; its
						// book-source string is the page source.
						String fbPageStr = ((SelectedImageFacebook) imageList.get(i)).getBookSource();
						book.addPage(topFiller,fbPageStr);
						break;
					}
					book.addPage(topFiller, bitmap);

					break;
				case 'l':
					if(!flagOutOfMem){
					int id = ((SelectedImageLocal) imageList.get(i)).getId();
					uri =  Uri.withAppendedPath(
					        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					        id + "");
					book.addPage(topFiller, uri);
					break;
					}
					book.addPage(topFiller, bitmap);
					break;
				}
				
			}
			book.addLogoPage(topFiller, R.drawable.logo_negro);
			book.addEmptyPage(bottomFiller);
			
			book.addCover(Color.WHITE, R.drawable.lino);
			
			// Runs after every page is added, so the book opens on its first page.
			book.setCurrentPage(0);
			book.setOnTouchListener(Book.otl);
			flagOutOfMem=false;
		}catch(OutOfMemoryError e){
			
			// A null book makes onPostExecute skip the visibility refresh.
			book=null;
			flagOutOfMem=true;
			AcDatos gSender = new AcDatos();
			gSender.sendError(e.toString());
		}
		return null;
	}
	@Override
	protected void onPostExecute(Void result){

			if(book != null){
			  // Setting GONE and then VISIBLE puts the view through a visibility change after its
			  // pages were built in the background.
			  book.setVisibility(View.GONE);
			  book.setVisibility(View.VISIBLE);
			 }
			
			if(progD!=null && !flagProgDF){
				flagProgDF=true;
				progD.cancel();
			}
			// The builder must have come from setAlertDialog together with a non-null dialog, or
			// this branch is skipped.
			if(alertD !=null && flagOutOfMem){
				builderAlertD.setTitle("Memoria llena");
				builderAlertD.setMessage("Por favor libere recursos y reintente más tarde.");
				alertD = builderAlertD.create();
				alertD.show();
			}
		}
	
	public void setProgDialog(ProgressDialog  pd, boolean f){
		progD=pd;
		flagProgDF=f;
	}
	
	public void setAlertDialog(AlertDialog ad, AlertDialog.Builder bad){
		alertD=ad;
		builderAlertD=bad;
	}
}
