// Stand-in for the preference library's Preference (android.support.v7.preference) with the
// members the app calls: a row showing the title and summary read from the XML.
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Preference {

    // Sorted by attribute id, as obtainStyledAttributes expects.
    private static final int[] ATTRS = { android.R.attr.title, android.R.attr.key, android.R.attr.summary };

    final Context context;
    final String key;
    final CharSequence title;
    private CharSequence summary;
    PreferenceScreen screen;

    Preference(Context context, AttributeSet attrs) {
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        title = a.getText(0);
        key = a.getString(1);
        summary = a.getText(2);
        a.recycle();
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (screen != null) {
            screen.notifyChanged();
        }
    }

    void onClick() {
    }

    View getView(View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(title);
        ((TextView) row.findViewById(android.R.id.text2)).setText(summary);
        return row;
    }
}
