// Stand-in for the support library's MenuItemCompat under its obfuscated name g
// (android.support.v4.view): b(item) shows a spinner as the item's action view, a(item) removes it.
// The layout id that the obfuscated calls dropped is the app's R.layout.refresh_progress.
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }

    public static MenuItem b(MenuItem item) {
        return item.setActionView(com.mivorio.dev455392.app1050208.R.layout.refresh_progress);
    }
}
