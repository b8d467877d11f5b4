/*
 * Lists the user's orders in a table, where each row can open the photo book designer, go to
 * payment, delete the order or resend its photos. UpdateOrdersFromServer runs on every onStart,
 * after a confirmed delete and on every local broadcast with the upload action. It starts a
 * GetPedidosWorkerTask whose callbackGetPedidos rebuilds the whole table. onCreate registers the
 * receiver and shows the loading dialog, and onDestroy undoes both. A payment-success message
 * appears once per screen when the launching intent carries PARAM_PAYMENT_SUCCESS, tracked by
 * flagMP across recreation.
 */
package com.garriria.imaphotos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garriria.server.imaphotos.GetPedidosInterface;
import com.garriria.server.imaphotos.GetPedidosWorkerTask;
import com.garriria.server.imaphotos.UploadPhotosService;

import java.util.List;

public class AcPedidos extends Activity implements GetPedidosInterface {
    private String TAG = "AcPedidos";
    private ProgressDialog progressDialog;
    /**
     * Time of the last accepted photo book click, taken from SystemClock.elapsedRealtime. It is
     * shared by all rows, so a click on any row blocks the book button of every row for three
     * seconds.
     */
    private long lastClick = 0;
    /**
     * Set once the payment-success message has been shown by this screen, so later refreshes do
     * not show it again.
     */
    private boolean flagMP = false;
    /**
     * Kept so that onDestroy unregisters the same receiver instance that onCreate registered.
     */
    private ResponseReceiver receiver;

