/*
 * Runs the registration desk's HTTP server. main loads the properties file named by the first
 * argument, or prefs.properties if there is none. It then opens the SQLite database named by the
 * database entry and binds the port entry with eight handler threads. The database opens before
 * the socket, so no request meets an unopened connection. handle routes each request by its first
 * path segment and turns any exception into a 500 page.
 */
package Bamboo;

import Common.CDatabase;
import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;

import Site.ErrorPage;
import Site.Registrationbookeo;

import java.io.InputStream;
import java.net.InetSocketAddress;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;
import org.simpleframework.http.core.ContainerSocketProcessor;
import org.simpleframework.transport.connect.SocketConnection;

public class Bamboo_2 {

    /**
     * Becomes true only after the socket is bound; ErrorPage reads it for the footer's Online or
     * Offline text.
     */
    public static boolean networkOnline = false;

    public static void main(String[] args) throws Exception {
        CPrefs.load(args.length > 0 ? args[0] : "prefs.properties");
        CDatabase.open(CPrefs.getStringPref("database"));
        SocketConnection connection = new SocketConnection(new ContainerSocketProcessor(Bamboo_2::handle, 8));
        // An absent port entry reads as Not Set!, which makes parseInt throw, so main fails before
        // listening.
        connection.connect(new InetSocketAddress(Integer.parseInt(CPrefs.getStringPref("port"))));
        networkOnline = true;
        CLog.log("Registration desk listening on port " + CPrefs.getStringPref("port"));
    }

    static void handle(Request request, Response response) {
        String controller = CNetwork.getController(request.getPath());
        try {
            // This segment is matched in any case, while webjars below must match exactly.
            if ("registrationbookeo".equalsIgnoreCase(controller)) {
                Registrationbookeo.go(request, response);
            } else if ("webjars".equals(controller) && request.getPath().getPath().endsWith("/jquery.min.js")) {
                sendResource(response, "/META-INF/resources" + request.getPath().getPath());
            } else {
                ErrorPage.go(404, request, response, "Page Not Found");
            }
        } catch (Exception ex) {
            CLog.logStackTrace(ex);
            ErrorPage.go(500, request, response, "Server Error");
        }
    }

    static void sendResource(Response response, String name) throws Exception {
        try (InputStream in = Bamboo_2.class.getResourceAsStream(name)) {
            if (in == null) {
                // An absent resource gets status 404 with an empty body; the response is still
                // closed below.
                response.setStatus(Status.NOT_FOUND);
            } else {
                response.setContentType("application/javascript");
                in.transferTo(response.getOutputStream());
            }
        }
        response.close();
    }
}
