/*
 * Serves the registration pages under /registrationbookeo, choosing a branch in go from the action
 * path segment and building each page by concatenating a header template, a body template whose
 * placeholders are filled through SiteWorker.replaceContent, and a footer. Registrations come in
 * from the new-registration form (default, then save and confirmsave) or from a scanned booking
 * code looked up at the Bookeo bookings API (scanreturn). They then pass through list, search,
 * confirm and data pages for the elf, photo station and POS queues, and each data step writes a
 * new order status. The private builders read CPrefs flags and CDatabase records on every call and
 * share only the static currency formatter. Record values are passed through escapeHtml before
 * they go into markup and through urlParam before they go into query strings.
 */
package Site;

import Bamboo.Bamboo_2;

import Common.CDatabase;
import Common.CJson;
import Common.CLog;
import Common.CNetwork;
import Common.CPrefs;
import Common.CRegPackage;
import Common.CSource;
import Common.RequestObject;
import Common.TEPReg;
import Common.TEPRegGroupProduct;
import Common.TEPRegOrder;
import Common.TEPRegPackage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;

import javax.swing.DefaultListModel;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/**
 * Every member is static and no per-request state is held here; the page text for each request
 * travels as a local resp string that go hands to editRegOrder and goSave.
 */
public class Registrationbookeo {
    
    /**
     * Currency formatter for the JVM's default locale, used for package prices and paid totals;
     * under a US locale, for example, 12.5 renders as $12.50.
     */
    static NumberFormat formatter = NumberFormat.getCurrencyInstance();

