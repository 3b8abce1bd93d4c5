/*
 * Builds a JavaFX pane that lists trainings in one tab per year, with a row of filter controls
 * above the tabs. Every filter change or button press runs loadData. It queries TrainingDAO with
 * the current filter values, can narrow the result to the logged-in user's own entries, groups
 * rows by the year prefix of their date, and builds a summary label and a table for each year.
 * Tables style their rows through updateRowStyle, open TrainingEditDialog on double-click once
 * canEdit allows it, and can be copied as tab-separated text. Person values are shown as names via
 * PersonMapping but are queried and compared as normalized short forms.
 */
package ui;

import db.TrainingDAO;
import db.TrainingTypeDAO;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import model.DataModels;
import model.PersonMapping;

import util.Config;

/**
 * The filter controls are fields so that loadData and resetFilters can read and reset them;
 * yearTabs is emptied and rebuilt on every load.
 */
public class TrainingOverviewUI extends BorderPane {
    private final TabPane yearTabs = new TabPane();
    private final TextField titelFilter = new TextField();
    private final ComboBox<String> typFilter = new ComboBox<>();
    private final ComboBox<String> durchfuehrendeFilter = new ComboBox<>();
    private final ComboBox<String> inhaltstypFilter = new ComboBox<>();
    private final ComboBox<String> modusFilter = new ComboBox<>();
    private final ComboBox<String> teilnehmendeTypFilter = new ComboBox<>();
    private final CheckBox ausgefallenCheck = new CheckBox("Nur ausgefallene");
    private final CheckBox ownOnlyCheck = new CheckBox("Nur eigene anzeigen");
    private final Button filterButton = new Button("Filtern");
    private final Button resetButton = new Button("Zurücksetzen");

    /**
     * Lays out every filter in a single grid row, advancing col after each control, then wires the
     * handlers and runs the first load.
     */
    public TrainingOverviewUI() {
        setPadding(new Insets(15));

        Label heading = new Label("Schulungs- und Führungsübersicht");
        heading.setStyle("-fx-font-size: 18; -fx-font-weight: bold;");

        GridPane filterGrid = new GridPane();
        filterGrid.setHgap(10);
        filterGrid.setVgap(5);
        filterGrid.setPadding(new Insets(10, 0, 10, 0));

        int col = 0;
        filterGrid.add(new Label("Titel:"), col++, 0);
        filterGrid.add(titelFilter, col++, 0);

        filterGrid.add(new Label("Typ:"), col++, 0);
        // The empty first item is the "all" choice; its value reaches getTrainingsWithFilters as
        // an empty string.
        typFilter.getItems().addAll(Stream.concat(
                        Stream.of(""),
                        DataModels.getVeranstaltungstypen().stream())
                .toList());
        filterGrid.add(typFilter, col++, 0);

        filterGrid.add(new Label("Thema:"), col++, 0);
        inhaltstypFilter.setPromptText("alle");
        fillInhaltstypFilter();
        filterGrid.add(inhaltstypFilter, col++, 0);

        filterGrid.add(new Label("Modus:"), col++, 0);
        modusFilter.getItems().addAll(DataModels.getModi());
        filterGrid.add(modusFilter, col++, 0);

        filterGrid.add(new Label("Teilnehmende:"), col++, 0);
        teilnehmendeTypFilter.getItems().addAll(DataModels.getTeilnehmendeTypen());
        filterGrid.add(teilnehmendeTypFilter, col++, 0);

        // === Durchführende Person mit Name statt Kürzel ===
        filterGrid.add(new Label("Durchführende:"), col++, 0);

        // 1. Holen: Kürzel aus Datenbank
        List<String> personenRaw = new TrainingDAO().getAllDurchfuehrendePersonen();

        // 2. In Namen umwandeln
        List<String> personenMapped = new ArrayList<>();
        personenMapped.add(""); // Option für "alle"
        // Stored short forms are turned into display names and deduplicated, since several short
        // forms may map to one name; null or blank entries are skipped.
        for (String p : personenRaw) {
            if (p != null && !p.isBlank()) {
                String display = PersonMapping.toName(p);
                if (!personenMapped.contains(display)) personenMapped.add(display);
            }
        }
        // Sorting after the loop still keeps the empty "all" entry first, because the empty string
        // orders before any other string.
        Collections.sort(personenMapped);

        // 3. ComboBox befüllen
        durchfuehrendeFilter.getItems().setAll(personenMapped);

        // 4. Hinzufügen zum Layout
        filterGrid.add(durchfuehrendeFilter, col++, 0);

        filterGrid.add(ausgefallenCheck, col++, 0);
        filterGrid.add(ownOnlyCheck, col++, 0);

        HBox buttonBox = new HBox(10, filterButton, resetButton);
        filterGrid.add(buttonBox, col, 0);

        // === Füge Überschrift + Filter zusammen ins Top-Bereich ===
        VBox topBox = new VBox(10, heading, filterGrid);
        topBox.setPadding(new Insets(10, 0, 10, 0));
        setTop(topBox);

        yearTabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        setCenter(yearTabs);

        filterButton.setOnAction(e -> loadData());
        resetButton.setOnAction(e -> resetFilters());

        // Live-Filter
        titelFilter.setOnAction(e -> filterButton.fire());
        // Combo boxes fire their action when their value changes, so each selection reloads at
        // once; the title field fires only on Enter, and the check boxes only on a user click.
        typFilter.setOnAction(e -> filterButton.fire());
        inhaltstypFilter.setOnAction(e -> filterButton.fire());
        modusFilter.setOnAction(e -> filterButton.fire());
        teilnehmendeTypFilter.setOnAction(e -> filterButton.fire());
        durchfuehrendeFilter.setOnAction(e -> filterButton.fire());
        ausgefallenCheck.setOnAction(e -> filterButton.fire());
        ownOnlyCheck.setOnAction(e -> filterButton.fire());

        // No tab is selected yet at this point, so loadData falls back to selecting the first year
        // tab.
        loadData();
    }

