/*
 * Exercises the station pages of the registration desk over HTTP: each test registers a walk-in
 * through Desk, fetches or posts URLs under the shared prefix, and checks both the returned HTML
 * and the stored order, read back through CDatabase. The main flow moves one registration from the
 * elf list through the photo station to the point of sale. Along the way it asserts that
 * orderstatus rises 1, 2, 3 and that the code leaves each list once that station's data page is
 * hit. Other tests cover the Santa screen, editing an order, the add-note path and how far back
 * the searches reach.
 */
package Site;

import static org.junit.jupiter.api.Assertions.*;

import Common.CDatabase;
import Common.TEPRegOrder;

import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StationsTest {

    /**
     * Path prefix for every station URL below; it ends with a slash so station names are appended
     * directly, e.g. B + "elflist/" gives /registrationbookeo/elflist/.
     */
    static final String B = "/registrationbookeo/";

    /**
     * Runs before each test, calling start and then prefs with no arguments; tests that need
     * another setting call prefs with a name and value afterwards, as with orderselfstation.
     */
    @BeforeEach
    void shippedSettings() throws Exception {
        Desk.start();
        Desk.prefs();
    }

    /**
     * Looks up the registration by code to get its regid, then loads that registration's order; it
     * is called again after each station request so assertions see the state after that request.
     */
    static TEPRegOrder order(String code) {
        return CDatabase.getRegistrationOrder(CDatabase.getRegistration(code).regid);
    }

    @Test
    void registrationWalksThroughElfPhotoAndPos() throws Exception {
        // With orderselfstation on, a new registration waits at the elf list; the next test checks
        // that it is then kept off the photo list.
        Desk.prefs("orderselfstation", "true");
        String code = Desk.register("Dot Elf", "dot@example.com");
        // The elf list entry shows the name with the email in parentheses and the code marked as a
        // walk-in, and links to the elf confirm page for that code.
        assertTrue(Desk.get(B + "elflist/").body().contains("elfconfirm/?code=" + code + "'\">Dot Elf  (dot@example.com)<div class=\"packageButtonSubText\">" + code + " (Walk-In)"));
        assertTrue(Desk.get(B + "searchelflist/?searchfield=dot%20elf").body().contains("elfconfirm/?code=" + code));
        assertTrue(Desk.get(B + "elfconfirm/?code=" + code).body().contains("elfdata/?code=" + code));

        // Hitting elfdata hands the order on: the headers carry the code and its packages (here
        // DIG1), orderstatus and santaslap both become 1, and the code moves from the elf list to
        // the photo list.
        HttpResponse<String> elf = Desk.get(B + "elfdata/?code=" + code);
        assertEquals(code, elf.headers().firstValue("Registration-Code").orElse(""));
        assertEquals("DIG1", elf.headers().firstValue("Registration-Packages").orElse(""));
        assertEquals(1, order(code).orderstatus);
        assertEquals(1, order(code).santaslap);
        assertFalse(Desk.get(B + "elflist/").body().contains(code));
        assertTrue(Desk.get(B + "photostationlist/").body().contains("photostationconfirm/?code=" + code));

        // The photo station raises orderstatus to 2 but leaves santaslap at 1, since under
        // orderselfstation the elf already set it.
        Desk.get(B + "photostationdata/?code=" + code);
        assertEquals(2, order(code).orderstatus);
        assertEquals(1, order(code).santaslap, "with orderselfstation the lap is left to the elf");
        assertFalse(Desk.get(B + "photostationlist/").body().contains(code));
        assertTrue(Desk.get(B + "poslist/").body().contains("posconfirm/?code=" + code));
        assertTrue(Desk.get(B + "posconfirm/?code=" + code).body().contains("posdata/?code=" + code));

        // The point-of-sale data page sets orderstatus 3 and takes the code off the POS list.
        Desk.get(B + "posdata/?code=" + code);
        assertEquals(3, order(code).orderstatus);
        assertFalse(Desk.get(B + "poslist/").body().contains(code));
    }

    @Test
    void photoListWithoutElfStationTakesNewRegistrations() throws Exception {
        // Without orderselfstation a new registration goes straight to the photo list, and the
        // photo station itself sets santaslap to 2.
        String code = Desk.register("Eve Noel", "eve@example.com");
        assertTrue(Desk.get(B + "photostationlist/").body().contains(code));
        Desk.get(B + "photostationdata/?code=" + code);
        assertEquals(2, order(code).santaslap);

        Desk.prefs("orderselfstation", "true");
        String waiting = Desk.register("Fay Noel", "fay@example.com");
        assertFalse(Desk.get(B + "photostationlist/").body().contains(waiting));
    }

    @Test
    void santaScreenShowsEachChildAndWishList() throws Exception {
        // Clears santaslap on every order so the Santa screen starts with no entries and shows its
        // no-records message.
        Desk.sql("UPDATE regorders SET santaslap = 0");
        assertTrue(Desk.get(B + "santa/").body().contains("Error: No Records Found"));

        // Children are sent as indexed field pairs, the first without a suffix and the second with
        // suffix 1; a comma-separated wish list must render as one li per entry, so train,ball
        // gives two items.
        String code = Desk.register("Gus Pine", "gus@example.com", "childname", "Anna", "ordertext", "doll", "agerange", "4",
                "childname1", "Ben", "ordertext1", "train,ball", "agerange1", "6");
        // elfdata sets santaslap to 1, which the assertions below need to find this registration
        // on the Santa screen.
        Desk.get(B + "elfdata/?code=" + code);
        String santa = Desk.get(B + "santa/").body();
        assertTrue(santa.contains("<h5 class=\"title\">Gus Pine</h5>"));
        assertTrue(santa.contains("<h4>Anna</h4>") && santa.contains("<li>doll</li>"));
        assertTrue(santa.contains("<h4>Ben</h4>") && santa.contains("<li>train</li><li>ball</li>"));

        code = Desk.register("Hap Pine", "hap@example.com", "childname", "Cy", "ordertext", "kite", "childname1", "Di", "ordertext1", "");
        Desk.get(B + "elfdata/?code=" + code);
        assertTrue(Desk.get(B + "santa/").body().contains("<h4>Di</h4>"), "the last child without a wish list");
    }

    @Test
    void editAndUpdateARegistration() throws Exception {
        String code = Desk.register("Hal Fir", "hal@example.com", "orderedaddons", "ORN");
        // confirmsave with d equal to code keeps the code and records the opt-in, so the edit form
        // below must show the box checked.
        Desk.get(B + "confirmsave/?code=" + code + "&d=" + code + "&optin=yes");
        // The edit form must pre-fill the name, call selectPackage for each stored package and
        // add-on, and carry confloc into the update action.
        String form = Desk.get(B + "editregorder/?code=" + code + "&confloc=photostation").body();
        assertTrue(form.contains("value=\"Hal Fir\"") && form.contains("selectPackage(\"DIG1\")\n") && form.contains("selectPackage(\"ORN\")\n"));
        assertTrue(form.contains("name=\"optin\" value=\"yes\" style=\"width: auto;\" CHECKED"), "the opt-in stays on an update");
        assertTrue(form.contains("action=\"/registrationbookeo/updateregorder/?confloc=photostation\""));
        // A confloc holding a quote and angle brackets must come back HTML-escaped inside the
        // action attribute.
        assertTrue(Desk.get(B + "editregorder/?code=" + code + "&confloc=%22%3E%3Cb%3E").body().contains("?confloc=&quot;&gt;&lt;b&gt;\""));

        // The update replaces name, packages and wish list, the response links back to the station
        // named by confloc, and desk.csv must hold the new name next to the code.
        String page = Desk.post(B + "updateregorder/?confloc=photostation", "code", code, "name", "Hal Spruce", "firstname", "",
                "email", "hal@example.com", "childname", "Ivy", "ordertext", "bike", "orderedpackages", "PR810", "orderedaddons", "ORN").body();
        assertTrue(page.contains("/registrationbookeo/photostationconfirm/?code=" + code));
        assertEquals("Hal Spruce", CDatabase.getRegistration(code).name);
        assertEquals("PR810", order(code).packagesString);
        assertEquals("bike", order(code).ordertext);
        assertTrue(Files.readString(Desk.dir.resolve("desk.csv")).contains("\"" + code + "\",\"Hal Spruce\""));
    }

    @Test
    void addNoteLeadsToTheOrderText() throws Exception {
        String code = Desk.register("Ida Holly", "ida@example.com");
        // No ordertext was passed to register here, yet the edit form reached from add-note must
        // show sled in the wish list.
        assertTrue(Desk.get(B + "addnote/").body().contains("action=\"/registrationbookeo/editregorder/\""));
        String form = Desk.get(B + "editregorder/?code=" + code + "&confloc=photostation").body();
        assertTrue(form.contains("name=\"ordertext\" rows=\"3\" placeholder=\"Wish List\">sled</textarea>"));
    }

    @Test
    void searchesReachTheirDays() throws Exception {
        String code = Desk.register("Jo Tinsel", "jo@example.com");
        // A fresh registration is found by the short photo search; once created is moved back ten
        // days only the long search finds it, and that search ignores case, as TINSEL shows.
        assertTrue(Desk.get(B + "searchphotolist/?searchfield=tinsel").body().contains("(jo@example.com)<br>" + code));
        Desk.sql("UPDATE registrations SET created = datetime('now', '-10 days') WHERE code = '" + code + "'");
        assertTrue(Desk.get(B + "searchphotolist/?searchfield=tinsel").body().contains("No Results Found"));
        assertTrue(Desk.get(B + "searchphotolistlong/?searchfield=TINSEL").body().contains("photostationconfirm/?code=" + code));
        // The short POS search links to its long variant with the same search term.
        assertTrue(Desk.get(B + "searchposlist/?searchfield=tinsel").body().contains("searchposlistlong/?searchfield=tinsel"));
        assertTrue(Desk.get(B + "searchposlistlong/?searchfield=tinsel").body().contains("posconfirm/?code=" + code));

        // At 100 days old the registration falls outside even the long POS search.
        Desk.sql("UPDATE registrations SET created = datetime('now', '-100 days') WHERE code = '" + code + "'");
        assertTrue(Desk.get(B + "searchposlistlong/?searchfield=tinsel").body().contains("No Results Found"));
    }
}
