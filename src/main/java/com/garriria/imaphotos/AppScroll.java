package com.garriria.imaphotos;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Tira horizontal con las miniaturas de las fotos elegidas, en el orden de la selección. Tocar
 * una miniatura abre AcFullSize con esa foto.
 */
public class AppScroll extends SelectedScrollBar {

	private ImaPhotosApplication app;
	private LinearLayout inflateLayout;
	private SelectedScrollLayout scrollLayout;

	public AppScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		scrollLayout = new SelectedScrollLayout(context);
		scrollLayout.setId(R.id.scrollLinearLayout);
		scrollLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(scrollLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setApplication(ImaPhotosApplication app) {
		this.app = app;
	}

	public void setInflateLayout(LinearLayout layout) {
		this.inflateLayout = layout;
	}

	/**
	 * Rearma la tira con toda la selección de la aplicación.
	 */
	public void loadSelected() {
		clearAllViews();
		for (int i = 0; i < app.countSelected(); i++) {
			addItem(i);
		}
	}

	/**
	 * Agrega al final la miniatura de la foto que está en la posición i de la selección.
	 */
	public void addItem(int i) {
		final SelectedImage image = app.getSelectedImage(i);
		int height = app.appScrollHeight > 0 ? app.appScrollHeight : inflateLayout.getHeight();
		ImageView view = new ImageView(getContext());
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		view.setPadding(2, 2, 2, 2);
		view.setImageBitmap(image.getThumb());
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), AcFullSize.class);
				intent.putExtra(AcFullSize.PARAM_TYPE, image.getType());
				switch (image.getType()) {
				case 'l':
					intent.putExtra(AcFullSize.PARAM_LOCAL_ID, ((SelectedImageLocal) image).getId().intValue());
					break;
				case 'f':
					intent.putExtra(AcFullSize.PARAM_FB_ID, ((SelectedImageFacebook) image).getId());
					break;
				case 'i':
					intent.putExtra(AcFullSize.PARAM_INSTA_ID, ((SelectedImageInstagram) image).getId());
					break;
				}
				getContext().startActivity(intent);
			}
		});
		scrollLayout.addView(view, new LinearLayout.LayoutParams(height * 4 / 3, height));
	}

	/**
	 * Saca la miniatura de la posición i; una posición fuera de la tira no cambia nada.
	 */
	public void removeItem(int i) {
		if (i >= 0 && i < scrollLayout.getChildCount()) {
			scrollLayout.removeViewAt(i);
		}
	}

	public void clearAllViews() {
		scrollLayout.removeAllViews();
	}
}
