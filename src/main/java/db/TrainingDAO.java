/*
 * Reads and writes rows of the SQLite trainings table over JDBC. Each method opens its own
 * connection, and try-with-resources closes it again, so no connection or transaction is shared
 * between calls. Inserts pass the person through PersonMapping.toKuerzel, while updates and the
 * person filter use the value exactly as given. Read methods return each row as a
 * column-name-to-value map in column order. Error handling varies by method: insert, update,
 * delete and getRecentDurchfuehrendePersonen rethrow as RuntimeException, while the other read
 * methods print the error and return whatever they collected or a default.
 */
package db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import model.PersonMapping;

import util.Config;

public class TrainingDAO {
    /**
     * The placeholder order here must match the parameter indices 1 to 14 used in insertTraining.
     */
    private static final String INSERT_SQL = """
                INSERT INTO trainings (
                    datum, startzeit, dauer_minuten, modus,
                    teilnehmende_anzahl, teilnehmende_typ, durchfuehrende_person,
                    ausgefallen_grund, titel, inhaltstyp, veranstaltungstyp, kommentar,
                    geplant, evaluation
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;

    /**
     * Opens a new connection on every call; the database path is read from Config each time.
     */
    private Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + Config.getDbPath());
    }

    /**
     * Speichert einen neuen Trainingsdatensatz in der Datenbank (inkl. Evaluation).
     */
    public void insertTraining(String datum, String startzeit, Integer dauerMinuten, String modus,
            Integer teilnehmendeAnzahl, String teilnehmendeTyp, String durchfuehrendePerson,
            String ausgefallenGrund, String titel, String inhaltstyp, String veranstaltungstyp,
            String kommentar, Integer geplant, Double evaluation) {
        try (Connection conn = connect();
                PreparedStatement ps = conn.prepareStatement(INSERT_SQL)) {

            // The date and start time are stored as the caller's strings without any formatting,
            // unlike updateTraining, which formats LocalDate and LocalTime itself.
            ps.setString(1, datum);
            ps.setString(2, startzeit);
            // Null boxed integers are bound as an explicit SQL NULL; unboxing them with setInt
            // would throw a NullPointerException.
            if (dauerMinuten != null)
                ps.setInt(3, dauerMinuten);
            else
                ps.setNull(3, Types.INTEGER);

            ps.setString(4, modus);
            if (teilnehmendeAnzahl != null)
                ps.setInt(5, teilnehmendeAnzahl);
            else
                ps.setNull(5, Types.INTEGER);

            ps.setString(6, teilnehmendeTyp);
            // Stores the converted short form rather than the name passed in, so later equality
            // filters on this column must use that same form.
            ps.setString(7, PersonMapping.toKuerzel(durchfuehrendePerson));
            ps.setString(8, ausgefallenGrund);
            ps.setString(9, titel);
            ps.setString(10, inhaltstyp);
            ps.setString(11, veranstaltungstyp);
            ps.setString(12, kommentar);
            // Normalises geplant to 0 or 1: null and 0 give 0, and any other value, such as 5 or
            // -1, gives 1.
            ps.setInt(13, (geplant != null && geplant != 0) ? 1 : 0);

            if (evaluation != null)
                ps.setDouble(14, evaluation);
            else
                ps.setNull(14, Types.REAL);

            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println("Fehler beim Speichern des Trainingsdatensatzes: " + e.getMessage());
            e.printStackTrace();
            // After logging, the error is wrapped unchecked, so callers see a failed insert as a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Variante ohne Evaluation (geplant = 0).
     */
    public void insertTraining(String datum, String startzeit, Integer dauerMinuten, String modus,
            Integer teilnehmendeAnzahl, String teilnehmendeTyp, String durchfuehrendePerson,
            String ausgefallenGrund, String titel, String inhaltstyp, String veranstaltungstyp,
            String kommentar) {
        // Delegates with geplant 0 and a null evaluation, so both columns are written explicitly
        // rather than left to table defaults.
        insertTraining(datum, startzeit, dauerMinuten, modus, teilnehmendeAnzahl, teilnehmendeTyp,
                durchfuehrendePerson, ausgefallenGrund, titel, inhaltstyp, veranstaltungstyp, kommentar, 0, null);
    }

    public void updateTraining(int id, LocalDate datum, LocalTime startzeit, Integer dauerMinuten,
            String modus, Integer teilnehmendeAnzahl, String teilnehmendeTyp,
            String durchfuehrendePerson, String ausgefallenGrund, String titel,
            String inhaltstyp, String veranstaltungstyp, String kommentar, Integer geplant,
            Double evaluation) {
        final String sql = """
                    UPDATE trainings SET
                        datum = ?,
                        startzeit = ?,
                        dauer_minuten = ?,
                        modus = ?,
                        teilnehmende_anzahl = ?,
                        teilnehmende_typ = ?,
                        durchfuehrende_person = ?,
                        ausgefallen_grund = ?,
                        titel = ?,
                        inhaltstyp = ?,
                        veranstaltungstyp = ?,
                        kommentar = ?,
                        geplant = ?,
                        evaluation = ?
                    WHERE id = ?
                    """;

        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            // LocalDate.toString yields yyyy-MM-dd, and LocalTime.toString drops zero seconds, for
            // example 09:30 rather than 09:30:00.
            if (datum != null)
                ps.setString(1, datum.toString());
            else
                ps.setNull(1, Types.VARCHAR);

            if (startzeit != null)
                ps.setString(2, startzeit.toString());
            else
                ps.setNull(2, Types.VARCHAR);

            if (dauerMinuten != null)
                ps.setInt(3, dauerMinuten);
            else
                ps.setNull(3, Types.INTEGER);

            setNullableString(ps, 4, modus);

            if (teilnehmendeAnzahl != null)
                ps.setInt(5, teilnehmendeAnzahl);
            else
                ps.setNull(5, Types.INTEGER);

            setNullableString(ps, 6, teilnehmendeTyp);
            // Unlike insertTraining, the person is stored without PersonMapping conversion.
            setNullableString(ps, 7, durchfuehrendePerson);
            setNullableString(ps, 8, ausgefallenGrund);
            setNullableString(ps, 9, titel);
            setNullableString(ps, 10, inhaltstyp);
            setNullableString(ps, 11, veranstaltungstyp);
            setNullableString(ps, 12, kommentar);

            ps.setInt(13, (geplant != null && geplant != 0) ? 1 : 0);

            if (evaluation != null)
                ps.setDouble(14, evaluation);
            else
                ps.setNull(14, Types.REAL);

            // The id binds the WHERE placeholder, the fifteenth; an unknown id updates zero rows
            // and raises no error, because the update count is ignored.
            ps.setInt(15, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println(
                    "Fehler beim Aktualisieren des Trainingsdatensatzes (id=" + id + "): " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Binds a typed NULL for a null string, so that every nullable text column in the update is
     * set the same way.
     */
    private static void setNullableString(PreparedStatement ps, int index, String value)
            throws SQLException {
        if (value != null)
            ps.setString(index, value);
        else
            ps.setNull(index, Types.VARCHAR);
    }

    public List<Map<String, Object>> getAllTrainings() {
        List<Map<String, Object>> result = new ArrayList<>();
        // datum is sorted as text, which is chronological only for yyyy-MM-dd values; within one
        // date, rows come in ascending start time.
        String sql = "SELECT * FROM trainings ORDER BY datum DESC, startzeit ASC";
        try (Connection conn = connect();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            int colCount = meta.getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= colCount; i++) {
                    // Keys come from getColumnName, so they are the table's column names, for
                    // example durchfuehrende_person.
                    row.put(meta.getColumnName(i), rs.getObject(i));
                }
                result.add(row);
            }
        } catch (SQLException e) {
            // On failure the method returns the rows read so far, possibly none, rather than
            // throwing.
            System.err.println("Fehler beim Laden der Trainingsdaten: " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Filtert Trainingsdaten nach Titel, Veranstaltungstyp, Inhaltstyp, Modus, Teilnehmenden-Typ, Personen und optional Ausfall-Grund.
     */
    public List<Map<String, Object>> getTrainingsWithFilters(String titel, String typ, String inhaltstyp,
            String modus, String teilnehmendeTyp,
            String durchfuehrendePerson, boolean nurAusgefallene) {
        List<Map<String, Object>> result = new ArrayList<>();
        // WHERE 1=1 lets every active filter be appended uniformly as AND ..., whichever filters
        // are present.
        StringBuilder sql = new StringBuilder("SELECT * FROM trainings WHERE 1=1");
        List<Object> params = new ArrayList<>();

        // Null or blank filters are skipped. For example, titel "Excel" and modus "online" give
        // "... AND titel LIKE ? AND modus = ?" with params ["%Excel%", "online"].
        if (titel != null && !titel.isBlank()) {
            sql.append(" AND titel LIKE ?");
            // A substring match; in SQLite, LIKE ignores case for ASCII letters by default.
            params.add("%" + titel + "%");
        }
        if (typ != null && !typ.isBlank()) {
            sql.append(" AND veranstaltungstyp = ?");
            params.add(typ);
        }
        if (inhaltstyp != null && !inhaltstyp.isBlank()) {
            sql.append(" AND inhaltstyp = ?");
            params.add(inhaltstyp);
        }
        if (modus != null && !modus.isBlank()) {
            sql.append(" AND modus = ?");
            params.add(modus);
        }
        if (teilnehmendeTyp != null && !teilnehmendeTyp.isBlank()) {
            sql.append(" AND teilnehmende_typ = ?");
            params.add(teilnehmendeTyp);
        }
        if (durchfuehrendePerson != null && !durchfuehrendePerson.isBlank()) {
            sql.append(" AND durchfuehrende_person = ?");
            params.add(durchfuehrendePerson);
        }
        if (nurAusgefallene) {
            // NULL und leere Zeichenkette gelten beide als "kein Ausfallgrund"
            sql.append(" AND (ausgefallen_grund IS NOT NULL AND ausgefallen_grund <> '')");
        }

        sql.append(" ORDER BY datum DESC, startzeit ASC");

        try (Connection conn = connect();
                PreparedStatement ps = conn.prepareStatement(sql.toString())) {

            for (int i = 0; i < params.size(); i++) {
                // JDBC indices are 1-based, and params were added in the same order as their
                // placeholders.
                ps.setObject(i + 1, params.get(i));
            }

            // Not in the resource list itself; JDBC closes a ResultSet together with the statement
            // that produced it.
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            int colCount = meta.getColumnCount();

            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= colCount; i++) {
                    row.put(meta.getColumnName(i), rs.getObject(i));
                }
                result.add(row);
            }

        } catch (SQLException e) {
            System.err.println("Fehler beim Filtern der Trainings: " + e.getMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Lädt alle durchführenden Personen, die in den letzten 'monthsBack' Monaten
     * mindestens einen Trainingseintrag hatten.
     *
     * @param monthsBack Wie viele Monate zurückgeschaut werden soll (z. B. 12)
     * @return Liste eindeutiger Personennamen (alphabetisch sortiert)
     */
    public List<String> getRecentDurchfuehrendePersonen(int monthsBack) {
        // date('now', ?) takes an SQLite modifier string and counts from the current UTC date. The
        // text datum is compared against the resulting yyyy-MM-dd string.
        final String sql = """
                    SELECT DISTINCT durchfuehrende_person
                    FROM trainings
                    WHERE durchfuehrende_person IS NOT NULL
                      AND durchfuehrende_person <> ''
                      AND datum >= date('now', ?)
                    ORDER BY durchfuehrende_person COLLATE NOCASE
                """;
        List<String> list = new ArrayList<>();
        // Builds the same URL as connect() directly.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + Config.getDbPath());
                PreparedStatement ps = conn.prepareStatement(sql)) {

            // z. B. "-12 months"
            ps.setString(1, "-" + monthsBack + " months");

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        } catch (SQLException e) {
            throw new RuntimeException("Fehler beim Laden der Personen (letzte " + monthsBack + " Monate): " + e.getMessage(),
                    e);
        }
        return list;
    }

    /**
     * Prüft, ob es für den aktuell angemeldeten Benutzer mindestens eine
     * vergangene Schulung gibt, bei der weder Teilnehmende eingetragen sind (null
     * oder 0) noch ein Ausfallgrund vorliegt.
     *
     * @return true, wenn mindestens ein unvollständiger Datensatz existiert, sonst
     *         false
     */
    public boolean hasTrainingsWithoutParticipantsForCurrentUser() {
        final String sql = """
                SELECT COUNT(*) AS cnt
                FROM trainings
                WHERE durchfuehrende_person = ?
                  AND datum < date('now')
                  AND (teilnehmende_anzahl IS NULL OR teilnehmende_anzahl = 0)
                  AND (ausgefallen_grund IS NULL OR ausgefallen_grund = '')
                """;
        // Compared with the raw OS account name, so a match requires the column to hold exactly
        // that string.
        String currentUser = System.getProperty("user.name");
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, currentUser);
            ResultSet rs = ps.executeQuery();
            // COUNT(*) always yields one row, so the false branch below is reached only through an
            // SQLException.
            if (rs.next()) {
                return rs.getInt("cnt") > 0;
            }
        } catch (SQLException e) {
            System.err.println(
                    "Fehler bei Abfrage unvollständiger Schulungen für Benutzer '" + System.getProperty("user.name")
                            + "': " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lädt alle eindeutigen durchführenden Personen (inkl. Ersatzwert = aktueller
     * Benutzer).
     */
    public List<String> getAllDurchfuehrendePersonen() {
        final String sql = """
                SELECT DISTINCT durchfuehrende_person
                FROM trainings
                WHERE durchfuehrende_person IS NOT NULL AND durchfuehrende_person <> ''
                ORDER BY durchfuehrende_person
                """;
        List<String> list = new ArrayList<>();
        try (Connection conn = connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        } catch (SQLException e) {
            System.err.println("Fehler beim Laden der durchführenden Personen: " + e.getMessage());
            e.printStackTrace();
        }
        // Fallback: Wenn keine Personen gespeichert sind, nutze den aktuell
        // angemeldeten Benutzer
        if (list.isEmpty()) {
            list.add(System.getProperty("user.name"));
        }
        return list;
    }

    public void deleteTraining(int id) {
        final String sql = "DELETE FROM trainings WHERE id = ?";
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, id);
            // A missing id deletes nothing and is not reported, because the affected-row count is
            // ignored.
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println("Fehler beim Löschen des Trainingsdatensatzes (id=" + id + "): " + e.getMessage());
            throw new RuntimeException(e);
        }
    }
}
