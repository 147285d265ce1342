// Stand-in for the preference library's PreferenceManager (android.support.v7.preference) with the
// obfuscated names the app calls. The XML id that a(Context, PreferenceScreen) lost is the app's
// R.xml.preferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;
import com.mivorio.dev455392.app1050208.R;
import java.io.IOException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PreferenceManager {

    /** The current screen (mPreferenceScreen). */
    public PreferenceScreen c;

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** inflateFromResource(context, R.xml.preferences, root) */
    public PreferenceScreen a(Context context, PreferenceScreen root) {
        PreferenceScreen screen = root != null ? root : new PreferenceScreen();
        XmlResourceParser parser = context.getResources().getXml(R.xml.preferences);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG || "PreferenceScreen".equals(parser.getName())) {
                    continue;
                }
                if (!"ListPreference".equals(parser.getName())) {
                    throw new InflateException("Unknown preference " + parser.getName());
                }
                ListPreference preference = new ListPreference(context, attrs);
                preference.screen = screen;
                screen.preferences.add(preference);
            }
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException(e);
        } finally {
            parser.close();
        }
        return screen;
    }
}