    /**
     * Handles one request: works out the action, builds the page for that branch and sends it
     * through CNetwork, so every branch ends by sending a response or by handing off to a helper
     * that sends one.
     */
    public static void go(Request request, Response response) {
        String resp = null;
        // The action is the path segment after the route; a missing segment becomes "default", and
        // lowercasing makes matching case-insensitive, so /registrationbookeo/PosList reaches the
        // poslist branch.
        String action = CNetwork.getAction(request.getPath());
        String scanheader = CNetwork.getHeader(request, "PhotoTouch-Scan");
        String useragent = CNetwork.getHeader(request, "User-agent");
        String code = CNetwork.getQuery("code", request);
        String d = CNetwork.getQuery("d", request);
        // scan is true when the PhotoTouch-Scan header equals "yes" in any case, or when the user
        // agent contains PTBrowser. Only this flag is widened; later branches test scanheader
        // directly, so a PTBrowser agent on its own does not reveal the scan button field on
        // confirmation pages.
        boolean scan = scanheader != null && scanheader.equalsIgnoreCase("yes");
        boolean ua = useragent != null && useragent.contains("PTBrowser");
        if (!scan && ua) {
            scan = ua;
        }

        if (action == null) {
            action = "default";
        }
        action = action.toLowerCase();

        // Most branches append their body to this header; the santa and scan branches overwrite
        // resp with a different header.
        resp = CSource.getSiteSource("regheader.html");

        switch (action) {
            // Calls the Bookeo v2 root with the API key from the ordersapikey pref and appends the
            // raw response body after the header, with no footer.
            case "fastpass":
                RequestObject ros = new RequestObject();
                ros.url = "https://api.bookeo.com/v2/?";
                ros.url += "apiKey=" + CPrefs.getStringPref("ordersapikey");
                ros.url += "&secretKey=YOUR_BOOKEO_SECRET_KEY";
                // A null second argument is passed through to sendSSLGetRequest; the reply body is
                // read from the returned object's response field.
                RequestObject ror = CNetwork.sendSSLGetRequest(ros, null);
                resp += ror.response;
                CNetwork.send(response, resp, 200);
                break;

            // Lists orders at level 0 with rows linking to elfconfirm; the appended script asks
            // the page to reload this list every 10000 ms through setRefresh.
            case "elflist":
                resp += CSource.getSiteSource("elflist.html");
                resp = SiteWorker.replaceContent("reglistcontent", Registrationbookeo.displayPhotoListRegs(0, "elfconfirm"), resp);
                resp += "<script type=\"text/javascript\" language=\"javascript\">setRefresh(\"/registrationbookeo/elflist/\",10000)</script>";
                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, resp, 200);
                break;
            // Search results for the elf station link to elfconfirm, and their CANCEL button
            // returns to elflist.
            case "searchelflist":
                resp += CSource.getSiteSource("elflist.html");
                String esrchqry = CNetwork.getQuery("searchfield", request);
                resp = SiteWorker.replaceContent("reglistcontent", Registrationbookeo.displayPhotoListSearch(esrchqry, "elfconfirm", "elflist"), resp);
                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, resp, 200);
                break;
            // Shows the summary card for one code with CONFIRM pointing to elfdata; the regcode
            // placeholder in the template is filled with the same code.
            case "elfconfirm":
                resp += CSource.getSiteSource("photostationconfirm.html");
                String eregcode = CNetwork.getQuery("code", request);
                resp = SiteWorker.replaceContent("reglistcontent", Registrationbookeo.displayPhotoListConfirm(eregcode, false, "elf"), resp);
                resp = SiteWorker.replaceContent("regcode", eregcode, resp);
                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, resp, 200);
                break;
            // Completes an elf visit: loads the registration and its order, renders the card in
            // its DONE state, then writes status 1 and santaslap 1 before sending the page
            // together with both records through sendRegistration.
            case "elfdata":
                String edcode = CNetwork.getQuery("code", request);
                TEPReg etrr = CDatabase.getRegistration(edcode);
                TEPRegOrder etror = CDatabase.getRegistrationOrder(etrr.regid);
                // Fills the order's package list before the order object is handed to
                // sendRegistration.
                etror.populatePackages();
                resp += CSource.getSiteSource("photostationconfirm.html");
                resp = SiteWorker.replaceContent("reglistcontent", Registrationbookeo.displayPhotoListConfirm(edcode, true, "elf"), resp);
                resp = SiteWorker.replaceContent("regcode", edcode, resp);

                CDatabase.updateRegOrderStatus(etrr.code, 1);
                CDatabase.updateRegOrderSantasLap(etrr.code, 1);

                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.sendRegistration(response, resp, etrr, etror, "text/html", 200);
                break;
            // With the orderselfstation pref on, the photo station list shows level 1 orders;
            // otherwise it shows level 0, the same level as the elf list.
            case "photostationlist":
                resp += CSource.getSiteSource("photostationlistbookeo.html");
                if (CPrefs.getBooleanPref("orderselfstation")) {
                    resp = SiteWorker.replaceContent("reglistcontent", displayPhotoListRegs(1), resp);
                } else {
                    resp = SiteWorker.replaceContent("reglistcontent", displayPhotoListRegs(0), resp);
                }
                resp += "<script type=\"text/javascript\" language=\"javascript\">setRefresh(\"/registrationbookeo/photostationlist/\",10000)</script>";
                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, resp, 200);
                break;
            // The short search calls searchRegs with the text alone, while searchphotolistlong
            // below passes 90 as an extra argument; both link results to photostationconfirm.
            case "searchphotolist":
                resp += CSource.getSiteSource("photostationlistbookeo.html");
                String srchqry = CNetwork.getQuery("searchfield", request);
                resp = SiteWorker.replaceContent("reglistcontent", Registrationbookeo.displayPhotoListSearch(srchqry), resp);
                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, resp, 200);
                break;
            case "searchphotolistlong":
                resp += CSource.getSiteSource("photostationlistbookeo.html");
                String lsrchqry = CNetwork.getQuery("searchfield", request);
                resp = SiteWorker.replaceContent("reglistcontent", Registrationbookeo.displayPhotoListSearchLong(lsrchqry), resp);
                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, resp, 200);
                break;
            case "photostationconfirm":
                resp += CSource.getSiteSource("photostationconfirm.html");
                String regcode = CNetwork.getQuery("code", request);
                resp = SiteWorker.replaceContent("reglistcontent", Registrationbookeo.displayPhotoListConfirm(regcode), resp);
                resp = SiteWorker.replaceContent("regcode", regcode, resp);
                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, resp, 200);
                break;
            // Completes a photo station visit: writes status 2, and also writes santaslap 2 only
            // when orderselfstation is off, then sends the page with the registration and its
            // populated order.
            case "photostationdata":
                String dcode = CNetwork.getQuery("code", request);
                TEPReg trr = CDatabase.getRegistration(dcode);
                TEPRegOrder tror = CDatabase.getRegistrationOrder(trr.regid);
                tror.populatePackages();
                resp += CSource.getSiteSource("photostationconfirm.html");
                resp = SiteWorker.replaceContent("reglistcontent", Registrationbookeo.displayPhotoListConfirm(dcode, true), resp);
                resp = SiteWorker.replaceContent("regcode", dcode, resp);

                CDatabase.updateRegOrderStatus(trr.code, 2);
                if (!CPrefs.getBooleanPref("orderselfstation")) {
                    CDatabase.updateRegOrderSantasLap(trr.code, 2);
                }

                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.sendRegistration(response, resp, trr, tror, "text/html", 200);
                break;

            // Starts from regheader-am.html instead of the shared header, shows the newest santa
            // registration, and reloads every 5000 ms; here the refresh script comes after the
            // footer.
            case "santa":
                resp = CSource.getSiteSource("regheader-am.html");
                resp += displaySantaReg();
                resp += CSource.getFooter(Bamboo_2.networkOnline);
                resp += "<script type=\"text/javascript\" language=\"javascript\">setRefresh(\"/registrationbookeo/santa/\",5000)</script>";
                CNetwork.send(response, resp, 200);
                break;

            // editRegOrder builds and sends the whole page, starting from the header already in
            // resp.
            case "editregorder":
                Registrationbookeo.editRegOrder(request, response, resp, scan);
                break;

            // Saves an edited registration posted from the edit form: the form fields are read as
            // request parts, while confloc comes from the query string set by editRegOrder's form
            // action.
            case "updateregorder":
                try {
                    TEPReg reg = new TEPReg();
                    String uconfloc = CNetwork.getQuery("confloc", request);
                    reg.code = CNetwork.getPart("code", request);
                    reg.email = CNetwork.getPart("email", request);
                    // A first name longer than one character wins; otherwise the single "name"
                    // field is used, so a one-letter first name falls back to that field.
                    reg.name = CNetwork.getPart("firstname", request).length() > 1 ? CNetwork.getPart("firstname", request) : CNetwork.getPart("name", request);
                    reg.lastname = CNetwork.getPart("lastname", request);
                    reg.phone = CNetwork.getPart("phone", request);
                    reg.postalcode = CNetwork.getPart("postalcode", request);
                    reg.optin = CNetwork.getPart("optin", request) != null && CNetwork.getPart("optin", request).equalsIgnoreCase("yes");
                    reg.streetAddress = CNetwork.getPart("streetaddress", request);
                    reg.dateOfBirth = CNetwork.getPart("dateofbirth", request);
                    reg.ageRange = CNetwork.getPart("agerange", request);
                    reg.partySize = CNetwork.getPart("partysize", request);
                    reg.childName = CNetwork.getPart("childname", request);

                    // The CSV copy is written before the database update, so a failure in the
                    // update still leaves the CSV row written.
                    Registration.saveRegistrationToCSV(reg);
                    CDatabase.updateRegistration(reg);
                    // The order update is keyed by regid, which is read back from the stored
                    // registration by code.
                    int updateregid = CDatabase.getRegistration(reg.code).regid;

                    TEPRegOrder tro = new TEPRegOrder();
                    tro.regid = updateregid;
                    tro.packagesString = CNetwork.getPart("orderedpackages", request);
                    tro.addonsString = CNetwork.getPart("orderedaddons", request);
                    tro.ordertext = CNetwork.getPart("ordertext", request);
                    CDatabase.updateRegistrationOrder(tro);
                    // A confloc of photostation or pos adds a redirect back to that station's
                    // confirm page; any other or missing value leaves the user on the confirmation
                    // content below.
                    if (uconfloc != null && uconfloc.length() > 1) {
                        if (uconfloc.equalsIgnoreCase("photostation")) {
                            resp += SiteWorker.redirect("/registrationbookeo/photostationconfirm/?code=" + reg.code, 10);
                        } else if (uconfloc.equalsIgnoreCase("pos")) {
                            resp += SiteWorker.redirect("/registrationbookeo/posconfirm/?code=" + reg.code, 10);
                        }
                    }

                    resp += CSource.getSiteSource("regorderconfirm.html");
                    resp = SiteWorker.replaceContent("reglistcontent", displayRegOrderConfirmation(reg, tro), resp);
                    resp = SiteWorker.replaceContent("regcode", reg.code, resp);

                    // The scan button placeholder gets a blank style only when the scan header
                    // says yes; otherwise display: none hides it.
                    if (scanheader != null && scanheader.equalsIgnoreCase("yes")) {
                        resp = SiteWorker.replaceContent("scanbuttonfield", " ", resp);
                    } else {
                        resp = SiteWorker.replaceContent("scanbuttonfield", "display: none;", resp);
                    }
                } catch (Exception ex) {
                    CLog.log(ex.toString());
                    CLog.logStackTrace(ex);
                    resp += "<div class=\"formbox\">\n"
                            + "    <div class=\"formrow\">\n"
                            + "        <div class=\"formtitle\">\n"
                            + "            There was an error saving your registration data.  Please try again.\n"
                            + "        </div>\n"
                            + "    </div></div><br>";
                    resp += SiteWorker.redirect("/registrationbookeo", 5000);
                }
                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, resp, 200);
                break;

            // The POS list shows level 2 orders, with rows linking to posconfirm, and reloads
            // every 10000 ms.
            case "poslist":
                resp += CSource.getSiteSource("poslistbookeo.html");
                resp = SiteWorker.replaceContent("reglistcontent", displayPOSListRegs(), resp);
                resp += "<script type=\"text/javascript\" language=\"javascript\">setRefresh(\"/registrationbookeo/poslist/\",10000)</script>";
                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, resp, 200);
                break;
            // The short POS search adds a FIND MORE button that repeats the same search through
            // searchposlistlong.
            case "searchposlist":
                resp += CSource.getSiteSource("poslistbookeo.html");
                String posqry = CNetwork.getQuery("searchfield", request);
                resp = SiteWorker.replaceContent("reglistcontent", Registrationbookeo.displayPOSListSearch(posqry), resp);
                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, resp, 200);
                break;
            case "searchposlistlong":
                resp += CSource.getSiteSource("poslistbookeo.html");
                String aposqry = CNetwork.getQuery("searchfield", request);
                resp = SiteWorker.replaceContent("reglistcontent", Registrationbookeo.displayPOSListSearchLong(aposqry), resp);
                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, resp, 200);
                break;
            // Uses the POS list template for the confirm card as well, and fills no regcode
            // placeholder here.
            case "posconfirm":
                resp += CSource.getSiteSource("poslistbookeo.html");
                String pregcode = CNetwork.getQuery("code", request);
                resp = SiteWorker.replaceContent("reglistcontent", Registrationbookeo.displayPOSListConfirm(pregcode), resp);
                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, resp, 200);
                break;
            // Completes a POS visit by writing status 3 and sending the page with the registration
            // and its populated order.
            case "posdata":
                String pcode = CNetwork.getQuery("code", request);
                TEPReg trrp = CDatabase.getRegistration(pcode);
                TEPRegOrder trop = CDatabase.getRegistrationOrder(trrp.regid);
                trop.populatePackages();
                resp += CSource.getSiteSource("poslistbookeo.html");
                resp = SiteWorker.replaceContent("reglistcontent", Registrationbookeo.displayPOSListConfirm(pcode, true), resp);
                CDatabase.updateRegOrderStatus(trrp.code, 3);
                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.sendRegistration(response, resp, trrp, trop, "text/html", 200);
                break;

            // goSave builds and sends the page, including its own error handling.
            case "save":
                Registrationbookeo.goSave(request, response, resp);
                break;
            // code is the order's current code and d is the value typed into the confirmation
            // page's code field. When they differ in more than case, the order is moved to d and
            // resent, and d becomes the code used afterwards; for example code=AB12C and d=XY99Z
            // recodes AB12C to XY99Z and redirects with XY99Z.
            case "confirmsave":
                String usecode = code;
                if (!code.equalsIgnoreCase(d)) {
                    CDatabase.updateRegOrderCode(code, d);
                    CDatabase.resendReg(d);
                    usecode = d;
                }
                String optinupdate = CNetwork.getQuery("optin", request);
                // The opt-in is changed only for an explicit yes or no; an absent parameter or any
                // other value leaves it as stored.
                if (optinupdate != null) {
                    if (optinupdate.equalsIgnoreCase("yes")) {
                        CDatabase.updateRegOptin(d, true);
                    } else if (optinupdate.equalsIgnoreCase("no")) {
                        CDatabase.updateRegOptin(d, false);
                    }
                }
                resp += "<div class=\"formbox\">\n"
                        + "    <div class=\"formrow\">\n"
                        + "        <div class=\"formtitle\">\n"
                        + "            Registration Saved!\n"
                        + "        </div>\n"
                        + "    </div></div><br>";

                // With registerandcapture on, the browser is sent straight to photostationdata,
                // which marks the order as photographed (status 2); otherwise it returns to the
                // blank form after 5000.
                if (CPrefs.getBooleanPref("registerandcapture")) {
                    resp += SiteWorker.redirect("/registrationbookeo/photostationdata?code=" + usecode, 0);
                } else {
                    resp += SiteWorker.redirect("/registrationbookeo", 5000);
                }
                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, resp, 200);
                break;

            // Writes status 9 for the code taken from the query string, then shows a notice and
            // returns to the form.
            case "cancel":
                CDatabase.updateRegOrderStatus(code, 9);
                resp += "<div class=\"formbox\">\n"
                        + "    <div class=\"formrow\">\n"
                        + "        <div class=\"formtitle\">\n"
                        + "            Registration Cancelled!\n"
                        + "        </div>\n"
                        + "    </div></div><br>";
                resp += SiteWorker.redirect("/registrationbookeo", 5000);
                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, resp, 200);
                break;

            case "addnote":
                resp += CSource.getSiteSource("addnoteform.html");
                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, resp, 200);
                break;
                
            // The three scan branches send the scan page and return without a footer. They differ
            // only in the return URL given to sendScan: scan goes to scanreturn with the scanned
            // value as d, scanregistration goes to the blank form with it as d, and scannewcode
            // keeps the current d and carries the scan as newcode.
            case "scan":
                resp = CSource.getSiteSource("header.html");
                resp = resp + CSource.getSiteSource("scan.html");
                String returnURL = "/registrationbookeo/scanreturn/?d=[code]";
                CNetwork.sendScan(response, resp, returnURL, "text/html", 200);
                return;

            case "scanregistration":
                resp = CSource.getSiteSource("header.html");
                resp = resp + CSource.getSiteSource("scan.html");
                CNetwork.sendScan(response, resp, "/registrationbookeo?d=[code]", "text/html", 200);
                return;

            case "scannewcode":
                resp = CSource.getSiteSource("header.html");
                resp = resp + CSource.getSiteSource("scan.html");
                String newCodeReturnURL = "/registrationbookeo/scanreturn/?d=" + d + "&newcode=[code]";
                CNetwork.sendScan(response, resp, newCodeReturnURL, "text/html", 200);
                return;

            // Turns a scanned booking code into a local registration and order: looks the booking
            // up at Bookeo, copies the customer, first option value and paid amount into new
            // records, then redirects to a station confirm page or shows the confirmation form.
            case "scanreturn":
                RequestObject rosr = new RequestObject();
                rosr.url = "https://api.bookeo.com/v2/bookings/";
                String rawcode = CNetwork.getQuery("d", request);
                String newcode = CNetwork.getQuery("newcode", request);
                // The code pulled from the scanned value must have at least five characters, all
                // ASCII letters or digits, so what is appended to the bookings path contains no
                // slash, query or escape characters; anything else gets a 500 page and nothing is
                // stored.
                rawcode = CNetwork.getCodeFromURL(rawcode);
                if (rawcode.length() < 5 || !rawcode.matches("[a-zA-Z0-9]+")) {
                    CLog.log("Returned code for FastPass Bookeo is too short or contains invalid characters: " + rawcode);
                    ErrorPage.go(500, request, response, "Invalid FastPass Code");                    
                    return;
                }

                // Look up the scanned booking at Bookeo
                rosr.url += rawcode;
                // expandCustomer and expandParticipants ask Bookeo to include the customer and
                // participant objects inside the booking reply rather than only their ids.
                rosr.url += "?apiKey=" + CPrefs.getStringPref("ordersapikey");
                rosr.url += "&secretKey=YOUR_BOOKEO_SECRET_KEY";
                rosr.url += "&expandCustomer=true&expandParticipants=true";

                
                RequestObject rors = CNetwork.sendSSLGetRequest(rosr, null);                       
                TEPReg nreg = new TEPReg();
                resp = CSource.getSiteSource("header.html");
                String customerRaw;
                String orderRaw;
                // childItems is never filled, so a FastPass order is stored with empty order text.
                String childItems = "";
                CLog.log("Scanned Data: " + CNetwork.getQuery("d", request));
                String rawFPResponse = rors.response;
                
                // Both the customer and price objects must be readable from the reply; if either
                // read throws, a 500 page is sent and no registration is written.
                try {
                    customerRaw = CJson.parseJsonString(rawFPResponse, "customer");                
                    orderRaw = CJson.parseJsonString(rawFPResponse, "price");
                } catch (Exception e) {
                    CLog.log("Error getting FastPass Customer Data for: " + rawcode);
                    ErrorPage.go(500, request, response, "Unable to obtain FastPass customer data");
                    return;
                }
                
                nreg.code = rawcode;
                nreg.email = CJson.parseJsonString(customerRaw, "emailAddress");
                // First and last names are joined with one space into name, and lastname is left
                // unset for scanned bookings.
                nreg.name = CJson.parseJsonString(customerRaw, "firstName") + " " + CJson.parseJsonString(customerRaw, "lastName");
                
                // The first value found inside the options array becomes childName; when that
                // lookup fails the booking is still saved with an empty child name.
                try {
                    String participantsRaw = CJson.parseJsonArray(rawFPResponse, "options");
                    String customValue = CJson.parseJsonString(participantsRaw, "value");
                    nreg.childName = customValue;
                    
                } catch (Exception e) {
                    CLog.log("Error getting FastPass Participant Data for: " + rawcode);                
                    nreg.childName = "";                    
                }

                Registration.saveRegistrationToCSV(nreg);
                // insertRegistration returns the new regid; 0 is handled below as a code that is
                // already registered.
                int newregid = CDatabase.insertRegistration(nreg);

                TEPRegOrder tro = new TEPRegOrder();
                tro.regid = newregid;
                tro.addonsString = "";
                tro.ordertext = childItems; 
                // The paid amount is read from price.totalPaid.amount and used as both subtotal
                // and total with zero tax; for example an amount of 45.00 stores subtotal 45.0,
                // tax 0.0 and total 45.0.
                String totalPaid = CJson.parseJsonString(orderRaw, "totalPaid");
                String amountPaid = CJson.parseJsonString(totalPaid, "amount");
                tro.subtotal = Double.parseDouble(amountPaid);
                tro.tax = 0.00;
                tro.total = Double.parseDouble(amountPaid);
                tro.orderstatus = 0;
                tro.fastpass = true;
                // A regid of 0 means no new row was created for this code, so the existing
                // registration's order is updated with the Bookeo totals instead of inserting a
                // second order.
                if (tro.regid == 0) {
                    TEPReg trt = CDatabase.getRegistration(nreg.code);
                    TEPRegOrder trot = CDatabase.getRegistrationOrder(trt.regid);
                    tro.regid = trot.regid;
                    CDatabase.updateRegistrationOrder(tro);
                } else {
                    CDatabase.insertRegistrationOrder(tro);
                }

                CLog.log("RegistrationOrder inserted for code: " + nreg.code);
                // returnloc, when it names a station list, sends the browser to that station's
                // confirm page for the new code after a short delay and ends the request there.
                String saveloc = CNetwork.getQuery("returnloc", request);
                if (saveloc != null) {
                    if (saveloc.equalsIgnoreCase("photostationlist")) {
                        resp += SiteWorker.redirect("/registrationbookeo/photostationconfirm/?code=" + nreg.code, 100);
                        resp += CSource.getFooter(Bamboo_2.networkOnline);
                        CNetwork.send(response, resp, 200);
                        return;
                    } else if (saveloc.equalsIgnoreCase("poslist")) {
                        resp += SiteWorker.redirect("/registrationbookeo/posconfirm/?code=" + nreg.code, 100);
                        resp += CSource.getFooter(Bamboo_2.networkOnline);
                        CNetwork.send(response, resp, 200);
                        return;
                    }
                }                
                // The confirmation form is given newcode, so after a scannewcode round trip the
                // editable code field is prefilled with the newly scanned code.
                resp += CSource.getSiteSource("regorderconfirmbookeo.html");
                resp = SiteWorker.replaceContent("reglistcontent", displayRegOrderConfirmation(nreg, tro, newcode), resp);
                resp = SiteWorker.replaceContent("regcode", nreg.code, resp);
                if (scanheader != null && scanheader.equalsIgnoreCase("yes")) {
                    resp = SiteWorker.replaceContent("scanbuttonfield", " ", resp);
                } else {
                    resp = SiteWorker.replaceContent("scanbuttonfield", "display: none;", resp);
                }

                CNetwork.send(response, resp, 200);
                
                break;
                
            // Renders the blank registration form with package choices; its save action carries
            // returnloc so goSave can send the user back to the station they came from.
            default:

                TEPReg reg = new TEPReg();
                String returnloc = CNetwork.getQuery("returnloc", request);
                // A space stands in for a missing returnloc because a switch on a null String
                // throws NullPointerException.
                if (returnloc == null) {
                    returnloc = " ";
                }
                // The product groups are loaded once and reused for the group buttons, package
                // buttons and add-on buttons.
                DefaultListModel<TEPRegGroupProduct> regGroupProductList = CRegPackage.getRegGroupProductContents();
                resp += CSource.getSiteSource("registration_orders_fastpass_bookeo.html");
                if (scanheader != null && scanheader.equalsIgnoreCase("yes")) {
                    resp = SiteWorker.replaceContent("scanbuttonfield", " ", resp);
                } else {
                    resp = SiteWorker.replaceContent("scanbuttonfield", "display: none;", resp);
                }
                // A d longer than three characters prefills the code, and the same test later adds
                // a call to showcreatereservationbox.
                if (d != null && d.length() > 3) {
                    reg.code = d;
                }
                // Arguments are: not a TEPS registration, the code row shown when the manualcode
                // pref is on, and an order required.
                resp += getRegForm(reg, scan, false, CPrefs.getBooleanPref("manualcode"), true);
                resp = SiteWorker.replaceContent("registrationaction", "/registrationbookeo/save/?returnloc=" + escapeHtml(returnloc), resp);
                resp = SiteWorker.replaceContent("packagegrouplist", displayRegGroups(regGroupProductList), resp);
                resp = SiteWorker.replaceContent("packageslist", displayRegProducts(regGroupProductList), resp);
                resp = SiteWorker.replaceContent("addonslist", displayAddonProducts(regGroupProductList), resp);
                // regorderbool tells the page script whether any product groups exist.
                if (regGroupProductList.size() > 0) {
                    resp = SiteWorker.replaceContent("regorderbool", "true", resp);
                } else {
                    resp = SiteWorker.replaceContent("regorderbool", "false", resp);
                }
                switch (returnloc) {
                    case "photostationlist":
                        resp = SiteWorker.replaceContent("cancelaction", "/registrationbookeo/photostationlist", resp);
                    case "poslist":
                        resp = SiteWorker.replaceContent("cancelaction", "/registrationbookeo/poslist", resp);
                        break;
                    default:
                        break;
                }
                resp = SiteWorker.replaceContent("cancelaction", "/registrationbookeo/", resp);
                if (d != null && d.length() > 3) {
                    resp += "<script type=\"text/javascript\" language=\"javascript\">showcreatereservationbox();</script>";
                }
                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, resp, 200);
                break;
        }
    }

    /**
     * Shows the registration form prefilled from the stored registration and order for the code.
     * It posts to updateregorder with confloc, its CANCEL returns to the matching station confirm
     * page, and trailing script calls re-select the packages already ordered.
     */
    private static void editRegOrder(Request request, Response response, String resp, Boolean scan) {
        String ecode = CNetwork.getQuery("code", request);
        String confloc = CNetwork.getQuery("confloc", request);
        TEPReg trre = CDatabase.getRegistration(ecode);
        DefaultListModel<TEPRegGroupProduct> regGroupProductList = CRegPackage.getRegGroupProductContents();
        TEPRegOrder etro = CDatabase.getRegistrationOrder(trre.regid);
        // Attaching the order lets getRegForm fill the order text field from the stored order.
        trre.tro = etro;
        // The code row is hidden and no order is required on the edit form.
        resp += getRegForm(trre, scan, false, false, false);
        resp = SiteWorker.replaceContent("registrationaction", "/registrationbookeo/updateregorder/?confloc=" + escapeHtml(confloc), resp);
        resp = SiteWorker.replaceContent("packagegrouplist", displayRegGroups(regGroupProductList), resp);
        resp = SiteWorker.replaceContent("packageslist", displayRegProducts(regGroupProductList), resp);
        if (regGroupProductList.size() > 0) {
            resp = SiteWorker.replaceContent("regorderbool", "true", resp);
        } else {
            resp = SiteWorker.replaceContent("regorderbool", "false", resp);
        }
        if (confloc != null && confloc.equalsIgnoreCase("photostation")) {
            resp = SiteWorker.replaceContent("cancelaction", "/registrationbookeo/photostationconfirm/?code=" + ecode, resp);
        } else if (confloc != null && confloc.equalsIgnoreCase("pos")) {
            resp = SiteWorker.replaceContent("cancelaction", "/registrationbookeo/posconfirm/?code=" + ecode, resp);
        } else {
            resp = SiteWorker.replaceContent("cancelaction", "/registrationbookeo/", resp);
        }
        resp = SiteWorker.replaceContent("addonslist", displayAddonProducts(regGroupProductList), resp);
        // The selectPackage calls are appended after the form, so they come after the package
        // buttons they target in the page.
        resp += setPackages(regGroupProductList, etro);
        resp += CSource.getFooter(Bamboo_2.networkOnline);
        CNetwork.send(response, resp, 200);
    }

    /**
     * Creates a new registration and order from the posted form and then shows the confirmation
     * form, or redirects to a station confirm page when returnloc names one; any exception
     * produces the error box instead, and the footer and send always follow.
     */
    private static void goSave(Request request, Response response, String resp) {
        try {
            TEPReg reg = new TEPReg();
            boolean gotcode = false;
            String newcode = "";
            // With manualcode on, the posted code part is used as entered; otherwise codes are
            // generated until one has no stored registration, sleeping 500 ms after each
            // collision.
            if (CPrefs.getBooleanPref("manualcode")) {
                // Reads the code part directly from the request rather than through
                // CNetwork.getPart.
                newcode = request.getPart("code").getContent();
            } else {
                // Keep generating codes until one is not already in use
                while (!gotcode) {
                    newcode = CNetwork.generateUniqueCode();
                    TEPReg treg = CDatabase.getRegistration(newcode);
                    // A returned record that has a code means the generated code is already in
                    // use.
                    if (treg != null && treg.code != null) {
                        Thread.sleep(500);
                    } else {
                        gotcode = true;
                        CLog.log("Have code: " + newcode);
                    }
                }
            }

            String saveloc = CNetwork.getQuery("returnloc", request);

            String cn = CNetwork.getPart("childname", request);
            String wl = CNetwork.getPart("ordertext", request);
            String ca = CNetwork.getPart("agerange", request);
            // Extra children come in as childname1 to childname5 with matching agerange and
            // ordertext parts and are joined with semicolons, stopping at the first empty name.
            // For example childname=A, childname1=B and an empty childname2 give "A;B" for names,
            // ages and wish lists alike, index-aligned for later splitting.
            if (cn != null) {
                for (int k = 1; k < 6; k++) {
                    String tc = CNetwork.getPart("childname" + k, request);
                    if (tc == null || tc.length() < 1) {
                        break;
                    }
                    cn += ";" + tc;
                    ca += ";" + CNetwork.getPart("agerange" + k, request);
                    wl += ";" + CNetwork.getPart("ordertext" + k, request);
                }
            }

            reg.code = newcode;
            reg.email = CNetwork.getPart("email", request);
            reg.name = CNetwork.getPart("firstname", request).length() > 1 ? CNetwork.getPart("firstname", request) : CNetwork.getPart("name", request);
            reg.lastname = CNetwork.getPart("lastname", request);
            reg.phone = CNetwork.getPart("phone", request);
            reg.postalcode = CNetwork.getPart("postalcode", request);
            reg.optin = CNetwork.getPart("optin", request) != null && CNetwork.getPart("optin", request).equalsIgnoreCase("yes");
            reg.streetAddress = CNetwork.getPart("streetaddress", request);
            reg.dateOfBirth = CNetwork.getPart("dateofbirth", request);
            reg.ageRange = ca;
            reg.partySize = CNetwork.getPart("partysize", request);
            reg.childName = cn;

            Registration.saveRegistrationToCSV(reg);
            int newregid = CDatabase.insertRegistration(reg);
            // A zero regid from the insert is turned into an exception so the error box is shown
            // and no order is written.
            if (newregid == 0) {
                throw new Exception("Code already registered: " + newcode);
            }

            TEPRegOrder tro = new TEPRegOrder();
            tro.regid = newregid;
            tro.packagesString = CNetwork.getPart("orderedpackages", request);
            tro.addonsString = CNetwork.getPart("orderedaddons", request);
            tro.ordertext = wl;
            // A new order starts with orderstatus 0 and santaslap 0.
            tro.orderstatus = 0;
            tro.santaslap = 0;
            CDatabase.insertRegistrationOrder(tro);

            CLog.log("RegistrationOrder inserted for code: " + newcode);

            // The constant is the receiver, so a missing returnloc simply falls through to the
            // confirmation form.
            if ("photostationlist".equalsIgnoreCase(saveloc)) {
                resp += SiteWorker.redirect("/registrationbookeo/photostationconfirm/?code=" + reg.code, 100);
                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, resp, 200);
                return;
            } else if ("poslist".equalsIgnoreCase(saveloc)) {
                resp += SiteWorker.redirect("/registrationbookeo/posconfirm/?code=" + reg.code, 100);
                resp += CSource.getFooter(Bamboo_2.networkOnline);
                CNetwork.send(response, resp, 200);
                return;
            }
            resp += CSource.getSiteSource("regorderconfirmbookeo.html");
            resp = SiteWorker.replaceContent("reglistcontent", displayRegOrderConfirmation(reg, tro), resp);
            // The scan header is read again here because go does not pass its own copy in.
            String scanheader = CNetwork.getHeader(request, "PhotoTouch-Scan");
            resp = SiteWorker.replaceContent("regcode", reg.code, resp);

            if (scanheader != null && scanheader.equalsIgnoreCase("yes")) {
                resp = SiteWorker.replaceContent("scanbuttonfield", " ", resp);
            } else {
                resp = SiteWorker.replaceContent("scanbuttonfield", "display: none;", resp);
            }
            
        } catch (Exception ex) {
            CLog.log(ex.toString());
            CLog.logStackTrace(ex);
            resp += "<div class=\"formbox\">\n"
                    + "    <div class=\"formrow\">\n"
                    + "        <div class=\"formtitle\">\n"
                    + "            There was an error saving your registration data.  Please try again.\n"
                    + "        </div>\n"
                    + "    </div></div><br>";
            resp += SiteWorker.redirect("/registrationbookeo", 5000);
        }
        resp += CSource.getFooter(Bamboo_2.networkOnline);
        CNetwork.send(response, resp, 200);
    }

    /**
     * Builds one button per product group except the _addons group. Spaces in the group name
     * become hyphens to form the container class that showPackages targets; for example "Photo
     * Packages" yields showPackages("Photo-Packages_group"), matching the container built by
     * displayRegProducts.
     */
    private static String displayRegGroups(DefaultListModel<TEPRegGroupProduct> trgp) {
        String gdata = "";
        for (int i = 0; i < trgp.size(); i++) {
            TEPRegGroupProduct group = trgp.get(i);
            if (!group.groupname.equalsIgnoreCase("_addons")) {
                gdata += "<div class=\"formrow\">";
                gdata += "<div class=\"packageButton\" onclick='showPackages(\"" + group.groupname.replace(" ", "-") + "_group\")'>"
                        + group.groupname + "</div>";
                gdata += "</div>";
            }
        }
        return gdata;
    }

    /**
     * Emits one hidden container per group, named like the group buttons, holding a normal and a
     * dark selected button for each package. The _addons group still gets an empty container
     * because its packages are skipped inside the loop. The ids code_button and code_selected pair
     * the two buttons that selectPackage and deselectPackage toggle.
     */
    private static String displayRegProducts(DefaultListModel<TEPRegGroupProduct> trgp) {
        String gdata = "";
        for (int i = 0; i < trgp.size(); i++) {
            TEPRegGroupProduct group = trgp.get(i);
            gdata += "<div class=\"" + group.groupname.replace(" ", "-") + "_group\" style=\"position: relative; display: none;\">";
            for (int j = 0; j < group.packagelist.size(); j++) {
                if (!group.groupname.equalsIgnoreCase("_addons")) {
                    TEPRegPackage tepackage = group.packagelist.get(j);
                    gdata += "<div class=\"formrow\">";
                    gdata += "<div class=\"packageButton\" id=\"" + tepackage.code + "_button\" onclick='selectPackage(\"" + tepackage.code + "\")'>" + tepackage.title + "<br>" + Registrationbookeo.formatter.format(tepackage.price) + "</div>";
                    gdata += "<div class=\"packageButtonDark\" id=\"" + tepackage.code + "_selected\" onclick='deselectPackage(\"" + tepackage.code + "\")' style=\"display: none;\">" + tepackage.title + "<br>" + Registrationbookeo.formatter.format(tepackage.price) + "</div>";
                    gdata += "</div>";
                }
            }
            gdata += "</div>";
        }
        return gdata;
    }

    /**
     * Emits the same button pair as displayRegProducts, but only for packages of the _addons group
     * and without any group container.
     */
    private static String displayAddonProducts(DefaultListModel<TEPRegGroupProduct> trgp) {
        String gdata = "";
        for (int i = 0; i < trgp.size(); i++) {
            TEPRegGroupProduct group = trgp.get(i);

            for (int j = 0; j < group.packagelist.size(); j++) {
                if (group.groupname.equalsIgnoreCase("_addons")) {
                    TEPRegPackage tepackage = group.packagelist.get(j);
                    gdata += "<div class=\"formrow\">";
                    gdata += "<div class=\"packageButton\" id=\"" + tepackage.code + "_button\" onclick='selectPackage(\"" + tepackage.code + "\")'>" + tepackage.title + "<br>" + Registrationbookeo.formatter.format(tepackage.price) + "</div>";
                    gdata += "<div class=\"packageButtonDark\" id=\"" + tepackage.code + "_selected\" onclick='deselectPackage(\"" + tepackage.code + "\")' style=\"display: none;\">" + tepackage.title + "<br>" + Registrationbookeo.formatter.format(tepackage.price) + "</div>";
                    gdata += "</div>";
                }
            }
        }
        return gdata;
    }

    /**
     * Same confirmation form with no newly scanned code.
     */
    private static String displayRegOrderConfirmation(TEPReg reg, TEPRegOrder tro) {
        return displayRegOrderConfirmation(reg, tro, null);
    }

    /**
     * Builds the confirmation form shown after saving or scanning. With manualcode on, the code
     * field is editable: it starts from reg.code, is blanked for FastPass orders, and is
     * overridden by newcode when present. A FastPass booking ABC123 with no newcode shows an empty
     * field plus "Reservation: ABC123"; with newcode XYZ9 the field holds XYZ9. Without manualcode
     * the code is a hidden input shown as text.
     */
    private static String displayRegOrderConfirmation(TEPReg reg, TEPRegOrder tro, String newcode) {
        String data = "";
        data += "<div class=\"formrow formborder\"><div class=\"formlabel\">Name:</div><div class=\"formfield\">" + escapeHtml(reg.name) + " </div></div>";
        data += "<div class=\"formrow formborder\"><div class=\"formlabel\">Email:</div><div class=\"formfield\">" + escapeHtml(reg.email) + "</div></div>";
        data += "<div class=\"formrow formborder\"><div class=\"formlabel\">Code:</div><div class=\"formfield\">";
        if (CPrefs.getBooleanPref("manualcode")) {
            String dspcode = reg.code;
            if (tro.fastpass) {
                dspcode = "";
            }
            if (newcode != null) {
                dspcode = newcode;
            }
            data += "<input type=\"text\" id=\"code\" name=\"code\" class=\"forminputmed\" value=\"" + escapeHtml(dspcode) + "\" minlength=\"2\">";
            if (tro.fastpass) {
                data += "<div>Reservation: " + escapeHtml(reg.code) + "</div>";
            }
            data += "<div class=\"shoppingToolButtonSmall\" onclick=\"document.getElementById('code').value ='';\">RESET</div>\n";            
            // SCAN goes to scannewcode with the current code as d; its style holds the
            // @scanbuttonfield placeholder that the caller fills after inserting this content.
            data += "<div class=\"shoppingToolButtonSmall\" onclick=\"window.location='/registrationbookeo/scannewcode?d=" + urlParam(reg.code) + "';\" style=\"@scanbuttonfield\">SCAN</div>\n";
        } else {
            data += "<input type=\"hidden\" id=\"code\" name=\"code\" value=\"" + escapeHtml(reg.code) + "\" >";
            data += escapeHtml(reg.code);
        }
        data += "</div></div>";

        // When the optin pref is on, the opt-in checkbox is shown checked, and the pref text is
        // inserted as given.
        boolean optinview = CPrefs.getBooleanPref("optin");

        if (optinview) {
            String optintext = CPrefs.getStringPref("optintext");
            String optinhtmltext
                    = "<div class=\"formrow\" style=\"display: @optinview\">\n"
                    + "        <div class=\"formfield checkboxtext\" id=\"optinlabel\">\n"
                    + "                <input type=\"checkbox\" id=\"optin\" name=\"optin\" class=\"checkboxinput\" value=\"yes\" CHECKED> " + optintext + "\n"
                    + "        </div>\n"
                    + "    </div>";
            data += optinhtmltext;
        }

        tro.populatePackages();
        tro.populateAddons();
        // Only FastPass orders show a Total Paid row, formatted with the shared currency
        // formatter.
        if (tro.fastpass) {
            data += "<div class=\"formrow formborder\"\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total Paid: </div><div class=\"formfieldvalue\">" + Registrationbookeo.formatter.format(tro.total) + "</div></div>";

        } 
        // @regcode in the buttons and in the script below is filled by the caller's regcode
        // replacement.
        String finaltext = "<div class=\"formrow formborder\">&nbsp;</div>\n"
                    + "        <div class=\"formrow\">\n"
                    + "            <div class=\"formfield\" id=\"confirmname\" style=\"text-align: center;\">\n"
                    + "                 <div class=\"shoppingToolButton\" onclick=\"confirmCancelRegOrderBookeo('@regcode')\">CANCEL</div>\n"
                    + "                 <div class=\"shoppingToolButton\" onclick=\"checkRegBookeoCode();\">CONFIRM</div>\n"
                    + "            </div>\n"
                    + "        </div>";
        // CONFIRM navigates to confirmsave with the original code and the field's current value;
        // for example code ABC123 and field XYZ9 give /confirmsave/?code=ABC123&d=XYZ9, plus
        // &optin=yes or &optin=no when the opt-in row is shown.
        String onclick = "window.location='/registrationbookeo/confirmsave/?code=@regcode&d=' + document.getElementById('code').value";
        
        if (optinview) {
            onclick += " + '&optin=' + ((document.getElementById('optin').checked) ? 'yes' : 'no'); return true;";
        }
        // checkRegBookeoCode refuses codes shorter than four characters with an alert before
        // navigating.
        data += "<script language=\"javascript\">\n"
                + "function checkRegBookeoCode() {\n"
                + " if ($(\"#code\") &&   $(\"#code\").val().length < 4) {\n"
                + " alert(\"Please Enter a Code\"); return false;\n"
                + "} else {\n"
                + "" + onclick + "}\n"
                + "}\n "
                + "</script>";
        data += finaltext;
        return data;
    }
    
     /**
      * Renders per-child details. When childName contains semicolons, names, ages and wish lists
      * are split and shown by index; the -1 limit keeps trailing empty fields, so ageRange "7;"
      * still yields two entries. A single child shows only fields past small length thresholds,
      * and order text newlines become line breaks.
      */
     private static String dspregorderinfo(TEPReg reg, TEPRegOrder tro) {
        String data = "";

        if (reg.childName != null && reg.childName.contains(";")) {
            String[] cns = reg.childName.split(";");

            String[] cas = reg.ageRange.split(";", -1);
            String[] wls = tro.ordertext.split(";", -1);

            for (int i = 0; i < cns.length; i++) {
                data += "<div class=\"formrow\" style=\"border-top: 1px solid #333;\"><div class=\"formlabel\">Child's Name: </div><div class=\"formfield\">" + escapeHtml(cns[i]) + "</div></div>";
                data += "<div class=\"formrow\"><div class=\"formlabel\">Child's Age: </div><div class=\"formfield\">" + escapeHtml(cas[i]) + "</div></div>";
                data += "<div class=\"formrow\" ><div class=\"formlabel\">Wish List: </div><div class=\"formfield\">" + escapeHtml(wls[i]) + "</div></div>";
            }
        } else {
            if (reg.childName != null && reg.childName.length() > 2) {
                data += "<div class=\"formrow\"><div class=\"formlabel\">Child's Name: </div><div class=\"formfield\">" + escapeHtml(reg.childName) + "</div></div>";
            }

            if (reg.ageRange != null && reg.ageRange.length() > 0) {
                data += "<div class=\"formrow\"><div class=\"formlabel\">Child's Age: </div><div class=\"formfield\">" + escapeHtml(reg.ageRange) + "</div></div>";
            }
            if (tro.ordertext != null && tro.ordertext.length() > 2) {
                data += "<div class=\"formrow\"><div class=\"formlabel\">Product Text: </div><div class=\"formfield\">" + escapeHtml(tro.ordertext).replaceAll("\n", "<br>") + "</div></div>";
            }
        }

        return data;
    }

    /**
     * Returns a script that calls selectPackage once for every catalog package whose code matches,
     * ignoring case, an ordered package or add-on. The index k runs across both lists: with 2
     * packages and 1 add-on, k 0 and 1 read packages and k 2 reads addons[0].
     */
    private static String setPackages(DefaultListModel<TEPRegGroupProduct> trgp, TEPRegOrder tro) {
        tro.populatePackages();
        tro.populateAddons();
        String rstr = "<script>";
        for (int i = 0; i < trgp.size(); i++) {
            TEPRegGroupProduct group = trgp.get(i);

            for (int j = 0; j < group.packagelist.size(); j++) {
                TEPRegPackage tepackage = group.packagelist.get(j);

                for (int k = 0; k < tro.packages.size() + tro.addons.size(); k++) {
                    TEPRegPackage opack = k < tro.packages.size() ? tro.packages.get(k) : tro.addons.get(k - tro.packages.size());
                    if (opack.code.equalsIgnoreCase(tepackage.code)) {
                        rstr += "selectPackage(\"" + tepackage.code + "\")\n";
                    }
                }
            }
        }
        rstr += "</script>";

        return rstr;
    }

    /**
     * Shows the newest santa registration from recentSantaReg(1): the parent's name, then one
     * block per child with that child's wish list split on commas into list items, so "doll,bike"
     * becomes two items. Any exception, such as no record or fewer wish lists than children,
     * yields the no-records message.
     */
    private static String displaySantaReg() {
        String rsp = "";
        try {
            TEPRegOrder tro = CDatabase.recentSantaReg(1);
            TEPReg tr = CDatabase.getRegistrationFromID(tro.regid);

            rsp += "<h5 class=\"title\">" + escapeHtml(tr.name) + "</h5>";
            rsp += "<div class=\"copy clearfix\">";

            String[] kids = tr.childName.split(";");
            String[] wishlists = tro.ordertext.split(";", -1);
            if (kids.length > 0) {

                for (int i = 0; i < kids.length; i++) {
                    rsp += "<div class=\"child\">\n"
                            + "\t\t\t\t\t<h4>" + escapeHtml(kids[i]).replace("\n", "<br>") + "</h4>\n"
                            + "\t\t\t\t\t<hr>\n"
                            + "\t\t\t\t\t<ol>\n"
                            + "\t\t\t\t\t\t<li>" + escapeHtml(wishlists[i]).replace(",", "</li><li>") + "</li>\n"
                            + "\t\t\t\t\t</ol>\n"
                            + "\t\t\t\t</div>";
                }
            }
            rsp += "</div>";

            return rsp;
        } catch (Exception e) {
            return "Error: No Records Found";
        }
    }

    /**
     * Photo station list at level 0.
     */
    private static String displayPhotoListRegs() {
        return Registrationbookeo.displayPhotoListRegs(0);
    }
    /**
     * Photo station list at the given level, with rows linking to photostationconfirm.
     */
    private static String displayPhotoListRegs(int level) {
        return Registrationbookeo.displayPhotoListRegs(level, "photostationconfirm");
    }
    /**
     * Lists the orders returned by recentRegOrders(level), fetching each order's registration by
     * regid, one database lookup per row. Each row links to the given confirm action with the
     * URL-encoded code, and orders that are not FastPass are tagged Walk-In. A SEARCH button
     * always follows, even for an empty list.
     */
    private static String displayPhotoListRegs(int level, String gotoname) {
        DefaultListModel<TEPRegOrder> tros = CDatabase.recentRegOrders(level);
        String rsp = "";
        for (int i = 0; i < tros.size(); i++) {
            TEPRegOrder tro = tros.get(i);
            TEPReg tr = CDatabase.getRegistrationFromID(tro.regid);
            rsp += "<div class=\"formrow\">";
            rsp += "<div class=\"packageButton\" onclick=\"window.location='/registrationbookeo/" + gotoname + "/?code=" + urlParam(tr.code) + "'\">";
            rsp += escapeHtml(tr.name) + "  (" + escapeHtml(tr.email) + ")";
            rsp += "<div class=\"packageButtonSubText\">" + escapeHtml(tr.code);
            if (!tro.fastpass) {
                rsp += " (Walk-In) ";
            }
            rsp += "</div>";
            rsp += "</div>";
            rsp += "</div>";
        }
        rsp += "<div class=\"formrow\"><div class=\"formbuttons\"><div class=\"shoppingToolButton\" onclick=\"displaySearch();\" style=\"vertical-align: top; display: \">SEARCH</div></div></div>";
        return rsp;
    }

    /**
     * POS rows come from level 2 and link to posconfirm.
     */
    private static String displayPOSListRegs() {
        return Registrationbookeo.displayPhotoListRegs(2, "posconfirm");
    }

    /**
     * Confirm card with CONFIRM and CANCEL buttons for the photo station.
     */
    private static String displayPhotoListConfirm(String code) {
        return Registrationbookeo.displayPhotoListConfirm(code, false);
    }

    /**
     * Confirm card for the photo station routes.
     */
    private static String displayPhotoListConfirm(String code, boolean done) {
        return Registrationbookeo.displayPhotoListConfirm(code, done, "photostation");
    }

    /**
     * Summary card for one code. goname picks the routes: with done false, CANCEL goes to
     * <goname>list/ and CONFIRM to <goname>data/?code=; with done true only DONE is shown. goname
     * "elf" gives elflist/ and elfdata/, matching the elf branches in go.
     */
    private static String displayPhotoListConfirm(String code, boolean done, String goname) {
        TEPReg reg = CDatabase.getRegistration(code);
        TEPRegOrder tro = CDatabase.getRegistrationOrder(reg.regid);

        String rsp = "";
        rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Name:</div><div class=\"formfield\">" + escapeHtml(reg.name) + " </div></div>";
        rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Email:</div><div class=\"formfield\">" + escapeHtml(reg.email) + "</div></div>";
        rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Code:</div><div class=\"formfield\">" + escapeHtml(reg.code) + "</div></div>";

        tro.populatePackages();
        tro.populateAddons();
        if (tro.fastpass) {
            rsp += "<div class=\"formrow formborder\"\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total Paid: </div><div class=\"formfieldvalue\">" + Registrationbookeo.formatter.format(tro.total) + "</div></div>";
        }
        rsp += "<div class=\"formrow formborder\">&nbsp;</div><div class=\"formrow\">\n"
                + "            <div class=\"formbuttons\" id=\"confirmname\">";
        if (!done) {
            rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationbookeo/" + goname + "list/'\">CANCEL</div>";
            rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationbookeo/" + goname + "data/?code=" + urlParam(reg.code) + "'\">CONFIRM</div>";
        } else {
            rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationbookeo/" + goname + "list/'\">DONE</div>";
        }
        rsp += "</div></div>";
        return rsp;
    }

    private static String displayPOSListConfirm(String code) {
        return Registrationbookeo.displayPOSListConfirm(code, false);
    }

    /**
     * Same summary card on fixed POS routes, with CONFIRM placed before CANCEL and DONE returning
     * to poslist.
     */
    private static String displayPOSListConfirm(String code, boolean done) {
        TEPReg reg = CDatabase.getRegistration(code);
        TEPRegOrder tro = CDatabase.getRegistrationOrder(reg.regid);

        String rsp = "";
        rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Name:</div><div class=\"formfield\">" + escapeHtml(reg.name) + " </div></div>";
        rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Email:</div><div class=\"formfield\">" + escapeHtml(reg.email) + "</div></div>";
        rsp += "<div class=\"formrow formborder\"><div class=\"formlabel\">Code:</div><div class=\"formfield\">" + escapeHtml(reg.code) + "</div></div>";

        tro.populatePackages();
        tro.populateAddons();
        if (tro.fastpass) {
            rsp += "<div class=\"formrow formborder\"\"><div class=\"formlabel\">&nbsp;</div><div class=\"formfieldtitle\">Total Paid: </div><div class=\"formfieldvalue\">" + Registrationbookeo.formatter.format(tro.total) + "</div></div>";
        }

        rsp += "<div class=\"formrow formborder\">&nbsp;</div><div class=\"formrow\">\n"
                + "            <div class=\"formbuttons\" id=\"confirmname\">";
        if (!done) {
            rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationbookeo/posdata/?code=" + urlParam(reg.code) + "'\">CONFIRM</div>";
            rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationbookeo/poslist/'\">CANCEL</div>";
        } else {
            rsp += "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationbookeo/poslist/'\">DONE</div>";
        }
        rsp += "</div></div>";
        return rsp;
    }

    private static String displayPhotoListSearch(String searchText) {
        return Registrationbookeo.displayPhotoListSearch(searchText, "photostationconfirm", "photostationlist");
    }

    /**
     * Lists registrations matching the text, each linking to goname with the URL-encoded code and
     * showing the code under the name; no matches gives "No Results Found". A CANCEL button to
     * cancelname is always appended.
     */
    private static String displayPhotoListSearch(String searchText, String goname, String cancelname) {
        DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(searchText);
        String rsp = "";
        if (reglist.size() > 0) {
            for (int i = 0; i < reglist.size(); i++) {
                TEPReg tr = reglist.get(i);

                rsp += "<div class=\"formrow\">";
                rsp += "<div class=\"packageButton\" onclick=\"window.location='/registrationbookeo/" + goname + "/?code=" + urlParam(tr.code) + "'\">";
                rsp += escapeHtml(tr.name) + " (" + escapeHtml(tr.email) + ")";
                rsp += "<br>" + escapeHtml(tr.code);
                rsp += "</div>";
                rsp += "</div>";
            }
        } else {
            rsp = "No Results Found";
        }
        rsp += "<div class=\"formrow\">\n"
                + "            <div class=\"formfield\" id=\"confirmname\">\n"
                + "                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationbookeo/" + cancelname + "/'\" style=\"vertical-align: top;\">CANCEL</div>"
                + "        </div>";
        return rsp;
    }

    /**
     * Like the short photo search but calls searchRegs with 90 as well, omits the code line, and
     * always links to photostationconfirm.
     */
    private static String displayPhotoListSearchLong(String searchText) {
        DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(searchText, 90);
        String rsp = "";
        if (reglist.size() > 0) {
            for (int i = 0; i < reglist.size(); i++) {
                TEPReg tr = reglist.get(i);

                rsp += "<div class=\"formrow\">";
                rsp += "<div class=\"packageButton\" onclick=\"window.location='/registrationbookeo/photostationconfirm/?code=" + urlParam(tr.code) + "'\">";
                rsp += escapeHtml(tr.name) + " (" + escapeHtml(tr.email) + ")";
                rsp += "</div>";
                rsp += "</div>";
            }
        } else {
            rsp = "No Results Found";
        }
        rsp += "<div class=\"formrow\">\n"
                + "            <div class=\"formfield\" id=\"confirmname\">\n"
                + "                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationbookeo/photostationlist/'\" style=\"vertical-align: top;\">CANCEL</div>\n"
                + "            </div>\n"
                + "        </div>";
        return rsp;
    }

    /**
     * POS search: rows link to posconfirm, and FIND MORE repeats the URL-encoded search text
     * through searchposlistlong.
     */
    private static String displayPOSListSearch(String searchText) {
        DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(searchText);
        String rsp = "";
        if (reglist.size() > 0) {
            for (int i = 0; i < reglist.size(); i++) {
                TEPReg tr = reglist.get(i);

                rsp += "<div class=\"formrow\">";
                rsp += "<div class=\"packageButton\" onclick=\"window.location='/registrationbookeo/posconfirm/?code=" + urlParam(tr.code) + "'\">";
                rsp += escapeHtml(tr.name) + " (" + escapeHtml(tr.email) + ")";
                rsp += "</div>";
                rsp += "</div>";
            }
        } else {
            rsp = "No Results Found";
        }
        rsp += "<div class=\"formrow\">\n"
                + "            <div class=\"formfield\" id=\"confirmname\">\n"
                + "                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationbookeo/poslist/'\" style=\"vertical-align: top;\">CANCEL</div><div class=\"shoppingToolButton\" onclick=\"window.location='/registrationbookeo/searchposlistlong/?searchfield=" + urlParam(searchText) + "'\" style=\"vertical-align: top;\">FIND MORE</div>\n"
                + "            </div>\n"
                + "        </div>";
        return rsp;
    }

    /**
     * Extended POS search with 90 passed to searchRegs; only CANCEL is offered.
     */
    private static String displayPOSListSearchLong(String searchText) {
        DefaultListModel<TEPReg> reglist = CDatabase.searchRegs(searchText, 90);
        String rsp = "";
        if (reglist.size() > 0) {
            for (int i = 0; i < reglist.size(); i++) {
                TEPReg tr = reglist.get(i);

                rsp += "<div class=\"formrow\">";
                rsp += "<div class=\"packageButton\" onclick=\"window.location='/registrationbookeo/posconfirm/?code=" + urlParam(tr.code) + "'\">";
                rsp += escapeHtml(tr.name) + " (" + escapeHtml(tr.email) + ")";
                rsp += "</div>";
                rsp += "</div>";
            }
        } else {
            rsp = "No Results Found";
        }
        rsp += "<div class=\"formrow\">\n"
                + "            <div class=\"formfield\" id=\"confirmname\">\n"
                + "                 <div class=\"shoppingToolButton\" onclick=\"window.location='/registrationbookeo/poslist/'\" style=\"vertical-align: top;\">CANCEL</div>\n"
                + "            </div>\n"
                + "        </div>";
        return rsp;
    }

    /**
     * Fills registration_am.html for the given registration. Field values are escaped and default
     * to empty, prefs decide which rows are shown or required, and scan adds a SCAN button. With
     * tepsreg the form action is rewritten to the TEPS save path; regorderreq is not read here.
     */
    protected static String getRegForm(TEPReg reg, boolean scan, boolean tepsreg, boolean showcode, boolean regorderreq) {

        boolean emailview = CPrefs.getBooleanPref("regemail");
        boolean emailrequired = CPrefs.getBooleanPref("regemailreq");
        boolean phoneview = CPrefs.getBooleanPref("regphone");
        boolean phonerequired = CPrefs.getBooleanPref("regphonereq");
        boolean nameview = CPrefs.getBooleanPref("regname");
        boolean namerequired = CPrefs.getBooleanPref("regnamereq");
        boolean namelast = CPrefs.getBooleanPref("regfirstlast");
        boolean optinview = CPrefs.getBooleanPref("optin");
        boolean optinreq = CPrefs.getBooleanPref("optinreq");
        String optintext = CPrefs.getStringPref("optintext");
        boolean postalcodeview = CPrefs.getBooleanPref("postalcode");
        boolean postalcodereq = CPrefs.getBooleanPref("postalcodereq");
        boolean streetaddressview = CPrefs.getBooleanPref("streetaddress");
        boolean streetaddressreq = CPrefs.getBooleanPref("streetaddressreq");
        boolean dateofbirthview = CPrefs.getBooleanPref("dateofbirth");
        boolean dateofbirthreq = CPrefs.getBooleanPref("dateofbirthreq");
        boolean ageview = CPrefs.getBooleanPref("agerange");
        boolean agereq = CPrefs.getBooleanPref("agerangereq");
        boolean partysizeview = CPrefs.getBooleanPref("numparty");
        boolean partysizereq = CPrefs.getBooleanPref("numpartyreq");
        boolean multiemail = CPrefs.getBooleanPref("regemailmultuple");
        boolean manualcode = CPrefs.getBooleanPref("manualcode");
        String formdata = CSource.getSiteSource("registration_am.html");

        // A null code becomes empty so the escape and length checks below work on a string.
        if (reg.code == null) {
            reg.code = "";
        }

        // A fresh generated code is placed in the agregcode placeholder each time the form is
        // rendered.
        String agregcode = CNetwork.generateUniqueCode();
        formdata = SiteWorker.replaceContent("agregcode", agregcode, formdata);
        formdata = SiteWorker.replaceContent("codevalue", escapeHtml(reg.code), formdata);
        formdata = SiteWorker.replaceContent("namevalue", reg.name != null ? escapeHtml(reg.name) : "", formdata);
        // With regfirstlast on, the stored name fills the first-name field; otherwise that field
        // is empty and only the single name field carries it.
        if (namelast) {
            formdata = SiteWorker.replaceContent("firstnamevalue", reg.name != null ? escapeHtml(reg.name) : "", formdata);
        } else {
            formdata = SiteWorker.replaceContent("firstnamevalue", "", formdata);
        }
        formdata = SiteWorker.replaceContent("lastnamevalue", reg.lastname != null ? escapeHtml(reg.lastname) : "", formdata);

        formdata = SiteWorker.replaceContent("emailvalue", reg.email != null ? escapeHtml(reg.email) : "", formdata);
        formdata = SiteWorker.replaceContent("childnamevalue", reg.childName != null ? escapeHtml(reg.childName) : "", formdata);
        formdata = SiteWorker.replaceContent("phonevalue", reg.phone != null ? escapeHtml(reg.phone) : "", formdata);
        formdata = SiteWorker.replaceContent("postalcodevalue", reg.postalcode != null ? escapeHtml(reg.postalcode) : "", formdata);
        formdata = SiteWorker.replaceContent("streetaddressvalue", reg.streetAddress != null ? escapeHtml(reg.streetAddress) : "", formdata);
        formdata = SiteWorker.replaceContent("dateofbirthvalue", reg.dateOfBirth != null ? escapeHtml(reg.dateOfBirth) : "", formdata);
        formdata = SiteWorker.replaceContent("agerangevalue", reg.ageRange != null ? escapeHtml(reg.ageRange) : "", formdata);
        formdata = SiteWorker.replaceContent("partysizevalue", reg.partySize != null ? escapeHtml(reg.partySize) : "", formdata);
        formdata = SiteWorker.replaceContent("optinchecked", reg.optin ? "CHECKED" : "", formdata);
        formdata = SiteWorker.replaceContent("ordertextvalue", reg.tro != null && reg.tro.ordertext != null ? escapeHtml(reg.tro.ordertext) : "", formdata);
        if (tepsreg) {
            formdata = formdata.replace("/registration/save/", "/tepsregistration/save/");
        }

        String scanview = "";
        String codetype = "text";
        // A code longer than four characters with manualcode off becomes a hidden input shown as
        // plain text; for example AB12CD gives type hidden and "Code: AB12CD". A scan-capable
        // client then replaces that text with the SCAN button, while the input stays hidden.
        if (reg.code.length() > 4) {
            CLog.log("have reg code");
            if (!manualcode) {
                codetype = "hidden";
                scanview = "Code: " + escapeHtml(reg.code);
                CLog.log("no manual code");
            }
            CLog.log("done reg code");
        }

        if (scan) {
            scanview = "<div class=\"shoppingToolButton\" onclick=\"window.location='/registrationbookeo/scanregistration/'; return false;\" style=\"vertical-align: top;\">SCAN</div>";
        } else if (scanview.isEmpty()) {
            scanview = " ";
        }

        formdata = SiteWorker.replaceContent("codetype", codetype, formdata);
        formdata = SiteWorker.replaceContent("scanview", scanview, formdata);

        formdata = SiteWorker.replaceContent("codeview", showcode ? "block;" : "none;", formdata);
        formdata = SiteWorker.replaceContent("emailview", emailview ? "block;" : "none;", formdata);
        formdata = SiteWorker.replaceContent("phoneview", phoneview ? "block;" : "none;", formdata);
        // regfirstlast takes precedence over regname, so only one of the two name layouts is ever
        // shown.
        if (namelast) {
            formdata = SiteWorker.replaceContent("namelastview", "block;", formdata);
            formdata = SiteWorker.replaceContent("nameview", "none;", formdata);
        } else if (nameview) {
            formdata = SiteWorker.replaceContent("nameview", "block;", formdata);
            formdata = SiteWorker.replaceContent("namelastview", "none;", formdata);
        } else {
            formdata = SiteWorker.replaceContent("nameview", "none;", formdata);
            formdata = SiteWorker.replaceContent("namelastview", "none;", formdata);
        }

        formdata = SiteWorker.replaceContent("emailrequired", emailrequired ? "true" : "false", formdata);
        formdata = SiteWorker.replaceContent("namerequired", namerequired ? "true" : "false", formdata);
        formdata = SiteWorker.replaceContent("namelast", namelast ? "true" : "false", formdata);
        formdata = SiteWorker.replaceContent("phonerequired", phonerequired ? "true" : "false", formdata);
        // The form's opt-in row is always hidden; when the optin pref is on, the choice is offered
        // on the confirmation page instead.
        formdata = SiteWorker.replaceContent("optinview", "none;", formdata);
        formdata = SiteWorker.replaceContent("optintext", optintext, formdata);
        formdata = SiteWorker.replaceContent("optinrequired", optinreq ? "true" : "false", formdata);
        formdata = SiteWorker.replaceContent("postalcodeview", postalcodeview ? "block;" : "none;", formdata);
        formdata = SiteWorker.replaceContent("postalcoderequired", postalcodereq ? "true" : "false", formdata);
        formdata = SiteWorker.replaceContent("streetaddressview", streetaddressview ? "block;" : "none;", formdata);
        formdata = SiteWorker.replaceContent("streetaddressrequired", streetaddressreq ? "true" : "false", formdata);
        formdata = SiteWorker.replaceContent("dateofbirthview", dateofbirthview ? "block;" : "none;", formdata);
        formdata = SiteWorker.replaceContent("dateofbirthrequired", dateofbirthreq ? "true" : "false", formdata);
        formdata = SiteWorker.replaceContent("ageview", ageview ? "block;" : "none;", formdata);
        formdata = SiteWorker.replaceContent("agerequired", agereq ? "true" : "false", formdata);
        formdata = SiteWorker.replaceContent("partysizeview", partysizeview ? "block;" : "none;", formdata);
        formdata = SiteWorker.replaceContent("partysizerequired", partysizereq ? "true" : "false", formdata);
        formdata = SiteWorker.replaceContent("allowmultiemail", multiemail ? "true" : "false", formdata);
        formdata = SiteWorker.replaceContent("childnameview", CPrefs.getBooleanPref("childname") ? "block;" : "none;", formdata);
        formdata = SiteWorker.replaceContent("ordertextview", CPrefs.getBooleanPref("ordertext") ? "block;" : "none;", formdata);
        // Button labels fall back to REGISTER and CANCEL when the pref reads "Not Set!" in any
        // case.
        formdata = SiteWorker.replaceContent("registerbutton", CPrefs.getStringPref("regbuttonlabel").equalsIgnoreCase("Not Set!") ? "REGISTER" : CPrefs.getStringPref("regbuttonlabel"), formdata);
        formdata = SiteWorker.replaceContent("cancelbutton", CPrefs.getStringPref("cancelbuttonlabel").equalsIgnoreCase("Not Set!") ? "CANCEL" : CPrefs.getStringPref("cancelbuttonlabel"), formdata);
        return formdata;
    }

    /**
     * Replaces the five HTML-special characters with entities, so a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;. Null comes back as null, and string concatenation then shows the word null,
     * so getRegForm checks each field for null before calling this.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Form-encodes a value in UTF-8 for use in a query string: a space becomes + and & becomes
     * %26, so "A B&C" becomes A+B%26C. Null comes back as null, and the empty-string fallback
     * cannot be reached because UTF-8 is always supported.
     */
    private static String urlParam(String s) {
        if (s == null) {
            return null;
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
