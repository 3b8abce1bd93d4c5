/*
 * Builds a JavaFX form for entering one training event and writing it through
 * TrainingDAO.insertTraining. The choice lists come from DataModels and PersonMapping when the
 * form is built, and the content types come from the database through TrainingTypeDAO. Choosing an
 * event type runs a chain: content type and mode are cleared, fields are unlocked, the matching
 * TypeRule from RULES may force and lock values, and the title is generated again. Listeners on
 * most inputs call validateFields, which outlines missing fields in red and enables saving only
 * when all required fields pass. The participant count and the cancellation reason lock each
 * other.
 */
package ui;

import db.TrainingDAO;
import db.TrainingTypeDAO;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import model.DataModels;
import model.PersonMapping;

import util.Config;

/**
 * UI-Formular zur Erfassung neuer Schulungsereignisse.
 *
 * Ruft die Liste der Inhaltstypen aus der Datenbank ab.
 * Benutzerdaten (Person) werden standardmässig anhand des Systembenutzernamens gemappt.
 */
public class TrainingFormUIEnterEvent extends BorderPane {

    /**
     * The controls are created once and kept for the panel's life. The constructor lays them out,
     * the listeners and validateFields read them, and resetForm clears them.
     */
    private final ComboBox<String> veranstaltungstypBox = new ComboBox<>();
    private final ComboBox<String> inhaltstypBox = new ComboBox<>();
    private final TextField titelField = new TextField();
    private final DatePicker dateField = new DatePicker();
    private final TimeSpinner startzeitSpinner = new TimeSpinner();
    private final TextField dauerField = new TextField();
    private final ComboBox<String> modusBox = new ComboBox<>();
    private final TextField teilnehmerAnzahlField = new TextField();
    private final ComboBox<String> teilnehmerTypBox = new ComboBox<>();
    private final ComboBox<String> durchfuehrendePersonBox = new ComboBox<>();
    private final ComboBox<String> ausgefallenBox = new ComboBox<>();
    private final TextArea kommentarField = new TextArea();
    private final TextField evaluationField = new TextField();
    private final Button speichernButton = new Button("Speichern");
    private final Button resetButton = new Button("Zurücksetzen");

