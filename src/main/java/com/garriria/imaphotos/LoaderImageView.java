/*
 * Wraps a GridImageView and a centred indeterminate progress bar in one RelativeLayout, so a grid
 * cell can switch between a spinner and its picture. loading() and ready() flip the visibility of
 * the two views and keep a flag that isReady() reports.
 */
package com.garriria.imaphotos;

import android.content.Context;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class LoaderImageView extends RelativeLayout{

    private GridImageView imageView;
    private ProgressBar progressBar;
    private Context context;
    private boolean ready;

    public LoaderImageView(Context context) {
        super(context);
        instantiate(context);
    }

    private void instantiate(Context context) {
        this.context = context;
        imageView = new GridImageView(this.context);
        imageView.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(this.context);
        LayoutParams pBarParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        pBarParams.addRule(CENTER_IN_PARENT, TRUE);
        progressBar.setLayoutParams(pBarParams);
        progressBar.setIndeterminate(true);
        // The flag starts false even though the image is shown, so isReady() stays false until
        // ready() is called.
        ready = false;
        progressBar.setVisibility(GONE);
        // The bar is added before the image, so the image, which fills the parent, draws on top;
        // this is why loading() must hide the image for the bar to be seen.
        addView(progressBar);
        addView(imageView);
        setGravity(Gravity.CENTER);
    }

    /**
     * This hides the image and shows the progress bar until ready() is called.
     */
    public void loading() {
        progressBar.setVisibility(VISIBLE);
        imageView.setVisibility(INVISIBLE);
        ready = false;
    }

    public void ready() {
        progressBar.setVisibility(GONE);
        imageView.setVisibility(VISIBLE);
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    public GridImageView getImageView() {
        return imageView;
    }
}
