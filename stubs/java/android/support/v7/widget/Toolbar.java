// Stand-in for the support library's Toolbar (android.support.v7.widget): the platform's Toolbar.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    /** The layouts' toolbar.xml inflates it. */
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