    /**
     * Topic choices come from the training type table at Config.getDbPath(), preceded by an empty
     * "all" entry; this runs only from the constructor, so the list is filled once.
     */
    private void fillInhaltstypFilter() {
        TrainingTypeDAO dao = new TrainingTypeDAO(Config.getDbPath());
        List<String> types = dao.getAllTrainingTypes();
        inhaltstypFilter.getItems().add(""); // "alle"
        inhaltstypFilter.getItems().addAll(types);
    }

    /**
     * Rebuilds all year tabs from a fresh query. The selected tab's year is read before clearing,
     * because clearing drops the selection; tab titles have the form "year (participants /
     * dates)", so the text before the first space is the year.
     */
    private void loadData() {
        // Vorher ausgewählten Jahres-Tab merken
        String selectedYear = null;
        Tab sel = yearTabs.getSelectionModel().getSelectedItem();
        if (sel != null && sel.getText() != null) {
            String t = sel.getText();
            int sp = t.indexOf(' ');
            // For a title "YYYY (120 / 8)", sp is 4 and the year is the first four characters; the
            // "Keine Daten" tab yields "Keine", which later matches no year tab.
            selectedYear = (sp > 0) ? t.substring(0, sp) : t;
        }
        yearTabs.getTabs().clear();

        TrainingDAO dao = new TrainingDAO();

        String selectedDurchfuehrende = durchfuehrendeFilter.getValue();
        // The combo shows names, but the query needs the stored short form, so the name is mapped
        // back; a null or empty choice is passed on unchanged.
        if (selectedDurchfuehrende != null && !selectedDurchfuehrende.isBlank()) {
            selectedDurchfuehrende = PersonMapping.toKuerzel(selectedDurchfuehrende);
        }
        List<Map<String, Object>> trainings = dao.getTrainingsWithFilters(
                titelFilter.getText(),
                typFilter.getValue(),
                inhaltstypFilter.getValue(),
                modusFilter.getValue(),
                teilnehmendeTypFilter.getValue(),
                selectedDurchfuehrende,
                ausgefallenCheck.isSelected()
        );
        // This filter runs in memory after the database query and compares the stored value
        // with the OS login, both through normalizeLogin; canEdit uses the same comparison.
        if (ownOnlyCheck.isSelected()) {
            String login = PersonMapping.normalizeLogin(System.getProperty("user.name"));
            trainings = trainings.stream().filter(row -> {
                Object v = row.get("durchfuehrende_person");
                // Rows with no stored person are dropped here.
                return v != null && login.equalsIgnoreCase(PersonMapping.normalizeLogin(String.valueOf(v)));
            }).collect(Collectors.toList());
        }

        // The empty check runs after the own-only filter, so a result narrowed to nothing also
        // shows the single "Keine Daten" tab.
        if (trainings.isEmpty()) {
            yearTabs.getTabs().add(new Tab("Keine Daten", new Label("Keine passenden Datensätze gefunden.")));
            return;
        }

        // Gruppierung nach Jahr
        Map<String, List<Map<String, Object>>> byYear = trainings.stream()
                .filter(row -> row.get("datum") != null)
                .collect(Collectors.groupingBy(row -> row.get("datum").toString().substring(0, 4)));

        // Sortiere Jahre absteigend
        List<String> years = new ArrayList<>(byYear.keySet());
        // Rows without a date were dropped before grouping, so if no row has a date, no tab is
        // added. The group key is the first four characters of the date text and must be numeric,
        // or parseInt throws. The comparison is numeric and reversed, so the newest year comes
        // first.
        years.sort(Comparator.comparingInt((String y) -> Integer.parseInt(y)).reversed());

        for (String year : years) {
            // These are all rows of the year, including cancelled ones; the table shows all of
            // them.
            List<Map<String, Object>> rows = byYear.get(year);


            // === Zusammenfassung berechnen ===
            // === Statistische Auswertung (nur für aktive, nicht ausgefallene Schulungen) ===
            List<Map<String, Object>> aktive = rows.stream()
                    .filter(r -> {
                        // A row counts as active when its cancellation reason is null or blank;
                        // every summary figure and the tab title use only these active rows.
                        Object g = r.get("ausgefallen_grund");
                        return g == null || String.valueOf(g).isBlank();
                    })
                    .toList();

            int totalTeilnehmer = aktive.stream()
                    .mapToInt(r -> {
                        Object val = r.get("teilnehmende_anzahl");
                        try {
                            // Null or non-numeric counts add 0, because String.valueOf(null)
                            // yields "null", which parseInt rejects.
                            return Integer.parseInt(String.valueOf(val));
                        } catch (Exception e) {
                            return 0;
                        }
                    }).sum();

            int aktiveTermine = aktive.size();
            int aktiveDauerMinuten = aktive.stream().mapToInt(r -> {
                Object v = r.get("dauer_minuten");
                try {
                    return Integer.parseInt(String.valueOf(v));
                } catch (Exception e) {
                    return 0;
                }
            }).sum();
            // Rounds to one decimal place: 95 minutes give 1.583 hours, times 10 is 15.83, rounded
            // to 16, divided by 10 gives 1.6.
            double aktiveDauerStunden = Math.round((aktiveDauerMinuten / 60.0) * 10.0) / 10.0;

            // Matching ignores case, and a null value becomes "null", which matches nothing. A row
            // with any other modus counts as neither online nor presence, and a self-study row is
            // counted again under its modus.
            long countOnline = aktive.stream().filter(r -> "online".equalsIgnoreCase(String.valueOf(r.get("modus")))).count();
            long countPraesenz = aktive.stream().filter(r -> "praesenz".equalsIgnoreCase(String.valueOf(r.get("modus")))).count();
            long countSelbstlern = aktive.stream().filter(r -> "selbstlerneinheit".equalsIgnoreCase(String.valueOf(r.get("veranstaltungstyp")))).count();

            // For self-study units the participant field is reported as accesses and summed on its
            // own; these rows are also already included in totalTeilnehmer.
            int sumZugriffeSelbstlern = aktive.stream()
                    .filter(r -> "selbstlerneinheit".equalsIgnoreCase(String.valueOf(r.get("veranstaltungstyp"))))
                    .mapToInt(r -> {
                        Object val = r.get("teilnehmende_anzahl");
                        try {
                            return Integer.parseInt(String.valueOf(val));
                        } catch (Exception e) {
                            return 0;
                        }
                    }).sum();

            TableView<Map<String, Object>> table = createTable(rows);
            // --- Kopieren-Button -------------------
            Button exportButton = new Button("In Zwischenablage (Excel)");
            // Each tab's button captures its own table, so copying takes only that year's rows.
            exportButton.setOnAction(e -> copyTableToClipboard(table));

            Label stats = new Label(String.format(
                    "DBS-Werte für aktuelle Auswahl [BITTE AKTUELLE FILTER BEACHTEN!]:  Teilnehmende: %d   |   Termine: %d   |   Dauer (Std): %.1f   |   Präsenz: %d   |   Online: %d   |   Selbstlern: %d   |   Zugriffe (Selbstlern): %d",
                    totalTeilnehmer, aktiveTermine, aktiveDauerStunden,
                    countPraesenz, countOnline, countSelbstlern, sumZugriffeSelbstlern
            ));

            stats.setStyle("-fx-font-size: 12; -fx-text-fill: #444;");

            ScrollPane scroll = new ScrollPane(table);
            scroll.setFitToWidth(true);
            scroll.setFitToHeight(true);
            VBox content = new VBox(10, exportButton, stats, scroll);
            VBox.setVgrow(scroll, Priority.ALWAYS);
            content.setPadding(new Insets(10));
            // The title starts with the year and a space, which both the year extraction at the
            // top and the reselection below rely on; for example, 120 participants in 8 active
            // dates give "YYYY (120 / 8)".
            String tabTitle = String.format("%s (%d / %d)", year, totalTeilnehmer, aktiveTermine);
            Tab yearTab = new Tab(tabTitle, content);
            yearTabs.getTabs().add(yearTab);
        }

        // Versuche, denselben Jahres-Tab wieder auszuwählen
        if (selectedYear != null) {
            for (Tab t : yearTabs.getTabs()) {
                // The trailing space in the prefix ensures only a tab for exactly that year
                // matches.
                if (t.getText() != null && t.getText().startsWith(selectedYear + " ")) {
                    yearTabs.getSelectionModel().select(t);
                    return;
                }
            }
            // When the remembered year no longer has a tab, the method returns without an explicit
            // selection.
            return;
        }
        // Fallback: erster Tab
        if (!yearTabs.getTabs().isEmpty()) {
            // Reached only when nothing was selected before the reload, as on the first call.
            yearTabs.getSelectionModel().select(0);
        }
    }

