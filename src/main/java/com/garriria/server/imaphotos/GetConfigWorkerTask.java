/*
 * Fetches the server configuration on a background thread and records in the shared application
 * object whether the server is on and when the answer arrived. doInBackground does the HTTP GET,
 * parses the body as a JSON object and reads its "estado" flag; errors are logged and their text
 * goes to AcDatos.sendError. Once doInBackground returns, onPostExecute calls callbackGetConfig
 * whatever the outcome, so the context given to the constructor must implement GetConfigInterface.
 */
package com.garriria.server.imaphotos;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garriria.imaphotos.AcDatos;
import com.garriria.imaphotos.ImaPhotosApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings("ALL")
public class GetConfigWorkerTask extends AsyncTask<String, Void, Void> {

    private Context context;
    private ImaPhotosApplication app;
    String TAG = "GetConfigWorkerTask";

    public GetConfigWorkerTask(Context c, ImaPhotosApplication a){
        context = c;
        app = a;
    }

    @Override
    protected Void doInBackground(String... strings){
        HttpParams httpParameters = new BasicHttpParams();
        // Both the connect timeout and the socket read timeout are 30000 ms, so each phase gives
        // up after 30 seconds.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpGet httpget = new HttpGet("http://backend.example/api/configAPI/getconfigs");
        httpget.addHeader("accept", "application/json");
        httpget.addHeader("content-type", "application/json");
        Log.v(TAG, "httpget " + httpget.toString());
        HttpResponse httpresponse;
        try {
            httpresponse = httpclient.execute(httpget);
            Log.v(TAG, "httpresponse " + httpresponse.toString());
            if (httpresponse != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpresponse.getEntity().getContent(), "UTF-8"));
                // Only the first line of the body is read, so the JSON must arrive on one line. An
                // empty body yields null, which becomes "" and makes the JSONObject constructor
                // throw JSONException.
                String jsonString = reader.readLine();
                reader.close();
                JSONTokener tokener = new JSONTokener(jsonString == null ? "" : jsonString);
                JSONObject finalResult = new JSONObject(tokener);
                if(app != null && finalResult != null){
                    // Stored in hundredths of a second; for example, 123456 ms becomes 12345 after
                    // the integer division.
                    app.setLastConfigReq(System.currentTimeMillis()/10);
                    try {
                        app.setServerOn(finalResult.getBoolean("estado"));
                    }catch (JSONException jex){
                        // A missing or non-boolean "estado" marks the server off and undoes the
                        // time stamped just above by resetting it to 0.
                        app.setServerOn(false);
                        app.setLastConfigReq(0);
                        AcDatos acData = new AcDatos();
                        acData.sendError(jex.toString());
                    }
                }
            }else if (app != null){
                app.setLastConfigReq(0);
                app.setServerOn(false);
            }
        }catch (ConnectTimeoutException e) {
            // ConnectTimeoutException and ClientProtocolException both extend IOException, so they
            // must be caught before it. Only this branch and the general I/O branch mark the
            // server off.
            Log.v(TAG, e.toString());
            if (app != null) app.setServerOn(false);
            AcDatos acData = new AcDatos();
            acData.sendError(e.toString());
        }catch (ClientProtocolException e) {
            Log.v(TAG, e.toString());
            AcDatos acData = new AcDatos();
            acData.sendError(e.toString());
        }catch (IOException e) {
            Log.v(TAG, e.toString());
            if (app != null) app.setServerOn(false);
            AcDatos acData = new AcDatos();
            acData.sendError(e.toString());
        }catch (IllegalStateException e){
            e.printStackTrace();
            AcDatos acData = new AcDatos();
            acData.sendError(e.toString());
        } catch (JSONException jex) {
            // A body that is not a JSON object ends up here and leaves the server flag and the
            // request time as they were.
            jex.printStackTrace();
            AcDatos acData = new AcDatos();
            acData.sendError(jex.toString());
        } finally {
            // Runs after success and after every caught exception, shutting down the client's
            // connection manager.
            httpclient.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void obj){
        // Runs on the main thread; the cast throws ClassCastException if the context does not
        // implement GetConfigInterface.
        if(context != null)
            ((GetConfigInterface)context).callbackGetConfig();
    }
}