    /**
     * saveTraining and validateFields share this pattern, so a start time is accepted and stored
     * in the same two-digit HH:mm form. For example, "9:30" fails to parse and "09:30" passes.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Builds the layout from top to bottom, fills the lists and then wires the listeners. The save
     * button starts disabled, and no field is outlined in red until the first change triggers
     * validateFields.
     */
    public TrainingFormUIEnterEvent() {
        setPadding(new Insets(15));
        // Überschrift
        Label heading = new Label("Neue Schulung anlegen");
        heading.setStyle("-fx-font-size: 18; -fx-font-weight: bold;");

        // Hinweis-Label direkt darunter
        Label hint = new Label("Hinweis: Bereits geplante Veranstaltungen bitte im Tab 'Daten' bearbeiten.");
        hint.setStyle("-fx-font-size: 12; -fx-text-fill: #555555; -fx-font-style: italic;");

        // Kombiniere Überschrift und Hinweis im oberen Bereich (TOP)
        VBox headingBox = new VBox(4, heading, hint);
        setTop(headingBox);

        GridPane grid = new GridPane();
        grid.setPadding(new Insets(15, 0, 0, 0));
        grid.setVgap(8);
        grid.setHgap(10);

        int row = 0;
        grid.add(new Label("Veranstaltungstyp:"), 0, row);
        grid.add(veranstaltungstypBox, 1, row++);
        grid.add(new Label("Inhaltstyp:"), 0, row);
        grid.add(inhaltstypBox, 1, row++);
        grid.add(new Label("Titel Veranstaltung:"), 0, row);
        grid.add(titelField, 1, row++);
        grid.add(new Label("Datum:"), 0, row);
        grid.add(dateField, 1, row++);
        grid.add(new Label("Startzeit:"), 0, row);
        grid.add(startzeitSpinner, 1, row++);
        grid.add(new Label("Dauer (Min):"), 0, row);
        grid.add(dauerField, 1, row++);
        grid.add(new Label("Modus:"), 0, row);
        grid.add(modusBox, 1, row++);
        grid.add(new Label("Teilnehmende:"), 0, row);
        grid.add(teilnehmerAnzahlField, 1, row++);
        grid.add(new Label("Ausgefallen (Grund):"), 0, row);
        grid.add(ausgefallenBox, 1, row++);
        grid.add(new Label("Typ Teilnehmende:"), 0, row);
        grid.add(teilnehmerTypBox, 1, row++);
        grid.add(new Label("Durchführende Person:"), 0, row);
        grid.add(durchfuehrendePersonBox, 1, row++);
        
        grid.add(new Label("Bewertung (1–6):"), 0, row);
        HBox evalBox = new HBox(10);
        evalBox.setPadding(new Insets(0));
        evaluationField.setPromptText("1–6");
        evaluationField.setEditable(true);
        evaluationField.setPrefWidth(80);

        Button liveEvalButton = new Button("Live-Evaluation starten");
        liveEvalButton.setStyle("-fx-font-size: 12;");
        // Opens the live evaluation dialog and blocks until it closes. Only a positive average is
        // copied in, so a result of 0 or less keeps the typed value. A result such as 4.5 becomes
        // "4.5", which the decimal filter accepts.
        liveEvalButton.setOnAction(e -> {
            EvaluationPopupUI popup = new EvaluationPopupUI();
            double avg = popup.showAndWait();
            if (avg > 0) {
                evaluationField.setText(String.valueOf(avg));
            }
        });

        evalBox.getChildren().addAll(evaluationField, liveEvalButton);
        grid.add(evalBox, 1, row++);
        grid.add(new Label("Kommentar:"), 0, row);
        grid.add(kommentarField, 1, row++);
        // ++row skips a grid row, so one empty row stands between the comment area and the
        // buttons.
        grid.add(new HBox(10, speichernButton, resetButton), 1, ++row);

        // Auswahllisten
        veranstaltungstypBox.getItems().setAll(DataModels.getVeranstaltungstypen());
        // These lists are loaded once here. Only the content types can be reloaded later, through
        // refreshTrainingTypes.
        modusBox.getItems().setAll(DataModels.getModi());
        teilnehmerTypBox.getItems().setAll(DataModels.getTeilnehmendeTypen());
        ausgefallenBox.getItems().setAll(DataModels.getAusgefallenGruende());
        durchfuehrendePersonBox.getItems().setAll(PersonMapping.getAllNames());
        durchfuehrendePersonBox.setEditable(true);
        durchfuehrendePersonBox.setPromptText("Name oder Kürzel eingeben");

        // Systembenutzer ermitteln und passenden Namen anzeigen
        String currentUser = System.getProperty("user.name");
        // The default performer is the system user name passed through PersonMapping.toName. Free
        // text is allowed, and on save the entry is converted with PersonMapping.toKuerzel.
        String displayName = PersonMapping.toName(currentUser);
        durchfuehrendePersonBox.setValue(displayName);

        // Inhaltstypen aus DB laden
        fillInhaltstypBoxFromDatabase();
        kommentarField.setPrefRowCount(3);
        kommentarField.setWrapText(true);
        
        teilnehmerAnzahlField.textProperty().addListener((obs, oldVal, newVal) -> {
            Integer anzahl = parseIntSafe(newVal);
            if (anzahl == null) anzahl = 0;

            // Empty or unparsable text counts as 0. Typing "3" sets the reason to "" and disables
            // it. Clearing the field enables the reason box again.
            if (anzahl > 0) {
                // Person anwesend → Ausgefallen-Feld deaktivieren
                ausgefallenBox.setValue(""); // Wert löschen
                ausgefallenBox.setDisable(true);
            } else {
                // 0 Teilnehmer → Ausgefallen-Feld wieder bearbeitbar
                ausgefallenBox.setDisable(false);
            }

            validateFields(); // Speichern-Button aktualisieren
        });
        
        ausgefallenBox.valueProperty().addListener((obs, oldVal, newVal) -> {
            // A reason counts only when it is not blank, so the "" written by the count listener
            // and by resetForm frees the count field instead of locking it. Choosing a reason
            // writes "0", which fires the count listener. That listener sees 0 and keeps the
            // reason box enabled, and then the count field is disabled.
            if (newVal != null && !newVal.isBlank()) {
                teilnehmerAnzahlField.setText("0");        // automatisch setzen
                teilnehmerAnzahlField.setDisable(true);    // nicht editierbar
            } else {
                teilnehmerAnzahlField.setDisable(false);   // Feld wieder freigeben
            }
            validateFields();
        });
        
        // Aktuellen Systembenutzernamen auslesen
        String username = System.getProperty("user.name");

        // ComboBox mit allen bekannten Namen aufbauen
        durchfuehrendePersonBox.getItems().setAll(PersonMapping.getAllNames());

        // Erlaube freie Eingabe
        durchfuehrendePersonBox.setEditable(true);
        durchfuehrendePersonBox.setPromptText("Name oder Kürzel eingeben");

        // Standardperson basierend auf Systembenutzername (Vollname falls vorhanden)
        durchfuehrendePersonBox.setValue(PersonMapping.toName(username));
        // Choosing an event type rewrites several fields through updateFieldsForVeranstaltungstyp.
        // Choosing a content type only generates the title again.
        veranstaltungstypBox.setOnAction(e -> updateFieldsForVeranstaltungstyp());
        inhaltstypBox.setOnAction(e -> updateTitleFromInhaltstyp());

        // Eingabefilter
        applyIntegerFilter(dauerField);
        // The filters are text listeners that correct the text after each change. The correction
        // fires the listeners once more with the cleaned value, so "12a3" becomes "123".
        applyIntegerFilter(teilnehmerAnzahlField);
        applyDecimalFilter(evaluationField);

        // Live-Validierung
        ChangeListener<Object> validationListener = (obs, o, n) -> validateFields();
        // One listener serves properties of different value types, hence ChangeListener<Object>.
        // The spinner's editor text is watched as well as its value, because validateFields checks
        // the typed text, and that text can differ from the committed value.
        veranstaltungstypBox.valueProperty().addListener(validationListener);
        inhaltstypBox.valueProperty().addListener(validationListener);
        titelField.textProperty().addListener(validationListener);
        dateField.valueProperty().addListener(validationListener);
        dauerField.textProperty().addListener(validationListener);
        modusBox.valueProperty().addListener(validationListener);
        teilnehmerAnzahlField.textProperty().addListener(validationListener);
        teilnehmerTypBox.valueProperty().addListener(validationListener);
        startzeitSpinner.valueProperty().addListener(validationListener);
        startzeitSpinner.getEditor().textProperty().addListener(validationListener);

        // Aktionen
        speichernButton.setOnAction(e -> saveTraining());
        // Stays disabled until validateFields first reports every required field as valid.
        speichernButton.setDisable(true);
        resetButton.setOnAction(e -> resetForm());
        setCenter(new ScrollPane(grid));
    }
    