    /**
     * Extra key under which the order id is passed to AcBook, AcDatos and UploadPhotosService.
     */
    public static final String PARAM_ALBUM_ID = "album_id";
    public static final String PARAM_PAYMENT_SUCCESS = "payment_success";
    public static final String PARAM_STATUS = "status";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.ac_pedidos);

        ImaPhotosApplication app = (ImaPhotosApplication) getApplication();
        // Each time this screen is created, the application's current order is replaced with a
        // fresh Order.
        app.setPedido(new Order());

        // Register the receiver for broadcasts
        IntentFilter statusIntentFilter = new IntentFilter("com.garriria.imaphotos.upload.BROADCAST");
        receiver = new ResponseReceiver();
        // The receiver stays registered for the whole life of the screen, not only while it is
        // visible. A matching broadcast therefore also starts a refetch while another screen is on
        // top.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, statusIntentFilter);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout mainLinearLayout = (LinearLayout) findViewById(R.id.ac_pedidos_layout);

        // Agrega el ActionBar custom
        LinearLayout actionBarLayout = (LinearLayout) findViewById(R.id.actionBarLayout);
        View actionBarView = inflater.inflate(R.layout.actionbar_layout, actionBarLayout, false);

        // Agrega el boton de Back y su evento en el ActionBar
        ImageButton backButton = (ImageButton) actionBarView.findViewById(R.id.buttonBack);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Agrega el boton de Logo y su evento en el ActionBar
        ImageButton homeButton = (ImageButton) actionBarView.findViewById(R.id.imageView);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(AcPedidos.this, AcInicial.class);
                startActivity(intent);
                finish();
            }
        });

        View infoButton = actionBarView.findViewById(R.id.menu);
        infoButton.setVisibility(View.GONE);

        // Agrega el ActionBar al layout existente y lo hace primero
        mainLinearLayout.addView(actionBarView, 0);

        // Muestro el dialogo de loading
        progressDialog = new ProgressDialog(this)
        {
            @Override
            public void onBackPressed()
            {
                super.onBackPressed();
                finish();
            }
        };
        progressDialog.setTitle(getString(R.string.imaPhotos));
        progressDialog.setMessage(getString(R.string.obteniendo_pedidos));
        progressDialog.setCancelable(true);
        // The dialog is shown only here in onCreate, while a fetch starts on every onStart. Later
        // refreshes therefore run without it, and the cancel in the callback then has nothing to
        // close.
        progressDialog.show();

        // A new instance launched with the payment extra shows the message again; one recreated
        // from saved state (e.g. the phone turned) keeps whether it was shown.
        flagMP = savedInstanceState != null && savedInstanceState.getBoolean("flagMP");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving flagMP keeps the payment message from showing again after the screen is
        // recreated.
        outState.putBoolean("flagMP", flagMP);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Unregistering stops local broadcasts from reaching a destroyed screen, and the dialog is
        // dismissed because it belongs to this screen's window.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Fetching in onStart instead of onCreate refreshes the table each time the screen becomes
        // visible again, for example on return from AcBook or AcDatos.
        super.onStart();

        // Obtengo los pedidos desde el servidor
        UpdateOrdersFromServer();
    }

    /**
     * Each call creates a new task, because an AsyncTask instance can run only once. Overlapping
     * calls on the thread pool may finish in any order, and since each callback rebuilds the whole
     * table, the last one to finish wins.
     */
    private void UpdateOrdersFromServer() {
        GetPedidosWorkerTask worker = new GetPedidosWorkerTask(this);
        worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void callbackGetPedidos(List<Order> pedidos) {
        progressDialog.cancel();

        // Only a truly empty list gets the notice, and its OK button finishes the screen. A list
        // holding only hidden orders still goes to createTable and yields a table with just the
        // header.
        if (pedidos.isEmpty()) {
            Log.v(TAG, "No hay albumes guardados");

            AlertDialog.Builder dialogBuild = new AlertDialog.Builder(AcPedidos.this);
            dialogBuild.setTitle(R.string.imaPhotos);
            dialogBuild.setMessage(R.string.no_hay_ningun_pedido_guardado);
            dialogBuild.setPositiveButton(R.string.main_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });
            Dialog dialog = dialogBuild.create();
            dialog.show();
        } else {
            TableLayout table = (TableLayout) findViewById(R.id.table_layout);
            createTable(table, pedidos);

            Intent i = getIntent();

            // The message needs the launching intent's PARAM_PAYMENT_SUCCESS and a false flagMP.
            // Setting flagMP right after showing it stops the repeated refetches (onStart,
            // broadcasts, deletes) from showing it again.
            if (i != null && i.getBooleanExtra(PARAM_PAYMENT_SUCCESS, false) && !flagMP) {
                AlertDialog.Builder dialogBuild = new AlertDialog.Builder(AcPedidos.this);
                dialogBuild.setTitle(R.string.imaPhotos);
                dialogBuild.setMessage(R.string.mensaje_pago_exitoso);
                dialogBuild.setPositiveButton(R.string.main_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = dialogBuild.create();
                dialog.show();

                flagMP = true;
            }
        }
    }

    private void createTable(TableLayout table, List<Order> pedidos) {
        // Returns on a null table or list. Otherwise the table is cleared first, because this runs
        // on every refresh. It then gets a header, a separator, and one row plus one separator per
        // shown order, so 3 visible orders give 8 children.
        if (table == null || pedidos == null)
            return;

        // Limpio todas las filas
        table.removeAllViews();

        // Agrego el Header
        TableRow tableRowHeader = createHeader();
        table.addView(tableRowHeader);

        table.addView(createHorizontalSeparator());

        // Agrego las filas de los pedidos
        for (Order pedido : pedidos) {
            // Null entries and orders whose esVisible() is false get neither a row nor a
            // separator.
            if (pedido != null && pedido.esVisible()) {
                TableRow tableRow = createRow(pedido);
                if (tableRow != null) {
                    table.addView(tableRow);
                    table.addView(createHorizontalSeparator());
                }
            }
        }
    }

    private TableRow createHeader() {
        // The header inflates the same row layout as the orders so its columns line up with
        // theirs. It has no parent here because the caller adds it to the table.
        TableRow tableRow = (TableRow) getLayoutInflater().inflate(R.layout.album_row, null);

        TextView prodTV = (TextView) tableRow.findViewById(R.id.product);
        prodTV.setText("Producto");

        TextView orderIdExtTV = (TextView) tableRow.findViewById(R.id.order_id);
        orderIdExtTV.setText("ID Pedido");

        TextView stateTV = (TextView) tableRow.findViewById(R.id.order_state);
        stateTV.setText("Estado");

        // Oculto los botones en el encabezado
        tableRow.findViewById(R.id.pay_button).setVisibility(View.INVISIBLE);
        // INVISIBLE rather than GONE keeps the buttons' space, so the header text stays aligned
        // with the row columns.
        tableRow.findViewById(R.id.delete_button).setVisibility(View.INVISIBLE);
        tableRow.findViewById(R.id.delete_button).setVisibility(View.INVISIBLE);

        return tableRow;
    }

    private TableRow createRow(final Order pedido) {
        TableRow tableRow = null;

        if (pedido != null) {
            tableRow = (TableRow) getLayoutInflater().inflate(R.layout.album_row, null);

            // Cargo su Tag
            tableRow.setTag(pedido.getId());

            // Agrego un Listener al boton del fotolibro
            ImageButton bookButton = (ImageButton) tableRow.findViewById(R.id.book_button);
            // Clicks within 3000 ms of the last accepted one are ignored. With lastClick at 10000,
            // a click at 11500 gives 1500 and is dropped, while one at 13100 gives 3100 and opens
            // AcBook. The initial 0 lets the first click through once more than three seconds have
            // passed since boot.
            bookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SystemClock.elapsedRealtime() - lastClick > 3000) {
                        lastClick = SystemClock.elapsedRealtime();
                        Intent intent = new Intent(AcPedidos.this, AcBook.class);
                        intent.putExtra(PARAM_ALBUM_ID, pedido.getId());
                        startActivity(intent);
                    }
                }
            });

            // Listener vacio para el boton de Upload
            ImageButton uploadButton = (ImageButton) tableRow.findViewById(R.id.upload_button);
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            // Agrego un Listener al boton de Pay
            Button payButton = (Button) tableRow.findViewById(R.id.pay_button);
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(AcPedidos.this, AcDatos.class);
                    intent.putExtra(PARAM_ALBUM_ID, pedido.getId());
                    intent.putExtra("FROM", "LIST");
                    startActivity(intent);
                }
            });

            // Agrego un Listener al boton de Delete
            ImageButton delButton = (ImageButton) tableRow.findViewById(R.id.delete_button);
            delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder dialogBuild = new AlertDialog.Builder(AcPedidos.this);
                    dialogBuild.setTitle(R.string.imaPhotos);
                    dialogBuild.setMessage(getString(R.string.borrado_pedido));
                    dialogBuild.setPositiveButton(R.string.main_si, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Deletion happens only after the user confirms, and a refetch then
                            // starts so the table is redrawn from the server's list.
                            pedido.delete(AcPedidos.this);

                            // Actualizo los datos en la tabla
                            UpdateOrdersFromServer();
                        }
                    });
                    dialogBuild.setNegativeButton(R.string.main_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = dialogBuild.create();
                    dialog.show();
                }
            });

            // Agrego un Listener al boton de Reload
            ImageButton refreshButton = (ImageButton) tableRow.findViewById(R.id.reload_button);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder dialogBuild = new AlertDialog.Builder(AcPedidos.this);
                    dialogBuild.setTitle(R.string.imaPhotos);
                    dialogBuild.setMessage(getString(R.string.reload_pedido));
                    dialogBuild.setPositiveButton(R.string.main_si, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(AcPedidos.this, UploadPhotosService.class);
                            intent.putExtra(PARAM_ALBUM_ID, pedido.getId());
                            // Only the order id is sent to the service, and no refetch starts
                            // here. The row changes later, on onStart or on a broadcast that
                            // reaches ResponseReceiver.
                            startService(intent);
                        }
                    });
                    dialogBuild.setNegativeButton(R.string.main_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = dialogBuild.create();
                    dialog.show();
                }
            });

            // Actualiza el TableRow con sus campos y variaciones
            updateTableRow(tableRow, pedido);
        }

        // Returns null only for a null order, and createTable skips that case.
        return tableRow;
    }

    /**
     * Every row is freshly inflated, so any view not set here keeps the layout's default text and
     * visibility. The product label is set only for types 1 and 2.
     */
    private void updateTableRow(TableRow tableRow, final Order pedido) {
        // Muestro el tipo de producto
        TextView prodTV = (TextView) tableRow.findViewById(R.id.product);
        switch (pedido.getTipoProducto()) {
            case 1:
                prodTV.setText("Fotolibro");
                break;

            case 2:
                prodTV.setText("Copias");
                break;
        }

        // The tag holds the raw product type even when no label matched.
        prodTV.setTag(pedido.getTipoProducto());

        // Muestro el Nro. de Orden
        TextView orderIdExtTV = (TextView) tableRow.findViewById(R.id.order_id);
        // An external id of 0 shows as "-", and any other value shows as its number; for example,
        // 4521 shows as "4521".
        orderIdExtTV.setText(pedido.getIdExterno() == 0 ? "-" : "" + pedido.getIdExterno());

        // Muestro el Estado del Pedido
        TextView stateTV = (TextView) tableRow.findViewById(R.id.order_state);

        // Only photo books (type 1) get their book button made visible here.
        if (pedido.getTipoProducto() == 1)
            tableRow.findViewById(R.id.book_button).setVisibility(View.VISIBLE);

        // Each state shows the buttons its actions allow: pay while created or saved, reload once
        // paid or while uploading, and delete while created or delivered.
        switch (pedido.getEstado()) {
            case DBContract.Pedidos.E_CREADO:
                tableRow.findViewById(R.id.pay_button).setVisibility(View.VISIBLE);
                tableRow.findViewById(R.id.delete_button).setVisibility(View.VISIBLE);


                stateTV.setText(R.string.creado);
                break;
            case DBContract.Pedidos.E_GUARDADO:
                tableRow.findViewById(R.id.pay_button).setVisibility(View.VISIBLE);
                tableRow.findViewById(R.id.delete_button).setVisibility(View.INVISIBLE);

                stateTV.setText(R.string.guardado);
                break;
            case DBContract.Pedidos.E_PROC_PAGO:
                tableRow.findViewById(R.id.delete_button).setVisibility(View.INVISIBLE);

                stateTV.setText(R.string.en_proceso_de_pago);
                break;
            case DBContract.Pedidos.E_PAGO:
                tableRow.findViewById(R.id.delete_button).setVisibility(View.INVISIBLE);
                tableRow.findViewById(R.id.reload_button).setVisibility(View.VISIBLE);

                stateTV.setText(R.string.pagado);
                break;
            case DBContract.Pedidos.E_PROC_SUB:
                tableRow.findViewById(R.id.delete_button).setVisibility(View.INVISIBLE);
                tableRow.findViewById(R.id.reload_button).setVisibility(View.VISIBLE);

                stateTV.setText(R.string.enviando_al_servidor);
                break;
            case DBContract.Pedidos.E_SUBIDO:
            case DBContract.Pedidos.E_PREPARANDO:
            case DBContract.Pedidos.E_LISTO_PARA_ENVIAR:
                tableRow.findViewById(R.id.delete_button).setVisibility(View.INVISIBLE);

                stateTV.setText(R.string.enviado_al_servidor);
                break;
            case DBContract.Pedidos.E_ENVIADO:
                tableRow.findViewById(R.id.delete_button).setVisibility(View.INVISIBLE);

                stateTV.setText(R.string.enviado_al_cliente);
                break;
            case DBContract.Pedidos.E_ENTREGADO:
                tableRow.findViewById(R.id.delete_button).setVisibility(View.VISIBLE);

                stateTV.setText(R.string.entregado);
                break;
            default:
                stateTV.setText(R.string.vacio);
                break;
        }

        // Si se encuentra borrado no puede diseñar el fotolibro ni borrarlo
        if (pedido.getBorrado() == 1) {
            // This check runs after the state switch, so it overrides it. For example, a deleted
            // order in E_CREADO or E_ENTREGADO ends with its delete button hidden.
            tableRow.findViewById(R.id.book_button).setVisibility(View.INVISIBLE);
            tableRow.findViewById(R.id.delete_button).setVisibility(View.INVISIBLE);
        }
    }

    private View createHorizontalSeparator() {
        // Agrega un separador al final
        View view  = new View(this);
        // A gray line one pixel tall, spanning the table's width, drawn between rows.
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1);
        view.setLayoutParams(params);
        view.setBackgroundColor(Color.GRAY);

        return view;
    }

    /**
     * Any broadcast with the upload action, whatever its extras, starts a full refetch of the
     * orders.
     */
    private class ResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            UpdateOrdersFromServer(); // Actualizo en pantalla los pedidos
        }
    }
}
