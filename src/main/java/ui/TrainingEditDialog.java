/*
 * Edits one training record passed in as a column-name map. The constructor fills the combo boxes,
 * loads each field from the map, lays everything out in a grid and attaches event filters to the
 * OK and delete buttons. The OK filter validates the input, derives the content type and plan
 * status, and saves through TrainingDAO.updateTraining. It then writes the new values back into
 * the same map so the caller sees them. The delete filter removes the record by id and flags the
 * map with "_deleted". Both paths end with a Boolean.TRUE result, while Cancel yields null.
 */
package ui;

import db.TrainingDAO;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import model.DataModels;
import model.PersonMapping;

public class TrainingEditDialog extends Dialog<Boolean> {

  /**
   * Shared by parseTime, the start-time check in validateRequired and the "startzeit" value
   * written back to the map, so all three use the same "HH:mm" form.
   */
  private static final DateTimeFormatter TF = DateTimeFormatter.ofPattern("HH:mm");

  private final DatePicker dpDatum         = new DatePicker();
  /**
   * validateRequired parses this spinner's editor text, while the save reads its value factory's
   * value.
   */
  private final TimeSpinner spZeit         = new TimeSpinner(); 
  private final TextField tfDauer          = new TextField();   
  private final ComboBox<String> cbModus   = new ComboBox<>();
  private final TextField tfTeilnAnz       = new TextField();  
  private final ComboBox<String> cbTeilnTyp= new ComboBox<>(); 
  private final ComboBox<String> cbPerson = new ComboBox<>();
  private final ComboBox<String> cbAusgefallen = new ComboBox<>();
  private final TextField tfTitel          = new TextField();
  private final ComboBox<String> cbInhalt  = new ComboBox<>();
  private final ComboBox<String> cbVeranst = new ComboBox<>();
  private final TextArea taKommentar       = new TextArea();
	private final TextField tfEvaluation = new TextField(); // Eingabefeld für Bewertung

  public TrainingEditDialog(Map<String, Object> row,
                            List<String> modi,
                            List<String> teilnTypen,
                            List<String> veranstaltungstypen,
                            List<String> inhaltstypen,
                            List<String> personen) {
							
    setTitle("Datensatz bearbeiten");
    getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

    // 1) vor dem Befüllen:
    ButtonType deleteType = new ButtonType("Löschen", ButtonBar.ButtonData.LEFT);
    // Its filter below always consumes the action, so the dialog closes through this button only
    // when setResult is called after a successful delete.
    getDialogPane().getButtonTypes().add(deleteType);

		// ComboBox-Items + Optionen + Nullability sauber setzen
		cbModus.getItems().setAll(modi);
		cbTeilnTyp.getItems().setAll(teilnTypen);
		cbVeranst.getItems().setAll(veranstaltungstypen);
		cbInhalt.getItems().setAll(inhaltstypen);
		cbPerson.getItems().setAll(PersonMapping.getAllNames());
		// Person and cancellation-reason items come from PersonMapping and DataModels, not from
		// the constructor's lists.
		cbAusgefallen.getItems().setAll(DataModels.getAusgefallenGruende());

		// WICHTIG: Bei optionalen Dropdowns NICHT editierbar machen (sonst landen Freitexte im Feld)
		cbAusgefallen.setEditable(false);
		cbAusgefallen.setPromptText("— bitte auswählen —");

		// Optional: Anzeigetext für leeren Button
		cbAusgefallen.setButtonCell(new ListCell<>() {
			@Override protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				// Shows "optional" when nothing is chosen, including the empty string that nz
				// produces for a missing "ausgefallen_grund".
				setText(empty || item == null || item.isBlank() ? "optional" : item);
			}
		});


    // 2) nach dem Befüllen: nur Ziffern zulassen
    tfDauer.textProperty().addListener((obs, old, val) -> {
      // Pasting "9a0" resets the text to "90". That setText fires the listener again, which now
      // matches and stops. An empty field stays allowed and is saved as null by parseIntOrNull.
      if (!val.matches("\\d*")) tfDauer.setText(val.replaceAll("[^\\d]", ""));
    });
    tfTeilnAnz.textProperty().addListener((obs, old, val) -> {
      if (!val.matches("\\d*")) tfTeilnAnz.setText(val.replaceAll("[^\\d]", ""));
    });

