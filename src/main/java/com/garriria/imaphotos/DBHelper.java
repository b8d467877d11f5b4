/*
 * Stores orders and their photos in the database defined by DBContract and reads them back as
 * Order and SelectedImageLocal objects. Every static method gets the shared helper through
 * getInstance, opens the writable database and runs its own insert, update or query, without
 * closing the database. Loading an order builds an Order from its Pedidos row, then GetFotos
 * appends that order's photo rows, sorted by book order. SaveFoto acts as an insert-or-update
 * keyed by order id and book position: FotoEnDB counts matches, GetIdFoto finds the row id, and
 * UpdateFoto or InsertFoto writes.
 */
package com.garriria.imaphotos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper{

    /**
     * Created on the first getInstance call and then reused by every static method.
     */
    private static DBHelper instance = null;

    public DBHelper(Context context) {
        super(context, DBContract.DB_NAME, null, DBContract.DB_VERSION);

    }

    /**
     * Only the first caller's context is used; later calls get the same helper whatever context
     * they pass.
     */
    public static DBHelper getInstance(Context ctx) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (instance == null) {
            instance = new DBHelper(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs only when the database file does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DBContract.Pedidos.CREATE_TABLE);

        db.execSQL(DBContract.Fotos.CREATE_TABLE);
    }

    /**
     * Any version increase drops both tables and recreates them empty, so local orders and photos
     * are not migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DBContract.Fotos.DELETE_TABLE);
        db.execSQL(DBContract.Pedidos.DELETE_TABLE);
        onCreate(db);
    }

    /**
     * idExterno is not set, so it stays NULL and reads back as 0 through Cursor.getInt. If the id
     * already exists, insert returns -1 instead of throwing and the existing row stays as it was.
     */
    public static void SavePedido(Context context, String id, String fecha, int idEstado,
                                  int idTipoProd, int idProd, int idPaq, int cantCopias, int cantFotos, int idSize,int  borrado) {
        DBHelper instance = DBHelper.getInstance(context);
        SQLiteDatabase db = instance.getWritableDatabase();

        ContentValues reg = new ContentValues();
        reg.put(DBContract.Pedidos.CN_ID, id);//Id local de cada pedido
        reg.put(DBContract.Pedidos.CN_FECHA, fecha);
        reg.put(DBContract.Pedidos.CN_ID_ESTADO, idEstado);
        reg.put(DBContract.Pedidos.CN_ID_TIPO_PRODUCTO, idTipoProd);
        reg.put(DBContract.Pedidos.CN_ID_PRODUCTO, idProd);
        reg.put(DBContract.Pedidos.CN_ID_PAQUETE, idPaq);
        reg.put(DBContract.Pedidos.CN_CANT_COPIAS, cantCopias);
        reg.put(DBContract.Pedidos.CN_CANT_FOTOS, cantFotos);
        reg.put(DBContract.Pedidos.CN_TAMAÑO, idSize);
        reg.put(DBContract.Pedidos.CN_BORRADO, borrado);

        db.insert(DBContract.Pedidos.TN, null, reg);

    }

    /**
     * Does not check for an existing row. Two calls with the same idPedido and ordenLibro create
     * two rows, and SaveFoto is the path that checks first.
     */
    public static void InsertFoto(Context context, int idEstado, String idPedido, String nombre,
                                int ordenLibro, int ordenPortada, int cantCopias, int orientacion, boolean crop) {
        DBHelper instance = DBHelper.getInstance(context);
        SQLiteDatabase db = instance.getWritableDatabase();

        //No verifico si existe porque se supone que ya lo hago antes.
        ContentValues reg = new ContentValues();
        reg.put(DBContract.Fotos.CN_ID_ESTADO, idEstado);
        reg.put(DBContract.Fotos.CN_ID_PEDIDO, idPedido);
        reg.put(DBContract.Fotos.CN_NOMBRE, nombre);
        reg.put(DBContract.Fotos.CN_ORDEN_LIBRO, ordenLibro);
        reg.put(DBContract.Fotos.CN_ORDEN_PORTADA, ordenPortada);
        reg.put(DBContract.Fotos.CN_CANT_COPIAS, cantCopias);
        reg.put(DBContract.Fotos.CN_ORIENTACION, orientacion);
        reg.put(DBContract.Fotos.CN_CROP, crop? 1 : 0);

        db.insert(DBContract.Fotos.TN, null, reg);
    }

    /**
     * Overwrites every column of the row whose _ID equals id. If no row has that id, nothing
     * changes.
     */
    public static void UpdateFoto(Context context, int id, int idEstado, String idPedido, String nombre,
                                  int ordenLibro, int ordenPortada, int cantCopias, int orientacion, boolean crop) {
        DBHelper instance = DBHelper.getInstance(context);
        SQLiteDatabase db = instance.getWritableDatabase();

        String[] idSelect = {""+id};

        ContentValues reg = new ContentValues();
        reg.put(DBContract.Fotos.CN_ID_ESTADO, idEstado);
        reg.put(DBContract.Fotos.CN_ID_PEDIDO, idPedido);
        reg.put(DBContract.Fotos.CN_NOMBRE, nombre);
        reg.put(DBContract.Fotos.CN_ORDEN_LIBRO, ordenLibro);
        reg.put(DBContract.Fotos.CN_ORDEN_PORTADA, ordenPortada);
        reg.put(DBContract.Fotos.CN_CANT_COPIAS, cantCopias);
        reg.put(DBContract.Fotos.CN_ORIENTACION, orientacion);
        reg.put(DBContract.Fotos.CN_CROP, crop? 1 : 0);

        db.update(DBContract.Fotos.TN, reg, "_ID = ?", idSelect);
    }

    /**
     * Example: saving order "A", position 3 twice. The first call sees FotoEnDB false and inserts.
     * The second sees true, gets that row's _ID from GetIdFoto and overwrites it. The check and
     * the write are separate statements outside a transaction.
     */
    public static void SaveFoto(Context context, int idEstado, String idPedido, String nombre,
                                  int ordenLibro, int ordenPortada, int cantCopias, int orientacion, boolean crop) {
        if (FotoEnDB(context, idPedido, ordenLibro)){//Actualizo
            int id = GetIdFoto(context, idPedido, ordenLibro);

            UpdateFoto(context, id, idEstado, idPedido, nombre, ordenLibro, ordenPortada, cantCopias, orientacion, crop);
        }
        else
            InsertFoto(context, idEstado, idPedido, nombre, ordenLibro, ordenPortada, cantCopias, orientacion, crop);

    }

    /**
     * Changes only the estado column of the order with this id.
     */
    public static void UpdatePedido(Context context, String id, int idEstado) {
        DBHelper instance = DBHelper.getInstance(context);
        SQLiteDatabase db = instance.getWritableDatabase();

        String[] args = {id};

        ContentValues reg = new ContentValues();
        reg.put(DBContract.Pedidos.CN_ID_ESTADO, idEstado);

        db.update(DBContract.Pedidos.TN, reg, "_ID = ?", args);
    }

    /**
     * Only sets the flag; the row stays in the table and GetPedidos still returns it.
     */
    public static void SetBorradoPedido(Context context, String id, int borrado) {
        DBHelper instance = DBHelper.getInstance(context);
        SQLiteDatabase db = instance.getWritableDatabase();

        String[] args = {id};

        ContentValues reg = new ContentValues();
        reg.put(DBContract.Pedidos.CN_BORRADO, borrado);

        db.update(DBContract.Pedidos.TN, reg, "_ID = ?", args);
    }

    /**
     * Besides estado, stores the external id and replaces the stored date with fechaPedido.
     */
    public static void UpdatePedido(Context context, String id, int idEstado, int idExterno, String fechaPedido) {
        DBHelper instance = DBHelper.getInstance(context);
        SQLiteDatabase db = instance.getWritableDatabase();

        String[] args = {id};

        ContentValues reg = new ContentValues();
        reg.put(DBContract.Pedidos.CN_ID_ESTADO, idEstado);
        reg.put(DBContract.Pedidos.CN_ID_EXTERNO, idExterno);
        reg.put(DBContract.Pedidos.CN_FECHA, fechaPedido);

        db.update(DBContract.Pedidos.TN, reg, "_ID = ?", args);
    }

    /**
     * All updates share one transaction. setTransactionSuccessful is reached only if the loop ends
     * normally, so an exception on any order makes endTransaction roll back every update. Orders
     * whose id has no row match nothing and are skipped.
     */
    public static void UpdatePedidoRemoteStatus(Context context, List<Order> orders) {
        DBHelper instance = DBHelper.getInstance(context);
        SQLiteDatabase db = instance.getWritableDatabase();

        db.beginTransaction();
        try {
            for (Order order : orders) {
                String[] args = {order.getId()};

                ContentValues reg = new ContentValues();
                reg.put(DBContract.Pedidos.CN_ID_ESTADO, order.getEstado());

                db.update(DBContract.Pedidos.TN, reg, "_ID = ?", args);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Marks every photo of the order with this file name as uploaded, so several rows change if
     * the same name is stored at several positions.
     */
    public static void UpdateFotoUploadStatus(Context context, String idPedido, String name) {
        DBHelper instance = DBHelper.getInstance(context);
        SQLiteDatabase db = instance.getWritableDatabase();

        ContentValues reg = new ContentValues();
        reg.put(DBContract.Fotos.CN_ID_ESTADO, DBContract.Fotos.E_SUBIDA);

        String[] args = {idPedido, name};

        db.update(DBContract.Fotos.TN, reg, "idPedido = ? AND nombre = ?",
                args);

    }

    /**
     * Returns null when no row matches. The cursor is closed before GetFotos runs its own query.
     */
    public static Order GetPedido(Context context, String id) {
        DBHelper instance = DBHelper.getInstance(context);
        SQLiteDatabase db = instance.getWritableDatabase();

        Cursor c;

        String[] args = {id};

        c = db.query(DBContract.Pedidos.TN, null, DBContract.Pedidos.CN_ID + "= ?", args, null, null, null, null);

        if (c!= null) {
            if (c.moveToFirst()) {

                // Arguments must follow the order of Order's constructor; reading by column name
                // keeps this independent of the table's column order.
                Order order = new Order(c.getString(c.getColumnIndex(DBContract.Pedidos.CN_ID)),
                        c.getString(c.getColumnIndex(DBContract.Pedidos.CN_FECHA)),
                        c.getInt(c.getColumnIndex(DBContract.Pedidos.CN_ID_ESTADO)),
                        c.getInt(c.getColumnIndex(DBContract.Pedidos.CN_ID_TIPO_PRODUCTO)),
                        c.getInt(c.getColumnIndex(DBContract.Pedidos.CN_ID_PRODUCTO)),
                        c.getInt(c.getColumnIndex(DBContract.Pedidos.CN_ID_PAQUETE)),
                        c.getInt(c.getColumnIndex(DBContract.Pedidos.CN_CANT_COPIAS)),
                        c.getInt(c.getColumnIndex(DBContract.Pedidos.CN_CANT_FOTOS)),
                        c.getInt(c.getColumnIndex(DBContract.Pedidos.CN_TAMAÑO)),
                        c.getInt(c.getColumnIndex(DBContract.Pedidos.CN_ID_EXTERNO)),
                        c.getInt(c.getColumnIndex(DBContract.Pedidos.CN_BORRADO)));
                // Only this method sets this flag; GetPedidos leaves it as Order's constructor
                // sets it.
                order.setEstadoCopiaLocal(Order.E_COPIA_GUARDADA);
                c.close();

                GetFotos(context, order);

                return order;
            }
            c.close();
        }
        return null;

    }

    /**
     * Appends to pedido.getImages() without clearing it, so calling it twice on one Order
     * duplicates the photos. Rows arrive sorted by ordenLibro ascending.
     */
    public static void GetFotos(Context context, Order pedido) {

        DBHelper instance = DBHelper.getInstance(context);
        SQLiteDatabase db = instance.getWritableDatabase();

        Cursor c;

        String[] args = {pedido.getId()};

        c = db.query(DBContract.Fotos.TN, null, DBContract.Fotos.CN_ID_PEDIDO + "= ?", args, null, null, DBContract.Fotos.CN_ORDEN_LIBRO, null);

        if (c != null) {
            if (c.moveToFirst()) {

                SelectedImageLocal img;

                do {
                    img= new SelectedImageLocal();

                    img.putId(c.getInt(c.getColumnIndex(DBContract.Fotos.CN_ID)));
                    img.setName(c.getString(c.getColumnIndex(DBContract.Fotos.CN_NOMBRE)));
                    img.setOrientation(c.getInt(c.getColumnIndex(DBContract.Fotos.CN_ORIENTACION)));
                    img.setOrden(c.getInt(c.getColumnIndex(DBContract.Fotos.CN_ORDEN_LIBRO)));
                    img.setOrdenPortada(c.getInt(c.getColumnIndex(DBContract.Fotos.CN_ORDEN_PORTADA)));
                    img.setNumCopies(c.getInt(c.getColumnIndex(DBContract.Fotos.CN_CANT_COPIAS)));
                    img.setEstado(c.getInt(c.getColumnIndex(DBContract.Fotos.CN_ID_ESTADO)));
                    // Stored 1 becomes true; any other value, 0 included, becomes false.
                    img.setCrop(c.getInt(c.getColumnIndex(DBContract.Fotos.CN_CROP)) == 1);
                    pedido.getImages().add(img);
                }
                while (c.moveToNext());
            }
            c.close();
        }
    }

    /**
     * Returns every order, including those with borrado set, in no specified order. Each order
     * runs one more query for its photos. An empty table gives an empty list.
     */
    public static List<Order> GetPedidos(Context context) {
        DBHelper instance = DBHelper.getInstance(context);

        Cursor c;

        List<Order> orders= new ArrayList<Order>();

        SQLiteDatabase db = instance.getWritableDatabase();

        c = db.query(DBContract.Pedidos.TN, null, null, null, null, null, null, null);

        if (c!=null) {
            if (c.moveToFirst()) {

                //Obtengo cada pedido y sus respectivas imagenes.
                do {
                    Order order = new Order(c.getString(c.getColumnIndex(DBContract.Pedidos.CN_ID)),
                            c.getString(c.getColumnIndex(DBContract.Pedidos.CN_FECHA)),
                            c.getInt(c.getColumnIndex(DBContract.Pedidos.CN_ID_ESTADO)),
                            c.getInt(c.getColumnIndex(DBContract.Pedidos.CN_ID_TIPO_PRODUCTO)),
                            c.getInt(c.getColumnIndex(DBContract.Pedidos.CN_ID_PRODUCTO)),
                            c.getInt(c.getColumnIndex(DBContract.Pedidos.CN_ID_PAQUETE)),
                            c.getInt(c.getColumnIndex(DBContract.Pedidos.CN_CANT_COPIAS)),
                            c.getInt(c.getColumnIndex(DBContract.Pedidos.CN_CANT_FOTOS)),
                            c.getInt(c.getColumnIndex(DBContract.Pedidos.CN_TAMAÑO)),
                            c.getInt(c.getColumnIndex(DBContract.Pedidos.CN_ID_EXTERNO)),
                            c.getInt(c.getColumnIndex(DBContract.Pedidos.CN_BORRADO)));

                    GetFotos(context, order);
                    orders.add(order);


                } while (c.moveToNext());
            }

            c.close();

        }
        return orders;
    }

    /**
     * COUNT(*) always yields exactly one row, so moveToFirst and getInt(0) need no check.
     */
    public static boolean PedidoEnDB(Context context, String idPedido) {
        Cursor c;

        DBHelper instance = DBHelper.getInstance(context);
        SQLiteDatabase db = instance.getWritableDatabase();

        String[] args = {idPedido};

        c = db.rawQuery("SELECT COUNT(*) FROM " + DBContract.Pedidos.TN +
                " WHERE " + DBContract.Pedidos.CN_ID + " = ?", args);

        c.moveToFirst();
        int total=c.getInt(0);
        c.close();

        return total > 0;

    }

    /**
     * orden is bound as text. SQLite compares it with the INTEGER column by converting it to a
     * number, so "3" matches 3.
     */
    public static boolean FotoEnDB(Context context, String idPedido, int orden) {
        Cursor c;

        DBHelper instance = DBHelper.getInstance(context);
        SQLiteDatabase db = instance.getWritableDatabase();

        String[] args = {idPedido, "" + orden};

        c = db.rawQuery("SELECT COUNT(*) FROM " + DBContract.Fotos.TN +
                " WHERE " + DBContract.Fotos.CN_ID_PEDIDO + " = ?" +
                " AND " + DBContract.Fotos.CN_ORDEN_LIBRO + " = ?", args);

        c.moveToFirst();
        int total=c.getInt(0);
        c.close();

        return total > 0;
    }

    /**
     * Returns -1 when no row matches. If several rows share the order id and position, the first
     * one the unordered query returns wins.
     */
    public static int GetIdFoto(Context context, String idPedido, int orden) {
        Cursor c;

        DBHelper instance = DBHelper.getInstance(context);
        SQLiteDatabase db = instance.getWritableDatabase();

        String[] args = {idPedido, "" + orden};

        int id = -1;

        c = db.query(DBContract.Fotos.TN, null, DBContract.Fotos.CN_ID_PEDIDO + " = ? AND " +
                DBContract.Fotos.CN_ORDEN_LIBRO + " = ?", args, null, null, null, null);

        if (c!=null) {
            if (c.moveToFirst()) {
                 id = c.getInt(c.getColumnIndex(DBContract.Fotos.CN_ID));
            }

            c.close();

        }

        return id;

    }

}
