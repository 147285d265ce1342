// Stand-in for the preference library's PreferenceScreen (android.support.v7.preference) with the
// members the app calls: its preferences, shown as rows of a ListView.
package android.support.v7.preference;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;

/**
 * findPreference looks only through this screen's own flat list, where the library's
 * PreferenceScreen is a preference group that also searches the groups nested in it.
 */
public final class PreferenceScreen {

    final List<Preference> preferences = new ArrayList<>();
    private BaseAdapter adapter;

    public Preference findPreference(String key) {
        for (Preference preference : preferences) {
            if (TextUtils.equals(key, preference.key)) {
                return preference;
            }
        }
        return null;
    }

    /** The screen no longer updates the list it was shown in. */
    public void onDetached() {
        adapter = null;
    }

    void bind(ListView list) {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return preferences.size();
            }

            @Override
            public Object getItem(int position) {
                return preferences.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return preferences.get(position).getView(convertView, parent);
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                preferences.get(position).onClick();
            }
        });
    }

    void notifyChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
