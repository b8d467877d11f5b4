/*
 * Supplies album rows to a list view: each row shows an album name and, for ordinary albums, a
 * photo count and a cover thumbnail read from the device media store and rotated to match the
 * stored orientation. Two fixed service names instead get a drawable icon and an empty count. Rows
 * are recycled through a ViewHolder kept in the view's tag, so getView must set every field again
 * on each bind. The list given to the constructor is read directly by every accessor.
 */
package com.garriria.imaphotos;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class LocalSourceAdapter extends BaseAdapter{
	private String TAG = "LocalSourceAdapter";
	private Context context; 
	/**
	 * Backing list indexed by list position; getCount, getItem, getItemAlbumInfo and getView all
	 * read this same list.
	 */
	private List<AlbumInfo> albumsInfo;

	public LocalSourceAdapter(Context c, List<AlbumInfo> ls) {
		context = c;
		albumsInfo = ls;
	}
	
	@Override
	public int getCount() {
		return albumsInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return albumsInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	/**
	 * Returns the same element as getItem, but typed, so callers need no cast.
	 */
	public AlbumInfo getItemAlbumInfo(int position) {
		return albumsInfo.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its child views looked up once; a recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.source_row, parent, false);

			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.image = (ImageView) convertView.findViewById(R.id.cover_photo);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AlbumInfo item = albumsInfo.get(position);
		holder.name.setText(item.getName());
		// A null name matches none of the three branches, so a recycled row keeps the count and
		// image it showed before.
		if (item.getName() != null && !item.getName().equals("FACEBOOK") && !item.getName().equals("INSTAGRAM")){ 
		
			// Example: a count of 1 gives "1 foto" and 3 gives "3 fotos"; 0 also takes the plural.
			String photoStr = String.valueOf(item.getCount());
			if (item.getCount()==1)
				photoStr = photoStr + " foto";
			else
				photoStr = photoStr + " fotos";
			holder.count.setText(photoStr);
			
		
			/*rotar imagen*/
			Uri uriImagen = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + item.getLocalCoverId()); 
			Bitmap bMap;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 stores two bytes per pixel with no alpha, half of the default ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			

			Cursor cursor = null;
			try{
				String[] projection =null;
				Matrix matrix = new Matrix();
				
				// Only the orientation column is requested, so column 0 of the cursor is that
				// value.
				projection = new String[] {MediaStore.Images.ImageColumns.ORIENTATION};
				bMap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), item.getLocalCoverId(), MediaStore.Images.Thumbnails.MINI_KIND, options);			  
				cursor = context.getContentResolver().query(uriImagen, projection, null, null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME); 

				cursor.moveToFirst();
				String orientacao = cursor.getString(0);
				Log.v(TAG, orientacao);
				// Only the exact strings 90, 180 and 270 rotate; any other value, such as 0, keeps
				// the thumbnail as loaded. For 90 and 270 the new bitmap swaps its sides, e.g.
				// 96x72 becomes 72x96.
				if (orientacao.equals("90")){
					matrix.postRotate(90);
					bMap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);  
				}
				if (orientacao.equals("180")){
					matrix.postRotate(180);
					bMap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);  
				}
				if (orientacao.equals("270")){
					matrix.postRotate(270);
					bMap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);  
				}
				cursor.close();
			}catch (Exception e){
				// Any failure, such as an empty cursor or a null orientation, closes the cursor,
				// falls back to the unrotated thumbnail and passes the exception text to
				// AcDatos.sendError.
				if(cursor!=null)
					cursor.close();
				Log.v(TAG, e.toString());
				// bMap may not have been assigned before the failure, so the thumbnail is fetched
				// anew here.
				bMap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), item.getLocalCoverId(), MediaStore.Images.Thumbnails.MINI_KIND, options);
				AcDatos ac = new AcDatos();
				ac.sendError(e.toString());
			}
			// CENTER_CROP scales the cover to fill the view on both axes and trims the overflow,
			// keeping its aspect ratio.
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			/*fin rotar imagen*/

			if (bMap != null){
				// Reached only with a decoded thumbnail; a null one clears the view's image, which
				// may be another album's cover in a reused row.
				holder.image.setImageBitmap(bMap);
			}else{
				holder.image.setImageDrawable(null);
			}
		}else if (item.getName() != null && item.getName().equals("FACEBOOK")){
			// The service rows clear the count so a reused row does not keep a previous album's
			// photo total.
			holder.count.setText("");
			holder.image.setImageResource(R.drawable.facebook_icon);
		}else if (item.getName() != null && item.getName().equals("INSTAGRAM")){
			holder.count.setText("");
			holder.image.setImageResource(R.drawable.instagram_icon);
		}
		return convertView;
	}

	
	/**
	 * Holds a row's child views so rebinding a recycled row needs no findViewById calls.
	 */
	static class  ViewHolder{
		TextView name;
		ImageView image;
		TextView count;
	}
}
