/*
 * Tests the planner, which stores several dated sessions sharing one header as planned trainings.
 * Before each test a user is seeded for the login and the header gets type schulung and 60
 * minutes. Rows are found by their "#01"-style number label, and date and person sit at fixed
 * child positions in each row.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.Db;
import support.FxTest;

class TrainingFormUIPlannerTest extends FxTest {
    private TrainingFormUIPlanner planner;

    @BeforeEach
    void header() throws Exception {
        Db.user("abc123", "Bea Beispiel");
        planner = show(TrainingFormUIPlanner::new);
        interact(() -> {
            ((ComboBox<String>) field(planner, "Veranstaltungstyp:")).setValue("schulung");
            ((TextField) field(planner, "Dauer (Min):")).setText("60");
        });
    }

    private HBox row(int nr) {
        // %02d pads to two digits, so row 1 is labelled #01.
        String text = String.format("#%02d", nr);
        return (HBox) lookup((Label l) -> text.equals(l.getText())).query().getParent();
    }

    private DatePicker date(int nr) {
        return (DatePicker) row(nr).getChildren().get(2);
    }

    private ComboBox<String> person(int nr) {
        return (ComboBox<String>) row(nr).getChildren().get(6);
    }

    @Test
    void storesHeaderWithEachDatedRowAsPlanned() {
        // The header's title and content type are expected to be prefilled for schulung.
        assertEquals("einführung in die bibliotheksnutzung", ((TextField) field(planner, "Titel Veranstaltung:")).getText());
        interact(() -> date(1).setValue(LocalDate.of(2030, 5, 6)));
        interact(() -> date(2).setValue(LocalDate.of(2030, 5, 13)));
        press("Alle geplanten speichern");
        assertEquals("2 geplante Termine gespeichert.", alert());

        List<Map<String, Object>> rows = Db.rows();
        assertEquals(2, rows.size());
        for (Map<String, Object> r : rows) {
            assertEquals(1, r.get("geplant"));
            assertEquals("abc123", r.get("durchfuehrende_person"));
            assertEquals("bibliotheksnutzung", r.get("inhaltstyp"));
            assertEquals(60, r.get("dauer_minuten"));
        }
        // The test expects the row for the later date first in the list getAllTrainings returns.
        assertEquals("2030-05-13", rows.get(0).get("datum"));
    }

    @Test
    void stopsAtFirstIncompleteRow() {
        interact(() -> date(1).setValue(LocalDate.of(2030, 5, 6)));
        interact(() -> date(2).setValue(LocalDate.of(2030, 5, 13)));
        interact(() -> date(3).setValue(LocalDate.of(2030, 5, 20)));
        // Clearing row 2 leaves a gap; saving stops there, so row 3 is not stored.
        interact(() -> date(2).setValue(null));
        press("Alle geplanten speichern");
        assertEquals("1 geplante Termine gespeichert.", alert());
        assertEquals(1, Db.rows().size());
    }

    @Test
    void refusesKuerzelInWrongForm() {
        ComboBox<String> box = person(1);
        // AB12 is refused: the alert starts with "Ungültiges Kürzel." and the box is emptied.
        interact(() -> box.getEditor().setText("AB12"));
        // An ActionEvent on the editor commits the typed text as Enter would, and later keeps the
        // alert open.
        later(() -> box.getEditor().fireEvent(new ActionEvent()));
        assertTrue(alert().startsWith("Ungültiges Kürzel."));
        assertEquals("", box.getValue());

        interact(() -> box.getEditor().setText("xyz789"));
        later(() -> box.getEditor().fireEvent(new ActionEvent()));
        interact(() -> date(1).setValue(LocalDate.of(2030, 5, 6)));
        press("Alle geplanten speichern");
        alert();
        // A code in accepted form is stored as the row's person even though no user has it.
        assertEquals("xyz789", Db.rows().get(0).get("durchfuehrende_person"));
    }
}
