/*
 * Downloads the list of delivery methods on a background thread and stores each one in the shared
 * application object as a DeliveryHolder keyed by its id. The request time goes into
 * setLastEnviosReq. Every caught failure resets it to 0, and so does an empty list. Errors are
 * only logged, not reported through AcDatos. Once doInBackground returns, onPostExecute calls
 * callbackGetEnvios on the context, so the context must implement GetEnviosInterface.
 */
package com.garriria.server.imaphotos;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garriria.imaphotos.DeliveryHolder;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings("ALL")
public class GetEnviosWorkerTask extends AsyncTask<String, Void, Void> {

    private Context context;
    private ImaPhotosApplication app;
    String TAG = "GetEnviosWorkerTask";

    public GetEnviosWorkerTask(Context c, ImaPhotosApplication a){
        context = c;
        app = a;
    }

    @Override
    protected Void doInBackground(String... strings){
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpGet httpget = new HttpGet("http://backend.example/api/metodosenvioapi/getmetodosenvios");
        httpget.addHeader("accept", "application/json");
        httpget.addHeader("content-type", "application/json");
        Log.v(TAG, "httpget " + httpget.toString());
        HttpResponse httpresponse;
        try {
            httpresponse = httpclient.execute(httpget);
            Log.v(TAG, "httpresponse " + httpresponse.toString());
            if (httpresponse != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpresponse.getEntity().getContent(), "UTF-8"));
                // Only the first line of the response is parsed. A null line becomes "", so the
                // JSONObject constructor throws JSONException, which the catch below handles.
                String jsonString = reader.readLine();
                reader.close();
                JSONTokener tokener = new JSONTokener(jsonString == null ? "" : jsonString);
                JSONObject finalResult = new JSONObject(tokener);
                if(finalResult != null && app != null){
                    JSONArray setDeliv = finalResult.getJSONArray("Metodos");
                    // An empty "Metodos" array counts as a failed refresh and stores 0. Otherwise
                    // the time is stored in hundredths of a second; for example, 98765 ms gives
                    // 9876.
                    if(setDeliv.length() < 1)
                        app.setLastEnviosReq(0);
                    else
                        app.setLastEnviosReq(System.currentTimeMillis() / 10);
                    // Each element must be an object with MetodoEnvioId, nombreMetodo, Costo and
                    // Descripcion. Costo is read as a double and narrowed to float.
                    for (int i = 0; i < setDeliv.length(); i++) {
                        JSONObject obj = (JSONObject) setDeliv.get(i);
                        DeliveryHolder delivery = new DeliveryHolder();
                        delivery.id = obj.getInt("MetodoEnvioId");
                        delivery.name = obj.getString("nombreMetodo");
                        delivery.cost = (float) obj.getDouble("Costo");
                        delivery.desc = obj.getString("Descripcion");
                        // Entries are added one at a time. A JSONException on, say, the third
                        // element leaves the first two stored, while the catch resets the request
                        // time to 0.
                        app.addDelivery(delivery.id, delivery);
                    }
                }
            }else if (app != null)
                app.setLastEnviosReq(0);
        }catch (JSONException jex) {
            Log.v(TAG, jex.toString());
            app.setLastEnviosReq(0);
        }catch (ConnectTimeoutException e){
            // ConnectTimeoutException and ClientProtocolException extend IOException, so they must
            // be caught before it. Every branch zeroes the request time.
            Log.v(TAG, e.toString());
            app.setLastEnviosReq(0);
        }catch (ClientProtocolException e) {
            Log.v(TAG, e.toString());
            app.setLastEnviosReq(0);
        }catch (IOException e) {
            Log.v(TAG, e.toString());
            app.setLastEnviosReq(0);
        }catch (IllegalStateException e){
            e.printStackTrace();
            app.setLastEnviosReq(0);
        } finally {
            // Shuts down the connection manager after success and after any caught exception.
            httpclient.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void obj){
        // Runs on the main thread; the cast needs a context that implements GetEnviosInterface.
        if(context != null)
            ((GetEnviosInterface)context).callbackGetEnvios();
    }
}
