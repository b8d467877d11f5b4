package com.garriria.server.imaphotos;

public class PhotoUploadProgressCallback implements ProgressHttpEntityWrapper.ProgressCallback {
	private UploadPhotosService service;
	private int id, n, of, tries;
	
    public PhotoUploadProgressCallback(UploadPhotosService s, int i, int n, int ni, int t) {
        id = i;
        this.n = n;
		of = ni;
		tries = t;
        
        service = s;
    }
    
    @Override
    public void progress(float percentComplete) {
		// Muestro en qué foto va
    	service.updateNotification(id, n, of, tries, percentComplete);
    }
}
