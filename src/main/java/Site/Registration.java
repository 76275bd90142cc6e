/*
 * Appends registrations to the CSV file named by the csvfile setting, writing the header line only
 * when the file did not exist before.
 */
package Site;

import Common.CLog;
import Common.CPrefs;
import Common.TEPReg;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Registration {

    static final String CSVHEADER = "code,name,lastname,email,phone,postalcode,optin,streetaddress,dateofbirth,agerange,partysize,childname";

    /**
     * Synchronized so that lines from two callers never interleave in the file.
     */
    public static synchronized void saveRegistrationToCSV(TEPReg reg) {
        File file = new File(CPrefs.getStringPref("csvfile"));
        boolean isnew = !file.exists();
        try (FileWriter out = new FileWriter(file, true)) {
            if (isnew) {
                out.write(CSVHEADER + "\n");
            }
            // Same order as CSVHEADER; optin is written as yes or no.
            String[] values = {reg.code, reg.name, reg.lastname, reg.email, reg.phone, reg.postalcode, reg.optin ? "yes" : "no",
                reg.streetAddress, reg.dateOfBirth, reg.ageRange, reg.partySize, reg.childName};
            String line = "";
            for (int i = 0; i < values.length; i++) {
                // Each value is quoted and inner quotes are doubled, so Bo "Jo" Lee becomes "Bo
                // ""Jo"" Lee"; null becomes an empty quoted field.
                line += (i > 0 ? "," : "") + "\"" + (values[i] == null ? "" : values[i].replace("\"", "\"\"")) + "\"";
            }
            out.write(line + "\n");
        } catch (IOException ex) {
            // Write errors are only logged; the caller is not told.
            CLog.log("Unable to write the registration CSV: " + ex);
        }
    }
}
