/*
 * Tests the configuration tab and the config file it shares with the program: storing and
 * reloading the database path, the user table editor for a login that manages all users, a normal
 * login editing only its own name, and error reporting. CONFIG_FILE is the real properties file
 * under the user's home, and these tests overwrite it.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

import db.UserDAO;
import model.PersonMapping;
import support.Db;
import support.FxTest;
import util.Config;

class ConfigUITest extends FxTest {
    private static final Path CONFIG_FILE = Path.of(System.getProperty("user.home"), ".schulungsstatistik", "config.properties");

    /** The control right after the label with this text, in the admin editor and in the own entry alike. */
    private TextField next(String label) {
        Node l = lookup((Label n) -> label.equals(n.getText())).query();
        List<Node> siblings = l.getParent().getChildrenUnmodifiable();
        return (TextField) siblings.get(siblings.indexOf(l) + 1);
    }

    private String saveUser(String kuerzel, String name) {
        interact(() -> {
            next("Kürzel:").setText(kuerzel);
            next("Name:").setText(name);
        });
        // press fires without waiting, so the resulting alert stays open for alert() to read and
        // dismiss.
        press("Speichern");
        return alert();
    }

    @Test
    void chosenPathIsStoredAndAMissingOneFallsBackToDefault() throws Exception {
        Config.saveDbPathFromUI(db.toString());
        assertEquals(db.toString(), Config.getDbPath());
        assertTrue(Files.readString(CONFIG_FILE).contains("db.path=" + db));

        Path later = db.resolveSibling("spaeter.db");
        Files.writeString(CONFIG_FILE, "db.path=" + later + "\n");
        Config.load();
        // The newly configured file does not exist yet, so the getter is expected to fall back to
        // its default while the config file still keeps the chosen path.
        assertTrue(Config.getDbPath().startsWith("Y:"), Config.getDbPath());
        assertTrue(Files.readString(CONFIG_FILE).contains("spaeter"));
        Files.copy(db, later);
        assertEquals(later.toString(), Config.getDbPath());
    }

    @Test
    void reloadReadsConfigFileAndRefreshesBothForms() throws Exception {
        Path first = db;
        Path second = Db.create();
        // Db.create left Config on the second database, so this type exists only there; seeing it
        // in the forms later proves they read the second file.
        Db.exec("INSERT INTO training_types (name) VALUES (?)", "recherche");
        Config.setDbPath(first.toString());
        FxToolkit.setupFixture(() -> new MainUI(new Stage()));
        Files.writeString(CONFIG_FILE, "db.path=" + second + "\n");

        press("Neu laden");
        assertEquals("Konfiguration neu geladen:\n" + second, alert());
        // The path text field is found as the one whose text ends in .db.
        assertEquals(second.toString(), lookup((TextField t) -> t.getText().endsWith(".db")).queryTextInputControl().getText());
        List<ComboBox<String>> boxes = lookup((Label l) -> "Inhaltstyp:".equals(l.getText())).queryAll().stream()
                .map(l -> (ComboBox<String>) field(l.getParent(), "Inhaltstyp:")).toList();
        // MainUI holds two forms with a content type box, and each must list the second database's
        // types sorted by name.
        assertEquals(2, boxes.size());
        for (ComboBox<String> box : boxes) {
            assertEquals(List.of("bibliotheksnutzung", "recherche", "sonstiges"), box.getItems());
        }
    }

    @Test
    void adminAddsRenamesAndDeletesUsers() throws Exception {
        Db.user("abc123", "Bea Beispiel");
        Db.user("def456", "Dirk Demo");
        login("xqa100");
        show(() -> new ConfigUI(null, null));
        TableView<ConfigUI.UserEntry> table = lookup(".table-view").queryTableView();
        assertEquals(2, table.getItems().size());

        // Padded, upper-case input is expected to be trimmed and lower-cased, as the stored code
        // checked further down shows.
        assertEquals("Gespeichert. Änderung nach Neustart verfügbar.", saveUser(" GHI789 ", "Gina Gast"));
        assertEquals("Gespeichert. Änderung nach Neustart verfügbar.", saveUser("abc123", "Bea Neu"));
        assertEquals("Bitte Kürzel und Name eingeben.", saveUser("jkl000", " "));
        interact(() -> next("Kürzel:").setText("def456"));
        press("Löschen");
        assertEquals("Gelöscht.", alert());

        // After the delete the table is expected to list the remaining names sorted, with the
        // renamed user under its new name.
        assertEquals(List.of("Bea Neu", "Gina Gast"), table.getItems().stream().map(ConfigUI.UserEntry::getName).toList());
        assertEquals("ghi789", new UserDAO(Config.getDbPath()).getAllUsers().get(1)[0]);

        login("abc123");
        TrainingFormUIEnterEvent form = show(TrainingFormUIEnterEvent::new);
        // The entry form for the renamed login preselects its new name.
        assertEquals("Bea Neu", ((ComboBox<String>) field(form, "Durchführende Person:")).getValue());
    }

    @Test
    void userSavesOwnNameOnly() throws Exception {
        show(() -> new ConfigUI(null, null));
        // For a normal login the Kürzel field is read-only.
        assertFalse(next("Kürzel:").isEditable());
        assertEquals("Bitte Namen eingeben.", saveUser("abc123", ""));
        assertEquals("Gespeichert. Änderung nach Neustart verfügbar.", saveUser("abc123", "Bea Beispiel"));
        assertEquals("Bea Beispiel", PersonMapping.toName("abc123"));
    }

    @Test
    void saveReportsDatabaseError() throws Exception {
        // An empty file has no users table, so the insert fails and saveUser returns false, which
        // the editor is expected to report.
        Path empty = Files.createFile(db.resolveSibling("leer.db"));
        Config.setDbPath(empty.toString());
        login("xqa100");
        show(() -> new ConfigUI(null, null));
        assertEquals("Fehler beim Speichern.", saveUser("abc123", "Bea Beispiel"));
    }
}
