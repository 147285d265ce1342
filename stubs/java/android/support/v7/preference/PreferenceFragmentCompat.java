// Stand-in for the preference library's PreferenceFragmentCompat (android.support.v7.preference)
// with the obfuscated names the app calls, on the platform's Fragment (the stand-in
// AppCompatActivity's getSupportFragmentManager() is the platform FragmentManager). Its view is a
// ListView of the screen's preferences.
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

public abstract class PreferenceFragmentCompat extends Fragment {

    private static final int MSG_BIND_PREFERENCES = 1;

    /** mPreferenceManager */
    protected PreferenceManager a_4;
    /** mStyledContext */
    protected Context d_3;
    /** mHavePrefs */
    protected boolean b;
    /** mInitDone */
    protected boolean c;
    /** mHandler: message 1 binds the preferences into the list. */
    protected final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES) {
                bindPreferences();
            }
        }
    };

    private ListView list;

    /** onCreatePreferences */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new PreferenceManager();
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(d_3);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (b) {
            bindPreferences();
        }
        c = true;
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(MSG_BIND_PREFERENCES);
        list = null;
        super.onDestroyView();
    }

    /** getPreferenceScreen() */
    public PreferenceScreen b() {
        return a_4.c;
    }

    /** findPreference(key) */
    public Preference a(String key) {
        PreferenceScreen screen = b();
        return screen == null ? null : screen.c(key);
    }

    private void bindPreferences() {
        PreferenceScreen screen = b();
        if (screen != null && list != null) {
            screen.bind(list);
        }
    }
}