    /**
     * Each combo whose value actually changes also fires its action and so triggers a load. The
     * final call covers the text field and check boxes, whose programmatic changes fire no
     * handler.
     */
    private void resetFilters() {
        titelFilter.clear();
        typFilter.setValue("");
        inhaltstypFilter.setValue("");
        modusFilter.setValue("");
        teilnehmendeTypFilter.setValue("");
        durchfuehrendeFilter.setValue("");
        ausgefallenCheck.setSelected(false);
        ownOnlyCheck.setSelected(false);
        loadData();
    }

    /**
     * Creates one column per entry of the header-to-field mapping, in its iteration order. Each
     * column reads its field from the row map and converts it to a string. The constrained resize
     * policy and the width listener below keep all columns within the visible width.
     */
    private TableView<Map<String, Object>> createTable(List<Map<String, Object>> data) {
        TableView<Map<String, Object>> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_SUBSEQUENT_COLUMNS);
        // Header-Text -> DB-Feldname
        Map<String, String> headerToKey = DataModels.getCsvToSqliteMapping();

        // Spaltendefinitionen erzeugen
        for (var e : headerToKey.entrySet()) {
            String header = e.getKey();
            String col = e.getValue();

            TableColumn<Map<String, Object>, String> column = new TableColumn<>(header);
            // A row or field that is null shows as an empty cell.
            column.setCellValueFactory(cd -> {
                Map<String, Object> r = cd.getValue();
                Object o = (r != null) ? r.get(col) : null;
                String value = "";
                if (o != null) {
                    if ("durchfuehrende_person".equals(col)) {
                        // Kürzel -> Name
                        String mapped = PersonMapping.toName(o.toString());
                        // Falls back to the stored value when the mapping returns null or blank.
                        value = (mapped != null && !mapped.isBlank()) ? mapped : o.toString();
                    } else if ("evaluation".equals(col)) {
                        // Evaluations-Daten nur für berechtigte Nutzer anzeigen
                        String login = System.getProperty("user.name");
                        String loginKuerzel = PersonMapping.normalizeLogin(login);
                        Object personObj = r.get("durchfuehrende_person");
                        String personKuerzel = (personObj != null)
                                ? PersonMapping.normalizeLogin(personObj.toString())
                                : null;

                        // Eigene Schulung oder Admin → anzeigen, sonst leer
                        boolean isOwn = personKuerzel != null
                                && loginKuerzel.equalsIgnoreCase(personKuerzel);

                        // Admin status is checked on the raw login, while ownership compares
                        // normalized forms on both sides; canViewEvaluation applies the same rule
                        // to the clipboard export.
                        if (isOwn || PersonMapping.isAdmin(login)) {
                            value = o.toString(); // Anzeigen
                        } else {
                            value = ""; // Leere Zelle bei fremden Schulungen
                        }
                    } else {
                        value = o.toString();
                    }
                }
                return new ReadOnlyStringWrapper(value);
            });

            // --- Eigene Zellen für die ID-Spalte
            if (col.equals("id")) {
                // Text and style are cleared on empty cells because cells are reused for other
                // rows while scrolling.
                column.setCellFactory(c -> new TableCell<>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setText(null);
                            setStyle("");
                        } else {
                            setText(item);
                        }
                    }
                });
            }

            // Spaltenbreite proportional konfigurieren
            double weight = switch (col) {
                // Relative width weights; any field without a case gets 1.0.
                case "id" -> 0.5;
                case "datum" -> 0.8;
                case "startzeit" -> 0.6;
                case "titel" -> 2.0;
                case "dauer_minuten" -> 0.6;
                case "inhaltstyp" -> 1.0;
                case "modus" -> 0.7;
                case "teilnehmende_typ" -> 1.0;
                case "teilnehmende_anzahl" -> 0.7;
                case "veranstaltungstyp" -> 0.8;
                case "durchfuehrende_person" -> 1.0;
                case "ausgefallen_grund" -> 0.8;
                case "kommentar" -> 2.0;
                default -> 1.0;
            };

            // The weight is stored as user data so the width listener can read it back; every
            // column gets one, which keeps the Double cast there from failing.
            column.setUserData(weight);
            table.getColumns().add(column);
        }

        // Listener: adaptive Spaltenbreite (Soft-Autofill ohne horizontale Scrollbar)
        table.widthProperty().addListener((obs, oldW, newW) -> {
            // Each column gets its weight divided by the total weight, times the available width.
            // With 20 pixels reserved, a width of 1020 leaves 1000; if the weights sum to 10.0, a
            // title column of weight 2.0 is set to 200.
            double totalWeight = table.getColumns().stream()
                    .mapToDouble(c -> (Double) c.getUserData())
                    .sum();

            // Reservierter Platz für Scrollbar
            double available = newW.doubleValue() - 20.0;

            for (TableColumn<Map<String, Object>, ?> c : table.getColumns()) {
                double w = ((Double) c.getUserData() / totalWeight) * available;
                c.setPrefWidth(w);
            }
        });

