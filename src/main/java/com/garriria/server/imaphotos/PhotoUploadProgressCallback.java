/*
 * Adapts upload progress to UploadPhotosService: each percentage reported by
 * ProgressHttpEntityWrapper is passed to updateNotification together with the four ints fixed at
 * construction.
 */
package com.garriria.server.imaphotos;

public class PhotoUploadProgressCallback implements ProgressHttpEntityWrapper.ProgressCallback {
	private UploadPhotosService service;
	private int id, n, of, tries;
	
    public PhotoUploadProgressCallback(UploadPhotosService service, int id, int n, int of, int tries) {
        this.id = id;
        this.n = n;
		this.of = of;
		this.tries = tries;
        
        this.service = service;
    }
    
    @Override
    public void progress(float percentComplete) {
		// Muestro en qué foto va
    	service.updateNotification(id, n, of, tries, percentComplete);
    }
}
