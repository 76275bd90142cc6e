/*
 * Holds the settings read from a properties file in one static table that every class reads.
 */
package Common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CPrefs {

    static Properties prefs = new Properties();

    public static void load(String file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        // The table is replaced only after a full load, so a failed load keeps the earlier
        // settings.
        prefs = p;
    }

    public static String getStringPref(String name) {
        // Never null: an absent name reads as Not Set!.
        return prefs.getProperty(name, "Not Set!").trim();
    }

    public static boolean getBooleanPref(String name) {
        String value = getStringPref(name);
        // true or yes in any case counts as true; anything else, including an absent name, is
        // false.
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
    }
}
