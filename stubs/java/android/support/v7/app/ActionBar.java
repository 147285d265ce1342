// Stand-in for the support library's ActionBar (android.support.v7.app) with the members the app
// calls; it drives the platform's ActionBar.
package android.support.v7.app;

public class ActionBar {

    final android.app.ActionBar platformBar;

    ActionBar(android.app.ActionBar platformBar) {
        this.platformBar = platformBar;
    }

    public void show() {
        platformBar.show();
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        platformBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setTitle(int resId) {
        platformBar.setTitle(resId);
    }

    /** A no-argument call that the app makes while setting the bar up: it has no effect here. */
    public void b() {
    }

    public void setHomeButtonEnabled(boolean enabled) {
        platformBar.setHomeButtonEnabled(enabled);
    }

    public void setDisplayShowCustomEnabled(boolean showCustom) {
        platformBar.setDisplayShowCustomEnabled(showCustom);
    }
}
