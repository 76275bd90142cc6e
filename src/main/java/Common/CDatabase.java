/*
 * Keeps registrations and their orders in a SQLite file through one shared static connection. open
 * must run first: it connects and creates the registrations and regorders tables if they are
 * absent. Every public method is static synchronized, so they all take the class lock and never
 * use the connection at the same time. Writes go through execute and reads through query; both
 * bind values by position and log any SQLException, then carry on. A failed write is therefore
 * silent, and a failed read yields the rows read so far. Lookups that find nothing answer an empty
 * TEPReg or TEPRegOrder whose regid is 0.
 */
package Common;

import Site.Registration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import javax.swing.DefaultListModel;

public class CDatabase {

    /**
     * Null until open runs; every helper dereferences it.
     */
    static Connection conn;

    /**
     * The column order must match regValues, whose twelve values fill the twelve placeholders in
     * insertRegistration.
     */
    static final String REGFIELDS = "code, name, lastname, email, phone, postalcode, optin, streetaddress, dateofbirth, agerange, partysize, childname";
    /**
     * The column order must match the ten values that insertRegistrationOrder binds.
     */
    static final String ORDERFIELDS = "regid, packages, addons, ordertext, subtotal, tax, total, orderstatus, santaslap, fastpass";

    public static synchronized void open(String file) throws SQLException {
        conn = DriverManager.getConnection("jdbc:sqlite:" + file);
        try (Statement st = conn.createStatement()) {
            // created defaults to CURRENT_TIMESTAMP, which SQLite stores as UTC text, so the
            // datetime('now', ...) comparisons below compare like with like.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS registrations (regid INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT UNIQUE, "
                    + "name TEXT, lastname TEXT, email TEXT, phone TEXT, postalcode TEXT, optin INTEGER, streetaddress TEXT, "
                    + "dateofbirth TEXT, agerange TEXT, partysize TEXT, childname TEXT, created TEXT DEFAULT CURRENT_TIMESTAMP)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS regorders (orderid INTEGER PRIMARY KEY AUTOINCREMENT, regid INTEGER, "
                    + "packages TEXT, addons TEXT, ordertext TEXT, subtotal REAL, tax REAL, total REAL, orderstatus INTEGER, "
                    + "santaslap INTEGER, fastpass INTEGER, created TEXT DEFAULT CURRENT_TIMESTAMP)");
        }
    }

    // The new regid, or 0 when the code is already registered
    public static synchronized int insertRegistration(TEPReg reg) {
        // A code that is already stored answers 0 without writing. A failed insert also ends with
        // 0, because the re-read below then finds no row.
        if (getRegistration(reg.code).regid != 0) {
            return 0;
        }
        execute("INSERT INTO registrations (" + REGFIELDS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?)", regValues(reg));
        // The new regid is read back by code, which works because code is UNIQUE.
        return getRegistration(reg.code).regid;
    }

    public static synchronized void insertRegistrationOrder(TEPRegOrder order) {
        // fastpass is stored as 1 or 0, and queryOrders reads 1 back as true.
        execute("INSERT INTO regorders (" + ORDERFIELDS + ") VALUES (?,?,?,?,?,?,?,?,?,?)", order.regid, order.packagesString,
                order.addonsString, order.ordertext, order.subtotal, order.tax, order.total, order.orderstatus, order.santaslap,
                order.fastpass ? 1 : 0);
    }

    public static synchronized TEPReg getRegistration(String code) {
        DefaultListModel<TEPReg> regs = queryRegs("SELECT * FROM registrations WHERE code = ?", code);
        // Only the first match is used; because code is UNIQUE there is at most one.
        return regs.isEmpty() ? new TEPReg() : regs.get(0);
    }

    public static synchronized TEPReg getRegistrationFromID(int regid) {
        DefaultListModel<TEPReg> regs = queryRegs("SELECT * FROM registrations WHERE regid = ?", regid);
        return regs.isEmpty() ? new TEPReg() : regs.get(0);
    }

    public static synchronized TEPRegOrder getRegistrationOrder(int regid) {
        // A registration can have several orders; the highest orderid, the one inserted last under
        // AUTOINCREMENT, wins.
        DefaultListModel<TEPRegOrder> orders = queryOrders("SELECT * FROM regorders WHERE regid = ? ORDER BY orderid DESC", regid);
        return orders.isEmpty() ? new TEPRegOrder() : orders.get(0);
    }

    public static synchronized void updateRegistration(TEPReg reg) {
        // regValues gives twelve values; copyOf pads them to thirteen with null, and the last slot
        // becomes the WHERE key. The same reg.code feeds both SET code and WHERE code, so this
        // never renames a registration; updateRegOrderCode does that.
        Object[] values = Arrays.copyOf(regValues(reg), 13);
        values[12] = reg.code;
        execute("UPDATE registrations SET code = ?, name = ?, lastname = ?, email = ?, phone = ?, postalcode = ?, optin = ?, "
                + "streetaddress = ?, dateofbirth = ?, agerange = ?, partysize = ?, childname = ? WHERE code = ?", values);
    }

    public static synchronized void updateRegistrationOrder(TEPRegOrder order) {
        // This matches on regid, so every order of that registration gets the same packages,
        // addons and text.
        execute("UPDATE regorders SET packages = ?, addons = ?, ordertext = ? WHERE regid = ?", order.packagesString,
                order.addonsString, order.ordertext, order.regid);
    }

    public static synchronized void updateRegOrderStatus(String code, int status) {
        // The subquery turns the code into a regid. An unknown code gives NULL, which matches no
        // order, so nothing changes.
        execute("UPDATE regorders SET orderstatus = ? WHERE regid = (SELECT regid FROM registrations WHERE code = ?)", status, code);
    }

    public static synchronized void updateRegOrderSantasLap(String code, int value) {
        execute("UPDATE regorders SET santaslap = ? WHERE regid = (SELECT regid FROM registrations WHERE code = ?)", value, code);
    }

    public static synchronized void updateRegOptin(String code, boolean optin) {
        execute("UPDATE registrations SET optin = ? WHERE code = ?", optin ? 1 : 0, code);
    }

    public static synchronized void updateRegOrderCode(String code, String newcode) {
        execute("UPDATE registrations SET code = ? WHERE code = ?", newcode, code);
    }

    public static synchronized void resendReg(String code) {
        // Appends the stored row, not a caller's copy. An unknown code writes a row of blank
        // fields with optin no.
        Registration.saveRegistrationToCSV(getRegistration(code));
    }

    public static synchronized DefaultListModel<TEPRegOrder> recentRegOrders(int status) {
        // Only orders created in the last 24 hours with the given status, newest first; orderid
        // breaks ties between rows created in the same second.
        return queryOrders("SELECT * FROM regorders WHERE orderstatus = ? AND created >= datetime('now', '-1 day') "
                + "ORDER BY created DESC, orderid DESC", status);
    }

    public static synchronized TEPRegOrder recentSantaReg(int value) {
        DefaultListModel<TEPRegOrder> orders = queryOrders("SELECT * FROM regorders WHERE santaslap = ? ORDER BY created DESC, orderid DESC", value);
        // Unlike the other lookups, this answers null rather than an empty order when nothing
        // matches.
        return orders.isEmpty() ? null : orders.get(0);
    }

    public static synchronized DefaultListModel<TEPReg> searchRegs(String text) {
        return searchRegs(text, 1);
    }

    public static synchronized DefaultListModel<TEPReg> searchRegs(String text, int days) {
        // The text sits inside % wildcards, so a % or _ in it also acts as a LIKE wildcard.
        String like = "%" + text + "%";
        // days becomes a modifier such as -1 days or -7 days for datetime('now', ?), which keeps
        // rows created since then; the five LIKE values fill the five column tests.
        return queryRegs("SELECT * FROM registrations WHERE created >= datetime('now', ?) AND (code LIKE ? OR name LIKE ? "
                + "OR lastname LIKE ? OR email LIKE ? OR phone LIKE ?) ORDER BY created DESC, regid DESC",
                "-" + days + " days", like, like, like, like, like);
    }

    static Object[] regValues(TEPReg reg) {
        return new Object[]{reg.code, reg.name, reg.lastname, reg.email, reg.phone, reg.postalcode, reg.optin ? 1 : 0,
            reg.streetAddress, reg.dateOfBirth, reg.ageRange, reg.partySize, reg.childName};
    }

    static void execute(String sql, Object... values) {
        // Errors are logged and swallowed, so callers cannot tell whether a row changed.
        try (PreparedStatement ps = prepare(sql, values)) {
            ps.executeUpdate();
        } catch (SQLException ex) {
            CLog.logStackTrace(ex);
        }
    }

    static PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters count from 1, so values[0] fills the first ?.
            ps.setObject(i + 1, values[i]);
        }
        return ps;
    }

    /**
     * Maps the current ResultSet row to one object; query calls it once per row.
     */
    interface Row<T> {
        T read(ResultSet rs) throws SQLException;
    }

    static <T> DefaultListModel<T> query(Row<T> row, String sql, Object... values) {
        DefaultListModel<T> rows = new DefaultListModel<>();
        // Both the statement and the result set close on exit, even when reading fails part way.
        try (PreparedStatement ps = prepare(sql, values); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                rows.addElement(row.read(rs));
            }
        } catch (SQLException ex) {
            CLog.logStackTrace(ex);
        }
        return rows;
    }

    static DefaultListModel<TEPReg> queryRegs(String sql, Object... values) {
        return query(rs -> {
            TEPReg reg = new TEPReg();
            reg.regid = rs.getInt("regid");
            reg.code = rs.getString("code");
            reg.name = rs.getString("name");
            reg.lastname = rs.getString("lastname");
            reg.email = rs.getString("email");
            reg.phone = rs.getString("phone");
            reg.postalcode = rs.getString("postalcode");
            // Any stored value other than 1 reads as false.
            reg.optin = rs.getInt("optin") == 1;
            reg.streetAddress = rs.getString("streetaddress");
            reg.dateOfBirth = rs.getString("dateofbirth");
            reg.ageRange = rs.getString("agerange");
            reg.partySize = rs.getString("partysize");
            reg.childName = rs.getString("childname");
            return reg;
        }, sql, values);
    }

    static DefaultListModel<TEPRegOrder> queryOrders(String sql, Object... values) {
        return query(rs -> {
            TEPRegOrder order = new TEPRegOrder();
            order.regid = rs.getInt("regid");
            order.packagesString = rs.getString("packages");
            order.addonsString = rs.getString("addons");
            order.ordertext = rs.getString("ordertext");
            order.subtotal = rs.getDouble("subtotal");
            order.tax = rs.getDouble("tax");
            order.total = rs.getDouble("total");
            order.orderstatus = rs.getInt("orderstatus");
            order.santaslap = rs.getInt("santaslap");
            order.fastpass = rs.getInt("fastpass") == 1;
            return order;
        }, sql, values);
    }
}
