// Stand-in for the support library's ContextCompat under its obfuscated name a_2
// (android.support.v4.content), as Custompage948543 calls it.
package android.support.v4.content;

import android.content.Context;

public class a_2 {

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
