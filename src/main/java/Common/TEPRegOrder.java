/*
 * One order of a registration. Package and addon codes are stored as comma-separated strings.
 * populatePackages and populateAddons rebuild the lists from the current catalog file; until they
 * run, both lists are empty.
 */
package Common;

import javax.swing.DefaultListModel;

public class TEPRegOrder {

    public int regid = 0;
    public String packagesString;
    public String addonsString;
    public String ordertext;
    public double subtotal;
    public double tax;
    public double total;
    public int orderstatus;
    public int santaslap;
    public boolean fastpass = false;
    public DefaultListModel<TEPRegPackage> packages = new DefaultListModel<>();
    public DefaultListModel<TEPRegPackage> addons = new DefaultListModel<>();

    public void populatePackages() {
        packages = CRegPackage.getPackages(packagesString);
    }

    public void populateAddons() {
        addons = CRegPackage.getPackages(addonsString);
    }
}
