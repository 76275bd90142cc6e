/*
 * End-to-end tests of the /registrationbookeo/ pages, run over HTTP against a live desk. Before
 * each test, the desk and the external booking service process are started if they are not yet
 * running. The settings are then reset to the shipped ones, which undoes any override an earlier
 * test made. The database is shared by all tests and kept between them, so each test uses its own
 * booking codes.
 */
package Site;

import static org.junit.jupiter.api.Assertions.*;

import Common.CDatabase;
import Common.TEPReg;
import Common.TEPRegOrder;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Bookings looked up at api.bookeo.com, which the JVM settings point at the stand-in of stubs/. */
class BookeoTest {

    static final String B = "/registrationbookeo/";

    @BeforeEach
    void shippedSettings() throws Exception {
        Desk.start();
        Desk.startBookeo();
        Desk.prefs();
    }

    @Test
    void fastPassCheckShowsBookeosAnswerForTheKey() throws Exception {
        // With the shipped key the fastpass page shows the service accepting it. After a bad key
        // is swapped in, the same page shows a 401 status, so the key comes from the current
        // settings.
        assertTrue(Desk.get(B + "fastpass/").body().contains("\"accepted\": true"));
        Desk.prefs("ordersapikey", "NOT-A-KEY");
        assertTrue(Desk.get(B + "fastpass/").body().contains("\"httpStatus\": 401"));
    }

    @Test
    void scannedBookingIsLookedUpAndStoredOnce() throws Exception {
        HttpResponse<String> scan = Desk.get(B + "scan/");
        // The scan page gives its return URL both in the Scan-Return header and in its script,
        // with [code] standing for the scanned value.
        assertEquals("/registrationbookeo/scanreturn/?d=[code]", scan.headers().firstValue("Scan-Return").orElse(""));
        assertTrue(scan.body().contains("'/registrationbookeo/scanreturn/?d=[code]'.replace('[code]'"));

        String page = Desk.get(B + "scanreturn/?d=1234501").body();
        // A scan of a known booking shows the customer and total, and stores the child's name,
        // email, fastpass flag and total.
        assertTrue(page.contains("Maria Holly") && page.contains("Total Paid: </div><div class=\"formfieldvalue\">$45.00"));
        TEPReg reg = CDatabase.getRegistration("1234501");
        TEPRegOrder order = CDatabase.getRegistrationOrder(reg.regid);
        assertEquals("Lily Holly", reg.childName);
        assertEquals("maria.holly@example.com", reg.email);
        assertTrue(order.fastpass);
        assertEquals(45.0, order.total);
        assertTrue(Desk.get(B + "elflist/").body().contains("<div class=\"packageButtonSubText\">1234501</div>"));

        // A second scan of the same code must not add a row: the search still finds one, and the
        // regid is unchanged.
        Desk.get(B + "scanreturn/?d=1234501");
        assertEquals(1, CDatabase.searchRegs("1234501").size());
        assertEquals(reg.regid, CDatabase.getRegistration("1234501").regid);
    }

    @Test
    void scannedURLsAndReturnLocations() throws Exception {
        // The scanned value arrives URL-encoded as a full booking URL. The desk extracts 1234502
        // and, because returnloc is photostationlist, links to the photo station confirm page. The
        // captured log shows the page was sent only once.
        String log = Desk.logOf(() -> assertTrue(Desk.get(B + "scanreturn/?d=https%3A%2F%2Fbook.example%2Fb%2F1234502%2F&returnloc=photostationlist")
                .body().contains("/registrationbookeo/photostationconfirm/?code=1234502")));
        assertFalse(log.contains("Response already sent"), log);
        assertEquals("", CDatabase.getRegistration("1234502").childName, "a booking without options has no child's name");
        // The same booking in query form, id=1234502, with returnloc=poslist links to the
        // point-of-sale confirm page.
        String page = Desk.get(B + "scanreturn/?d=https%3A%2F%2Fbook.example%2Fb%3Fid%3D1234502&returnloc=poslist").body();
        assertTrue(page.contains("/registrationbookeo/posconfirm/?code=1234502"));
    }

    @Test
    void scanNewCodeReplacesTheBookingCode() throws Exception {
        // manualcode=true enables the new-code flow; the return URL keeps the booking code and
        // adds newcode=[code].
        Desk.prefs("manualcode", "true");
        HttpResponse<String> scan = Desk.get(B + "scannewcode/?d=1234503");
        assertEquals("/registrationbookeo/scanreturn/?d=1234503&newcode=[code]", scan.headers().firstValue("Scan-Return").orElse(""));

        String page = Desk.get(B + "scanreturn/?d=1234503&newcode=CARD7788").body();
        assertEquals("CARD7788", Desk.code(page));
        assertTrue(page.contains("Reservation: 1234503"));
        // Saving with d=CARD7788 moves the registration to the card code.
        Desk.get(B + "confirmsave/?code=1234503&d=CARD7788");
        assertEquals("Rosa Berry", CDatabase.getRegistration("CARD7788").name);
    }

    @Test
    void scanToRegisterFillsTheCode() throws Exception {
        assertEquals("/registrationbookeo?d=[code]", Desk.get(B + "scanregistration/").headers().firstValue("Scan-Return").orElse(""));
        String form = Desk.get("/registrationbookeo?d=WALK4455").body();
        // A walk-in code prefills the form, and the page opens the create-reservation box.
        assertTrue(form.contains("value=\"WALK4455\"") && form.contains("showcreatereservationbox();</script>"));
    }

    @Test
    void badCodesAndUnknownBookingsAreRefused() throws Exception {
        // Letters, an encoded $ and an empty value are each refused with a 500 page.
        for (String code : new String[]{"abc", "12%2445x", ""}) {
            HttpResponse<String> r = Desk.get(B + "scanreturn/?d=" + code);
            assertEquals(500, r.statusCode());
            assertTrue(r.body().contains("Invalid FastPass Code"), code);
        }
        // A well-formed code the service does not know is refused and nothing is stored, so the
        // lookup answers regid 0.
        HttpResponse<String> r = Desk.get(B + "scanreturn/?d=9999999");
        assertEquals(500, r.statusCode());
        assertTrue(r.body().contains("Unable to obtain FastPass customer data"));
        assertEquals(0, CDatabase.getRegistration("9999999").regid);
    }
}
