/*
 * Provides the grid cell for a local camera. On first request it inflates the device layout and
 * wires its gallery button to the first supplied listener. It then inflates the camera view inside
 * that layout and hands the camera view to the presenter. The constructor registers the controller
 * as the grid's scroll handler, adds it to the grid adapter and asks for a reorder, while
 * unregister removes it again. startUpdates and stopUpdates forward to the presenter, which must
 * also implement CameraContract and LifecycleContract for those casts to succeed.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.drarorex.sensemobils.management.cams.datapresentation.preview.CameraContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.LifecycleContract;
import com.drarorex.sensemobils.management.cams.datapresentation.preview.StateContract;
import com.drarorex.sensemobils.management.cams.mainmanagement.camerasettings.DeviceInfo;
import com.drarorex.sensemobils.management.cams.trial.R;

import java.util.List;

public class CamViewController implements ViewFactory, ViewLifecycle
{
    private CameraGridController controller;
    private DeviceInfo deviceModel;
    private StateContract presenter;
    private List<OnClickListener> clickListeners;
    private View view;

    public CamViewController(CameraGridController controller,
                             List<OnClickListener> clickListeners,
                             DeviceInfo deviceModel,
                             StateContract presenter)
    {
        // The fields are filled before the object is handed to the grid controller and its
        // adapter.
        setDeviceModel(deviceModel);
        setController(controller);
        setClickListeners(clickListeners);
        setPresenter(presenter);
        controller.setScrollHandler(this);
        controller.getAdapter().add(this);
        controller.reorderItems();
    }

    private void bindCamView(LayoutInflater inflater, ViewGroup itemView)
    {
        View camView = inflateCamView(inflater, itemView);
        ((CameraContract) presenter).setView(
                camView);
    }

    /**
     * The view at index i gets listener i, so clickListeners needs at least as many entries as
     * there are views. Extra entries go unused.
     */
    private void bindClickListeners(View[] views)
    {
        for (int position = 0; position < views.length; position++)
        {
            views[position].setOnClickListener(clickListeners.get(position));
        }
    }

    /**
     * With attachToRoot true, inflate returns itemView rather than the new layout, which is why
     * the camera view is looked up by id afterwards.
     */
    private View inflateCamView(LayoutInflater inflater, ViewGroup itemView)
    {
        return inflater.inflate(camLayout,
                                itemView,
                                true).findViewById(camViewId);
    }

    private boolean hasNoView()
    {
        return view == null;
    }

    public int getLayoutResId()
    {
        return CamViewController.localDeviceLayout;
    }

    /**
     * The cell is inflated once and cached. Later calls return the same view whatever the position
     * or convertView.
     */
    @Override public View createView(LayoutInflater inflater,
                                     int position,
                                     View convertView,
                                     ViewGroup parent)
    {
        if (hasNoView())
        {
            view = inflater.inflate(getLayoutResId(),
                                    parent,
                                    false);
            bindGalleryButton(
                    view);
            bindCamView(inflater, (ViewGroup) view);
        }
        return view;
    }

    private static int localDeviceLayout = R.layout.local_device_view;

    public void bindGalleryButton(View view)
    {
        Button goToGallery = (Button) view.findViewById(galleryButtonId);
        bindClickListeners(new View[]{goToGallery});
    }

    public void setPresenter(StateContract presenter)
    {
        this.presenter = presenter;
    }

    public void setDeviceModel(DeviceInfo deviceModel)
    {
        this.deviceModel = deviceModel;
    }

    private static int camLayout = R.layout.cam_view;
    private static int cam2Layout = R.layout.cam2_view;
    private static int camViewId = R.id.camView;

    public void setController(CameraGridController controller)
    {
        this.controller = controller;
    }

    public void setClickListeners(List<OnClickListener> clickListeners)
    {
        this.clickListeners = clickListeners;
    }

    private int galleryButtonId = R.id.goToGallery;

    /**
     * The cached view is kept, so a later createView call returns the same view again.
     */
    @Override public void unregister()
    {
        controller.getAdapter().remove(this);
    }

    /**
     * Valid only after createView has built the cell; before that, view is null.
     */
    @Override public View getCustomView()
    {
        return view.findViewById(camViewId);
    }

    public void startUpdates()
    {
        ((LifecycleContract) presenter).requestCapture();
    }

    public void stopUpdates()
    {
        ((LifecycleContract) presenter).onIdle();
    }
}
