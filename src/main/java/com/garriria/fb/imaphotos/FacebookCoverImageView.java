/*
 * Pairs a cover ImageView with a weak reference to the cover-loading task last attached to it, so
 * the adapter can find that task and cancel or keep it when the row is bound again; the Context
 * argument is not stored.
 */
package com.garriria.fb.imaphotos;

import android.content.Context;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class FacebookCoverImageView{

	public ImageView view = null;
	public WeakReference<FacebookCoverPhotoWorkerTask> taskRef = null;
	
	public FacebookCoverImageView(Context c){
	}
	
	/**
	 * Devuelve el view
	 * @return ImageView
	 */
	public ImageView getImageView() {
		
		return view;
	}

	/**
	 * Asigna el view
	 * @param ImageView v
	 */
	public void setImageView(ImageView v) {
		
		this.view = v;
	}
	
	/**
	 * Returns null when no reference has been set yet or when the referenced task has already been
	 * garbage-collected.
	 */
	public FacebookCoverPhotoWorkerTask getFbCoverWorkerTask(){
		
		FacebookCoverPhotoWorkerTask task = null;
		
		if(taskRef != null) task = taskRef.get();
		
		return task;
	}
	
	public void setFbCoverWorkerTask(WeakReference<FacebookCoverPhotoWorkerTask> ref){
		
		taskRef = ref;
	}
}
