/*
 * Builds the package catalog from the CSV file named by the packagefile setting and re-reads it on
 * every call. Each line becomes a package under the group in its first field, with groups kept in
 * first-seen order. getPackages turns comma-separated codes into the matching catalog entries.
 */
package Common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.DefaultListModel;

public class CRegPackage {

    // The catalog file: group,code,title,price rows in the order the desk shows them
    public static DefaultListModel<TEPRegGroupProduct> getRegGroupProductContents() {
        DefaultListModel<TEPRegGroupProduct> groups = new DefaultListModel<>();
        List<String> lines;
        try {
            // An unreadable file is logged and gives an empty catalog rather than an exception.
            lines = Files.readAllLines(Paths.get(CPrefs.getStringPref("packagefile")));
        } catch (IOException ex) {
            CLog.log("Unable to read the package catalog: " + ex);
            return groups;
        }
        for (String line : lines) {
            // This is a plain comma split, so no field may contain a comma.
            String[] f = line.split(",");
            // Short lines and the header row, whose first field is group in any case, are skipped;
            // fields past the fourth are ignored.
            if (f.length < 4 || f[0].trim().equalsIgnoreCase("group")) {
                continue;
            }
            TEPRegGroupProduct group = null;
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).groupname.equals(f[0].trim())) {
                    group = groups.get(i);
                }
            }
            if (group == null) {
                group = new TEPRegGroupProduct();
                group.groupname = f[0].trim();
                groups.addElement(group);
            }
            TEPRegPackage p = new TEPRegPackage();
            p.code = f[1].trim();
            p.title = f[2].trim();
            // A price that is not a number throws NumberFormatException out of this method.
            p.price = Double.parseDouble(f[3].trim());
            group.packagelist.addElement(p);
        }
        return groups;
    }

    // The catalog's packages for comma separated codes; unknown codes are left out
    public static DefaultListModel<TEPRegPackage> getPackages(String codes) {
        DefaultListModel<TEPRegPackage> packages = new DefaultListModel<>();
        if (codes == null) {
            return packages;
        }
        DefaultListModel<TEPRegGroupProduct> groups = getRegGroupProductContents();
        // The result follows the order of the codes given. A repeated code, or one found in
        // several groups, is added once per match. Matching trims and ignores case, so "dig1,
        // PRT2" finds DIG1 and PRT2.
        for (String code : codes.split(",")) {
            for (int i = 0; i < groups.size(); i++) {
                for (int j = 0; j < groups.get(i).packagelist.size(); j++) {
                    TEPRegPackage p = groups.get(i).packagelist.get(j);
                    if (p.code.equalsIgnoreCase(code.trim())) {
                        packages.addElement(p);
                    }
                }
            }
        }
        return packages;
    }
}