    private void fillInhaltstypBoxFromDatabase() {
        // Each call builds a new DAO from Config.getDbPath(), and setAll replaces the whole item
        // list with the database result.
        TrainingTypeDAO dao = new TrainingTypeDAO(Config.getDbPath());
        List<String> types = dao.getAllTrainingTypes();
        inhaltstypBox.getItems().setAll(types);
    }
    
 // --- Regel-Set pro Veranstaltungstyp ---
    private static class TypeRule {
        /**
         * Each pair holds a forced value and a lock flag. A null forced value keeps the field's
         * current content. The flag alone decides whether applyTypeRule disables the field, so a
         * field can be locked without being set.
         */
        final String forcedInhalt;
        final boolean inhaltLocked;
        final LocalDate forcedDate;
        final boolean dateLocked;
        final Integer forcedDauer;
        final boolean dauerLocked;
        final String forcedModus;
        final boolean modusLocked;
        final LocalTime forcedStart;
        final boolean startLocked;

        TypeRule(String forcedInhalt, boolean inhaltLocked,
                 LocalDate forcedDate, boolean dateLocked,
                 Integer forcedDauer, boolean dauerLocked,
                 String forcedModus, boolean modusLocked,
                 LocalTime forcedStart, boolean startLocked) {
            this.forcedInhalt = forcedInhalt;
            this.inhaltLocked = inhaltLocked;
            this.forcedDate = forcedDate;
            this.dateLocked = dateLocked;
            this.forcedDauer = forcedDauer;
            this.dauerLocked = dauerLocked;
            this.forcedModus = forcedModus;
            this.modusLocked = modusLocked;
            this.forcedStart = forcedStart;
            this.startLocked = startLocked;
        }
    }

