/*
 * Defines the SQLite schema for two tables as constants: table and column names, numeric state
 * codes, and CREATE and DROP statements. Pedidos holds one row per order, keyed by a text id.
 * Fotos holds the photos of each order and refers back to Pedidos through idPedido. DBHelper runs
 * the CREATE statements in onCreate, Pedidos first. On upgrade it runs the DROP statements, Fotos
 * first, and then recreates both tables.
 */
package com.garriria.imaphotos;

import android.provider.BaseColumns;

public final class DBContract {

    /**
     * Goes between column definitions in the CREATE statements; the last column of each table has
     * none after it.
     */
    public static final String COMMA_SEP = ",";
    /**
     * Raising this makes SQLiteOpenHelper call DBHelper.onUpgrade, which drops and recreates both
     * tables and discards every stored order and photo.
     */
    public static final int DB_VERSION = 1;

    public static final String DB_NAME = "database.db";

    /**
     * CN_ID is "_ID" while BaseColumns._ID is "_id". SQLite column names ignore case, so both name
     * the same column.
     */
    public static abstract class Pedidos implements BaseColumns{

        /**
         * Codes stored in the estado column; UpdatePedido and UpdatePedidoRemoteStatus write them.
         */
        public static final int E_CREADO = 0;
        public static final int E_GUARDADO = 1;
        public static final int E_PROC_PAGO = 2; // Procesando el pago.
        public static final int E_PAGO = 3; // El pedido se pudo pagar.
        public static final int E_PROC_SUB = 4; // Subiendo al server el pedido.
        public static final int E_SUBIDO = 5; // El pedido ya se subió.
        public static final int E_PREPARANDO = 6;
        public static final int E_LISTO_PARA_ENVIAR = 7;
        public static final int E_ENVIADO = 8;
        public static final int E_ENTREGADO = 9;


        public static final String TN = "Pedidos";
        public static final String CN_ID = "_ID";
        public static final String CN_FECHA = "fecha";
        public static final String CN_ID_ESTADO = "estado";
        public static final String CN_TAMAÑO = "size";
        public static final String CN_ID_TIPO_PRODUCTO = "idTipoProducto";
        public static final String CN_ID_PRODUCTO = "idProducto";
        public static final String CN_ID_PAQUETE = "idPaquete";
        public static final String CN_CANT_COPIAS = "cantCopias";
        public static final String CN_CANT_FOTOS = "cantFotos";
        public static final String CN_ID_EXTERNO = "idExterno";
        public static final String CN_BORRADO = "borrado";

        /**
         * DBHelper reads columns by name through getColumnIndex, so their order here only matters
         * for the comma rule: every entry but the last needs COMMA_SEP.
         */
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + TN + "("
                + CN_ID + " STRING PRIMARY KEY" + COMMA_SEP//Id local del pedido
                + CN_FECHA + " TEXT" + COMMA_SEP
                + CN_ID_ESTADO + " INTEGER" + COMMA_SEP
                + CN_ID_TIPO_PRODUCTO + " INTEGER" + COMMA_SEP
                + CN_ID_PRODUCTO + " INTEGER" + COMMA_SEP
                + CN_ID_PAQUETE + " INTEGER" + COMMA_SEP
                + CN_CANT_COPIAS + " INTEGER" + COMMA_SEP
                + CN_CANT_FOTOS + " INTEGER" + COMMA_SEP
                + CN_TAMAÑO + " INTEGER" + COMMA_SEP
                + CN_BORRADO + " INTEGER" + COMMA_SEP
                + CN_ID_EXTERNO + " INTEGER"
                + ")";

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TN;
    }

    public static abstract class Fotos implements BaseColumns{

        /**
         * Codes for the photo estado column; UpdateFotoUploadStatus sets E_SUBIDA.
         */
        public static final int E_CREADA = 0;
        public static final int E_SUBIDA = 1;

        public static final String TN = "Fotos";
        public static final String CN_ID = "_ID";
        public static final String CN_ID_ESTADO = "estado";
        public static final String CN_ID_PEDIDO = "idPedido";
        public static final String CN_NOMBRE = "nombre";
        public static final String CN_ORDEN_LIBRO = "ordenLibro";
        public static final String CN_ORDEN_PORTADA = "ordenPortada";
        public static final String CN_CANT_COPIAS = "cantCopias";
        public static final String CN_ORIENTACION = "orientacion";
        public static final String CN_CROP = "crop";

        /**
         * _ID is INTEGER PRIMARY KEY, so SQLite assigns it when InsertFoto leaves it out. The
         * foreign key ties idPedido to Pedidos._ID, but SQLite enforces it only when foreign key
         * support is turned on for the connection.
         */
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
                + TN + "("
                + CN_ID + " INTEGER PRIMARY KEY" + COMMA_SEP
                + CN_ID_ESTADO + " INTEGER" + COMMA_SEP
                + CN_ID_PEDIDO + " STRING NOT NULL" + COMMA_SEP
                + CN_NOMBRE + " TEXT" + COMMA_SEP
                + CN_ORDEN_LIBRO + " INTEGER" + COMMA_SEP
                + CN_ORDEN_PORTADA + " INTEGER" + COMMA_SEP
                + CN_CANT_COPIAS + " INTEGER" + COMMA_SEP
                + CN_ORIENTACION + " INTEGER" + COMMA_SEP
                + CN_CROP + " INTEGER" + COMMA_SEP
                + "FOREIGN KEY (" + CN_ID_PEDIDO + ") REFERENCES " + Pedidos.TN + "(" + Pedidos.CN_ID + ")"

                + ")";

        /**
         * onUpgrade runs this before Pedidos.DELETE_TABLE, dropping the referencing table first.
         */
        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TN;
    }
}
