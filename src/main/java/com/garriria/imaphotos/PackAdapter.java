/*
 * Lists packs as rows with a name, description and price, plus a button that writes the chosen
 * pack into the application's current order and opens the next screen. The button keeps its row
 * position in its tag, rewritten on every bind, so the single listener set at inflation reads the
 * pack for the row now shown. Packs with copies go straight to folder choice with a photo size
 * built from the pack; packs with zero copies go to size choice.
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

public class PackAdapter extends BaseAdapter {
	private String TAG = "PrintAdapter";
	private Context context; 
	private List<Pack> packList;
	private ImaPhotosApplication app;
	
	public PackAdapter(List<Pack> ls, Context c, ImaPhotosApplication a) {
		context = c;
		app = a;
		packList = ls;
	}
	
	@Override
	public int getCount() {
		return packList.size();
	}

	public Object getItem(int position) {
		return packList.get(position);
	}


	/**
	 * Every row reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}
	
	public Pack getItemInfo(int position) {
		return packList.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		Pack item = (Pack) getItem(position);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.pack_row, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name_text_view);
			holder.desc = (TextView) convertView.findViewById(R.id.desc_text_view);
			holder.price = (TextView) convertView.findViewById(R.id.price_text_view);
			holder.packSelectedBtn = (Button) convertView.findViewById(R.id.button);
			holder.packSelectedBtn.setTag(position);
			
			holder.packSelectedBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int position = (Integer) v.getTag(); 
					Pack item = (Pack) getItem(position);
					Intent intent;
					
					// A pack with copies sets product, photo count and minimum, and a PhotoSize
					// built with 0 that carries only the pack's size text.
					if (item.getNumCopies() != 0){
						app.getPedido().setProducto(item.getId());
						app.getPedido().setCantFotos(item.getNumCopies());
                        app.getPedido().setCantFotosMinima(item.getNumCMin());
						PhotoSize ps = new PhotoSize(0);
						ps.setDesc(item.getDescPS());
						app.setPhotoSize(ps);
						app.getPedido().setPaquete(item.getId());
						intent = new Intent(context, AcDirs.class);
					} else {
						// Zero copies sets the photo limit to 100, which PrintAdapter uses as the
						// maximum total copies; the product is not set here.
						app.getPedido().setCantFotos(100);
						// AcDatos le pone el precio de este pack
						app.getPedido().setPaquete(item.getId());
						intent = new Intent(context, AcPhotoSize.class);
						
					}
					context.startActivity(intent);	
				}
			});
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
			holder.packSelectedBtn.setTag(position);
		}
		
		
		holder.name.setText(item.getName());
		// Type v shows the free description and no price; type f shows copies plus size text and
		// the price rounded half up, e.g. 1499.6 shows as "$ 1500". Any other type keeps the
		// recycled row's description and price.
		if (item.getType() == 'v'){
			holder.desc.setText(item.getDesc());
			holder.price.setText("");
		}else if (item.getType() == 'f'){
			holder.desc.setText(item.getNumCopies()+" copias " + item.getDescPS());
			holder.price.setText("$ " + String.format("%.0f", item.getPrice()));
		}
		return convertView;
	}
	
	static class  ViewHolder{
		Button packSelectedBtn;
		TextView name;
		TextView desc;
		TextView price;
	}
	
}
