/*
 * Holds a CamImage, inflated from a layout, that shows frames from a remote camera, and manages
 * status views that live in the parent: a refresh button, a loading layout and its message. Frames
 * and rotation pass straight to the CamImage. start and stop are not supported. Only the (Context,
 * AttributeSet) constructor inflates the layout, so setRotation and setBitmap need an instance
 * built that way.
 */
package com.drarorex.sensemobils.management.cams.datapresentation.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarorex.sensemobils.management.cams.trial.R;

public class RemoteCamView extends RelativeLayout implements PreviewSurface {

    private CamImage camImage;
    private int layoutId = R.layout.remote_cam_image;

    public RemoteCamView(Context context) {
        super(context);
    }

    public RemoteCamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context, layoutId);

    }

    public RemoteCamView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void inflateLayout(final Context context, int layoutId) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this view makes the inflated children its own, so camImage can be found
        // inside it.
        inflater.inflate(layoutId, this, true);

        this.camImage = findViewById(R.id.camImage);
    }

    private void showRefreshButton() {
        // The refresh button is a sibling in the parent, not a child of this view.
        View refreshButton = ((ViewGroup) this.getParent()).findViewById(R.id.refresh);

        if (refreshButton == null) return;

        refreshButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void start() {
        throw new UnsupportedOperationException();
    }

    public void setRotation(final int rotation) {
        this.camImage.applyRotation(rotation);
    }

    public void setBitmap(final Bitmap bm) {
        this.camImage.setImageBitmap(bm);
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException();
    }

    public void hideRefreshButton() {
        View refreshButton = ((ViewGroup) this.getParent()).findViewById(R.id.refresh);

        if (refreshButton == null) return;

        refreshButton.setVisibility(GONE);
    }

    /**
     * Hides the status layout; setLoadingMessage shows it again when the connection changes.
     */
    public void removeLoading() {
        ((ViewGroup) getParent()).findViewById(R.id.camLoadingLayout).setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setLoadingMessage(String message) {
        TextView loadingMessage = ((ViewGroup) getParent()).findViewById(R.id.camLoadingMessage);

        // Showing the message's parent makes the loading layout visible again after removeLoading
        // hid it.
        if (loadingMessage != null) {
            loadingMessage.setText(message);
            ((View) loadingMessage.getParent()).setVisibility(VISIBLE);
        }
    }

    public void setRefreshButton(View.OnClickListener buttonClickListener) {
        // The first call inflates the stub, which replaces it in the parent with the button and
        // gets the listener; later calls find no stub and only make the existing button visible,
        // leaving its listener unchanged.
        ViewStub refresh = ((ViewGroup) this.getParent()).findViewById(R.id.refreshStub);

        if (refresh != null) {
            refresh.inflate().setOnClickListener(buttonClickListener);
        } else {
            showRefreshButton();
        }
    }
}
