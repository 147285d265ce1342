// Stand-in for the preference library's ListPreference (android.support.v7.preference) with the
// members the app calls: a click shows the entries as a single-choice dialog, and the
// chosen entry value is stored under the key in the default SharedPreferences.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

public class ListPreference extends Preference {

    // Sorted by attribute id, as obtainStyledAttributes expects.
    private static final int[] ATTRS = {
            android.R.attr.entries, android.R.attr.defaultValue, android.R.attr.entryValues };

    private final CharSequence[] entries;
    private final String defaultValue;
    private final CharSequence[] entryValues;

    ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        entries = a.getTextArray(0);
        defaultValue = a.getString(1);
        entryValues = a.getTextArray(2);
        a.recycle();
    }

    /** The entry of the stored value, or of the default when none is stored. */
    public CharSequence getEntry() {
        int index = valueIndex();
        return index < 0 ? null : entries[index];
    }

    private int valueIndex() {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        for (int i = 0; i < entryValues.length; i++) {
            if (TextUtils.equals(value, entryValues[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, valueIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        prefs.edit().putString(key, entryValues[which].toString()).apply();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
