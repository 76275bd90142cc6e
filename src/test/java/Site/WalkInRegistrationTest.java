/*
 * Checks the walk-in registration form and its save, confirm and cancel endpoints end to end: the
 * form is fetched and posted back, then the stored registration and order are read through
 * CDatabase and compared with what was sent and with the desk.csv export. Further tests cover a
 * manual code renamed at confirmation, cancellation, refusal of a post lacking the form's fields,
 * and insertRegistration refusing a code it already holds.
 */
package Site;

import static org.junit.jupiter.api.Assertions.*;

import Common.CDatabase;
import Common.TEPReg;
import Common.TEPRegOrder;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WalkInRegistrationTest {

    @BeforeEach
    void shippedSettings() throws Exception {
        Desk.start();
        Desk.prefs();
    }

    @Test
    void walkInFromFormToStoredRegistration() throws Exception {
        String form = Desk.get("/registrationbookeo/").body();
        // The form must group packages, show each with its price and offer add-on buttons; with no
        // returnloc in the request, the save action's returnloc is a single space.
        assertTrue(form.contains("showPackages(\"Prints_group\")") && form.contains("5x7 Print<br>$12.50"), "groups and packages with prices");
        assertTrue(form.contains("id=\"ORN_button\"") && form.contains("action=\"/registrationbookeo/save/?returnloc= \""));
        // A returnloc holding markup characters must come back escaped in the form action.
        assertTrue(Desk.get("/registrationbookeo/?returnloc=%22%3E%3Cb%3E").body().contains("action=\"/registrationbookeo/save/?returnloc=&quot;&gt;&lt;b&gt;\""));

        // An empty code field makes the desk generate one; Desk.code reads it from the page, and
        // it must be eight upper-case letters or digits.
        String page = Desk.post("/registrationbookeo/save/?returnloc=", "code", "", "name", "Ann Frost", "firstname", "", "lastname", "",
                "email", "ann@example.com", "phone", "555-0101", "childname", "Timmy", "ordertext", "sled",
                "orderedpackages", "DIG1,PR57", "orderedaddons", "ORN").body();
        String code = Desk.code(page);
        assertTrue(code.matches("[A-Z0-9]{8}"), code);
        assertTrue(page.contains("Ann Frost") && page.contains("ann@example.com"));

        // The new order is stored with orderstatus 0, before any station has touched it, and keeps
        // packages and add-ons as the posted comma-separated strings.
        TEPReg reg = CDatabase.getRegistration(code);
        TEPRegOrder order = CDatabase.getRegistrationOrder(reg.regid);
        assertEquals("Timmy", reg.childName);
        assertEquals("DIG1,PR57", order.packagesString);
        assertEquals("ORN", order.addonsString);
        assertEquals(0, order.orderstatus);
        assertTrue(Files.readString(Desk.dir.resolve("desk.csv")).contains("\"" + code + "\",\"Ann Frost\""));

        assertTrue(Desk.get("/registrationbookeo/confirmsave/?code=" + code + "&d=" + code + "&optin=yes").body().contains("Registration Saved!"));
        assertTrue(CDatabase.getRegistration(code).optin);

        // A save with no returnloc at all must still store a registration; with returnloc=poslist
        // the page links to POS confirm, and the log must not show a second response being
        // written.
        page = Desk.post("/registrationbookeo/save/", "code", "", "name", "Al Frost", "firstname", "", "email", "al@example.com").body();
        assertTrue(CDatabase.getRegistration(Desk.code(page)).regid > 0 && !page.contains("There was an error"), "saved without a return location");
        String log = Desk.logOf(() -> assertTrue(Desk.post("/registrationbookeo/save/?returnloc=poslist", "code", "", "name", "Bo Frost",
                "firstname", "", "email", "bo@example.com").body().contains("/registrationbookeo/posconfirm/?code=")));
        assertFalse(log.contains("Response already sent"), log);
    }

    @Test
    void confirmSaveTakesChangedCodeWithManualCode() throws Exception {
        // With manualcode on, the posted code is kept as given, and posting the same code again is
        // refused without overwriting the first registration.
        Desk.prefs("manualcode", "true");
        String code = Desk.register("Ben Snow", "ben@example.com", "code", "DESK1001");
        assertEquals("DESK1001", code);
        int regid = CDatabase.getRegistration(code).regid;
        String again = Desk.post("/registrationbookeo/save/?returnloc=", "code", "DESK1001", "name", "Other", "firstname", "", "email", "o@example.com").body();
        assertTrue(again.contains("There was an error saving your registration data"), "a code in use is not taken again");
        assertEquals("Ben Snow", CDatabase.getRegistration(code).name);

        // When d differs from code, confirmsave moves the registration: DESK1002 takes over the
        // same regid, DESK1001 then looks up regid 0, and the CSV follows the new code.
        Desk.get("/registrationbookeo/confirmsave/?code=DESK1001&d=DESK1002&optin=no");
        assertEquals(regid, CDatabase.getRegistration("DESK1002").regid);
        assertEquals(0, CDatabase.getRegistration("DESK1001").regid);
        assertTrue(Files.readString(Desk.dir.resolve("desk.csv")).contains("\"DESK1002\",\"Ben Snow\""));

        // With registerandcapture on, confirmation sends the desk straight on to the photo station
        // data for the code.
        Desk.prefs("registerandcapture", "true");
        String page = Desk.get("/registrationbookeo/confirmsave/?code=DESK1002&d=DESK1002").body();
        assertTrue(page.contains("/registrationbookeo/photostationdata?code=DESK1002"));
    }

    @Test
    void cancelSetsStatusNine() throws Exception {
        String code = Desk.register("Cal Ice", "cal@example.com");
        // Cancelling keeps the registration findable by code and marks its order with status 9.
        assertTrue(Desk.get("/registrationbookeo/cancel/?code=" + code).body().contains("Registration Cancelled!"));
        assertEquals(9, CDatabase.getRegistrationOrder(CDatabase.getRegistration(code).regid).orderstatus);
    }

    @Test
    void saveWithoutTheFormsFieldsIsRefused() throws Exception {
        // A post carrying only an email, without the form's other fields, yields the error page
        // and stores nothing that a search on that email finds.
        String page = Desk.post("/registrationbookeo/save/?returnloc=", "email", "nobody@example.com").body();
        assertTrue(page.contains("There was an error saving your registration data"));
        assertTrue(CDatabase.searchRegs("nobody@example.com").isEmpty());
    }

    @Test
    void aCodeIsRegisteredOnce() throws Exception {
        // insertRegistration returns a positive id on success and 0 when the code already exists,
        // leaving the first row unchanged; an unknown code gives back a registration whose code is
        // null.
        TEPReg reg = new TEPReg();
        reg.code = "ONCE0001";
        reg.name = "First";
        assertTrue(CDatabase.insertRegistration(reg) > 0);
        reg.name = "Second";
        assertEquals(0, CDatabase.insertRegistration(reg));
        assertEquals("First", CDatabase.getRegistration("ONCE0001").name);
        assertNull(CDatabase.getRegistration("NONE0001").code);
    }
}
