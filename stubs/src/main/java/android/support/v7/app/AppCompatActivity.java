// Stand-in for the support AppCompatActivity: a plain Activity whose support action-bar calls hand on to the platform.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // A new wrapper on each call; the support class keeps one instance.
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