    // --- Regeln pro Veranstaltungstyp ---
    private static final Map<String, TypeRule> RULES = Map.of(
        "fuehrung", new TypeRule(
            "bibliotheksnutzung", true,      // Inhaltstyp fix
            null,  false,                    // Datum frei wählbar
            45,    true,                     // Dauer fix 45
            "praesenz", true,                // Modus fix Präsenz
            null,  false                     // Startzeit frei wählbar
        ),
        "schulung", new TypeRule(
            null,  false,
            null,  false,
            null,  false,
            null,  false,
            null,  false
        ),
        "coffeelecture", new TypeRule(
            null,  false,
            null,  false,
            null,  false,
            null,  false,
            null,  false
        ),
        "selbstlerneinheit", new TypeRule(
            null, false,                     // Inhaltstyp frei wählbar (aber Titel wird automatisch gesetzt)
            LocalDate.now(), true,           // Datum auf aktuelles Tagesdatum fixieren
            0,      true,                    // Dauer auf 0 fixieren
            "online", true,                  // Modus auf "online" fixieren
            LocalTime.of(0, 0), true         // Startzeit auf 00:00 fixieren
        )
    );
    
 // --- Regel anwenden (setzt Werte, Sperrstates, Felder) ---
    private void applyTypeRule(String typ) {
        // RULES is an immutable Map.of keyed by the exact event type strings. A type without an
        // entry returns here, so every field stays as updateFieldsForVeranstaltungstyp unlocked
        // it. The rules for "schulung" and "coffeelecture" force and lock nothing.
        TypeRule r = RULES.get(typ);
        if (r == null) return;

        if (r.forcedInhalt != null) inhaltstypBox.setValue(r.forcedInhalt);
        inhaltstypBox.setDisable(r.inhaltLocked);

        // A forced date stands for the current day, taken now and not when RULES was built, so a
        // window left open past midnight still gets today's date.
        if (r.forcedDate != null) dateField.setValue(LocalDate.now());
        dateField.setDisable(r.dateLocked);

        if (r.forcedDauer != null) dauerField.setText(String.valueOf(r.forcedDauer));
        dauerField.setDisable(r.dauerLocked);

        if (r.forcedModus != null) modusBox.setValue(r.forcedModus);
        modusBox.setDisable(r.modusLocked);

        // The start time is set through the value factory rather than the editor text. For
        // "selbstlerneinheit" this sets 00:00 and disables the spinner.
        if (r.forcedStart != null) startzeitSpinner.getValueFactory().setValue(r.forcedStart);
        startzeitSpinner.setDisable(r.startLocked);
    }

    
    /**
     * The steps run in a fixed order. Clearing and unlocking come before applyTypeRule so that
     * locks from the previous type do not carry over. The title comes last so it sees any content
     * type the rule forced. Date, duration and start time are not cleared, so values forced by a
     * previous type stay but become editable. For "fuehrung" the result is content
     * "bibliotheksnutzung", duration 45 and mode "praesenz", all locked, with the title
     * "Bibliotheksführung".
     */
    private void updateFieldsForVeranstaltungstyp() {
        String typ = veranstaltungstypBox.getValue();
        if (typ == null) return;

        // 1) Sofortiges Zurücksetzen/Clean-Up
        resetDefaultsForTypeChange();

        // 2) Standard-Lock-Zustände zurücksetzen (immer initial unlocked)
        inhaltstypBox.setDisable(false);
        dateField.setDisable(false);
        dauerField.setDisable(false);
        modusBox.setDisable(false);
        startzeitSpinner.setDisable(false);

        // 3) Anwenden der Typ-spezifischen Regeln
        applyTypeRule(typ);

        // 4) Überschrift setzen (nutzt ggf. vorhandenen inhaltstypBox Wert)
        titelField.setText(generateTitle(typ, inhaltstypBox.getValue()));

        // 5) Validierung auslösen, damit Speichern korrekt aktiviert/deaktiviert wird
        validateFields();
    }





