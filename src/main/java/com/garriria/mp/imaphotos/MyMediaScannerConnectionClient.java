package com.garriria.mp.imaphotos;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
  * Class for scanning a downloaded file so it gets shown in the gallery
  */
 
public final class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
     
	private String TAG = "MyMediaScannerConnectionClient"; 
	
    private MediaScannerConnection mSConn;
    private String filename;
    private String mimetype;
     
    /**
     * Constructor
     * 
     * @param ctx The Context
     * @param file The File that needs to be scanned
     * @param mime The mime type of that file
     */
    public MyMediaScannerConnectionClient(Context ctx, File file, String mime) {
        filename = file.getAbsolutePath();
        mimetype = mime;
        // Connecting starts the cycle: onMediaScannerConnected scans the file, then
        // onScanCompleted disconnects.
        mSConn = new MediaScannerConnection(ctx, this);
        mSConn.connect();
        Log.v(TAG, "create");
    }
     
    @Override
    public void onMediaScannerConnected() {
        // A null mimetype lets the scanner infer the type from the file extension.
        mSConn.scanFile(filename, mimetype);
        Log.v(TAG, "connected");
    }
     
    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Each instance scans exactly one path, so it disconnects after the first completion.
        mSConn.disconnect();
        Log.v(TAG, "scan completed");
    }
}