// Daten in die Tabelle laden und Zeilenstile nach aktuellem Datum aktualisieren
        ObservableList<Map<String, Object>> observableData = FXCollections.observableArrayList(data);
        // observableArrayList copies the given rows into a new list, so removing or replacing
        // entries affects only this table's list.
        table.setItems(observableData);
        // Rows are reused for different items, so the style is recomputed whenever a row's item or
        // selection changes rather than once at creation.
        table.setRowFactory(tv -> {
            TableRow<Map<String, Object>> r = new TableRow<>();

            // === Doppelklick: Bearbeiten ===
            r.setOnMouseClicked(ev -> {
                // The empty check stops double-clicks below the last data row from opening a
                // dialog.
                if (ev.getClickCount() == 2 && !r.isEmpty()) {
                    Map<String, Object> row = r.getItem();
                    // Permission is checked before the dialog opens; canEdit compares the
                    // normalized login with the normalized stored person value.
                    if (!canEdit(row)) {
                        new Alert(Alert.AlertType.INFORMATION, "Keine Berechtigung zum Bearbeiten.").showAndWait();
                        return;
                    }
                    List<String> modi = DataModels.getModi();
                    List<String> teilnTypen = DataModels.getTeilnehmendeTypen();
                    List<String> veranstaltungstypen = DataModels.getVeranstaltungstypen();
                    // Choice lists are queried fresh on every double-click; the person list is
                    // passed as stored short forms, unlike the name list of the filter combo.
                    List<String> inhaltstypen = new TrainingTypeDAO(Config.getDbPath()).getAllTrainingTypes();
                    List<String> personen = new TrainingDAO().getAllDurchfuehrendePersonen();

                    TrainingEditDialog dlg = new TrainingEditDialog(
                            row, modi, teilnTypen, veranstaltungstypen, inhaltstypen, personen
                    );
                    Optional<Boolean> ok = dlg.showAndWait();
                    // Only a present true result changes the table; any other way of closing the
                    // dialog leaves it as is.
                    if (ok.isPresent() && ok.get()) {
                        // A row the dialog marked "_deleted" is dropped; otherwise it is replaced with a
                        // fresh copy so the list fires a change and the row gets restyled; indexOf
                        // finds the row by map equality.
                        int idx = table.getItems().indexOf(row);
                        if (idx >= 0 && row.containsKey("_deleted")) {
                            table.getItems().remove(idx);
                        } else if (idx >= 0) {
                            Map<String, Object> updated = new LinkedHashMap<>(row);
                            table.getItems().set(idx, updated);
                        }
                        // refresh makes the visible cells recompute their values and row styles.
                        table.refresh();
                    }
                }
            });

// === Listener reagieren auf Item und Selektion ===
            r.itemProperty().addListener((obs, oldItem, newItem) -> updateRowStyle(r, newItem));
            // A selection change also restyles the row, because the selected style replaces the
            // date-based background.
            r.selectedProperty().addListener((obs, oldSel, newSel) -> updateRowStyle(r, r.getItem()));

            return r;
        });

        table.refresh();
        return table;
    }

    /**
     * Colours rows that are not cancelled and have no participants (null, blank or "0"): a future
     * date gets light orange and a past date light red. A row dated today, or with a date that
     * cannot be parsed, gets no colour. A selected row always uses the focus colour instead. For
     * example, participants "0", a blank reason and a date one week ahead give the orange style.
     */
    private void updateRowStyle(TableRow<Map<String, Object>> r, Map<String, Object> newItem) {
        if (newItem == null) {
            r.setStyle("");
            return;
        }

        // === Zeilen ohne Teilnehmende und nicht ausgefallen nach Datum einfärben ===
        Object dateObj = newItem.get("datum");
        Object teiln = newItem.get("teilnehmende_anzahl");
        Object ausgefallen = newItem.get("ausgefallen_grund");

        boolean noParticipants = teiln == null || teiln.toString().isBlank() || teiln.toString().equals("0");
        boolean notCancelled = ausgefallen == null || ausgefallen.toString().isBlank();

        String baseStyle = "";
        if (noParticipants && notCancelled && dateObj != null) {
            try {
                // Expects the ISO form yyyy-MM-dd; any other text throws, the exception is
                // ignored, and the base style stays empty.
                LocalDate date = LocalDate.parse(dateObj.toString());
                LocalDate today = LocalDate.now();
                if (date.isAfter(today)) {
                    baseStyle = "-fx-background-color: #FFE5CC; -fx-font-weight: bold;";
                } else if (date.isBefore(today)) {
                    baseStyle = "-fx-background-color: #FFCCCC; -fx-font-weight: bold;";
                }
            } catch (Exception ignored) {}
        }

        // === Ausgewählte Zeile hervorheben ===
        if (r.isSelected()) {
            r.setStyle("-fx-background-color: -fx-focus-color; -fx-text-fill: white; -fx-font-weight: bold;");
        } else {
            r.setStyle(baseStyle);
        }
    }

    /**
     * Admins may edit every row; other users may edit only rows whose normalized stored person
     * equals their normalized login, ignoring case. A row with no person can be edited only by
     * admins.
     */
    private boolean canEdit(Map<String, Object> row) {
        String login = System.getProperty("user.name");
        if (PersonMapping.isAdmin(login)) return true;
        Object p = row.get("durchfuehrende_person");
        return p != null && PersonMapping.normalizeLogin(login).equalsIgnoreCase(PersonMapping.normalizeLogin(String.valueOf(p)));
    }

    // Evaluations-Daten nur bei eigener Schulung oder für Admins sichtbar
    private boolean canViewEvaluation(Map<String, Object> row) {
        String login = System.getProperty("user.name");
        if (PersonMapping.isAdmin(login)) return true;
        Object personObj = row.get("durchfuehrende_person");
        return personObj != null
                && PersonMapping.normalizeLogin(login)
                        .equalsIgnoreCase(PersonMapping.normalizeLogin(personObj.toString()));
    }

    /**
     * Public entry point that reruns loadData with the current filter values and keeps the
     * selected year where it still exists.
     */
    public void reloadAllData() {
        // Diese Methode lädt alle Daten neu und aktualisiert die Oberfläche
        loadData();
    }

    // Hilfsmethode für Boolean-ähnliche Flags in der DB (geplant: 0/1)
    private boolean isPlanned(Map<String, Object> row) {
        Object v = row.get("geplant");
        if (v == null) return false;
        try {
            if (v instanceof Number n) return n.intValue() == 1;
            return Integer.parseInt(String.valueOf(v)) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds tab-separated text with one header line and one line per row, which spreadsheet
     * programs split into cells on paste. Headers are mapped back to field names through the same
     * mapping createTable uses.
     */
    private void copyTableToClipboard(TableView<Map<String, Object>> table) {
        if (table.getItems().isEmpty()) {
            new Alert(Alert.AlertType.INFORMATION, "Keine Daten zum Kopieren vorhanden.").showAndWait();
            return;
        }

        // Spaltenüberschriften
        StringBuilder sb = new StringBuilder();
        Map<String, String> headerToKey = DataModels.getCsvToSqliteMapping();
        // Header order follows the table's current column list, so columns the user has dragged
        // are exported in their new order.
        List<String> headers = table.getColumns().stream()
                .map(TableColumnBase::getText)
                .toList();
        sb.append(String.join("\t", headers)).append("\n");

        // Zeilen
        for (Map<String, Object> row : table.getItems()) {
            List<String> cells = new ArrayList<>();
            for (String header : headers) {
                String key = headerToKey.get(header);
                // Raw stored values are written, so the person column carries the stored value
                // instead of the displayed name.
                Object v = (key != null) ? row.get(key) : null;
                // Evaluation values are blanked for rows the user may not view, matching what the
                // table shows.
                if ("evaluation".equals(key) && !canViewEvaluation(row)) {
                    v = null;
                }
                cells.add(v != null ? v.toString() : "");
            }
            sb.append(String.join("\t", cells)).append("\n");
        }

        // In Zwischenablage schreiben
        ClipboardContent content = new ClipboardContent();
        content.putString(sb.toString());
        Clipboard.getSystemClipboard().setContent(content);

        new Alert(Alert.AlertType.INFORMATION, "Tabelleninhalt in Zwischenablage kopiert.").showAndWait();
    }



}
