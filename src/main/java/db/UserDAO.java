package db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the table users (Kürzel and display name). Every method opens its own SQLite
 * connection to the given path and closes it before returning.
 */
public class UserDAO {
    private final String dbPath;

    public UserDAO(String dbPath) {
        this.dbPath = dbPath;
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + dbPath);
    }

    /**
     * Liefert alle Benutzer als {kuerzel, name}, nach Name sortiert.
     */
    public List<String[]> getAllUsers() {
        List<String[]> list = new ArrayList<>();
        final String sql = "SELECT kuerzel, name FROM users ORDER BY name";
        // On an SQLException the caller gets the users read so far, or an empty list; the error is
        // only printed.
        try (Connection conn = connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                list.add(new String[] { rs.getString(1), rs.getString(2) });
            }
        } catch (SQLException e) {
            System.err.println("Fehler beim Laden der Benutzer: " + e.getMessage());
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Legt den Benutzer an oder gibt einem vorhandenen Kürzel den neuen Namen.
     */
    public boolean saveUser(String kuerzel, String name) {
        // INSERT OR REPLACE deletes a row that clashes on a unique key and inserts the new one, so
        // it replaces the whole row instead of updating it.
        final String sql = "INSERT OR REPLACE INTO users (kuerzel, name) VALUES (?, ?)";
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            // The Kürzel is bound exactly as passed, so any trimming or lower-casing has to happen
            // before this call.
            ps.setString(1, kuerzel);
            ps.setString(2, name);
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            System.err.println("Fehler beim Speichern des Benutzers '" + kuerzel + "': " + e.getMessage());
            e.printStackTrace();
            // False only on an SQLException; the cause goes to standard error.
            return false;
        }
    }

    /**
     * An unknown Kürzel deletes nothing and reports nothing, and errors are only printed.
     */
    public void deleteUser(String kuerzel) {
        final String sql = "DELETE FROM users WHERE kuerzel = ?";
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, kuerzel);
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println("Fehler beim Löschen des Benutzers '" + kuerzel + "': " + e.getMessage());
            e.printStackTrace();
        }
    }
}