    // Werte setzen
    dpDatum.setValue(parseDate(row.get("datum")));
    // parseTime falls back to 10:00 when the stored start time is missing or not in "HH:mm", so
    // the spinner always gets a value.
    spZeit.getValueFactory().setValue(parseTime(row.get("startzeit")));
    tfDauer.setText(nz(row.get("dauer_minuten")));
    // Missing entries become "" through nz. validateRequired treats blank the same as null for
    // modus, participant type, event type and content type, so such a record cannot be saved until
    // a value is picked.
    cbModus.setValue(nz(row.get("modus")));
		tfTeilnAnz.setText(nz(row.get("teilnehmende_anzahl")));
    cbTeilnTyp.setValue(nz(row.get("teilnehmende_typ")));
		// The map holds a short code, shown here as a display name and turned back with
		// PersonMapping.toKuerzel on save.
		cbPerson.setValue(PersonMapping.toName(nz(row.get("durchfuehrende_person"))));
		cbAusgefallen.setValue(nz(row.get("ausgefallen_grund")));
    tfTitel.setText(nz(row.get("titel")));
    cbInhalt.setValue(nz(row.get("inhaltstyp")));
    cbVeranst.setValue(nz(row.get("veranstaltungstyp")));
    taKommentar.setText(nz(row.get("kommentar")));
    taKommentar.setPrefRowCount(3);
    taKommentar.setWrapText(true);

		// Set before the listener is attached, so the stored rating loads unfiltered and only
		// later edits pass through the filter.
		tfEvaluation.setText(nz(row.get("evaluation")));
		tfEvaluation.textProperty().addListener((obs, old, val) -> {
			// Keeps digits and dots only; several dots such as "1.2.3" can remain, and the OK
			// handler then rejects them.
			if (!val.matches("\\d*(\\.\\d*)?")) tfEvaluation.setText(val.replaceAll("[^\\d.]", ""));
		});


    // Layout
    GridPane g = new GridPane();
    g.setHgap(10); g.setVgap(8); g.setPadding(new Insets(12));
    // r counts grid rows: each r++ moves the next label and control pair to a new row, with labels
    // in column 0 and controls in column 1.
    int r = 0;
		g.add(new Label("Datum"),0,r); g.add(dpDatum,1,r++);
		g.add(new Label("Startzeit"),0,r); g.add(spZeit,1,r++);
		g.add(new Label("Dauer (Min)"),0,r); g.add(tfDauer,1,r++);
		g.add(new Label("Modus"),0,r); g.add(cbModus,1,r++);
		g.add(new Label("Teilnehmende Anzahl"),0,r); g.add(tfTeilnAnz,1,r++);
		g.add(new Label("Teilnehmende Typ"),0,r); g.add(cbTeilnTyp,1,r++);
		g.add(new Label("Durchführende Person"),0,r); g.add(cbPerson,1,r++);
		g.add(new Label("Ausgefallen Grund"),0, r); g.add(cbAusgefallen, 1, r++);
		g.add(new Label("Titel"),0,r); g.add(tfTitel,1,r++);
		g.add(new Label("Inhaltstyp"),0,r); g.add(cbInhalt,1,r++);
		g.add(new Label("Veranstaltungstyp"),0,r); g.add(cbVeranst,1,r++);		
		g.add(new Label("Bewertung (1–6)"), 0, r);
		HBox evalBox = new HBox(10);
		evalBox.setPadding(new Insets(0));
		tfEvaluation.setPromptText("1–6");
		tfEvaluation.setEditable(true);
		tfEvaluation.setPrefWidth(80);
		Button liveEvalButton = new Button("Live-Evaluation starten");
		liveEvalButton.setStyle("-fx-font-size: 12;");
		// Live-Evaluation nur am Tag der Schulung anbieten
		LocalDate datum = parseDate(row.get("datum"));
		// Compares with today's local date when the dialog is built. A missing or unparsable date
		// makes parseDate return null, which hides the button.
		if (datum != null && datum.equals(LocalDate.now())) {
			liveEvalButton.setVisible(true);
			liveEvalButton.setManaged(true);
		} else {
			liveEvalButton.setVisible(false);
			// Unmanaged as well as invisible, so the hidden button takes no space next to the
			// rating field.
			liveEvalButton.setManaged(false);
		}

		liveEvalButton.setOnAction(e -> {
			EvaluationPopupUI popup = new EvaluationPopupUI();
			// A result of 0 or less leaves the field unchanged. An average of 4.5 is written as
			// "4.5", which the digit-and-dot filter accepts and the OK handler range-checks.
			double avg = popup.showAndWait();
			if (avg > 0) {
				tfEvaluation.setText(String.valueOf(avg));
			}
		});

		evalBox.getChildren().addAll(tfEvaluation, liveEvalButton);
		g.add(evalBox, 1, r++);
		g.add(new Label("Kommentar"),0,r); g.add(taKommentar,1,r++);
		getDialogPane().setContent(g);

