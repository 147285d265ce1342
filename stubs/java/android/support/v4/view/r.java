// Stand-in for the support library's ViewCompat under its obfuscated name r
// (android.support.v4.view): c(view) is postInvalidateOnAnimation.
package android.support.v4.view;

import android.view.View;

public class r {

    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
