/*
 * Shows the list of packs to choose from. onCreate builds a custom action bar above the layout,
 * adds a text header to the list, shows a cancelable loading dialog and starts a
 * GetPacksWorkerTask with this activity as its callback. When the task calls callbackGetPacks, the
 * list gets a PackAdapter built from the returned packs and the dialog closes. The back button, or
 * back pressed on the dialog, finishes the screen, while the step image jumps to AcInicial.
 */
package com.garriria.imaphotos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garriria.server.imaphotos.GetPacksInterface;
import com.garriria.server.imaphotos.GetPacksWorkerTask;

import java.util.List;

public class AcPacks extends Activity implements GetPacksInterface {
    private String TAG = "AcPacks";
    private ImaPhotosApplication app;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.ac_packs);

        app = (ImaPhotosApplication) getApplication();

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout mainLinearLayout = (LinearLayout) findViewById(R.id.ac_packs_layout);


        // Agrega el ActionBar custom
        LinearLayout actionBarLayout = (LinearLayout) findViewById(R.id.actionBarLayout);
        // The action bar is inflated with its container as parent only for layout params and is
        // not attached to it, because it is inserted at index 0 of the main layout further down so
        // it sits above the list.
        View actionBarView = inflater.inflate(R.layout.actionbar_layout, actionBarLayout, false);
        LinearLayout pasoLL = (LinearLayout) actionBarView.findViewById(R.id.pasoLinearLayout);
        pasoLL.setVisibility(View.VISIBLE);

        TextView pasoTV = (TextView) actionBarView.findViewById(R.id.pasoTextView);
        Typeface typeface = Typeface.createFromAsset(getAssets(),"fonts/Lobster1.3.otf");
        pasoTV.setTypeface(typeface);
        // Oculta el casillero de la derecha
        View imageView = actionBarView.findViewById(R.id.imageView);
        imageView.setVisibility(View.GONE);


        View menuButton = actionBarView.findViewById(R.id.menu);
        menuButton.setVisibility(View.GONE);

        ImageButton pasoImg = (ImageButton) actionBarView.findViewById(R.id.pasoImageView);
        pasoImg.setVisibility(View.VISIBLE);
        // The step image opens AcInicial and finishes this screen, so the pack screen does not
        // stay on the back stack beneath it.
        pasoImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent= new Intent(AcPacks.this, AcInicial.class);
                startActivity(intent);
                AcPacks.this.finish();
            }
        });

        actionBarView.setBackgroundResource(R.drawable.gradient_black);

        ImageButton buttonBack = (ImageButton) actionBarView.findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AcPacks.this.finish();
            }
        });

        pasoTV.setText(R.string.elegi_tu_pack);

        mainLinearLayout.addView(actionBarView, 0);

        // Agrega los items
        ListView listView = (ListView) findViewById(R.id.list_view);
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.pack_text_layout);
        View tabRowView = inflater.inflate(R.layout.pack_text_row, headerLayout, false);
        // The header row is added here in onCreate, before the callback sets any adapter, which
        // older platform versions require of addHeaderView.
        listView.addHeaderView(tabRowView);

        // Overriding back makes dismissing the loading dialog also close the screen, so the user
        // is not left on a list that may still be empty.
        progressDialog = new ProgressDialog(this)
        {
            @Override
            public void onBackPressed()
            {
                super.onBackPressed();
                AcPacks.this.finish();
            }
        };
        progressDialog.setTitle(getString(R.string.imaPhotos));
        progressDialog.setMessage(getString(R.string.obteniendo_paquetes));
        progressDialog.setCancelable(true);
        progressDialog.show();

        GetPacksWorkerTask worker = new GetPacksWorkerTask(this);
        // The thread pool executor lets this fetch run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void callbackGetPacks(List<Pack> packs) {
        ListView list = (ListView) findViewById(R.id.list_view);
        PackAdapter adapter = new PackAdapter(packs, this, app);
        list.setAdapter(adapter);

        progressDialog.cancel();
    }

    @Override
    protected void onDestroy() {
        // A loading dialog still showing goes with the screen's window.
        progressDialog.dismiss();
        super.onDestroy();
    }
}
