/*
 * Small page helpers: replaceContent swaps every @key placeholder for a value, with null becoming
 * empty, and redirect builds a script that changes location after a delay in milliseconds.
 */
package Site;

public class SiteWorker {

    public static String replaceContent(String key, String value, String content) {
        return content.replace("@" + key, value == null ? "" : value);
    }

    public static String redirect(String url, int delayMs) {
        return "<script type=\"text/javascript\" language=\"javascript\">setTimeout(function() { window.location = \"" + url + "\"; }, " + delayMs + ");</script>";
    }
}
