/*
 * Builds a JavaFX form for planning several training dates at once that share one set of base
 * fields (event type, content type, title, duration, mode, participant type, comment). Each of up
 * to MAX_ROWS rows adds a date, start time and person, and saving writes one record per filled row
 * through TrainingDAO with the planned flag set to 1. All rows are created up front and hidden,
 * and filling a row reveals the next one. validateForm marks missing base fields red and enables
 * the save button only when they are complete and the first row is filled. The person list is
 * loaded once and copied into every row, and refreshTrainingTypes reloads it.
 */
package ui;

import db.TrainingDAO;
import db.TrainingTypeDAO;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import model.DataModels;
import model.PersonMapping;

import util.Config;

public class TrainingFormUIPlanner extends BorderPane {

    // === UI Controls ===
    private final ComboBox<String> veranstaltungstypBox = new ComboBox<>();
    private final ComboBox<String> inhaltstypBox = new ComboBox<>();
    private final TextField titelField = new TextField();
    private final TextField dauerField = new TextField();
    private final ComboBox<String> modusBox = new ComboBox<>();
    private final ComboBox<String> teilnehmerTypBox = new ComboBox<>();
    private final TextArea kommentarField = new TextArea();

    private final Button speichernButton = new Button("Alle geplanten speichern");
    private final Button resetButton = new Button("Zurücksetzen");

    // === Rows for planned dates ===
    private static final int MAX_ROWS = 100;
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");
    private final VBox rowsBox = new VBox(6);

    /**
     * Row i is shown for date i + 1, so the list index is always one less than the number in the
     * row label.
     */
    private final List<RowControls> rows = new ArrayList<>(MAX_ROWS); // alle MAX_ROWS (initial unsichtbar)
    /**
     * Replaced, not mutated, by reloadPersonen, so rows keep the copies they were given until
     * updatePersonItems hands them the new list.
     */
    private List<String> personen = new ArrayList<>();

    public TrainingFormUIPlanner() {
        setPadding(new Insets(15));

        // Header
        Label heading = new Label("Schulungen vorausplanen");
        heading.setStyle("-fx-font-size: 18; -fx-font-weight: bold;");
        setTop(heading);

        // Grundfelder
        GridPane topGrid = new GridPane();
        topGrid.setHgap(10);
        topGrid.setVgap(8);
        topGrid.setPadding(new Insets(15, 0, 10, 0));

        int r = 0;
        topGrid.add(new Label("Veranstaltungstyp:"), 0, r);
        topGrid.add(veranstaltungstypBox, 1, r++);

        topGrid.add(new Label("Inhaltstyp:"), 0, r);
        topGrid.add(inhaltstypBox, 1, r++);

        topGrid.add(new Label("Titel Veranstaltung:"), 0, r);
        topGrid.add(titelField, 1, r++);

        topGrid.add(new Label("Dauer (Min):"), 0, r);
        topGrid.add(dauerField, 1, r++);

        topGrid.add(new Label("Modus:"), 0, r);
        topGrid.add(modusBox, 1, r++);

        topGrid.add(new Label("Typ Teilnehmende:"), 0, r);
        topGrid.add(teilnehmerTypBox, 1, r++);

        topGrid.add(new Label("Kommentar:"), 0, r);
        topGrid.add(kommentarField, 1, r++);

        // Data wiring
        veranstaltungstypBox.getItems().setAll(DataModels.getVeranstaltungstypen());
        modusBox.getItems().setAll(DataModels.getModi());
        teilnehmerTypBox.getItems().setAll(DataModels.getTeilnehmendeTypen());
        kommentarField.setPrefRowCount(2);
        kommentarField.setWrapText(true);

        // Must run before the defaults below, which pick the first loaded content type as the
        // initial value.
        fillInhaltstypBoxFromDatabase();

        veranstaltungstypBox.setOnAction(e -> updateFieldsForVeranstaltungstyp());
        inhaltstypBox.setOnAction(e -> updateTitleFromInhaltstyp());
        applyIntegerFilter(dauerField);

        // Rows für geplante Termine
        buildRows(); // erstellt MAX_ROWS Zeilen
        // Actions
        HBox actions = new HBox(10, speichernButton, resetButton);
        speichernButton.setOnAction(e -> savePlanned());
        resetButton.setOnAction(e -> resetForm());

        // Layout
        VBox center = new VBox(
                12,
                topGrid,
                new Separator(),
                new Label("Termine (max. " + MAX_ROWS + "):"),
                rowsBox,
                actions
        );
        setCenter(new ScrollPane(center));

        // Defaults
        modusBox.setValue("praesenz");
        teilnehmerTypBox.setValue("studierende");
        // Selecting the first content type fires the box's action handler, so the title starts as
        // "einführung in die " plus that type. The event type gets no default, so the form starts
        // invalid until one is chosen.
        if (!inhaltstypBox.getItems().isEmpty()) {
            inhaltstypBox.setValue(inhaltstypBox.getItems().get(0));
        }

        // Run once so the required fields are marked and the save button starts disabled.
        validateForm();
    }

