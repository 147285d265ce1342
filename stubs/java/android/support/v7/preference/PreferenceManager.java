// Stand-in for the preference library's PreferenceManager (android.support.v7.preference) with the
// members the app calls.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;
import java.io.IOException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * inflateFromResource knows only ListPreference tags, throws InflateException for any other, and
 * flattens PreferenceScreen tags into one screen, where the library inflates every preference type
 * and nests screens.
 */
public class PreferenceManager {

    /** The current screen. */
    public PreferenceScreen mPreferenceScreen;

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen root) {
        PreferenceScreen screen = root != null ? root : new PreferenceScreen();
        XmlResourceParser parser = context.getResources().getXml(resId);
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
