/*
 * Loads page templates from the classpath under /site/ and builds the closing footer.
 */
package Common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class CSource {

    public static String getSiteSource(String name) {
        try (InputStream in = CSource.class.getResourceAsStream("/site/" + name)) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException ex) {
            CLog.logStackTrace(ex);
        }
        // A missing or unreadable template is logged and yields an empty string, so the page is
        // built without it.
        CLog.log("Missing site source: " + name);
        return "";
    }

    public static String getFooter(boolean networkOnline) {
        // Closes body and html, so it must be the last text appended.
        return "<div class=\"footer\">Station " + (networkOnline ? "Online" : "Offline") + "</div>\n</body>\n</html>\n";
    }
}
