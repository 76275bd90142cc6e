/*
 * Renders an error as a full page, made of the header template, a box with the status and message,
 * and the footer. The page is sent with that same status as its HTTP code.
 */
package Site;

import Common.CNetwork;
import Common.CSource;

import Bamboo.Bamboo_2;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public class ErrorPage {

    public static void go(int status, Request request, Response response, String message) {
        String resp = CSource.getSiteSource("header.html");
        resp += "<div class=\"formbox\">\n"
                + "    <div class=\"formrow\">\n"
                + "        <div class=\"formtitle\">\n"
                + "            Error " + status + ": " + message + "\n"
                + "        </div>\n"
                + "    </div></div><br>";
        resp += CSource.getFooter(Bamboo_2.networkOnline);
        CNetwork.send(response, resp, status);
    }
}
