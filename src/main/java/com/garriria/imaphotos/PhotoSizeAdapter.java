/*
 * Lists photo sizes in the pack row layout, showing each size's description and its height by
 * width, with a button that stores the chosen size in the application and opens folder choice. The
 * button's tag holds the row position and is rewritten on every bind, so the listener set once at
 * inflation reads the size for the row now shown.
 */
package com.garriria.imaphotos;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class PhotoSizeAdapter extends BaseAdapter {
	private String TAG = "PhotoSizeAdapter";
	private Context context; 
	private List<PhotoSize> psList;
	private ImaPhotosApplication app;
	
	public PhotoSizeAdapter(List<PhotoSize> ls, Context c, ImaPhotosApplication a) {
		context = c;
		app = a;
		psList = ls;
	}
	
	@Override
	public int getCount() {
		return psList.size();
	}

	public Object getItem(int position) {
		return psList.get(position);
	}


	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	public PhotoSize getItemInfo(int position) {
		return psList.get(position);
	}
	
	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		final PhotoSize item = (PhotoSize) getItem(position);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.pack_row, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name_text_view);
			holder.desc = (TextView) convertView.findViewById(R.id.desc_text_view);
			convertView.setTag(holder);
			Button packSelectedBtn = (Button) convertView.findViewById(R.id.button);
			packSelectedBtn.setTag(position);
			
			packSelectedBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					app.setPhotoSize((PhotoSize) getItem((Integer) v.getTag()));
					
					Intent intent = new Intent(context, AcDirs.class);
					context.startActivity(intent);	
					
				}
			});
		}else{
			holder = (ViewHolder) convertView.getTag();
			// The button is looked up on each bind because the holder does not keep it.
			Button packSelectedBtn = (Button) convertView.findViewById(R.id.button);
			packSelectedBtn.setTag(position);
		}
		
		holder.name.setText(item.getDesc());
		
		String altura, ancho;
		// A whole number drops its fraction, e.g. height 10.0 gives 10 while 10.5 stays 10.5;
		// height comes first, so 10.0 by 15.0 shows 10x15.
		if (item.getHeight() == Math.floor(item.getHeight())){
			altura = "" + (Math.round(  item.getHeight()  ));
		}else{
			altura = "" + item.getHeight();
		}
		if (item.getWidth() == Math.floor(item.getWidth())){
			ancho = "" + (Math.round(  item.getWidth()  ));
		}else{
			ancho = "" + item.getWidth();
		}
		holder.desc.setText(altura + "x" + ancho);

		return convertView;
	}
	
	static class  ViewHolder{
		TextView name;
		TextView desc;
		TextView price;
	}
	
}
