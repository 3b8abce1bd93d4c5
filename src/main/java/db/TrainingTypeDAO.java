/*
 * Returns the names in training_types sorted by name, opening a new SQLite connection on the
 * stored path for each call. On an SQL error it prints to stderr and returns the rows read so far,
 * so callers get an empty or partial list, never null.
 */
package db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the content types ("Inhaltstyp") from the table training_types, with one connection per
 * call.
 */
public class TrainingTypeDAO {
    private final String dbPath;

    public TrainingTypeDAO(String dbPath) {
        this.dbPath = dbPath;
    }

    /**
     * Liefert alle Inhaltstypen in alphabetischer Reihenfolge.
     */
    public List<String> getAllTrainingTypes() {
        List<String> list = new ArrayList<>();
        final String sql = "SELECT name FROM training_types ORDER BY name";
        // The result set, statement and connection close in reverse order, even when the query
        // fails.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
                Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        } catch (SQLException e) {
            System.err.println("Fehler beim Laden der Inhaltstypen: " + e.getMessage());
            e.printStackTrace();
        }
        return list;
    }
}
