/*
 * Operations only the remote camera has: setting the FrameSender, taking reply codes in
 * handleResponse, building the frame decoder, and managing the view's loading message and refresh
 * button.
 */
package com.drarorex.sensemobils.management.cams.datapresentation.preview;

import com.drarorex.sensemobils.management.cams.bluetooth.FrameSender;
import com.drarorex.sensemobils.management.cams.bluetooth.Releasable;
import com.drarorex.sensemobils.management.cams.io.Converter;

import java.io.InputStream;

public interface RemoteCamContract extends Releasable, StateContract {

    void setSender(FrameSender sender);

    void showMessage(String message);

    void setRefreshEnabled(boolean enabled);

    void handleResponse(int code);

    FrameSender getSender();

    Converter<Byte, byte[], InputStream> createDecoder();

    void bindRefreshButton();

    void hideRefresh();

    void removeLoading();

    void onConnected();

    boolean isRefreshEnabled();
}
