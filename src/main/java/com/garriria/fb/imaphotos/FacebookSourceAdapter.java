/*
 * Builds the album list rows. Each row shows the album name, a count ending in "foto" or "fotos",
 * and a cover loaded asynchronously through FacebookCoverPhotoWorkerTask with the shared cache.
 * Rows are recycled through a ViewHolder kept in the row tag. Its FacebookCoverImageView carries
 * the last cover task across rebinds, so a load for another album is cancelled and a load for the
 * same cover keeps running. Albums without a cover source show the Facebook icon.
 */
package com.garriria.fb.imaphotos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garriria.imaphotos.AlbumInfo;
import com.garriria.imaphotos.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Adapter para la lista de albúmes
 */
public class FacebookSourceAdapter extends BaseAdapter{

	private Context context;
	private List<AlbumInfo> albumsInfo;
	private FacebookBitmapCache cache;

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param albumsInfo
	 * @param cache
	 */
	public FacebookSourceAdapter(Context context, List<AlbumInfo> albumsInfo, FacebookBitmapCache cache) {

		this.context = context;
		this.albumsInfo = albumsInfo;
		this.cache = cache;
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

		// Every position reports the same id, 0, so ids cannot tell rows apart.
		return 0;
	}

	/**
	 * Devuelve la info del albúm de la posición dada. 
	 * 
	 * @param position
	 * @return AlbumInfo 
	 */
	public AlbumInfo getItemAlbumInfo(int position) {

		return albumsInfo.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		ViewHolder holder;
		
		if(row == null){

			LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = mInflater.inflate(R.layout.source_row, parent, false);
			
			holder = new ViewHolder();
			holder.name = (TextView) row.findViewById(R.id.name);
			// The wrapper lives in the holder and so survives row reuse, which lets
			// cancelPotentialWork see the task started by the previous bind.
			holder.fcView = new FacebookCoverImageView(context);
			holder.fcView.setImageView((ImageView) row.findViewById(R.id.cover_photo));
			// The scale type is set only when the row is first inflated; reused rows keep it.
			holder.fcView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.count = (TextView) row.findViewById(R.id.count);
			
			row.setTag(holder);
			
		}else{
			
			holder = (ViewHolder)row.getTag();
		}

		AlbumInfo a = albumsInfo.get(position);
		holder.name.setText(a.getName());
		
		// For example, a count of 1 gives "1 foto", while 0 or 5 give "0 fotos" or "5 fotos".
		String count = String.valueOf(a.getCount())+((a.getCount()==1)? " foto": " fotos");
		
		holder.count.setText(count);
		
		// A reused row still loading another album's cover has that load cancelled.
		FacebookCoverPhotoWorkerTask.cancelPotentialWork(a.getFbCoverThumbSource(), holder.fcView);
		
		// A negative count clears the count text and gives the row a new wrapper with no task
		// attached.
		if(a.getCount() < 0){
			
			holder.fcView = new FacebookCoverImageView(context);
			holder.fcView.setImageView((ImageView) row.findViewById(R.id.cover_photo));
			holder.count.setText("");
		}
		
		// loadPhoto checks the attached task again, so a task already loading this same source is
		// kept and no duplicate is started.
		if(a.getFbCoverThumbSource() != null && !a.getFbCoverThumbSource().equals("")){
			
			loadPhoto(a.getFbCoverThumbSource(), holder.fcView);
				
		}else{
			
			holder.fcView.getImageView().setImageResource(R.drawable.facebook_icon);
		}
		
		return row;
	}
	
	private void loadPhoto(String source, FacebookCoverImageView imageView){
		
		if(FacebookCoverPhotoWorkerTask.cancelPotentialWork(source, imageView)){
			
			FacebookCoverPhotoWorkerTask task = new FacebookCoverPhotoWorkerTask( imageView, source, cache);
			// The task and the wrapper refer to each other only weakly, so neither keeps the other
			// alive.
			imageView.setFbCoverWorkerTask(new WeakReference<FacebookCoverPhotoWorkerTask>( task));
			
			task.execute();
		}
	}
	
	static class ViewHolder{
    	FacebookCoverImageView fcView;
        TextView name;
        TextView count;
    }  	
}
