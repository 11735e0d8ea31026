/*
 * A click listener that also holds a replaceable list of click listeners.
 */
package com.drarorex.sensemobils.management.cams.datapresentation.recording;

public interface ListenerHolder extends android.view.View.OnClickListener {
    java.util.List<android.view.View.OnClickListener> getListeners();
    void setListeners(java.util.List<android.view.View.OnClickListener> onClickListeners);


}
