/*
 * Supplies a grid with image cells from one of three sources chosen by the type character. 'l'
 * reads the image ids of one MediaStore bucket in the constructor. 'f' fetches Facebook photo ids,
 * with three source URLs per photo, through an asynchronous Graph API request and refreshes the
 * grid when it returns. 'i' relies on the caller to fill the Instagram id and source lists through
 * the setters. getCount and getView read only the list that matches the type, and each cell
 * carries a GridHolder tag naming its item. Only the cache for the chosen type is created, and
 * loadImage either passes the cell to a GridImageView loader or, for selection changes, fetches
 * the bitmap and sets it at once.
 */
package com.garriria.imaphotos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.garriria.fb.imaphotos.FacebookBitmapCache;
import com.garriria.instagram.imaphotos.InstagramBitmapCache;
import com.garriria.instagram.imaphotos.InstagramSession;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageAdapter extends BaseAdapter {

    private String TAG = "ImageAdapter";
    /**
     * Heights strictly below this are candidates for the book source; a size of exactly 400 is
     * not.
     */
    private int bookHeightMax = 400;
    /**
     * One of 'l', 'f' or 'i'; any other value leaves every cache null and makes getCount return 0.
     */
    private char type;
    private ArrayList<Integer> localIds = new ArrayList<>();
    private ArrayList<String> fbIds = new ArrayList<>();
    /**
     * Parallel to fbIds: entry n holds the min, max and book source URLs of photo n, in that
     * order.
     */
    private ArrayList<Triplet<String, String, String>> fbSources = new ArrayList<Triplet<String, String, String>>();
    /**
     * Read by getCount and getInstaId; setInstaIds replaces it with the caller's list itself.
     */
    private ArrayList<Integer> instaIds = new ArrayList<>();
    private ArrayList<String> instaSources = new ArrayList<>();
    /**
     * Columns requested from MediaStore; the query in the constructor also sorts rows by
     * BUCKET_DISPLAY_NAME.
     */
    private String[] projection = new String[]{MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
    private String album_folder;
    /**
     * 1 means not yet measured; getView replaces each with the first nonzero measured size it
     * sees, and the value then stays fixed for every later cell.
     */
    private int imWidth=1,imHeight=1;
    private Context context;
    private Activity activity;
    private GridBitmapCache localCache;
    private FacebookBitmapCache fbCache;
    private InstagramBitmapCache instaCache;
    private InstagramSession mInstagramSession;
    /**
     * Index of the last cursor row or Facebook photo that was added to the lists.
     */
    private int positionProcessed=-1;

    /**
     * The dialog is passed to the Facebook and Instagram loaders, and the flag only to the
     * Facebook one.
     */
    private ProgressDialog progD;
    private boolean flagProgDF;

    /**
     * Until this is called, the loaders receive a null dialog and a false flag.
     */
    public void setProgDialog(ProgressDialog pDiag, boolean flagDF){
        progD = pDiag;
        flagProgDF = flagDF;
    }

    /**
     * For 'f' the lists are still empty when the constructor returns, since the Graph request
     * completes later; for 'l' the MediaStore query and copy run on the calling thread.
     */
    public ImageAdapter(Activity activity, char type, String album_folder,InstagramSession mInstagramSession){
        this.activity = activity;
        this.context = activity;
        this.type = type;
        this.album_folder = album_folder;
        this.mInstagramSession= mInstagramSession;

        // Use an eighth of the maximum VM memory (in KB) for the bitmap cache.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Example: a 256 MB heap gives maxMemory/1024 = 262144 KB and cacheSize = 32768.
        final int cacheSize = memClass / 8;

        switch(type){
            case 'i':
                instaCache = new InstagramBitmapCache(cacheSize);
                break;
            case 'f':
                fbCache = new FacebookBitmapCache(cacheSize);
                getFbPhotosIdSource();
                break;
            case 'l':
                localCache = new GridBitmapCache(cacheSize);
                // Selects rows whose BUCKET_ID equals album_folder, ordered by bucket display
                // name.
                Cursor imcursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                        MediaStore.Images.Media.BUCKET_ID + "='" + album_folder + "'", null,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                processCursor(imcursor);
                break;
        }
    }

    /**
     * This stores the caller's list itself. Entry n must belong to the same item as instaIds entry
     * n.
     */
    public void setInstaSources(ArrayList<String> instaSources){
        this.instaSources = instaSources;
    }

    /**
     * Stores the caller's list itself; the 'i' count follows its size, so it must stay the same
     * length as instaSources.
     */
    public void setInstaIds(ArrayList<Integer> instaIds){
        this.instaIds = instaIds;
    }

    /**
     * Does nothing without a current access token. album_folder "me/photos" queries the user's own
     * photos with limit 100, and any other value is used as an album id with limit 250; both
     * requests ask for the images, height, source and id fields.
     */
    private void getFbPhotosIdSource(){
        AccessToken session = AccessToken.getCurrentAccessToken();
        if(session != null){
            if(!album_folder.equals("me/photos")){
                GraphRequest request = new GraphRequest(session, "/" + album_folder + "/photos?fields=data,images,height,source,id",
                        new Bundle(), HttpMethod.GET, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // The response is parsed only if the token captured when the request was
                        // built is still the current one, so a response arriving after the token
                        // has changed is dropped.
                        if (session == AccessToken.getCurrentAccessToken()) {
                            if (LoginManager.getInstance() != null) {
                                processAlbumsPhotosResponse(response);
                            }
                        }
                        // An error is only logged, and this check runs after any parsing above.
                        if (response.getError() != null) {
                            Log.v(TAG, "Response error");
                        }
                    }
                });
                // The limit is put into the request's own parameter bundle before it is executed.
                Bundle parameters = request.getParameters();
                parameters.putString("limit", "250");
                request.setParameters(parameters);
                // Returns at once; the callback runs when the response arrives.
                request.executeAsync();
            }else{
                GraphRequest request = new GraphRequest(session, "/me" + "/photos?fields=data,images,height,source,id",
                        new Bundle(), HttpMethod.GET, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if (session == AccessToken.getCurrentAccessToken()) {
                            if (LoginManager.getInstance() != null) {
                                processMePhotosResponse(response);
                            }
                        }
                        if (response.getError() != null) {
                            Log.v(TAG, "Response error");
                        }
                    }
                });

                Bundle parameters = request.getParameters();
                parameters.putString("limit","100");
                request.setParameters(parameters);

                request.executeAsync();
            }
        }
    }

    /**
     * Appends one fbIds and fbSources entry per photo for which both a minimum and a maximum
     * height position were found. Example: sizes with heights 130, 320 and 720 give min 130, max
     * 720 and book 320, because 720 is not below 400. With no height below 400, the book source
     * is the smallest size.
     */
    private void processAlbumsPhotosResponse(GraphResponse response)
    {
        if(response != null){
            if (response.getJSONObject() != null)
            {
                JSONObject resultObj = response.getJSONObject();
                try
                {
                    JSONArray bodyArray = resultObj.getJSONArray("data");
                    // Each photo is parsed in its own try, so one bad entry is reported and
                    // skipped without stopping the rest.
                    for (int i = 0; i < bodyArray.length(); i++)
                    {
                        try
                        {
                            //Get the source, height and id of the photos and save to sources array
                            JSONObject jsonobject = (JSONObject) bodyArray.get(i);
                            JSONArray sources = jsonobject.getJSONArray("images");
                            // Starting values: minimum 10000, maximum and book 0, all positions
                            // -1. A size of height 10000 or more never becomes the minimum, and if
                            // every size is that tall the photo is skipped.
                            int minHeight = 10000;
                            int maxHeight = 0;
                            int bookHeight = 0;
                            int minHeightPos = -1;
                            int maxHeightPos = -1;
                            int bookHeightPos = -1;

                            for (int j = 0; j < sources.length(); j++)
                            {
                                try
                                {
                                    JSONObject sourceJSON = (JSONObject) sources.get(j);
                                    // A size without an integer height is reported and skipped,
                                    // and the scan goes on with the next size.
                                    int sHeight = sourceJSON.getInt("height");
                                    if (minHeight > sHeight)
                                    {
                                        minHeight = sHeight;
                                        minHeightPos = j;
                                    }
                                    if (maxHeight < sHeight)
                                    {
                                        maxHeight = sHeight;
                                        maxHeightPos = j;
                                    }
                                    if (sHeight < bookHeightMax && bookHeight < sHeight)
                                    {
                                        bookHeight = sHeight;
                                        bookHeightPos = j;
                                    }
                                }
                                catch (JSONException j1)
                                {
                                    AcDatos acE = new AcDatos();
                                    acE.sendError(j1.toString());
                                }
                            }
                            // Needs at least one readable height, so a photo with an empty images
                            // array adds nothing to either list.
                            if(minHeightPos!=-1&&maxHeightPos!=-1) {
                                String minS = ((JSONObject) sources.get(minHeightPos)).getString("source");
                                String maxS = ((JSONObject) sources.get(maxHeightPos)).getString("source");
                                String bookS = ((JSONObject) sources.get(bookHeightPos != -1 ? bookHeightPos : minHeightPos)).getString("source");

                                fbSources.add(new Triplet<String, String, String>(minS, maxS, bookS));
                                fbIds.add(jsonobject.getString("id"));
                                positionProcessed = i;
                            }
                        }
                        catch (JSONException e)
                        {
                            Log.v("JSON", "No item " + i + " in array.");

                            AcDatos acE = new AcDatos();
                            acE.sendError(e.toString());
                        }
                    }
                }
                catch (JSONException e)
                {
                    Log.v("no", "data");

                    AcDatos acE = new AcDatos();
                    acE.sendError(e.toString());
                }
            }
            // Runs whenever the response is non-null, even if nothing was added.
            notifyDataSetChanged();
        }
    }

    /**
     * Applies the same min, max and book selection as processAlbumsPhotosResponse to the user's
     * own photos, and also logs the photo count and each book source.
     */
    private void processMePhotosResponse(GraphResponse response)
    {
        Log.v(TAG,"processMePhotosResponse");
        if(response != null){
            if (response.getJSONObject() != null)
            {
                JSONObject resultObj = response.getJSONObject();
                try
                {
                    JSONArray bodyArray = resultObj.getJSONArray("data");
                    Log.v(TAG,""+bodyArray.length());

                    for (int i = 0; i < bodyArray.length(); i++)
                    {
                        try
                        {
                            //Get the source, height and id of the photos and save to sources array
                            JSONObject jsonobject = (JSONObject) bodyArray.get(i);
                            JSONArray sources = jsonobject.getJSONArray("images");
                            int minHeight = 10000;
                            int maxHeight = 0;
                            int bookHeight = 0;
                            int minHeightPos = -1;
                            int maxHeightPos = -1;
                            int bookHeightPos = -1;

                            for (int j = 0; j < sources.length(); j++)
                            {
                                try
                                {
                                    JSONObject sourceJSON = (JSONObject) sources.get(j);
                                    int sHeight = sourceJSON.getInt("height");
                                    if (minHeight > sHeight)
                                    {
                                        minHeight = sHeight;
                                        minHeightPos = j;
                                    }
                                    if (maxHeight < sHeight)
                                    {
                                        maxHeight = sHeight;
                                        maxHeightPos = j;
                                    }
                                    if (sHeight < bookHeightMax && bookHeight < sHeight)
                                    {
                                        bookHeight = sHeight;
                                        bookHeightPos = j;
                                    }
                                }
                                catch (JSONException j1)
                                {
                                    AcDatos acE = new AcDatos();
                                    acE.sendError(j1.toString());
                                }
                            }
                            if(minHeightPos!=-1&&maxHeightPos!=-1) {
                                String minS = ((JSONObject) sources.get(minHeightPos)).getString("source");
                                String maxS = ((JSONObject) sources.get(maxHeightPos)).getString("source");
                                String bookS = ((JSONObject) sources.get(bookHeightPos != -1 ? bookHeightPos : minHeightPos)).getString("source");

                                fbSources.add(new Triplet<String, String, String>(minS, maxS, bookS));
                                fbIds.add(jsonobject.getString("id"));
                                positionProcessed = i;
                                Log.v(TAG,positionProcessed + " "+bookS);
                            }
                        }
                        catch (JSONException e)
                        {
                            Log.v("JSON", "No item " + i + " in array.");

                            AcDatos acE = new AcDatos();
                            acE.sendError(e.toString());
                        }
                    }
                }
                catch (JSONException e)
                {
                    Log.v("no", "data");

                    AcDatos acE = new AcDatos();
                    acE.sendError(e.toString());
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        int count=0;
        switch(type){
            case 'l':
                count = localIds.size();
                break;
            case 'f':
                count = fbIds.size();
                break;
            case 'i':
                count = instaIds.size();
                break;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Always null; the id getters below give the per-position data.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LoaderImageView imView = null;
        // A new cell gets a centre-cropped image view, and a recycled one is checked against the
        // item it will now show.
        if (convertView == null) {
            imView = new LoaderImageView(context);
            imView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);

        } else {
            imView = (LoaderImageView) convertView;
            // The tag set on the previous bind names the item the recycled cell last showed; if it
            // differs from this position's item, loading() hides the old picture behind the
            // spinner.
            GridHolder holder = (GridHolder)imView.getImageView().getTag();

            switch(type){
                case 'l':
                    if (!holder.local_id.equals(localIds.get(position))){
                        imView.loading();
                    }
                    break;
                case 'f':
                    if (!holder.fb_id.equals(fbIds.get(position))){
                        imView.loading();
                    }
                    break;
                case 'i':
                    // Compared as strings because the holder stores String.valueOf of the integer
                    // id.
                    if(!holder.instagram_id.equals(String.valueOf(instaIds.get(position)))){
                        imView.loading();
                    }
                    break;
            }
        }

        GridImageView iView = imView.getImageView();
        // The view id is set to the adapter position.
        iView.setId(position);

        // Example: a first cell not yet laid out measures 0, so imWidth stays 1; a later cell
        // measuring 240 sets it to 240, and no later measurement changes it.
        if (imWidth == 1 && iView.getMeasuredWidth() != 0) {
            imWidth = iView.getMeasuredWidth();
        }
        if (imHeight == 1 && iView.getMeasuredHeight() != 0) {
            imHeight = iView.getMeasuredHeight();
        }

        // A fresh holder replaces the tag on every bind, so the recycle check above always
        // compares against the last bound item.
        GridHolder holder = new GridHolder();
        holder.type = type;
        switch(type){
            case 'l':
                holder.local_id = localIds.get(position);
                break;
            case 'f':
                // The holder gets the id and the min, max and book URLs from the same index of
                // fbSources.
                holder.fb_id = fbIds.get(position);
                holder.fbMinSource = fbSources.get(position).getFirst();
                holder.fbMaxSource = fbSources.get(position).getSecond();
                holder.fbBookSource = fbSources.get(position).getThird();
                break;
            case 'i':
                holder.instagram_id = String.valueOf(instaIds.get(position));
                break;
        }
        iView.setTag(holder);
        loadImage(position,imView,imWidth,imHeight,false);
        return imView;
    }

    /**
     * With selection false, the normal bind path, the item's selected state in
     * ImaPhotosApplication is turned into a 1 or 0 flag and passed to the type's GridImageView
     * loader. With selection true, the selected or unselected bitmap variant is fetched and set on
     * the image view directly; for 'f' and 'i' that lookup also gets the minimum-size Facebook URL
     * or the Instagram source at the same position.
     */
    public void loadImage(int position, LoaderImageView imView, int width, int height,boolean selection){
        if(!selection) {
            switch (type) {
                //cargar por defecto la resolucion minima
                case 'l':
                    int isS = 0;
                    // isSelected takes the type and one id slot per source: the local id for 'l',
                    // the Facebook id for 'f' and the Instagram id for 'i', with placeholder
                    // values in the other slots.
                    if(((ImaPhotosApplication) this.activity.getApplication()).isSelected(type, getLocalId(position), "", "")){
                        isS=1;
                    }
                    Log.v(TAG, "UNselected1 "+position);

                    GridImageView.loadLocalBitmap(getLocalId(position), position, width, height, isS, imView, context, localCache);
                    break;
                case 'f':
                    int isSelected=0;
                    if(((ImaPhotosApplication) this.activity.getApplication()).isSelected(type, 0, getFbId(position),"")) {
                        isSelected=1;
                    }
                    GridImageView.loadFbBitmap(getFbId(position), position, width, height,isSelected,imView, context, fbCache,progD,flagProgDF);
                    break;
                case 'i':
                    // Reuses the isSelected variable declared in the 'f' case, since all cases
                    // share one switch scope, so it is reset to 0 here.
                    isSelected=0;
                    if(((ImaPhotosApplication) this.activity.getApplication()).isSelected(type, 0, "",getInstaId(position))) {
                        isSelected=1;
                    }
                    // The Instagram loader also receives the session and this adapter.
                    GridImageView.loadInstaBitmap(getInstaId(position), position, width, height,isSelected,imView, context, instaCache,progD,mInstagramSession,this);
                    break;
            }
        }else{
            Bitmap b=null;
            switch(type){
                case 'l':
                    if(((ImaPhotosApplication) this.activity.getApplication()).isSelected(type, getLocalId(position), "","")) {
                        b = GridImageView.getSelectedBitmapToSet(position, getLocalId(position), context, localCache, width, height);
                    }else {
                        b = GridImageView.getBitmapToSet(position, getLocalId(position), context, localCache, width, height);
                    }
                    break;
                case 'f':
                    if(((ImaPhotosApplication) this.activity.getApplication()).isSelected(type, -1, getFbId(position),"")) {
                        b = GridImageView.getSelectedFbBitmapToSet(position, getFbId(position), context,fbCache,width,height,fbSources.get(position).getFirst());
                    }else {
                        b = GridImageView.getFbBitmapToSet(position, getFbId(position), context, fbCache,width,height,fbSources.get(position).getFirst());
                    }
                    break;
                case 'i':
                    if(((ImaPhotosApplication) this.activity.getApplication()).isSelected(type, -1, "",getInstaId(position))) {
                        b = GridImageView.getSelectedInstaBitmapToSet(position, getInstaId(position), context, instaCache,width,height,instaSources.get(position),null);
                    }else {
                        b = GridImageView.getInstaBitmapToSet(position, getInstaId(position), context, instaCache,width,height,instaSources.get(position));
                    }
                    break;
            }
            // b stays null if no case matched the type.
            imView.getImageView().setImageBitmap(b);
        }
    }

    public int getLocalId(int position){
        // Throws IndexOutOfBoundsException for a position outside the list, as ArrayList.get does.
        return localIds.get(position);
    }
    public String getFbId(int position){
        return fbIds.get(position);
    }
    public String getInstaId(int position){
        return String.valueOf(instaIds.get(position));
    }

    /**
     * Linear search that returns 0 when the id is absent, the same value as a match at position 0.
     * Example: with localIds [7, 3], id 3 gives 1 and id 9 gives 0.
     */
    public int getLocalPosition(int localId){
        for(int i=0;i<localIds.size();i++){
            if(localId==localIds.get(i)){
                return i;
            }
        }
        return 0;
    }

    /**
     * Same search by Facebook id, with the same 0 result when nothing matches.
     */
    public int getFbPosition(String fbId){
        for(int i=0;i<fbIds.size();i++){
            if(fbId.equals(fbIds.get(i))){
                return i;
            }
        }
        return 0;
    }

    /**
     * For local images, any BitmapWorkerTask that getBitmapWorkerTask finds on the cell's image
     * view is cancelled, then the bitmap is set directly through loadImage with selection true.
     */
    public void selectImage(int position, LoaderImageView imView){

        switch(type){
            case 'l':
                if(imView!=null){
                    BitmapWorkerTask task = BitmapWorkerTask.getBitmapWorkerTask(imView.getImageView());
                    if(task!=null){
                        task.cancel(true);
                    }
                }
                break;
        }
        loadImage(position,imView,imWidth,imHeight,true);
    }

    /**
     * Same steps as selectImage. loadImage picks the bitmap from the selection state in
     * ImaPhotosApplication, so the caller must update that state before calling either method.
     */
    public void unselectImage(int position, LoaderImageView imView){

        switch(type){
            case 'l':
                if(imView!=null){
                    BitmapWorkerTask task = BitmapWorkerTask.getBitmapWorkerTask(imView.getImageView());
                    if(task!=null){
                        task.cancel(true);
                    }
                }
                break;
        }
        loadImage(position,imView,imWidth,imHeight,true);
    }

    /**
     * Copies only the _ID of each row, in cursor order, then closes the cursor.
     */
    private void processCursor(final Cursor cursor){
        int idColumn = cursor.getColumnIndexOrThrow(
                MediaStore.Images.Media._ID);
        // Rows are read by absolute position; an empty cursor only logs and leaves localIds empty.
        int numRows = cursor.getCount();

        if(numRows==0){Log.v(TAG,"vacio");}
        for(int i = 0; i < numRows; i++){
            cursor.moveToPosition(i);
            localIds.add(cursor.getInt(idColumn));
            positionProcessed = i;
        }
        cursor.close();
    }

    /**
     * Looks up the cache by the photo's first, minimum-size source URL.
     */
    public Bitmap getFbBitmapFromCache(int position){
        String fbURL = fbSources.get(position).getFirst();
        return fbCache.getBitmapFromCache(fbURL);
    }

    /**
     * Looks up the cache by the Instagram source at the same position, so instaSources must have
     * an entry for every counted position.
     */
    public Bitmap getInstagramBitmapFromCache(int position){
        String instaURL = instaSources.get(position);
        return instaCache.getBitmapFromCache(instaURL);
    }

    /**
     * Evicts the local and Facebook caches when they exist; only the cache matching the type is
     * non-null.
     */
    public void clearCache(){
        if(localCache!=null){
            localCache.evictAll();
        }
        if(fbCache!=null){
            fbCache.evictAll();
        }
    }
}