    /**
     * For "fuehrung" the title is fixed and the content type is ignored. The other known types
     * need a content type that is not blank: ("schulung", "Recherche") gives "Schulung:
     * Recherche". Any other type, or a missing content type, gives "", which validateFields then
     * marks as a missing title.
     */
    private String generateTitle(String typ, String inhalt) {
        if (typ == null) return "";
        if (typ.equals("fuehrung")) return "Bibliotheksführung";
        if (inhalt == null || inhalt.isBlank()) return "";
        return switch (typ) {
            case "schulung" -> "Schulung: " + inhalt;
            case "coffeelecture" -> "Coffee Lecture: " + inhalt;
            case "selbstlerneinheit" -> "Selbstlerneinheit: " + inhalt;
            default -> "";
        };
    }

   
    /**
     * Clears only the content type, title and mode, and unlocks the content type and mode boxes.
     * The caller unlocks the other lockable fields.
     */
    private void resetDefaultsForTypeChange() {
        inhaltstypBox.setValue(null); inhaltstypBox.setDisable(false);
        titelField.clear();
        modusBox.setValue(null); modusBox.setDisable(false);
    }

    /**
     * Keeps the title in step with the content type, using the event type selected now. With no
     * event type selected, the title becomes empty.
     */
    private void updateTitleFromInhaltstyp() {
        String typ = veranstaltungstypBox.getValue();
        String inhalt = inhaltstypBox.getValue();
        titelField.setText(generateTitle(typ, inhalt));
        validateFields();
    }

    
    /**
     * Public entry point for other code to reload the content type list. It does not touch the
     * other choice lists.
     */
    public void refreshTrainingTypes() {
        fillInhaltstypBoxFromDatabase();
    }

    private void saveTraining() {
        try {
            // Stops the save when any required field is missing. Past this check the date is not
            // null, and the later format call relies on that.
            if (!validateFields()) return;

            String veranstaltungstyp = veranstaltungstypBox.getValue();
            String inhaltstyp = inhaltstypBox.getValue();
            String titel = titelField.getText();
            LocalDate datum = dateField.getValue();
            LocalTime startzeit;
            try {
                // TimeSpinner.getEditor().getText() enthält die HH:mm-Repräsentation
                startzeit = LocalTime.parse(startzeitSpinner.getEditor().getText(), TIME_FORMAT);
            } catch (DateTimeParseException e) {
                markField(startzeitSpinner.getEditor(), false);
                validateFields();
                return;
            }
            // After the filters, duration and count contain only digits. A value beyond the int
            // range, such as "99999999999", still parses to null and is passed on as null.
            Integer dauer = parseIntSafe(dauerField.getText());
            String modus = modusBox.getValue();
            Integer teilnehmende = parseIntSafe(teilnehmerAnzahlField.getText());
            String teilnehmendeTyp = teilnehmerTypBox.getValue();
            
            // Nimm echten Editor-Text, fallback .getValue()
            String personInput = durchfuehrendePersonBox.getEditor().getText();
            // In an editable ComboBox the typed text may not yet be committed to the value. So the
            // editor text is read first, and the value is used only when that text is blank.
            if (personInput == null || personInput.isBlank()) {
                personInput = durchfuehrendePersonBox.getValue();
            }

            // Mapping: Name/Kürzel → Kürzel für DB
            String person = PersonMapping.toKuerzel(personInput);

            String grund = ausgefallenBox.getValue();
            String kommentar = kommentarField.getText();

            // Formatiere Datum im ISO-Format (yyyy-MM-dd)
            String datumStr = datum.format(DateTimeFormatter.ISO_LOCAL_DATE);
            // The time is formatted back through TIME_FORMAT, so it is always stored with a
            // two-digit hour and minute.
            String startzeitStr = startzeit.format(TIME_FORMAT);

            Double evaluation = parseDoubleSafe(evaluationField.getText());
            // An empty evaluation gives null and is stored as such. Text that does not parse, such
            // as "1.2.3", and a value outside 1.0 to 6.0, such as 0.5 or 7, are rejected with a
            // warning.
            if (evaluation == null ? !evaluationField.getText().isBlank() : (evaluation < 1.0 || evaluation > 6.0)) {
                new Alert(Alert.AlertType.WARNING,
                        "Bewertung muss zwischen 1.0 und 6.0 liegen.").showAndWait();
                return;
            }

            // A DAO is created and the row inserted only after every check passes. The form is
            // reset only after the success alert is closed.
            TrainingDAO dao = new TrainingDAO();
            dao.insertTraining(datumStr, startzeitStr, dauer, modus, teilnehmende, teilnehmendeTyp,
                    person, grund, titel, inhaltstyp, veranstaltungstyp, kommentar, 0, evaluation);

            new Alert(Alert.AlertType.INFORMATION, "Datensatz erfolgreich gespeichert.").showAndWait();
            resetForm();

        } catch (Exception ex) {
            // Any exception from parsing, mapping or the insert ends up here. The message is shown
            // and the form keeps its input, so the entry can be saved again.
            new Alert(Alert.AlertType.ERROR, "Fehler beim Speichern: " + ex.getMessage()).showAndWait();
            ex.printStackTrace();
        }
    }

