/*
 * Tests the training overview: year tabs with totals and statistics, filters, copying a year's
 * table to the clipboard, and editing and deleting rows through the edit dialog. Five trainings
 * are seeded over 2025 and 2024, one stored under the login's code with a trailing space. On the
 * fresh table rows get ids 1 to 5 in insert order, and lookups by id rely on that. In each year
 * tab the copy button, the statistics label and the scroll pane holding the table are children 0,
 * 1 and 2.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import support.Db;
import support.FxTest;

class TrainingOverviewUITest extends FxTest {
    private TrainingOverviewUI overview;

    @BeforeEach
    void data() throws Exception {
        Db.user("abc123", "Bea Beispiel");
        Db.user("def456", "Dirk Demo");
        Db.training("2025-02-01", "abc123", "schulung", "sonstiges", "online", 10, null, 2.0);
        Db.training("2025-02-02", "def456", "fuehrung", "bibliotheksnutzung", "praesenz", 8, null, 3.0);
        Db.training("2025-02-03", "def456", "schulung", "sonstiges", "praesenz", 0, "keine anmeldung", null);
        Db.training("2024-05-01", "abc123", "selbstlerneinheit", "sonstiges", "online", 5, null, null);
        // Stored with a trailing space, as the entry form keeps a typed code that maps to no name.
        Db.training("2024-06-01", "abc123 ", "selbstlerneinheit", "sonstiges", "online", 7, null, null);
        overview = show(TrainingOverviewUI::new);
    }

    private List<String> years() {
        return ((TabPane) overview.getCenter()).getTabs().stream().map(Tab::getText).toList();
    }

    private VBox year(int index) {
        TabPane tabs = (TabPane) overview.getCenter();
        interact(() -> tabs.getSelectionModel().select(index));
        return (VBox) tabs.getTabs().get(index).getContent();
    }

    @SuppressWarnings("unchecked")
    private TableView<Map<String, Object>> table(int index) {
        return (TableView<Map<String, Object>>) ((ScrollPane) year(index).getChildren().get(2)).getContent();
    }

    /** The filter control placed right after the label or check box with this text. */
    @SuppressWarnings("unchecked")
    private <T extends Node> T filter(String text) {
        // The Typ: label anchors the filter grid; each control must follow its label in child
        // order, while a check box is its own control.
        GridPane grid = (GridPane) lookup("Typ:").query().getParent();
        List<Node> children = grid.getChildren();
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) instanceof Label l && text.equals(l.getText())) return (T) children.get(i + 1);
            if (children.get(i) instanceof CheckBox c && text.equals(c.getText())) return (T) c;
        }
        throw new AssertionError(text);
    }

    private DialogPane openEditor(Object id) {
        // Empty table rows have no item, so they are skipped before ids are compared.
        doubleClickOn(lookup((TableRow<Map<String, Object>> r) -> r.getItem() != null && id.equals(r.getItem().get("id")))
                .queryAs(TableRow.class));
        return lookup(".dialog-pane").match((DialogPane p) -> p.getContent() instanceof GridPane).query();
    }

    @Test
    void yearTabsAndStatistics() {
        // Tab text is year (participants / sessions): 2025 has 10 + 8 + 0 = 18 participants in 2
        // sessions, with the cancelled one not counted, and 2024 has 5 + 7 = 12 in 2.
        assertEquals(List.of("2025 (18 / 2)", "2024 (12 / 2)"), years());
        String stats2025 = ((Label) year(0).getChildren().get(1)).getText();
        assertTrue(stats2025.contains("Präsenz: 1   |   Online: 1   |   Selbstlern: 0"), stats2025);
        String stats2024 = ((Label) year(1).getChildren().get(1)).getText();
        // Two 60-minute sessions give 2.0 hours, and self-learning sessions count their
        // participants as accesses, 5 + 7 = 12.
        assertTrue(stats2024.contains("Dauer (Std): 2.0"), stats2024);
        assertTrue(stats2024.contains("Selbstlern: 2   |   Zugriffe (Selbstlern): 12"), stats2024);
    }

    @Test
    void filtersNarrowTheRows() {
        ComboBox<String> typ = filter("Typ:");
        ComboBox<String> thema = filter("Thema:");
        ComboBox<String> person = filter("Durchführende:");
        CheckBox cancelled = filter("Nur ausgefallene");
        CheckBox own = filter("Nur eigene anzeigen");

        interact(() -> typ.setValue("fuehrung"));
        // Type, content type and person each narrow the list to the single fuehrung row with 8
        // participants; Zurücksetzen clears the filters between steps.
        assertEquals(List.of("2025 (8 / 1)"), years());
        press("Zurücksetzen");
        interact(() -> thema.setValue("bibliotheksnutzung"));
        assertEquals(List.of("2025 (8 / 1)"), years());
        press("Zurücksetzen");
        interact(() -> person.setValue("Dirk Demo"));
        assertEquals(List.of("2025 (8 / 1)"), years());
        // The person filter still lists that person's cancelled row in the table, although the tab
        // count leaves it out.
        assertEquals(2, table(0).getItems().size());
        press("Zurücksetzen");
        interact(() -> cancelled.fire());
        // Only the cancelled session remains, so both totals are 0 and the 2024 tab disappears.
        assertEquals(List.of("2025 (0 / 0)"), years());
        press("Zurücksetzen");
        interact(() -> own.fire());
        // The own filter keeps the login's rows, including the one whose code has a trailing
        // space.
        assertEquals(List.of("2025 (10 / 1)", "2024 (12 / 2)"), years());
        press("Zurücksetzen");
        interact(() -> ((TextField) filter("Titel:")).setText("nichts"));
        press("Filtern");
        // A title filter applied with Filtern that matches nothing leaves a single Keine Daten
        // tab.
        assertEquals(List.of("Keine Daten"), years());
    }

    @Test
    void copiesRowsWithoutOtherPersonsRating() throws Exception {
        // This is the copy button of the first year tab; later keeps its alert open.
        later(((Button) year(0).getChildren().get(0))::fire);
        assertEquals("Tabelleninhalt in Zwischenablage kopiert.", alert());
        String[] lines = WaitForAsyncUtils.asyncFx(() -> Clipboard.getSystemClipboard().getString()).get().split("\n");
        assertEquals(4, lines.length);
        assertEquals("ID\tDatum\tStartzeit\tTyp\tTitel\tThema\tModus\tDauer (Min)\tAnzahl TN\tTyp TN\tVon (PHID)\tAusfall"
                + "\tKommentar\tBewertung (1–6)", lines[0]);
        // Row 2 belongs to another person, so its rating column is left empty although 3.0 is
        // stored.
        assertTrue(lines[2].startsWith("2\t2025-02-02\t") && lines[2].endsWith("\tdef456\t\t\t"), lines[2]);
        // The copy lists the newest date first, and the login's own row keeps its 2.0 rating.
        assertEquals("1\t2025-02-01\t10:00\tschulung\tschulung sonstiges\tsonstiges\tonline\t60\t10\tstudierende"
                + "\tabc123\t\t\t2.0", lines[3]);
    }

    @Test
    void editStoresChangesAndOnlyOwnerMayEdit() throws Exception {
        // Marking row 1 as planned lets the test check that saving the edit clears the flag.
        Db.exec("UPDATE trainings SET geplant = 1 WHERE id = 1");
        DialogPane dialog = openEditor(1);
        GridPane grid = (GridPane) dialog.getContent();
        interact(() -> {
            ((TextField) field(grid, "Teilnehmende Anzahl")).setText("15");
            ((ComboBox<String>) field(grid, "Veranstaltungstyp")).setValue("fuehrung");
            ((ComboBox<String>) field(grid, "Inhaltstyp")).setValue("sonstiges");
        });
        later(((Button) dialog.lookupButton(ButtonType.OK))::fire);

        Map<String, Object> stored = Db.rows().stream().filter(r -> r.get("id").equals(1)).findFirst().orElseThrow();
        assertEquals(15, stored.get("teilnehmende_anzahl"));
        assertEquals(0, stored.get("geplant"));
        assertEquals("fuehrung", stored.get("veranstaltungstyp"));
        // Choosing fuehrung is expected to force content type bibliotheksnutzung, overriding the
        // sonstiges set in the same step, and the table shows the stored value.
        assertEquals("bibliotheksnutzung", stored.get("inhaltstyp"));
        Map<String, Object> shown = table(0).getItems().stream().filter(r -> r.get("id").equals(1)).findFirst().orElseThrow();
        assertEquals("bibliotheksnutzung", shown.get("inhaltstyp"));

        doubleClickOn(lookup((TableRow<Map<String, Object>> r) -> r.getItem() != null && r.getItem().get("id").equals(2))
                .queryAs(TableRow.class));
        // Row 2 belongs to another person, so a double-click only shows a refusal.
        assertEquals("Keine Berechtigung zum Bearbeiten.", alert());

        Map<String, Object> other = Db.rows().stream().filter(r -> r.get("id").equals(2)).findFirst().orElseThrow();
        // The dialog is built directly on the FX thread so the test can inspect it for another
        // person's row: it must offer no rating field, which is found by its 1–6 prompt.
        GridPane otherGrid = (GridPane) WaitForAsyncUtils.asyncFx(() -> new TrainingEditDialog(other, List.of(), List.of(),
                List.of(), List.of(), List.of()).getDialogPane().getContent()).get();
        assertTrue(from(otherGrid).lookup((TextField t) -> "1–6".equals(t.getPromptText())).queryAll().isEmpty());

        year(1);
        // Row 5, stored under the code with a trailing space, can still be edited by the login.
        DialogPane own = openEditor(5);
        interact(() -> ((TextField) ((HBox) field((GridPane) own.getContent(), "Bewertung (1–6)")).getChildren().get(0)).setText("1.2.3"));
        later(((Button) own.lookupButton(ButtonType.OK))::fire);
        assertEquals("Bewertung muss zwischen 1.0 und 6.0 liegen.", alert());
        assertNull(Db.rows().stream().filter(r -> r.get("id").equals(5)).findFirst().orElseThrow().get("evaluation"));
    }

    @Test
    void deleteRemovesRowFromDatabaseAndTable() {
        openEditor(1);
        press("Löschen");
        // The delete button asks for confirmation naming the id, and YES confirms.
        assertEquals("Datensatz wirklich löschen?\n(ID: 1)", alert(ButtonType.YES));
        assertTrue(Db.rows().stream().noneMatch(r -> r.get("id").equals(1)));
        assertFalse(table(0).getItems().stream().anyMatch(r -> r.get("id").equals(1)));
        assertEquals(2, table(0).getItems().size());
    }
}
