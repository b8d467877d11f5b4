/*
 * Copies the images a user selected into an album folder, naming each file after the image's order
 * number, on a background thread. Facebook and Instagram images ('f', 'i') are downloaded, decoded
 * and re-encoded as JPEG at quality 100. Local gallery images ('l') are copied byte for byte from
 * the MediaStore, and their EXIF orientation is stored on the image. Files already present are
 * left untouched. The first caught failure is sent to AcDatos.sendError and stops the batch, and
 * onPostExecute tells AlbumLocalCopyService either to complete the copy or to show an error
 * dialog.
 */
package com.garriria.server.imaphotos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.garriria.imaphotos.AcDatos;
import com.garriria.imaphotos.ImaPhotosApplication;
import com.garriria.imaphotos.SelectedImage;
import com.garriria.imaphotos.SelectedImageFacebook;
import com.garriria.imaphotos.SelectedImageInstagram;
import com.garriria.imaphotos.SelectedImageLocal;
import com.garriria.mp.imaphotos.MyMediaScannerConnectionClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class LocalCopyWorkerTask extends AsyncTask<List<SelectedImage>, Void, Void> {
	private String TAG = "LocalCopyWorkerTask";
	private AlbumLocalCopyService service;
	private ImaPhotosApplication app;
	
	/**
	 * Read by onPostExecute. An existing file sets it true, and a copy sets it false first and
	 * true once written. A caught failure returns with it still false. An empty list keeps the
	 * default false, so the error dialog is shown.
	 */
	private boolean success;
	private boolean flagOutOfMem = false;
	
	private File albumDir;
	
	public LocalCopyWorkerTask(File dir, AlbumLocalCopyService s){
		albumDir = dir;
		service = s;
		// The service's Application must be an ImaPhotosApplication, or this cast throws
		// ClassCastException; it supplies the Instagram id and source lists.
		app = (ImaPhotosApplication) s.getApplication();
	}
	
	@Override
	protected Void doInBackground(List<SelectedImage>... selImgsList) {
		//se crean los archivos de las imagenes
		for (List<SelectedImage> selImgs : selImgsList){
			for (SelectedImage img : selImgs){
				Log.v(TAG, "image: "+img.getOrden());
				
				// The order number names the file, e.g. order 3 gives "3.jpg" in albumDir. Two
				// images with the same order would share one file, and the second would count as
				// already copied.
				File file = new File(albumDir, img.getOrden() + ".jpg");
				if(file.exists() == true){
					success = true; //supongo que el achivo ya existe guardado correctamente
				} else {
					//actualizar las imagenes con el nombre del archivo
					img.setName(file.getName());
					
					// A type other than 'i', 'f' or 'l' matches no case: the name is set, but no
					// file is written and success keeps its previous value.
					switch(img.getType()){
					case 'i':
					// Facebook uses the URL from getMaxSource. Instagram looks up the id in the
					// app's id list and takes the source at the same index, so the two lists must
					// stay parallel.
					case 'f':
						// Instagram: la dirección en resolución estándar, la que AcFullSize muestra para ese id
						String urlString = (img.getType() == 'f') ? ((SelectedImageFacebook) img).getMaxSource()
								: app.getInstaSources().get(app.getInstaIds().indexOf(Integer.valueOf(((SelectedImageInstagram) img).getId())));
						
						success = false;
						try {
							URL url = new URL(urlString);
							InputStream in = url.openConnection().getInputStream();
							// Decoding holds the whole image as a Bitmap in memory, which is why
							// OutOfMemoryError is caught below. A stream that is not an image
							// decodes to null and is turned into an IOException.
							Bitmap bitmap = BitmapFactory.decodeStream(in, null, null);
							in.close();
							if (bitmap == null) throw new IOException("No es una imagen: " + urlString);
							
							FileOutputStream out;
							out = new FileOutputStream(file);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

			    			out.flush();
			    			out.close();
			    			
			    			success = true;
			    			
			    			MyMediaScannerConnectionClient client = new MyMediaScannerConnectionClient(service.getApplicationContext(), file, "image/jpeg");	    			
						} catch (MalformedURLException e) {
							Log.v(TAG, e.toString());
						    AcDatos ac = new AcDatos();
						    ac.sendError(e.toString());
						    return null;
						} catch (FileNotFoundException e) {
			    			Log.v(TAG, e.toString());
							AcDatos ac = new AcDatos();
							ac.sendError(e.toString());
			    			return null;
						} catch (IOException e) {
			    			Log.v(TAG, e.toString());
			    			// Drops any partly written file so that a later run's exists check
			    			// does not accept it as saved.
			    			file.delete();
							AcDatos ac = new AcDatos();
							ac.sendError(e.toString());
			    			return null;
						} catch (OutOfMemoryError e){
			    			flagOutOfMem = true;
			    			file.delete();
							AcDatos ac = new AcDatos();
							ac.sendError(e.toString());
			    			return null;
						}
						if(success == false){
							Log.v(TAG, "Error guardando imagen");
						}
						break;
					case 'l':
						SelectedImageLocal selImg = ((SelectedImageLocal)img);
						
						int imageId = selImg.getId();
						Uri imgUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId + "");
						
						success = false;
						InputStream in = null;
						OutputStream out = null;
						try 
						{
							Log.v(TAG, imgUri.getPath());
						    in = service.getContentResolver().openInputStream(imgUri);
						    out = new FileOutputStream(file);

						    byte[] buf = new byte[1024];
						    int len;
						    // read returns -1 at end of stream, which ends the loop; only len
						    // bytes of each chunk of up to 1024 bytes are written.
						    while((len=in.read(buf))>0)
						    {
						        out.write(buf,0,len);
						    }
						    in.close();
						    out.close();
						    
						    success = true;

						    MyMediaScannerConnectionClient client = new MyMediaScannerConnectionClient(service.getApplicationContext(), file, "image/jpeg");
						    
							//Obtengo la orientación y guardo el dato para mostrar la miniatura
							if(file.exists() == true){ // Primero me fijo si existe el archivo
								ExifInterface exif = new ExifInterface(file.getAbsolutePath());
								// The tag is read from the copy; when it is missing, -1 comes back
								// and falls to the default, giving 0.
								int orientationExif = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
								switch(orientationExif) {
				            		case ExifInterface.ORIENTATION_ROTATE_90:
				            			selImg.setOrientation(90);
				            			break;
				            		case ExifInterface.ORIENTATION_ROTATE_180:
				            			selImg.setOrientation(180);
				            			break;
				            		case ExifInterface.ORIENTATION_ROTATE_270:
				            			selImg.setOrientation(270);
				            			break;
				            		default: // orientación normal, indefinida o sin dato
				            			selImg.setOrientation(0);
		            					break;
								}
							}

						    
						} catch(FileNotFoundException ex) {
			    			Log.v(TAG, ex.toString());
			    			try { if (in != null) in.close(); } catch (IOException ce) {}
							AcDatos ac = new AcDatos();
							ac.sendError(ex.toString());
			    			return null;
			    			
						}catch (IOException e) {
			    			Log.v(TAG, e.toString());
			    			// Both streams are closed before the delete, so the partial copy can
			    			// be removed and will not pass the exists check next time.
			    			try { if (in != null) in.close(); if (out != null) out.close(); } catch (IOException ce) {}
			    			file.delete();
							AcDatos ac = new AcDatos();
							ac.sendError(e.toString());
			    			return null;
						}
						if(success == false){
							Log.v(TAG, "Error guardando imagen");
						}
						break;
					}
				}
			}
		}
	    return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if(success)
			service.completedCopy();
		else
        	service.showErrorDialog("Error al guardar las imágenes.\n No se pudieron grabar todas.");
	}
}
