// Stand-in for the support library's ActionBar (android.support.v7.app) with the obfuscated
// member names the app calls; it drives the platform's ActionBar.
package android.support.v7.app;

public class ActionBar {

    final android.app.ActionBar platformBar;

    ActionBar(android.app.ActionBar platformBar) {
        this.platformBar = platformBar;
    }

    /** show() */
    public void a() {
        platformBar.show();
    }

    /** setDisplayHomeAsUpEnabled(boolean) */
    public void a(boolean showHomeAsUp) {
        platformBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setTitle(int) */
    public void a(int resId) {
        platformBar.setTitle(resId);
    }

    /** A no-argument call whose meaning the obfuscation hides: left without effect. */
    public void b() {
    }

    /** setHomeButtonEnabled(boolean) */
    public void b(boolean enabled) {
        platformBar.setHomeButtonEnabled(enabled);
    }

    /** setDisplayShowCustomEnabled(boolean) */
    public void c(boolean showCustom) {
        platformBar.setDisplayShowCustomEnabled(showCustom);
    }
}