    // === Aufbau der wachsenden Zeilen ===

    private void buildRows() {
        rowsBox.getChildren().clear();
        rows.clear();

        // Loaded before the rows are built because each RowControls copies the current person list
        // into its own box.
        reloadPersonen(); // mindestens 1 leere Option, falls DB leer

        // erstelle alle MAX_ROWS Zeilen (initial unsichtbar)
        for (int i = 0; i < MAX_ROWS; i++) {
            RowControls rc = new RowControls(i + 1, personen);
            rows.add(rc);
            rowsBox.getChildren().add(rc.container);
        }

        // setze sichtbar: nur erste Zeile, restliche unsichtbar
        for (int i = 0; i < MAX_ROWS; i++) {
            setRowVisible(i, i == 0);
        }
    }

    private void setRowVisible(int index, boolean visible) {
        RowControls rc = rows.get(index);
        // Unmanaged rows take no space in the VBox, so hidden rows leave no gaps and are not just
        // transparent.
        rc.container.setManaged(visible);
        rc.container.setVisible(visible);
    }

    private void maybeRevealNext(int index) {
        // The last row has no successor, so index 99 returns early without validating.
        if (index + 1 >= MAX_ROWS) return;

        // wenn aktuelle befüllt, zeige nächste
        if (rows.get(index).isFilled()) {
            setRowVisible(index + 1, true);
        }

        // aktiviert/deaktiviert Button über validateForm
        validateForm();
    }

    // DB Read für Inhaltstyp
    private void fillInhaltstypBoxFromDatabase() {
        TrainingTypeDAO dao = new TrainingTypeDAO(Config.getDbPath());
        List<String> types = dao.getAllTrainingTypes();
        inhaltstypBox.getItems().setAll(types);
    }

    // Personenliste für die Terminzeilen
    private void reloadPersonen() {
        try {
            TrainingDAO dao = new TrainingDAO();
            // The 12 is passed unchanged to the DAO. Raw values are mapped to display names and
            // de-duplicated by display name, so two raw values with the same name appear once.
            List<String> rawPersonen = dao.getRecentDurchfuehrendePersonen(12);

            // Personen auf Anzeigenamen umrechnen und nach Name sortieren
            personen = new ArrayList<>();

            for (String raw : rawPersonen) {
                if (raw != null && !raw.isBlank()) {
                    String display = PersonMapping.toName(raw);
                    if (!personen.contains(display)) {
                        personen.add(display);
                    }
                }
            }
            Collections.sort(personen);
        } catch (Exception e) {
            // A failed load falls back to an empty list, which the steps below turn into just the
            // blank option and the user's own name.
            personen = new ArrayList<>();
        }
        // erste Zeile immer leer
        if (personen.isEmpty() || !"".equals(personen.get(0))) {
            personen.add(0, "");
        }
        // eigenen Namen direkt nach der leeren Option einfügen
        String username = System.getProperty("user.name");
        String displayName = PersonMapping.toName(username);
        // The own name goes at index 1, outside the sort. For example, a sorted ["Anna", "Zoe"]
        // becomes ["", Anna, Zoe] and then ["", own name, Anna, Zoe] when the own name is not
        // already listed.
        if (!personen.contains(displayName)) {
            personen.add(1, displayName);
        }
    }

