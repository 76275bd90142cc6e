/*
 * Runs the desk inside the test JVM and talks to it over HTTP. start picks a free port, writes the
 * settings and calls Bamboo_2.main once; later calls reuse that server, its temporary directory
 * and its database. prefs rewrites the settings file and reloads CPrefs, which the running desk
 * reads directly, so overrides take effect without a restart. The other helpers send GET and
 * multipart POST requests, pull the code from a page, capture the log and run SQL on the database
 * file.
 */
package Site;

import Bamboo.Bamboo_2;

import Common.CPrefs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The desk as Bamboo_2 starts it, once for all tests, on the shipped settings with a temporary database and CSV. */
class Desk {

    /**
     * The temporary folder that holds test.properties, desk.db and desk.csv.
     */
    static Path dir;
    /**
     * Also serves as the started flag: it stays null until start has run.
     */
    static String base;
    static Process bookeo;
    static final HttpClient client = HttpClient.newHttpClient();

    static synchronized void start() throws Exception {
        if (base == null) {
            dir = Files.createTempDirectory("desk");
            // Port 0 lets the OS pick a free port, which the desk binds once this socket closes.
            try (ServerSocket s = new ServerSocket(0)) {
                base = "http://localhost:" + s.getLocalPort();
            }
            prefs();
            // main returns after binding; the server keeps running on its own threads for the rest
            // of the JVM.
            Bamboo_2.main(new String[]{dir.resolve("test.properties").toString()});
        }
    }

    /** The shipped settings, with these names and values changed. */
    static void prefs(String... namesAndValues) throws Exception {
        Properties p = new Properties();
        // The path is relative to the working directory, so the tests run from the project root.
        try (FileInputStream in = new FileInputStream("prefs.properties")) {
            p.load(in);
        }
        p.setProperty("port", base.substring(base.lastIndexOf(':') + 1));
        p.setProperty("database", dir.resolve("desk.db").toString());
        p.setProperty("csvfile", dir.resolve("desk.csv").toString());
        // Arguments come in name and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            p.setProperty(namesAndValues[i], namesAndValues[i + 1]);
        }
        try (FileOutputStream out = new FileOutputStream(dir.resolve("test.properties").toFile())) {
            p.store(out, null);
        }
        CPrefs.load(dir.resolve("test.properties").toString());
    }

    /** The Bookeo stand-in of stubs/, started once. */
    static synchronized void startBookeo() throws Exception {
        if (bookeo == null) {
            // Runs the source file directly with this JDK's java launcher, sharing this process's
            // console; the hook stops it when the JVM exits.
            bookeo = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/BookeoStub.java").inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(bookeo::destroy));
            // Polls localhost:443 up to 100 times, 200 ms apart, for about 20 seconds, and returns
            // as soon as a connection succeeds.
            for (int i = 0; i < 100; i++) {
                try (Socket s = new Socket("localhost", 443)) {
                    return;
                } catch (Exception notYet) {
                    Thread.sleep(200);
                }
            }
        }
    }

    static HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Posts the form's fields as multipart, the way registration_am.html sends them. */
    static HttpResponse<String> post(String path, String... namesAndValues) throws Exception {
        String body = "";
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // Each field becomes a part that opens with --XMAS, matching the boundary in the
            // Content-Type header; --XMAS-- ends the body.
            body += "--XMAS\r\nContent-Disposition: form-data; name=\"" + namesAndValues[i] + "\"\r\n\r\n" + namesAndValues[i + 1] + "\r\n";
        }
        body += "--XMAS--\r\n";
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "multipart/form-data; boundary=XMAS")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Registers a walk-in from the form and answers the code on the confirmation page. */
    static String register(String name, String email, String... more) throws Exception {
        // Default walk-in fields with an empty code; extra name and value pairs are appended after
        // them.
        String[] fields = {"code", "", "name", name, "firstname", "", "lastname", "", "email", email, "phone", "555-0100", "childname", "Kid",
            "ordertext", "sled", "orderedpackages", "DIG1", "orderedaddons", ""};
        String[] all = new String[fields.length + more.length];
        System.arraycopy(fields, 0, all, 0, fields.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        return code(post("/registrationbookeo/save/?returnloc=", all).body());
    }

    interface Call {
        void run() throws Exception;
    }

    /** What the desk logs while the call runs. */
    static String logOf(Call call) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // CLog writes to System.out, so swapping it captures the desk's log; the finally restores
        // it even when the call throws.
        System.setOut(new PrintStream(log, true));
        try {
            call.run();
        } finally {
            System.setOut(out);
        }
        return log.toString();
    }

    static String code(String page) {
        // Matches the code input's value when id and name come before it; answers null when the
        // page has no such input.
        Matcher m = Pattern.compile("id=\"code\" name=\"code\" [^>]*value=\"([^\"]*)\"").matcher(page);
        return m.find() ? m.group(1) : null;
    }

    static void sql(String statement) throws Exception {
        // Opens a second connection to the same file the desk uses.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("desk.db"))) {
            c.createStatement().executeUpdate(statement);
        }
    }
}
