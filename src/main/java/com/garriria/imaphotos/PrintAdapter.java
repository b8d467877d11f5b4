/*
 * Lists the images selected for printing, one row each with thumbnail, copy count, plus and minus
 * buttons, size text, a crop box and a delete button. Every read and change goes through the
 * application's selected list, so the adapter keeps no list of its own. Plus adds a copy only
 * while the total copies across all images is below the order's photo count; minus stops at one.
 * Checking crop calls back into the hosting AcPhotoList, so the context must be that activity.
 */
package com.garriria.imaphotos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class PrintAdapter extends BaseAdapter {
	private String TAG = "PackAdapter";
	private ImaPhotosApplication app;
	private Context context;
	
	public PrintAdapter(Context c, ImaPhotosApplication a) {
		context = c;
		app = a;
		/*Configurar en 1 las copias de las fotos que no tienen ninguna*/
		for (SelectedImage si: app.getSelectedList()){
			// This makes each image count at least once in the total that continueAdd compares
			// with the order's limit; only images present at construction are touched.
			if (si.getNumCopies()==0){
				si.setNumCopies(1);
			}
		}
		
	}
	
	@Override
	public int getCount() {
		return app.getSelectedList().size();
	}

	public Object getItem(int position) {
		// Positions index the application's selected list directly.
		return app.getSelectedImage(position);
	}


	public long getItemId(int position) {
		return 0;
	}
	
	public SelectedImage getItemInfo(int position) {
		return app.getSelectedImage(position);
	}
	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.print_row, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.photo);
			holder.num = (TextView) convertView.findViewById(R.id.quantity_edit_text);
			holder.plus = (Button) convertView.findViewById(R.id.plus_button);
			holder.minus = (Button) convertView.findViewById(R.id.minus_button);
			holder.size = (TextView) convertView.findViewById(R.id.size_text_view);
			holder.crop = (CheckBox) convertView.findViewById(R.id.check_box);
			convertView.setTag(holder);
			ImageButton deleteBtn;
			deleteBtn = (ImageButton) convertView.findViewById(R.id.delete_button);
		    // The tag is the row position, rewritten on each bind, so the one listener set at
		    // inflation removes the image now shown.
		    deleteBtn.setTag(position);
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					app.removeImageAt(((Integer) v.getTag()));
					// Redrawing rebinds later rows, which shift up one place and get their new
					// positions in the tags.
					notifyDataSetChanged();
				}
			});
		}else{
			holder = (ViewHolder) convertView.getTag();
			ImageButton deleteBtn;
			deleteBtn = (ImageButton) convertView.findViewById(R.id.delete_button);
		    deleteBtn.setTag(position);
		}
		// row and item are final so the listeners set below capture this row's view and image;
		// they are replaced on every bind.
		final View row = convertView;
		final SelectedImage item = (SelectedImage) getItem(position);
		
		holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		holder.image.setImageBitmap(item.getThumb());
		holder.num.setText(String.valueOf(item.getNumCopies()));
		holder.plus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: with limit 10 and copies 3, 4 and 2 summing to 9, one more is allowed;
				// at 10 the dialog shows instead.
				if (continueAdd()){
					item.setNumCopies(item.getNumCopies()+1);
					TextView et = (TextView) row.findViewById(R.id.quantity_edit_text); 
					et.setText(String.valueOf(item.getNumCopies()));
				} else {
		             AlertDialog.Builder builder = new AlertDialog.Builder(context);
		             builder.setTitle(R.string.imaPhotos);
		             builder.setPositiveButton(R.string.main_OK, new DialogInterface.OnClickListener(){
		            	 @Override
		            	 public void onClick(DialogInterface dialog, int which) {			    		
		            		 dialog.cancel();
		            	 }
		            });
		            builder.setMessage("Alcanzaste la cantidad de fotos permitidas (máximo " + String.valueOf(app.getPedido().getCantFotos()) + "). No puedes crear más copias.");
		            AlertDialog alert = builder.create();  
		            alert.show();
				}
			}
		});
		holder.minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Minus never goes below one copy, so each image stays counted.
				if (item.getNumCopies()>1){
					item.setNumCopies(item.getNumCopies()-1);
					TextView et = (TextView) row.findViewById(R.id.quantity_edit_text); 
					et.setText(String.valueOf(item.getNumCopies()));
				}
			}
		});
		
		// Size text is set only when a size has been chosen; otherwise the row keeps its earlier
		// text.
		PhotoSize ps = app.getPhotoSize();
		if (ps != null) {
			holder.size.setText(ps.getDesc());
		}
		
		// The old listener is dropped first, so binding this row's state changes no other item.
		holder.crop.setOnCheckedChangeListener(null);
		holder.crop.setChecked(item.getCrop());
		holder.crop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.setCrop(isChecked);
				// Only checking, not unchecking, opens the crop dialog, and the cast needs the
				// context to be an AcPhotoList.
				if (isChecked && context != null){
					((AcPhotoList) context).callbackCropDialog();
				}
			}			
		});
		
		return convertView;
	}
	
	/**
	 * Sums copies over every selected image and compares with the order's photo count, so true
	 * means at least one more copy fits.
	 */
	private boolean continueAdd() {
		int sumCopies = 0;
		int numMax = app.getPedido().getCantFotos();
		
		for (SelectedImage si: app.getSelectedList()){
			sumCopies = sumCopies + si.getNumCopies();
		}
		return (sumCopies < numMax); 
	}

	static class  ViewHolder{
		ImageView image;
		TextView num; 
		Button plus;
		Button minus;
		TextView size;
		CheckBox crop;
	}
	
}
