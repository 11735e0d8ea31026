/*
 * Contract for grid items that can leave their adapter and expose a view.
 */
package com.drarorex.sensemobils.management.cams.mainmanagement.controllers.overlays;

import android.view.View;

public interface ViewLifecycle
{
    void unregister();
    View getCustomView();
}
