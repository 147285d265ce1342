// Stand-in for the preference library's PreferenceFragmentCompat (android.support.v7.preference)
// with the members the app uses, on the platform's Fragment (the stand-in AppCompatActivity's
// getSupportFragmentManager() is the platform FragmentManager). Its view is a ListView of the
// screen's preferences.
package android.support.v7.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Its view is a plain ListView made on the activity itself, where the library inflates a
 * RecyclerView in a context styled with the theme's preferenceTheme.
 */
public abstract class PreferenceFragmentCompat extends Fragment {

    private static final int MSG_BIND_PREFERENCES = 1;

    protected PreferenceManager mPreferenceManager;
    protected Context mStyledContext;
    protected boolean mHavePrefs;
    protected boolean mInitDone;
    /** Message 1 binds the preferences into the list. */
    protected final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES) {
                bindPreferences();
            }
        }
    };

    private ListView list;

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStyledContext = getActivity();
        mPreferenceManager = new PreferenceManager();
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(mStyledContext);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mHavePrefs) {
            bindPreferences();
        }
        mInitDone = true;
    }

    @Override
    public void onDestroyView() {
        mHandler.removeMessages(MSG_BIND_PREFERENCES);
        list = null;
        super.onDestroyView();
    }

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceManager.mPreferenceScreen;
    }

    public Preference findPreference(String key) {
        PreferenceScreen screen = getPreferenceScreen();
        return screen == null ? null : screen.findPreference(key);
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null && list != null) {
            screen.bind(list);
        }
    }
}
