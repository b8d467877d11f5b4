/*
 * Refreshes the status of the orders stored on the device against the server. doInBackground reads
 * the local orders through DBHelper and fetches the remote order ids and states for this device's
 * ANDROID_ID. It copies each matching remote state onto the local order and writes the list back.
 * The merged list goes to callbackGetPedidos on the main thread. The context must implement
 * GetPedidosInterface, and it also serves the database calls and the device-id lookup. If the
 * server cannot be reached, the local list is still delivered with its stored states.
 */
package com.garriria.server.imaphotos;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;

import com.garriria.imaphotos.AcDatos;
import com.garriria.imaphotos.DBHelper;
import com.garriria.imaphotos.Order;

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
public class GetPedidosWorkerTask extends AsyncTask<String, Void, List<Order>> {

    private Context context;
    String TAG = "GetPedidosWorkerTask";

    public GetPedidosWorkerTask(Context c){
        context = c;
    }

    @Override
    protected List<Order> doInBackground(String... strings){
        // Local orders are loaded first. If they are null, nothing is merged or written, and null
        // is returned, which suppresses the callback.
        List<Order> lstLocal = DBHelper.GetPedidos(context);
        List<Order> lstRemote = getUpdatedStatuses();
        if(lstLocal != null){
            if(lstRemote != null){
                for(Order o : lstRemote){
                    // Matching uses indexOf and therefore Order.equals. Each remote Order carries
                    // only the external id and the state, so whether it matches depends on what
                    // equals compares.
                    int index = lstLocal.indexOf(o);
                    if(index >= 0){
                        Order order = lstLocal.get(index);
                        // Only the state is copied; every other field of the local order stays as
                        // stored.
                        order.setEstado(o.getEstado());
                    }
                }
                // The whole local list is written back even when no remote order matched; for
                // example, an empty "Pedidos" array still triggers the update.
                DBHelper.UpdatePedidoRemoteStatus(context, lstLocal);
            }
        }
        // If the remote fetch returned null, this is the list exactly as the database gave it.
        return lstLocal;
    }

    @Nullable
    private List<Order> getUpdatedStatuses() {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        // The device's ANDROID_ID is sent as the id query parameter and chooses which device's
        // orders are requested.
        HttpGet httpget = new HttpGet("http://backend.example/api/pedidosAPI/GetPedidos?id="+ Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        httpget.addHeader("accept", "application/json");
        httpget.addHeader("content-type", "application/json");
        HttpResponse httpresponse;
        try {
            httpresponse = httpclient.execute(httpget);
            Log.v(TAG, "httpresponse " + httpresponse.toString());
            List<Order> listPedidos = new ArrayList<Order>();
            if (httpresponse != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpresponse.getEntity().getContent(), "UTF-8"));
                // Only the first line of the body is parsed. A null line becomes "", which makes
                // the JSONObject constructor throw JSONException.
                String jsonString = reader.readLine();
                reader.close();
                JSONTokener tokener = new JSONTokener(jsonString == null ? "" : jsonString);
                JSONObject finalResult = new JSONObject(tokener);
                if (finalResult != null) {
                    JSONArray jsonArray = finalResult.getJSONArray("Pedidos");
                    for(int i = 0; i < jsonArray.length(); i++){
                        JSONObject json = (JSONObject) jsonArray.get(i);
                        Order order = new Order();
                        // Each entry needs integer IDPedido and Estado fields; otherwise
                        // JSONException discards the whole remote list and the method returns
                        // null.
                        order.setIdExterno(json.getInt("IDPedido"));
                        order.setEstado(json.getInt("Estado"));
                        listPedidos.add(order);
                    }
                    return listPedidos;
                }
            }
        } catch (ConnectTimeoutException e) {
            // ConnectTimeoutException and ClientProtocolException extend IOException, so they must
            // be caught before it. Each branch reports the error and falls through to return null.
            Log.v(TAG, e.toString());
            AcDatos acData = new AcDatos();
            acData.sendError(e.toString());
        } catch (ClientProtocolException e) {
            Log.v(TAG, e.toString());
            AcDatos acData = new AcDatos();
            acData.sendError(e.toString());
        } catch (IOException e) {
            Log.v(TAG, e.toString());
            AcDatos acData = new AcDatos();
            acData.sendError(e.toString());
        } catch (IllegalStateException e){
            e.printStackTrace();
            AcDatos acData = new AcDatos();
            acData.sendError(e.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            AcDatos acData = new AcDatos();
            acData.sendError(e.toString());
        } finally {
            // Shuts down the connection manager after success and after any caught exception.
            httpclient.getConnectionManager().shutdown();
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<Order> lst) {
        // A null list, which means the local orders could not be read, produces no callback.
        if (context != null && lst != null) {
            ((GetPedidosInterface) context).callbackGetPedidos(lst);
        }
    }
}