		// 🔒 Feldspezifische Prüfung: Bewertung darf nur die durchführende Person oder ein Admin bearbeiten
		String login = System.getProperty("user.name");
		String loginKuerzel = PersonMapping.normalizeLogin(login);
		String personKuerzel = PersonMapping.normalizeLogin(nz(row.get("durchfuehrende_person")));
		// Ownership means the normalized OS login equals the normalized stored person code,
		// ignoring case; a null login code never matches.
		boolean isOwn = loginKuerzel != null && loginKuerzel.equalsIgnoreCase(personKuerzel);

		// Without a matching login or admin rights, the rating box (field and live button) and its
		// label are removed from the grid, but the OK handler still saves the field's text, which
		// was filled from the row.
		if (!isOwn && !PersonMapping.isAdmin(login)) {
			// Hier: statt ganzer Dialog -> nur Bewertung ausblenden
			g.getChildren().removeIf(node -> 
				GridPane.getColumnIndex(node) != null &&
				GridPane.getColumnIndex(node) == 1 &&
				node == evalBox
			);
			// The label is matched by its text, since the first removeIf already took out evalBox
			// by identity.
			g.getChildren().removeIf(node -> 
				node instanceof Label && ((Label) node).getText().contains("Bewertung")
			);
		}


    // Löschen (ohne OK auslösen)
    Button deleteBtn = (Button) getDialogPane().lookupButton(deleteType);
    deleteBtn.addEventFilter(ActionEvent.ACTION, ev -> {
      // Runs outside the try, so a missing or non-numeric "id" throws here before any confirmation
      // is shown.
      int id = Integer.parseInt(String.valueOf(row.get("id")));
      Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
              "Datensatz wirklich löschen?\n(ID: " + id + ")",
              ButtonType.YES, ButtonType.NO);
      confirm.setHeaderText("Löschbestätigung");
      confirm.showAndWait().ifPresent(bt -> {
        if (bt == ButtonType.YES) {
          try {
            new TrainingDAO().deleteTraining(id);
            // The flag and the TRUE result are set only after deleteTraining returns. On an
            // exception the error alert shows and the dialog stays open.
            row.put("_deleted", Boolean.TRUE);   // Zeile als gelöscht markieren
            setResult(Boolean.TRUE);        // Dialog mit „Erfolg“ schließen
          } catch (Exception ex) {
            new Alert(Alert.AlertType.ERROR, "Fehler beim Löschen: " + ex.getMessage()).showAndWait();
          }
        }
      });
      // Consumed on Yes, No and failure alike, so the dialog's own button handling never runs for
      // delete.
      ev.consume(); // kein OK auslösen
    });

    // Validation -> OK
		Button okBtn = (Button) getDialogPane().lookupButton(ButtonType.OK);
		// As a filter this runs before the dialog would close on OK. Every failed check, and any
		// exception while saving, consumes the event to keep the dialog open.
		okBtn.addEventFilter(ActionEvent.ACTION, ev -> {
			if (!validateRequired()) {
				new Alert(Alert.AlertType.WARNING,
						"Pflichtfelder fehlen oder ungültig.").showAndWait();
				ev.consume(); // Dialog bleibt offen
				return;
			}
			Double evaluation = parseDoubleOrNull(tfEvaluation.getText());
			// An empty rating becomes null and is saved as no rating; unparsable text such as
			// "1.2.3" or a value outside 1.0 to 6.0 is rejected.
			if (evaluation == null ? !tfEvaluation.getText().isBlank() : (evaluation < 1.0 || evaluation > 6.0)) {
				new Alert(Alert.AlertType.WARNING, "Bewertung muss zwischen 1.0 und 6.0 liegen.").showAndWait();
				ev.consume();
				return;
			}

			try {
				int id = Integer.parseInt(String.valueOf(row.get("id")));
				String veranst = cbVeranst.getValue();
				String inhalt  = cbInhalt.getValue();
				// For "fuehrung" the content type is always stored as "bibliotheksnutzung",
				// whatever is selected, and the row map below gets the stored value.
				if ("fuehrung".equals(veranst)) inhalt = "bibliotheksnutzung";

				// alten Plan-Status lesen (nur zum Fallback-Vergleich)
				int plannedOld = 0;
				Object pv = row.get("geplant");
				// geplant may arrive as a Number or as text; anything that cannot be parsed leaves
				// plannedOld at 0.
				if (pv instanceof Number n) plannedOld = n.intValue();
				else if (pv != null) { try { plannedOld = Integer.parseInt(String.valueOf(pv)); } catch (Exception ignore) {} }

				// neuen Plan-Status ableiten: Ist-Eintrag? -> erledigt
				String tnText = tfTeilnAnz.getText();
				boolean anyTnEntered = tnText != null && !tnText.trim().isEmpty();
				Integer tn = parseIntOrNull(tnText);

				// With the participant field empty and geplant 1, plannedNew stays 1. Entering
				// "12" participants sets it to 0.
				int plannedNew =
					(!anyTnEntered)
					? plannedOld               // Geplanter Bearbeitungsfall (alle leer) -> Status unverändert
					: 0;	
					
				// Anzeigename der Person in Kürzel umwandeln
				String personKuerzelNew = PersonMapping.toKuerzel(cbPerson.getValue());
					
				// parseIntOrNull runs inside the try, so a duration or participant count beyond
				// int range throws here. That reaches the catch below, which shows the error and
				// keeps the dialog open.
				new TrainingDAO().updateTraining(
					id,
					dpDatum.getValue(),
					spZeit.getValueFactory().getValue(),
					parseIntOrNull(tfDauer.getText()),
					cbModus.getValue(),
					tn,
					cbTeilnTyp.getValue(),
					personKuerzelNew,
					cbAusgefallen.getValue(),
					tfTitel.getText(),
					inhalt,
					veranst,
					taKommentar.getText(),
					plannedNew,
					evaluation
				);

        // Zeilen-Map mit den neuen Werten aktualisieren
				row.put("datum",          dpDatum.getValue() != null ? dpDatum.getValue().toString() : null);
				// Written back as ISO date and "HH:mm" strings, the forms parseDate and parseTime
				// read, so reopening the dialog on this map restores them.
				row.put("startzeit",      spZeit.getValueFactory().getValue() != null
																	? spZeit.getValueFactory().getValue().format(TF) : null);
        // Numbers and the rating go back as raw field text. An empty field therefore becomes "" in
        // the map, while the database received null.
        row.put("dauer_minuten",  tfDauer.getText());
        row.put("modus",          cbModus.getValue());
				row.put("teilnehmende_anzahl",    tfTeilnAnz.getText());
        row.put("teilnehmende_typ",       cbTeilnTyp.getValue());
				row.put("durchfuehrende_person", PersonMapping.toKuerzel(cbPerson.getValue()));
				row.put("ausgefallen_grund",   cbAusgefallen.getValue());
        row.put("titel",          tfTitel.getText());
        row.put("inhaltstyp",     inhalt);
        // Takes the combo value, whereas inhaltstyp above takes the possibly overridden inhalt.
        row.put("veranstaltungstyp", cbVeranst.getValue());
        row.put("kommentar",      taKommentar.getText());
        row.put("geplant",        plannedNew);
				row.put("evaluation",     tfEvaluation.getText());

				setResult(Boolean.TRUE);
      } catch (Exception ex) {
        new Alert(Alert.AlertType.ERROR, "Fehler beim Speichern: " + ex.getMessage()).showAndWait();
        ev.consume();
      }
    });

    // Only OK maps to TRUE; Cancel or closing the window gives null. The delete path sets its
    // result directly instead.
    setResultConverter(btn -> (btn == ButtonType.OK) ? Boolean.TRUE : null);
  }

	/**
	 * Requires a date, the four combo values and spinner editor text that parses as "HH:mm".
	 * Duration, participants, person, reason, title and comment may all be empty.
	 */
	private boolean validateRequired() {
		if (dpDatum.getValue() == null) return false;
		if (cbModus.getValue() == null || cbModus.getValue().isBlank()) return false;
		if (cbTeilnTyp.getValue() == null || cbTeilnTyp.getValue().isBlank()) return false;
		if (cbVeranst.getValue() == null || cbVeranst.getValue().isBlank()) return false;
		if (cbInhalt.getValue() == null || cbInhalt.getValue().isBlank()) return false;

		// Zeit prüfen: Versuch zu parsen – bei ungültiger Eingabe Dialog offen halten
		try { LocalTime.parse(spZeit.getEditor().getText(), TF); }
		catch (Exception ex) { return false; }

		return true;
	}

  /**
   * Turns null into "" and anything else into its String.valueOf text.
   */
  private static String nz(Object o){ return o==null? "" : String.valueOf(o); }
  private static LocalDate parseDate(Object o){
    // String.valueOf(null) gives "null", which fails to parse, so a missing date returns null just
    // like malformed text.
    try { return LocalDate.parse(String.valueOf(o)); } catch(Exception e){ return null; }
  }
  private static LocalTime parseTime(Object o){
    try { return LocalTime.parse(String.valueOf(o), TF); } catch(Exception e){ return LocalTime.of(10, 0); }
  }
  private static Integer parseIntOrNull(String s){
    // Blank input gives null. Text beyond int range throws NumberFormatException, which the OK
    // handler catches.
    return (s==null || s.isBlank())? null : Integer.parseInt(s);
  }
	private static Double parseDoubleOrNull(String s){
		if (s == null || s.isBlank()) return null;
		// Returns null instead of throwing; the OK handler tells bad text from an empty field.
		try { return Double.parseDouble(s); } catch (Exception e) { return null; }
	}

}
