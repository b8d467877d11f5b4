package com.garriria.imaphotos;

/**
 * PrintAdapter reaches this through a cast to AcPhotoList, so its context must be that activity.
 */
public interface PhotoListInterface {
	public void callbackCropDialog(); //creo esto porque es la manera que puedo enviarle un evento del adapter al acPhotoList. 
	//yo invoco_lo desde el adapter (PrintAdapter) y es implementada por el Actividad que muestra la lista de fotos 
	//(acPhotoListt) que implemente esta interfaz
	//luego invoco dicho medoto dentro de la implementacion en acPhotoList.
}
