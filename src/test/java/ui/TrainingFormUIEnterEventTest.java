/*
 * Tests the form for entering a held training: a filled form saves one row, required fields and
 * the 1–6 rating are enforced, type choices fill and lock fields, and the live evaluation popup
 * writes its vote average into the rating field. fill seeds a user for the login and sets every
 * required field, leaving only the rating to vary.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.Test;

import support.Db;
import support.FxTest;
import util.Config;

class TrainingFormUIEnterEventTest extends FxTest {
    private TrainingFormUIEnterEvent form;

    private TextField evaluation() {
        // The rating box is an HBox whose first child is the text field.
        return (TextField) ((HBox) field(form, "Bewertung (1–6):")).getChildren().get(0);
    }

    private void fill(String rating) throws Exception {
        Db.user("abc123", "Bea Beispiel");
        // The form is shown after the user exists, so the person box can preselect that user's
        // name.
        form = show(TrainingFormUIEnterEvent::new);
        interact(() -> {
            ((ComboBox<String>) field(form, "Veranstaltungstyp:")).setValue("schulung");
            ((ComboBox<String>) field(form, "Inhaltstyp:")).setValue("sonstiges");
            ((DatePicker) field(form, "Datum:")).setValue(LocalDate.of(2025, 3, 4));
            ((TextField) field(form, "Dauer (Min):")).setText("90");
            ((ComboBox<String>) field(form, "Modus:")).setValue("online");
            ((TextField) field(form, "Teilnehmende:")).setText("12");
            ((ComboBox<String>) field(form, "Typ Teilnehmende:")).setValue("studierende");
            evaluation().setText(rating);
        });
    }

    @Test
    void savesFilledFormAsOneRow() throws Exception {
        fill("2.5");
        assertEquals("Bea Beispiel", ((ComboBox<String>) field(form, "Durchführende Person:")).getValue());
        press("Speichern");
        assertEquals("Datensatz erfolgreich gespeichert.", alert());

        Map<String, Object> row = Db.rows().get(0);
        assertEquals(1, Db.rows().size());
        assertEquals("abc123", row.get("durchfuehrende_person"));
        // No title is typed; the form fills it from type and content type, here "Schulung:
        // sonstiges".
        assertEquals("Schulung: sonstiges", row.get("titel"));
        assertEquals("2025-03-04", row.get("datum"));
        // Entries from this form are stored as held, not planned.
        assertEquals(0, row.get("geplant"));
        // A decimal rating keeps its fraction.
        assertEquals(2.5, row.get("evaluation"));
    }

    @Test
    void refusesEmptyRequiredFieldAndRatingOutOfRange() throws Exception {
        // 7 lies outside 1–6, yet the save button stays enabled; the range is checked only on
        // saving, while an empty title disables the button at once.
        fill("7");
        Button save = lookup("Speichern").queryButton();
        assertFalse(save.isDisabled());
        interact(() -> ((TextField) field(form, "Titel Veranstaltung:")).setText(""));
        assertTrue(save.isDisabled());

        interact(() -> ((TextField) field(form, "Titel Veranstaltung:")).setText("Titel"));
        press("Speichern");
        assertEquals("Bewertung muss zwischen 1.0 und 6.0 liegen.", alert());
        // Text that does not parse as a number gets the same message.
        interact(() -> evaluation().setText("1.2.3"));
        press("Speichern");
        assertEquals("Bewertung muss zwischen 1.0 und 6.0 liegen.", alert());
        // Neither refused save wrote a row.
        assertTrue(Db.rows().isEmpty());

        interact(() -> evaluation().setText("2"));
        // Pointing Config at an empty file makes the insert fail, and the form reports this with
        // the error text appended.
        Config.setDbPath(Files.createFile(db.resolveSibling("leer.db")).toString());
        press("Speichern");
        assertTrue(alert().startsWith("Fehler beim Speichern: "));
    }

    @Test
    void typeRulesForceAndLockFields() throws Exception {
        form = show(TrainingFormUIEnterEvent::new);
        ComboBox<String> typ = field(form, "Veranstaltungstyp:");
        ComboBox<String> inhalt = field(form, "Inhaltstyp:");
        TextField dauer = field(form, "Dauer (Min):");
        ComboBox<String> modus = field(form, "Modus:");
        DatePicker datum = field(form, "Datum:");
        TimeSpinner start = field(form, "Startzeit:");

        interact(() -> typ.setValue("fuehrung"));
        // fuehrung forces the content type, title, 45 minutes and praesenz, and locks content
        // type, duration and mode.
        assertEquals("bibliotheksnutzung", inhalt.getValue());
        assertEquals("Bibliotheksführung", ((TextField) field(form, "Titel Veranstaltung:")).getText());
        assertEquals("45", dauer.getText());
        assertEquals("praesenz", modus.getValue());
        assertTrue(inhalt.isDisabled() && dauer.isDisabled() && modus.isDisabled());
        assertFalse(datum.isDisabled() || start.isDisabled());

        interact(() -> typ.setValue("selbstlerneinheit"));
        // Switching to selbstlerneinheit clears the forced content type and unlocks it.
        assertNull(inhalt.getValue());
        assertFalse(inhalt.isDisabled());
        assertEquals(LocalDate.now(), datum.getValue());
        assertEquals("0", dauer.getText());
        assertEquals("online", modus.getValue());
        assertEquals("00:00", start.getEditor().getText());
        // Instead the date is set to today, start to 00:00, duration to 0 and mode to online, and
        // all of these are locked.
        assertTrue(datum.isDisabled() && dauer.isDisabled() && modus.isDisabled() && start.isDisabled());
    }

    @Test
    void liveEvaluationPutsAverageIntoRatingField() throws Exception {
        form = show(TrainingFormUIEnterEvent::new);
        press("Live-Evaluation starten");
        Parent popup = lookup("Wie empfanden Sie diese Schulung in Schulnoten?").query().getParent();
        for (String vote : new String[] { "1", "2", "2" }) {
            clickOn(from(popup).lookup((Label l) -> vote.equals(l.getText())).queryLabeled());
            sleep(1700);
        }
        press("Evaluation beenden");
        // The votes 1, 2 and 2 average 5 / 3 ≈ 1.67.
        assertEquals(1.67, Double.parseDouble(evaluation().getText()), 0.005);

        press("Live-Evaluation starten");
        press("Evaluation beenden");
        // A second session with no votes leaves the earlier rating unchanged.
        assertEquals(1.67, Double.parseDouble(evaluation().getText()), 0.005);
    }
}
