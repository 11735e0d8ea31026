// Stand-in for the minified support ActionBar (a), wrapping the platform android.app.ActionBar.
package android.support.v7.app;

import android.app.ActionBar;

public class a {
    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** show */
    public void b() {
        actionBar.show();
    }

    /** hide */
    public void c() {
        actionBar.hide();
    }
}
