/*
 * Application object that lives for the whole process and holds state shared across screens: the
 * current order and its selected images, book settings and prices, delivery prices, request
 * timestamps and the Instagram session. Every image method works on the current order's image
 * list, so setPedido must be called first; until then, additions are dropped and reads return
 * empty lists or placeholders. Images carry an orden number, and the add and remove methods shift
 * other images' orden values to close or open gaps. The connectivity helpers query
 * ConnectivityManager on each call, and a receiver registered in onCreate starts the upload
 * service whenever the active network is Wi-Fi.
 */
package com.garriria.imaphotos;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.util.ArrayMap;

import com.garriria.instagram.imaphotos.InstagramSession;
import com.garriria.server.imaphotos.UploadPhotosService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImaPhotosApplication extends Application{
	
	private String TAG="BookAppApplication";
	
	public int appScrollHeight;
	
	
	private int idPhotoSize=0;
	private float bookPrice=0;
	/**
	 * Starts at 30 until setBkNum is called.
	 */
	private int bkNum=30;
	private PhotoSize photoS=null;
	
	private boolean serverOn=false;
	
	/**
	 * Both timestamps stay 0 until a caller stores a value; they are kept here so they survive
	 * activity restarts.
	 */
	private long lastConfigReq=0;
	private long lastEnviosReq=0;
	
	/**
	 * Keyed by Integer; addDelivery with an existing key replaces its holder, and getDelivery
	 * returns this live map rather than a copy.
	 */
	private Map<Integer,DeliveryHolder> deliveryPrices=new ArrayMap<Integer,DeliveryHolder>();
	
	/**
	 * The single current order; while it is null, the image methods below do nothing or return
	 * defaults.
	 */
	private Order pedido;
	
	private InstagramSession mInstagramSession;
    private ArrayList<String> instaSources=new ArrayList<String>();
    private ArrayList<Integer> instaIds=new ArrayList<Integer>();
	
	public void onCreate(){
		super.onCreate();
        TypefaceUtil.overrideFont(getApplicationContext(), "SERIF", "fonts/Roboto-Regular.ttf");
        // Joining Wi-Fi restarts the upload of paid orders.
        registerReceiver(new NetworkReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


	}
	
	public void setLastConfigReq(long t){
		this.lastConfigReq=t;
	}
	
	public long getLastConfigReq(){
		return this.lastConfigReq;
	}
	
	public void setPedido(Order p){
		this.pedido=p;
	}
	
	public Order getPedido(){
		return this.pedido;
	}
	
	public void setBkNum(int n){
	   	this.bkNum=n;
	}
	
	public int getBkNum(){
	   	return this.bkNum;
	}
	  
   	public void setPhotoSize(PhotoSize ps){
   		this.photoS=ps;
   	}
	  
   	public PhotoSize getPhotoSize(){
   		return this.photoS;
   	}
	  
	public void setPrice(float p){
	   	this.bookPrice=p;
	}
	  
	public float getPrice(){
		return this.bookPrice;
	}
	
	public void setServerOn(boolean b){
	   	this.serverOn=b;
	}
	  
   	public boolean getServerOn(){
   		return this.serverOn;
   	}
   	
	public void setLastEnviosReq(long t){
    	this.lastEnviosReq=t;
    }
    
    public long getLastEnviosReq(){
    	return this.lastEnviosReq;
    }
	  
    public void addDelivery(Integer i,DeliveryHolder holder){
    	this.deliveryPrices.put(i,holder);
    }
    	  
    public Map<Integer,DeliveryHolder> getDelivery(){
    	return this.deliveryPrices;
    }
    
	//for order=============================

    public void addImage(SelectedImage image){
		// Appends at the end without touching orden values; with no current order the image is
		// dropped.
		if (this.pedido!=null){
			this.pedido.getImages().add(image);
		}
	}

	/**
	 * Inserts at list index i, then raises by one the orden of every image whose orden is strictly
	 * greater than the new image's, so the inserted image keeps its own orden; does nothing when
	 * the list is empty, which includes having no order.
	 */
	public void addImageAt(SelectedImage image,int i){
		if(!getSelectedList().isEmpty()){
			getSelectedList().add(i, image);
			for(SelectedImage img:getSelectedList()){
				if(img.getOrden()>image.getOrden()){
					img.setOrden(img.getOrden()+1);
				}
			}
		}
	}

	/**
	 * Removes every image with this orden and lowers each larger orden by one, e.g. ordens 1,2,3,4
	 * with orden 2 removed become 1,2,3; values below 1 are ignored.
	 */
	public void removeImage(int orden){	
		if(orden>=1){
			for(int i=0;i<this.getSelectedList().size();i++){
				if(this.getSelectedList().get(i).getOrden()==orden){
					this.getSelectedList().remove(i);
					// the next element has shifted into index i
					i--;
				}else if(this.getSelectedList().get(i).getOrden()>orden){
					this.getSelectedList().get(i).setOrden(this.getSelectedList().get(i).getOrden()-1);
				}
			}
		}
	}


	/**
	 * Only the id argument for the given type is compared (fbId for 'f', localId for 'l', instaId
	 * for 'i'), and other type characters match nothing; a match is removed through
	 * removeImage(int), so the renumbering applies.
	 */
	public void removeImage(char type,Integer localId,String fbId,String instaId){
		for(int i=0;i<this.getSelectedList().size();i++){
			if(this.getSelectedList().get(i)!=null&&this.getSelectedList().get(i).getType()==type){
				switch(type){
				case 'f':
					if(((SelectedImageFacebook)(this.getSelectedList().get(i))).getId().equals(fbId)){
						this.removeImage(this.getSelectedList().get(i).getOrden());
					}
					break;
				case 'l':
					if(((SelectedImageLocal)this.getSelectedList().get(i)).getId().equals(localId)){
						this.removeImage(this.getSelectedList().get(i).getOrden());
					}
					break;
				case 'i':
					if(((SelectedImageInstagram)(this.getSelectedList().get(i))).getId().equals(instaId)){
						this.removeImage(this.getSelectedList().get(i).getOrden());
					}
					break;
				}
			}
		}		
	}
	
	/**
	 * Removes by list position instead of by orden, then closes the gap in orden values; an index
	 * at or beyond the size is ignored.
	 */
	public void removeImageAt(int i){
		if(i<this.getSelectedList().size()&&this.getSelectedList().get(i)!=null){
			int orden=this.getSelectedList().get(i).getOrden();
			this.getSelectedList().remove(i);
			for(SelectedImage img:getSelectedList()){
				if(img.getOrden()>orden){
					img.setOrden(img.getOrden()-1);
				}
			}
		}
	}
	
	/**
	 * Uses the same per-type id matching as removeImage, and returns false when there is no
	 * current order.
	 */
	public boolean isSelected(char type,Integer localId,String fbId,String instaId){
		if(this.pedido!=null){
			for(int i=0;i<this.pedido.getImages().size();i++){
				if(this.pedido.getImages().get(i).getType()==type){
					switch(type){
					case 'f':
						if(((SelectedImageFacebook)(this.pedido.getImages().get(i))).getId().equals(fbId)){
							return true;
						}
						break;
					case 'l':
						if(((SelectedImageLocal)this.pedido.getImages().get(i)).getId().equals(localId)){
							return true;
						}
						break;
					case 'i':
						if(((SelectedImageInstagram)(this.pedido.getImages().get(i))).getId().equals(instaId)){
							return true;
						}
						break;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the list position rather than the orden, or -1 when there is no match or no order.
	 */
	public int getIndexOf(char type,Integer localId,String fbId,String instaId){
		if(this.pedido!=null){
			for(int i=0;i<this.pedido.getImages().size();i++){
				if(this.pedido.getImages().get(i).getType()==type){
					switch(type){
					case 'f':
						if(((SelectedImageFacebook)(this.pedido.getImages().get(i))).getId().equals(fbId)){
							return i;
						}
						break;
					case 'l':
						if(((SelectedImageLocal)this.pedido.getImages().get(i)).getId().equals(localId)){
							return i;
						}
						break;
					case 'i':
						if(((SelectedImageInstagram)(this.pedido.getImages().get(i))).getId().equals(instaId)){
							return i;
						}
						break;
					}
				}
			}
		}
		return -1;
	}
	
	public int countSelected(){
		return this.pedido!=null?this.pedido.getImages().size():0;
	}	  	  
	  	  
	public SelectedImage getSelectedImage(int position) {
		// Never returns null: when there is no order or the position is past the end, a new empty
		// SelectedImageLocal is returned as a placeholder.
		return this.pedido!=null&&position<this.pedido.getImages().size()?this.pedido.getImages().get(position):new SelectedImageLocal();
	}
	  	  
	public void setSelectedList(List<SelectedImage> list) {
		if(this.pedido!=null){
			this.pedido.setImages(list);
		}
	}
	  	  
	public List<SelectedImage> getSelectedList(){
		// With no order, a fresh empty list is returned, so anything added to it is lost.
		return this.pedido!=null?this.pedido.getImages():new ArrayList<SelectedImage>();
	} 
	
	public boolean hasWiFiConn() {
        ConnectivityManager connMgr = (ConnectivityManager) 
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks the Wi-Fi network specifically, whether or not it is the active one;
        // hasInternetConn only checks the active network.
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }
	
	public boolean hasMobileConn() {
        ConnectivityManager connMgr = (ConnectivityManager) 
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobile != null && mobile.isConnected();
    }
	
	public boolean hasInternetConn() {
        ConnectivityManager connMgr = (ConnectivityManager) 
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
           if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            } else {
                return false;
            }   
        }
	
	@SuppressLint("Instantiatable")
	public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager conn = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();

            // Fires on every connectivity broadcast while the active network is Wi-Fi, including
            // repeated ones; each call sends the service another start command.
            if (networkInfo != null && networkInfo.getType()==ConnectivityManager.TYPE_WIFI) {
            	Intent service = new Intent(ImaPhotosApplication.this, UploadPhotosService.class);
        		startService(service);
            }
        }
    }

	public InstagramSession getInstagramSession() {
		return mInstagramSession;
	}

	public void setInstagramSession(InstagramSession mInstagramSession) {
		this.mInstagramSession = mInstagramSession;
	}

    /**
     * Returns the live list, so caller changes alter the shared state.
     */
    public ArrayList<String> getInstaSources(){
        return this.instaSources;
    }

    public void setInstaSources(ArrayList<String> list){
        this.instaSources=list;
    }

    public ArrayList<Integer> getInstaIds(){
        return this.instaIds;
    }

    public void setInstaIds(ArrayList<Integer> list){
        this.instaIds=list;
    }

	
}
