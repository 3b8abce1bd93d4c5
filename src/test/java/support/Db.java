/*
 * Creates a throwaway test database and seeds it through the program's own DAOs. create runs
 * schema.sql into a new SQLite file, points Config at it and reloads PersonMapping; exec, user,
 * training and rows all work on Config's current path, so they need create to run first.
 */
package support;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import db.TrainingDAO;
import db.UserDAO;
import model.PersonMapping;
import util.Config;

/** A fresh SQLite file from schema.sql under the working directory (target/work), used by the program. */
public final class Db {
    private Db() {}

    public static Path create() throws Exception {
        // A new temp folder under db for each call keeps every test's file apart, so the file name
        // inside can stay fixed.
        Path file = Files.createTempDirectory(Files.createDirectories(Path.of("db")), "t").resolve("s.db");
        try (InputStream in = Db.class.getResourceAsStream("/schema.sql");
                Connection c = DriverManager.getConnection("jdbc:sqlite:" + file);
                Statement st = c.createStatement()) {
            // The script is split at each semicolon, and blank pieces such as the text after the
            // final one are skipped.
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) st.execute(sql);
            }
        }
        Config.setDbPath(file.toAbsolutePath().toString());
        PersonMapping.forceReloadPeople();
        return file;
    }

    public static void exec(String sql, Object... params) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + Config.getDbPath());
                PreparedStatement ps = c.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so params[0] binds the first placeholder.
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
        }
    }

    public static void user(String kuerzel, String name) {
        new UserDAO(Config.getDbPath()).saveUser(kuerzel, name);
        PersonMapping.forceReloadPeople();
    }

    /** A training through the program's own insert; the title is "typ inhalt". */
    public static void training(String datum, String person, String typ, String inhalt, String modus,
            Integer teilnehmende, String grund, Double evaluation) {
        // Start time 10:00, 60 minutes and participant type studierende are fixed; the title joins
        // typ and inhalt with a space, so schulung and sonstiges give "schulung sonstiges".
        new TrainingDAO().insertTraining(datum, "10:00", 60, modus, teilnehmende, "studierende", person, grund,
                typ + " " + inhalt, inhalt, typ, "", 0, evaluation);
    }

    public static List<Map<String, Object>> rows() {
        return new TrainingDAO().getAllTrainings();
    }
}
