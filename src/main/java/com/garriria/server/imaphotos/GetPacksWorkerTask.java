/*
 * Downloads the available packs on a background thread and turns each JSON entry into a Pack,
 * choosing the Pack type from the entry's product id. doInBackground returns the list on success
 * and null on a null response or any caught error. onPostExecute calls callbackGetPacks only with
 * a non-null list, so a failed fetch produces no callback at all. No shared application state is
 * touched, and errors are only logged. The context must implement GetPacksInterface.
 */
package com.garriria.server.imaphotos;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garriria.imaphotos.Pack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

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
public class GetPacksWorkerTask extends AsyncTask<String, Void, List<Pack>> {

    private Context context;
    String TAG = "GetPacksWorkerTask";

    public GetPacksWorkerTask(Context c){
        context = c;
    }

    @Override
    protected List<Pack> doInBackground(String... strings){
        // Filled in place and returned from inside the try. An empty "Paquetes" array yields an
        // empty list, which is still delivered.
        List<Pack> listPacks = new ArrayList<Pack>();
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpGet httpget = new HttpGet("http://backend.example/api/PaquetesAPI/getpaquetes");
        httpget.addHeader("accept", "application/json");
        httpget.addHeader("content-type", "application/json");
        HttpResponse httpresponse;
        try {
            httpresponse = httpclient.execute(httpget);
            JSONObject finalResult;
            if (httpresponse != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpresponse.getEntity().getContent(), "UTF-8"));
                // Only the first line of the body is parsed. A null line becomes "", and the
                // JSONObject constructor then throws JSONException.
                String jsonString = reader.readLine();
                reader.close();
                JSONTokener tokener = new JSONTokener(jsonString == null ? "" : jsonString);
                finalResult = new JSONObject(tokener);
                if(finalResult != null){
                    JSONArray setPacks = finalResult.getJSONArray("Paquetes");
                    for (int i = 0; i < setPacks.length(); i++){
                        JSONObject obj = (JSONObject) setPacks.get(i);
                        Pack p;
                        // Product ids 2, 3 and 4 build a Pack('f'); any other id, such as 1 or 7,
                        // builds a Pack('v').
                        switch(obj.getInt("IDProducto")){
                            case 2:
                            case 3:
                            case 4:
                                p = new Pack('f');
                                break;
                            default:
                                p = new Pack('v');
                                break;
                        }
                        p.setId(obj.getInt("IDPaquete"));
                        p.setName(obj.getString("Nombre"));
                        p.setDescPS(obj.getString("DescTamanio"));
                        // CantidadMaxima goes to setNumCopies and CantidadMinima to setNumCMin;
                        // each must be an integer or the whole fetch fails with JSONException.
                        p.setNumCopies(obj.getInt("CantidadMaxima"));
                    p.setNumCMin(obj.getInt("CantidadMinima"));
                        // Precio is read as a double and narrowed to float.
                        p.setPrice((float)obj.getDouble("Precio"));
                        listPacks.add(p);
                    }
                    // The finally block still shuts down the connection manager before this list
                    // reaches the caller.
                    return listPacks;
                }

            }
        } catch (ConnectTimeoutException e) {
            Log.v(TAG, e.toString());
        } catch (ClientProtocolException e) {
            Log.v(TAG, e.toString());
        } catch (IOException e) {
            Log.v(TAG, e.toString());
        } catch (IllegalStateException e){
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        // Reached after a null response or any caught exception.
        return null;
    }

    @Override
    protected void onPostExecute(List<Pack> p){
        // A null result means the fetch failed, and the callback is skipped.
        if(context != null)
            if(p != null)
                ((GetPacksInterface)context).callbackGetPacks(p);
    }
}
