/*
 * Holds one print order: ids, date, state, product and package ids, copy and photo counts, size, a
 * deletion flag and the selected images, plus a separate state for the local copy. equals matches
 * orders by id string when both have one, otherwise by external id. delete removes the order's
 * folder under external storage, passes each removed path to the media scanner and records the
 * deletion in the database. canUpload and esVisible are built on estaEnEstado, which tests the
 * order state against a list of codes.
 */
package com.garriria.imaphotos;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Order {

    /**
     * Values for estadoCopiaLocal, tested by estaEnEstadoCopiaLocal; they are separate from the
     * order state in estado.
     */
    public  static final int E_INICIAL=0;
    public  static final int E_GUARDANDO_COPIA=1;
    public  static final int E_COPIA_GUARDADA=2;

    /**
     * Starts empty, so areAllUp gives true for an order with no images; setImages replaces the
     * list reference.
     */
    private List<SelectedImage> images = new ArrayList<SelectedImage>();
    private int cantFotosMinima;
    /**
     * Stays 0, equal to E_INICIAL, until setEstadoCopiaLocal is called.
     */
    private int estadoCopiaLocal;

    public Order(){
    }

    /**
     * this() runs first so images is already an empty list; each argument is then stored through
     * its setter, while cantFotosMinima and estadoCopiaLocal stay 0.
     */
    public Order(String id, String fecha, int estado, int tipoP, int productoId, int paqueteId, int copias, int cantFotos, int tamaño, int idExterno, int borrado){
        this();
    	setId(id);
        setFecha(fecha);
        setEstado(estado);
        setTipoProducto(tipoP);
        setProducto(productoId);
        setPaquete(paqueteId);
        setCopias(copias);
        setCantFotos(cantFotos);
        setTamaño(tamaño);
        setIdExterno(idExterno);
        setBorrado(borrado);
    }
    
    private String id;
    public String getId() {
    	return id;
    }
    public void setId(String idPedido) {
    	id = idPedido;
    }

    private String fecha;
    public String getFecha(){
    	return fecha;
    }

    public void setFecha(String fechaPedido){
    	fecha = fechaPedido;
    }
    
    private int estado;
    public int getEstado(){
    	return estado;
    }
    public void setEstado(int estadoPedido){
    	estado = estadoPedido;
    }
    
    private int tipoProducto;
    public int getTipoProducto(){
    	return tipoProducto;
    }
    public void setTipoProducto(int tp){
    	tipoProducto = tp;
    }

    
    private int producto;
    public int getProducto() {
    	return producto;
    }
    public void setProducto(int productoId) {
    	producto = productoId;
    }

    private int paquete;
    public int getPaquete() {
    	return paquete;
    }
    public void setPaquete(int paq) {
    	paquete = paq;
    }

    private int copias;
    public int getCopias() {
    	return copias;
    }
    public void setCopias(int copiasParaPedido) {
    	copias = copiasParaPedido;
    }

    private int cantFotos;
    public int getCantFotos() {
    	return cantFotos;
    }
    public void setCantFotos(int fotos) {
    	cantFotos = fotos;
    }
    
    private int tamaño;
    public int getTamaño() {
    	return tamaño;
    }
    public void setTamaño(int tam) {
    	tamaño = tam;
    }
    
    private int idExterno;
    public int getIdExterno() {
    	return idExterno;
    }
    public void setIdExterno(int idExt) {
    	idExterno = idExt;
    }    
    
    public List<SelectedImage> getImages() {
    	return images;
    }
    public void setImages(List<SelectedImage> imgs) {
    	images = imgs;
    }

    /**
     * delete, canUpload and esVisible compare this flag with 1 or 0 exactly.
     */
    private int borrado; //0 no borrado; 1 borrado; 
    public int getBorrado() {
        return borrado;
    }
    public void setBorrado(int br) {
        this.borrado = br;
    }

    public int getEstadoCopiaLocal() {
        return estadoCopiaLocal;
    }
    public void setEstadoCopiaLocal(int estado) {
        estadoCopiaLocal = estado;
    }

    @Override
    public boolean equals(Object obj) {
        // Both ids non-null decides by id alone, so differing ids give false even when external
        // ids match; if either id is null, external ids decide, e.g. two orders with null ids and
        // external id 0 are equal.
        boolean iguales = false;
        if (obj instanceof Order) {
            Order aux = (Order) obj;
            String id2 = aux.getId();
            int idEx2 = aux.getIdExterno();
            if( (id2!=null) && (this.getId()!=null) ){
                iguales = id2.equals(this.getId());
            }
            else if( idEx2==this.getIdExterno() ){
                iguales = true;
            }
        }
        return iguales;
    }

    /**
     * Does nothing for an order already marked deleted or whose state is any of 1 to 8, so files
     * are removed only in other states.
     */
    public void delete(Context applicationContext) {
	    if ( this.getBorrado() != 1 ){
	        if (! this.estaEnEstado(1,2,3,4,5,6,7,8)){
                this.getImages();
                File dirPedido = this.getAlbumDir();
                // Each file is deleted and its path scanned so the media store drops it; the
                // folder is deleted afterwards because File.delete only removes an empty
                // directory.
                if (dirPedido.isDirectory()){
                    String[] children = dirPedido.list();
                    for (int i = 0; i < children.length; i++) {
                        File imagen = new File(dirPedido, children[i]);
                        imagen.delete();
                        MediaScannerConnection.scanFile(applicationContext, new String[] {imagen.getAbsolutePath()}, null, null);
                    }
                    dirPedido.delete(); 
                    MediaScannerConnection.scanFile(applicationContext, new String[] {dirPedido.getAbsolutePath()}, null, null);
                }
                // The flag is set in memory and in the database even when the folder did not
                // exist.
                this.setBorrado(1);
                DBHelper.SetBorradoPedido(applicationContext, this.getId(), 1);
            }
        }
        
    }

    /**
     * Returns true at the first code equal to the current state and stops; with no arguments it
     * returns false. Example: state 3 with codes 3, 4, 2 ends after one step with true.
     */
    public boolean estaEnEstado(int... estados){
        int estPedido = this.getEstado();
        boolean ok = false;
        int i = 0;
        for (i = 0; (!ok)&&(i<estados.length); i++){
            ok = ( estados[i]==estPedido );
        }
        return ok;
    }
    
    /**
     * Same loop as estaEnEstado, but against estadoCopiaLocal, whose values are the E_ constants
     * above.
     */
    public boolean estaEnEstadoCopiaLocal(int... estados){ //para copia local
        int estPedido = this.getEstadoCopiaLocal();
        boolean ok = false;
        int i = 0;
        for (i = 0; (!ok)&&(i<estados.length); i++){
            ok = ( estados[i]==estPedido );
        }
        return ok;
    }

    /**
     * Builds the path only, nothing is created: the external storage root, then imaphotos, then
     * the order id; a null id becomes the text null in the last segment.
     */
    public File getAlbumDir() {
        File sd = Environment.getExternalStorageDirectory();
        File dirAlbums = new File(sd + "/imaphotos");
        File dirPedido = new File(dirAlbums + "/" + this.getId());
        return dirPedido;
    }

    /**
     * Upload is allowed in states 3, 4 or 2, and only while borrado is 0.
     */
    public boolean canUpload(){
        return (   this.estaEnEstado(3,4,2)  &&  this.getBorrado() == 0  );
    }

    /**
     * Gives false as soon as any image still has the E_CREADA state.
     */
    public boolean areAllUp(){
        boolean allUp = true;
        for (SelectedImage img  :  this.getImages()){
            if ( img.getEstado() == DBContract.Fotos.E_CREADA ){
                allUp = false;
                break;
            }
        }
        return allUp;
    }

    /**
     * An order that is not marked deleted is always visible.
     */
    public boolean esVisible(){
        /*no visible si esta borrado y en estado 0 o 9*/
        return  !( this.getBorrado()==1 &&  this.estaEnEstado(DBContract.Pedidos.E_CREADO) )  &&  ! ( this.getBorrado()==1 && this.estaEnEstado(DBContract.Pedidos.E_ENTREGADO) );
    }

    /**
     * Set from the chosen pack by PackAdapter; the long constructor does not set it.
     */
    public int getCantFotosMinima() {
        return cantFotosMinima;
    }

    public void setCantFotosMinima(int cantFotosMin) {
        this.cantFotosMinima = cantFotosMin;
    }
}