    /**
     * Strips every character that is not a digit, so pasted "1,5" becomes "15", and no sign or
     * decimal point survives.
     */
    private void applyIntegerFilter(TextField field) {
        field.textProperty().addListener((obs, old, neu) -> {
            if (!neu.matches("\\d*")) field.setText(neu.replaceAll("[^\\d]", ""));
        });
    }

    /**
     * Accepts digits with at most one point. The cleanup removes only characters other than digits
     * and points, so "1,5" becomes "15". "1.2.3" stays as typed because nothing in it gets
     * removed, and saveTraining rejects it later.
     */
    private void applyDecimalFilter(TextField field) {
        field.textProperty().addListener((obs, old, neu) -> {
            if (!neu.matches("\\d*(\\.\\d*)?"))
                field.setText(neu.replaceAll("[^\\d.]", ""));
        });
    }

    /**
     * Returns null instead of throwing for blank or unparsable text. The count listener turns null
     * into 0, while saveTraining passes null on to the insert.
     */
    private Integer parseIntSafe(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
    
    /**
     * Follows the same contract for decimals. saveTraining compares the null result with the raw
     * text to tell an empty evaluation from a bad one.
     */
    private Double parseDoubleSafe(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Using &= instead of && runs every markField call, so all failing fields are outlined at once
     * rather than only the first. Only presence is checked, so a duration or count of "0" passes.
     * Evaluation, person, reason and comment are not required.
     */
    private boolean validateFields() {
        boolean valid = true;
        valid &= markField(veranstaltungstypBox, veranstaltungstypBox.getValue() != null);
        valid &= markField(inhaltstypBox, inhaltstypBox.getValue() != null && !inhaltstypBox.getValue().isBlank());
        valid &= markField(titelField, !titelField.getText().isBlank());
        valid &= markField(dateField, dateField.getValue() != null);
        valid &= markField(dauerField, !dauerField.getText().isBlank());
        valid &= markField(modusBox, modusBox.getValue() != null);
        valid &= markField(teilnehmerAnzahlField, !teilnehmerAnzahlField.getText().isBlank());
        valid &= markField(teilnehmerTypBox, teilnehmerTypBox.getValue() != null);
        

        String timeText = startzeitSpinner.getEditor().getText();
        boolean validTime = false;
        if (timeText != null && !timeText.isBlank()) {
            try {
                LocalTime.parse(timeText, TIME_FORMAT);
                validTime = true;
            } catch (DateTimeParseException ex) {
                validTime = false;
            }
        }

        valid &= markField(startzeitSpinner.getEditor(), validTime);
        speichernButton.setDisable(!valid);
        return valid;
    }

    /**
     * Returns its input so results can be combined with &=. A valid field gets an empty style,
     * which also removes any other inline style set on that control.
     */
    private boolean markField(Control field, boolean ok) {
        if (ok) field.setStyle("");
        else field.setStyle("-fx-border-color: red; -fx-border-width: 2;");
        return ok;
    }

    /**
     * The reason box is set to "" rather than null, and its listener then enables the count field
     * again. The start time goes back to 10:00. The final validateFields call disables the save
     * button, because no event type is selected.
     */
    private void resetForm() {
        veranstaltungstypBox.setValue(null);
        inhaltstypBox.setDisable(false);
        inhaltstypBox.setValue(null);
        titelField.clear();
        dateField.setValue(null);
        startzeitSpinner.getValueFactory().setValue(LocalTime.of(10, 0));
        dauerField.clear();
        modusBox.setValue(null);
        teilnehmerAnzahlField.clear();
        teilnehmerTypBox.setValue(null);
        ausgefallenBox.setValue("");
        kommentarField.clear();
        validateFields();
    }
    
}
