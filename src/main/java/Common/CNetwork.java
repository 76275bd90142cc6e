/*
 * Shared HTTP helpers for the desk's pages. Requests are read through path segments, query values,
 * multipart parts and headers. Every reply ends in the private send, which writes a UTF-8 body
 * once and closes the response; sendRegistration and sendScan add headers first. The class also
 * fetches an HTTPS URL as text, makes random eight-character codes and pulls a code out of a
 * scanned URL.
 */
package Common;

import Site.SiteWorker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.simpleframework.http.Part;
import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;

public class CNetwork {

    static final String CODECHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    static final SecureRandom random = new SecureRandom();

    /**
     * Answers the first path segment, e.g. registrationbookeo for /registrationbookeo/scan/, where
     * getAction gives scan; a path with no segments gives null.
     */
    public static String getController(Path path) {
        String[] segments = path.getSegments();
        return segments.length > 0 ? segments[0] : null;
    }

    public static String getAction(Path path) {
        String[] segments = path.getSegments();
        return segments.length > 1 ? segments[1] : null;
    }

    public static String getQuery(String name, Request request) {
        return request.getQuery().get(name);
    }

    public static String getPart(String name, Request request) {
        Part part = request.getPart(name);
        try {
            // Answers null both when the part is absent and when reading it fails.
            return part == null ? null : part.getContent();
        } catch (IOException ex) {
            CLog.logStackTrace(ex);
            return null;
        }
    }

    public static String getHeader(Request request, String name) {
        return request.getValue(name);
    }

    public static void send(Response response, String body, int status) {
        send(response, body, "text/html", status);
    }

    // The registration's code, name, email and ordered packages go along as headers for the camera station
    public static void sendRegistration(Response response, String body, TEPReg reg, TEPRegOrder order, String contentType, int status) {
        String packages = "";
        // Joins package codes with commas, so DIG1 then PRT2 gives DIG1,PRT2. The list stays
        // empty, and the header blank, unless populatePackages was called on the order.
        for (int i = 0; i < order.packages.size(); i++) {
            packages += (i > 0 ? "," : "") + order.packages.get(i).code;
        }
        response.setValue("Registration-Code", reg.code);
        response.setValue("Registration-Name", reg.name);
        response.setValue("Registration-Email", reg.email);
        response.setValue("Registration-Packages", packages);
        send(response, body, contentType, status);
    }

    // A scanning client reads the return URL from the header; scan.html uses it for a typed code
    public static void sendScan(Response response, String body, String returnURL, String contentType, int status) {
        response.setValue("Scan-Return", returnURL);
        // The URL is sent as a header and also written over every @returnurl in the page.
        send(response, SiteWorker.replaceContent("returnurl", returnURL, body), contentType, status);
    }

    static void send(Response response, String body, String contentType, int status) {
        // Once a reply is committed, a later send, such as ErrorPage after an exception, is only
        // logged and writes nothing.
        if (response.isCommitted()) {
            CLog.log("Response already sent, not sent again");
            return;
        }
        try {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            response.setStatus(Status.getStatus(status));
            response.setContentType(contentType + "; charset=UTF-8");
            // The length counts UTF-8 bytes, not characters; é adds 2.
            response.setContentLength(data.length);
            OutputStream out = response.getOutputStream();
            out.write(data);
            response.close();
        } catch (IOException ex) {
            CLog.logStackTrace(ex);
        }
    }

    public static RequestObject sendSSLGetRequest(RequestObject request, Map<String, String> headers) {
        RequestObject result = new RequestObject();
        result.url = request.url;
        try {
            // The URL must be https, because the connection is cast to HttpsURLConnection.
            HttpsURLConnection con = (HttpsURLConnection) new URL(request.url).openConnection();
            if (headers != null) {
                headers.forEach(con::setRequestProperty);
            }
            // A status of 400 or above reads the error stream, so the caller gets the service's
            // error body. A missing stream or any IOException gives an empty response.
            InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            result.response = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            CLog.log("Request failed: " + ex);
            result.response = "";
        }
        return result;
    }

    public static String generateUniqueCode() {
        String code = "";
        // Eight picks from 36 characters give 36^8 possible codes, about 2.8 trillion.
        for (int i = 0; i < 8; i++) {
            code += CODECHARS.charAt(random.nextInt(CODECHARS.length()));
        }
        return code;
    }

    // A scanned URL carries the code as its query value or last path segment
    public static String getCodeFromURL(String scanned) {
        if (scanned == null) {
            return "";
        }
        String value = scanned.trim();
        // Text without :// counts as a bare code and comes back trimmed, e.g. 1234501.
        if (!value.contains("://")) {
            return value;
        }
        int query = value.indexOf('?');
        if (query >= 0) {
            return value.substring(value.lastIndexOf('=') + 1);
        }
        value = value.replaceAll("/+$", "");
        return value.substring(value.lastIndexOf('/') + 1);
    }
}