    public void refreshTrainingTypes() {
        fillInhaltstypBoxFromDatabase();
        reloadPersonen();
        // alle Zeilen updaten
        for (RowControls rc : rows) {
            rc.updatePersonItems(personen);
        }
    }

    private void updateFieldsForVeranstaltungstyp() {
        String typ = veranstaltungstypBox.getValue();
        if (typ == null) return;

        // Setting the content type fires updateTitleFromInhaltstyp, which writes "einführung in
        // die bibliotheksnutzung". The title is set afterwards so the guided-tour title wins. A
        // duration typed by the user is kept and 45 only fills a blank field.
        if (typ.equals("fuehrung")) {
            inhaltstypBox.setValue("bibliotheksnutzung");
            inhaltstypBox.setDisable(true);
            titelField.setText("bibliotheksführung");
            if (dauerField.getText().isBlank()) dauerField.setText("45");
            modusBox.setValue("praesenz");
            teilnehmerTypBox.setValue("studierende");
        } else if (typ.equals("schulung")) {
            // Re-enables the box in case a guided tour locked it earlier. Any other event type
            // changes no fields and only revalidates.
            inhaltstypBox.setDisable(false);
            teilnehmerTypBox.setValue("studierende");
            if (inhaltstypBox.getValue() != null && !inhaltstypBox.getValue().isBlank()) {
                titelField.setText("einführung in die " + inhaltstypBox.getValue());
            } else {
                titelField.clear();
            }
        }
        validateForm();
    }

    private void updateTitleFromInhaltstyp() {
        String inhalt = inhaltstypBox.getValue();
        if (inhalt != null && !inhalt.isBlank()) {
            // "sonstiges" in any letter case clears the title so the user must type one, which
            // validateForm then requires.
            if (inhalt.equalsIgnoreCase("sonstiges")) titelField.clear();
            else titelField.setText("einführung in die " + inhalt);
        }
        validateForm();
    }

    private void savePlanned() {
        try {
            // Recomputes validity instead of trusting the button state, so nothing is saved while
            // any base field or the first row is incomplete.
            if (!validateForm()) return;

            String veranstaltungstyp = veranstaltungstypBox.getValue();
            String inhaltstyp = inhaltstypBox.getValue();
            String titel = titelField.getText();
            // Can still be null for a digit-only value too large for int, e.g. "99999999999":
            // parseInt throws and parseIntSafe returns null, so the record is saved without a
            // duration.
            Integer dauer = parseIntSafe(dauerField.getText());
            String modus = modusBox.getValue();
            String teilnehmendeTyp = teilnehmerTypBox.getValue();
            String kommentar = kommentarField.getText();

            // Forces the content type for guided tours no matter what the locked box shows, and
            // only fills the title when it is blank.
            if ("fuehrung".equals(veranstaltungstyp)) {
                inhaltstyp = "bibliotheksnutzung";
                if (titel == null || titel.isBlank()) titel = "bibliotheksführung";
            }

            TrainingDAO dao = new TrainingDAO();

            int count = 0;
            // Saving stops at the first hidden or incomplete row. If rows 1 and 2 are filled and
            // row 3 is visible but has no date, count ends at 2, and rows after such a gap are
            // never written.
            for (RowControls rc : rows) {
                if (!rc.container.isVisible()) break; // keine weiteren sichtbaren Zeilen
                if (!rc.isFilled()) break;            // erste unvollständige Zeile: speichern bis dahin

                LocalDate datum = rc.datePicker.getValue();
                LocalTime start = rc.getStartTimeOrNull();
                String person = rc.getPersonOrNull();

                String datumStr = datum.toString();
                // The time is written as two-digit HH:mm, e.g. 09:30. A null person from
                // getPersonOrNull is passed through unchanged.
                String startStr = (start != null) ? start.format(TIME_FORMAT) : null;

                dao.insertTraining(
                        datumStr,       // Datum
                        startStr,       // Startzeit
                        dauer,          // Dauer
                        modus,          // Modus
                        null,           // Teilnehmende Anzahl
                        teilnehmendeTyp,// Typ Teilnehmende
                        person,         // Durchführende Person
                        "",             // Ausfallgrund
                        titel,          // Titel
                        inhaltstyp,     // Inhaltstyp
                        veranstaltungstyp,
                        kommentar,      // Kommentar
                        1,              // geplant
                        null            // Evaluation
                );
                count++;
            }

            new Alert(Alert.AlertType.INFORMATION, count + " geplante Termine gespeichert.").showAndWait();
            // Reset only after success. On an exception the input stays in the form and the error
            // text is shown.
            resetForm();

        } catch (Exception ex) {
            new Alert(Alert.AlertType.ERROR, "Fehler beim Speichern: " + ex.getMessage()).showAndWait();
            ex.printStackTrace();
        }
    }

