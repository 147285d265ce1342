// Stand-in for the support library's AppCompatActivity (android.support.v7.app), on the platform's
// Activity: the toolbar as action bar, the fragment manager and the retained instance.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

/**
 * getSupportFragmentManager returns the platform FragmentManager here, where the support library
 * returns its own support FragmentManager.
 */
public class AppCompatActivity extends Activity {

    private ActionBar supportActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        supportActionBar = null;
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar platformBar = getActionBar();
        if (platformBar == null) {
            return null;
        }
        if (supportActionBar == null || supportActionBar.platformBar != platformBar) {
            supportActionBar = new ActionBar(platformBar);
        }
        return supportActionBar;
    }

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