    private void resetForm() {
        veranstaltungstypBox.setValue(null);
        // Enabled before clearing because a guided tour leaves the box disabled. Setting the event
        // type to null fires its handler, which returns early on null.
        inhaltstypBox.setDisable(false);
        inhaltstypBox.setValue(null);
        titelField.clear();
        dauerField.clear();
        // Unlike the constructor, mode and participant type are cleared instead of restored, so
        // after a save they must be chosen again.
        modusBox.setValue(null);
        teilnehmerTypBox.setValue(null);
        kommentarField.clear();

        // Rows zurücksetzen
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).reset();
            // Every row is cleared, and all but the first are hidden again, which resets the
            // reveal chain.
            setRowVisible(i, i == 0);
        }
        validateForm();
    }

    private void applyIntegerFilter(TextField field) {
        field.textProperty().addListener((obs, old, neu) -> {
            // Setting the cleaned text fires this listener again, and the digit-only text then
            // matches, so it stops after one pass. For example, "4a5" becomes "45". The empty
            // string matches \d*, so the field may stay blank.
            if (!neu.matches("\\d*")) field.setText(neu.replaceAll("[^\\d]", ""));
        });
    }

    private Integer parseIntSafe(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean validateForm() {
        boolean valid = true;
        // &= is used instead of && so that mark runs for every field and all missing fields turn
        // red at once, not just the first.
        valid &= mark(veranstaltungstypBox, veranstaltungstypBox.getValue() != null);
        valid &= mark(inhaltstypBox, inhaltstypBox.getValue() != null && !inhaltstypBox.getValue().isBlank());
        valid &= mark(titelField, !titelField.getText().isBlank());
        valid &= mark(dauerField, !dauerField.getText().isBlank());
        valid &= mark(modusBox, modusBox.getValue() != null);
        valid &= mark(teilnehmerTypBox, teilnehmerTypBox.getValue() != null);

        // mindestens eine Zeile befüllt?
        boolean anyRow = rows.get(0).isFilled();

        speichernButton.setDisable(!valid || !anyRow);
        return valid && anyRow;
    }

    private boolean mark(Control c, boolean ok) {
        // An empty style removes the red border set earlier, so a field turns normal again as soon
        // as it becomes valid.
        if (ok) c.setStyle("");
        else c.setStyle("-fx-border-color: red; -fx-border-width: 2;");
        return ok;
    }

    // === Row Controls ===
    private final class RowControls {
        final HBox container = new HBox(8);
        final Label nrLabel = new Label();
        final DatePicker datePicker = new DatePicker();
        final TimeSpinner timeSpinner = new TimeSpinner();
        final ComboBox<String> personBox = new ComboBox<>();

        RowControls(int nr, List<String> personen) {
            // The number is zero-padded to two digits, so row 1 shows "#01". Row 100 shows "#100".
            nrLabel.setText(String.format("#%02d", nr));

            // Personen-Box
            personBox.getItems().setAll(personen);
            personBox.setEditable(true);                        // erlaubt Freitext
            personBox.setPromptText("Kürzel (abc123)");

            // Vorauswahl: Eigener Name
            String username = System.getProperty("user.name");
            String displayName = PersonMapping.toName(username);
            // Both value and editor text are set because getPersonRaw prefers the editor text, and
            // an editable box shows that text.
            personBox.setValue(displayName);
            personBox.getEditor().setText(displayName);

            timeSpinner.getValueFactory().setValue(LocalTime.of(10, 0));

            container.getChildren().addAll(
                    nrLabel,
                    new Label("Datum:"), datePicker,
                    new Label("Startzeit:"), timeSpinner,
                    new Label("Durchführende Person:"), personBox
            );

            // Editor committen (Enter/Blur)
            personBox.getEditor().setOnAction(e -> commitPersonEditor());
            personBox.focusedProperty().addListener((obs, was, isNow) -> {
                if (!isNow) commitPersonEditor();
            });

            // Auto-Reveal
            ChangeListener<Object> reveal = (obs, o, n) -> {
                // Uses nr - 1 to turn the 1-based row number back into the list index that
                // maybeRevealNext expects.
                if (isFilled()) maybeRevealNext(nr - 1);
                validateForm();
            };
            datePicker.valueProperty().addListener(reveal);
            timeSpinner.getEditor().textProperty().addListener(reveal);
        }

        // Editor → ComboBox übernehmen, wenn gültig
        private void commitPersonEditor() {
            String text = personBox.getEditor().getText();
            if (text == null) return;
            String val = text.trim();

            // leeres Feld erlaubt
            if (val.isEmpty()) {
                personBox.setValue("");
                return;
            }

            // bereits in den Optionen vorhanden
            if (personBox.getItems().contains(val)) {
                personBox.setValue(val);
                return;
            }

            // Kürzel-Format prüfen (3 Buchstaben + 3 Zahlen)
            if (!val.matches("^[a-z]{3}\\d{3}$")) {
                // Cleared before the warning takes the focus, so the focus-lost commit finds an
                // empty field and opens no second warning.
                personBox.getEditor().setText("");
                personBox.setValue("");
                new Alert(Alert.AlertType.WARNING,
                        "Ungültiges Kürzel.\nBitte geben Sie ein Kürzel im Format 'abc123' ein (3 Buchstaben + 3 Ziffern).")
                        .showAndWait();
                return;
            }

            // Kürzel valide → in ComboBox aufnehmen
            personBox.getItems().add(val);
            personBox.setValue(val);
        }

        void updatePersonItems(List<String> newItems) {
            // Read before replacing the items, since setAll can change the box's selection and the
            // current choice would be lost.
            String current = getPersonRaw();
            personBox.getItems().setAll(newItems);
            // A current choice missing from the new list is added back, so refreshing never
            // silently drops what the user entered.
            if (current != null && !current.isBlank() && !personBox.getItems().contains(current)) {
                personBox.getItems().add(current);
            }
            if (current == null) {
                personBox.setValue("");
                personBox.getEditor().setText("");
            } else {
                personBox.setValue(current);
                personBox.getEditor().setText(current);
            }
        }

        boolean isFilled() {
            // The person is not required: a row counts as filled with just a date and a start time
            // that parses.
            if (datePicker.getValue() == null) return false;
            String t = timeSpinner.getEditor().getText();
            if (t == null || t.isBlank()) return false;
            try {
                // HH needs two digits, so "09:30" parses while "9:30" or "25:00" makes the row
                // count as unfilled.
                LocalTime.parse(t, TIME_FORMAT);
                return true;
            } catch (DateTimeParseException e) {
                return false;
            }
        }

        LocalTime getStartTimeOrNull() {
            try {
                // Catches every exception, including null editor text, and returns null in that
                // case.
                return LocalTime.parse(timeSpinner.getEditor().getText(), TIME_FORMAT);
            } catch (Exception e) {
                return null;
            }
        }

        String getPersonOrNull() {
            String raw = getPersonRaw();
            if (raw == null) return null;
            String v = raw.trim();
            // Blank or whitespace-only input becomes null, so the database gets no person instead
            // of an empty string.
            return v.isEmpty() ? null : v;
        }

        private String getPersonRaw() {
            String editor = personBox.getEditor().getText();
            // Editor text wins over the value because text typed into the editable box is not yet
            // in the value until it is committed.
            if (editor != null && !editor.trim().isEmpty()) return editor.trim();
            return personBox.getValue();
        }

        void reset() {
            // A null date makes the row unfilled, so after a reset the save button stays disabled
            // until row 1 gets a date again. Unlike a new row, the person is blanked instead of
            // set to the user's own name.
            datePicker.setValue(null);
            timeSpinner.getValueFactory().setValue(LocalTime.of(10, 0));
            personBox.setValue("");
            personBox.getEditor().setText("");
        }
    }
}
