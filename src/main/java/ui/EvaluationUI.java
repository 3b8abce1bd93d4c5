/*
 * Builds a panel that shows training evaluations grouped by content type, with one tab per person
 * who ran the trainings. On each load, all trainings are read through TrainingDAO and grouped by
 * the person column. Admins get a tab for every person. Other users get one tab holding every
 * group whose key normalizes to their own login. Each tab lists every content type with its
 * average score, and a small line chart appears once a type has at least two valid scores. Scores
 * count only if they parse as a number from 1 to 6.
 */
package ui;

import db.TrainingDAO;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

import model.PersonMapping;

/**
 * Tab set that loadEvaluations rebuilds on each load; it sits below the header inside the scrolled
 * content box.
 */
public class EvaluationUI extends BorderPane {

    private final TabPane tabs = new TabPane();
    private final Button btnRefresh = new Button("Aktualisieren");

    public EvaluationUI() {
        VBox content = new VBox(10);
        content.setPadding(new Insets(15));

        Label heading = new Label("Meine Evaluationen nach Schulungstyp");
        heading.setStyle("-fx-font-size: 18; -fx-font-weight: bold;");

        // Takes the tab pane out of the box, reloads it and appends it again, so it ends up after
        // the header as before.
        btnRefresh.setOnAction(e -> {
            content.getChildren().remove(tabs);
            loadEvaluations();
            content.getChildren().add(tabs);
        });

        Button btnOnlineEval = new Button("Online-Evaluation starten");
        btnOnlineEval.setStyle("-fx-background-color: #324B8C; -fx-text-fill: white; -fx-font-weight: bold;");
        // Opens the online evaluation page in the system browser through AWT; any failure is only
        // printed to the error stream.
        btnOnlineEval.setOnAction(e -> {
            try {
                java.awt.Desktop.getDesktop().browse(new java.net.URI("https://rooms.example/evaluation.php"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        });

        HBox header = new HBox(15, heading, btnRefresh, btnOnlineEval);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(0, 0, 10, 0));

        content.getChildren().addAll(header, tabs);

        // Vertical scrolling only; fit-to-width makes the content follow the panel width instead
        // of scrolling sideways.
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        setCenter(scroll);
        // Fills the tabs once at construction, so the panel shows data without a click on refresh.
        loadEvaluations();
    }

    /**
     * Clears all tabs and builds them again from a fresh database read, so repeated calls never
     * duplicate tabs.
     */
    private void loadEvaluations() {
        tabs.getTabs().clear();
        // The OS account name is the identity used both for the admin check and for matching one's
        // own trainings.
        String login = System.getProperty("user.name");
        boolean isAdmin = PersonMapping.isAdmin(login);

        TrainingDAO dao = new TrainingDAO();
        List<Map<String, Object>> all = dao.getAllTrainings();

        // Rows without a person are dropped here and appear in no tab. Grouping uses the raw
        // string, so keys that differ only in spelling form separate groups.
        Map<String, List<Map<String, Object>>> byPerson = all.stream()
                .filter(r -> r.get("durchfuehrende_person") != null)
                .collect(Collectors.groupingBy(r -> r.get("durchfuehrende_person").toString()));

        if (!isAdmin) {
            String loginNorm = PersonMapping.normalizeLogin(login);
            // Merges every group whose key normalizes to the same value as the login, ignoring
            // case, so one user can own several raw keys. If none match, the list is empty and the
            // tab shows the no-trainings label.
            List<Map<String, Object>> mine = byPerson.entrySet().stream()
                    .filter(e -> loginNorm.equalsIgnoreCase(PersonMapping.normalizeLogin(e.getKey())))
                    .flatMap(e -> e.getValue().stream())
                    .toList();

            Tab ownTab = new Tab(PersonMapping.toName(loginNorm));
            ownTab.setClosable(false);
            ownTab.setContent(createEvaluationContent(mine));
            tabs.getTabs().add(ownTab);
        } else {
            for (var entry : byPerson.entrySet()) {
                String kuerzel = entry.getKey();
                List<Map<String, Object>> rows = entry.getValue();
                String name = PersonMapping.toName(kuerzel);
                // Falls back to the raw key as the tab title when the mapping gives null or a
                // blank name.
                Tab t = new Tab(name == null || name.isBlank() ? kuerzel : name);
                t.setClosable(false);
                t.setContent(createEvaluationContent(rows));
                tabs.getTabs().add(t);
            }
            // Selects the first tab explicitly after rebuilding; tab order follows the grouping
            // map's iteration order.
            if (!tabs.getTabs().isEmpty()) tabs.getSelectionModel().select(0);
        }
    }

    /**
     * Builds one tab's body; null or empty input yields just a gray notice.
     */
    private VBox createEvaluationContent(List<Map<String, Object>> rows) {
        VBox box = new VBox(10);
        box.setPadding(new Insets(10));

        if (rows == null || rows.isEmpty()) {
            Label none = new Label("Keine Schulungen vorhanden.");
            none.setStyle("-fx-text-fill: gray; -fx-font-style: italic;");
            box.getChildren().add(none);
            return box;
        }

        // TreeMap and TreeSet keep the content types in alphabetical order for display.
        Map<String, List<Double>> evalByType = new TreeMap<>();
        Set<String> typesWithNoEval = new TreeSet<>();

        for (Map<String, Object> row : rows) {
            // A missing content type is filed under the dash placeholder; the chart filter below
            // uses the same fallback so the same rows match.
            String type = Objects.toString(row.get("inhaltstyp"), "—");
            Object e = row.get("evaluation");

            if (e != null) {
                try {
                    // Values that do not parse, or fall outside 1 to 6, are skipped. A type is
                    // then listed only if it has a valid score or a row with a null evaluation.
                    double val = Double.parseDouble(String.valueOf(e));
                    if (val >= 1.0 && val <= 6.0) {
                        evalByType.computeIfAbsent(type, k -> new ArrayList<>()).add(val);
                    }
                } catch (NumberFormatException ignored) {}
            } else {
                typesWithNoEval.add(type);
            }
        }

        // --- Vereinigung aller Typen ---
        Set<String> allTypes = new TreeSet<>();
        // The union lets a type with some scores and some unscored rows appear once, under its
        // scores.
        allTypes.addAll(evalByType.keySet());
        allTypes.addAll(typesWithNoEval);

        for (String type : allTypes) {
            List<Double> vals = evalByType.get(type);

            Label title = new Label(type);
            title.setStyle("-fx-font-size: 14; -fx-font-weight: bold;");

            if (vals != null && !vals.isEmpty()) {
                // Example: scores 2 and 3 give "Ø 2.50 (2 Bewertungen)". Locale.US forces a dot as
                // the decimal separator, and a single score drops the plural "en".
                double avg = vals.stream().mapToDouble(Double::doubleValue).average().orElse(0);
                Label summary = new Label(String.format(Locale.US,
                        "Ø %.2f (%d Bewertung%s)", avg, vals.size(), vals.size() == 1 ? "" : "en"
                ));
                summary.setStyle("-fx-font-size: 12;");

                box.getChildren().addAll(title, summary);

                // Chart nur bei ≥2 Bewertungen
                if (vals.size() >= 2) {
                    // Passes every row of this type, not only the scored ones, because
                    // createTinyChart does its own filtering and needs the whole rows for dates
                    // and tooltips.
                    List<Map<String, Object>> rowsForType = rows.stream()
                            .filter(r -> type.equals(Objects.toString(r.get("inhaltstyp"), "—")))
                            .collect(Collectors.toList());

                    LineChart<Number, Number> chart = createTinyChart(rowsForType);

                    // Right-aligned caption under the chart marking its right end as the newest
                    // point.
                    Label today = new Label("→ heute");
                    today.setStyle("-fx-font-size: 10; -fx-text-fill: #666;");
                    today.setPadding(new Insets(-5, 0, 5, 0));
                    today.setMaxWidth(Double.MAX_VALUE);
                    HBox h = new HBox(today);
                    h.setAlignment(Pos.CENTER_RIGHT);
                    box.getChildren().addAll(chart, h);
                }
            } else {
                Label none = new Label("Keine Bewertungen");
                none.setStyle("-fx-text-fill: gray;");
                box.getChildren().addAll(title, none);
            }
        }

        return box;
    }

    /**
     * Draws three series. The first holds the scores in date order, the second is a running
     * average, and the third is a flat line at the overall average. The x axis is simply the
     * position 1..n.
     */
    private LineChart<Number, Number> createTinyChart(List<Map<String, Object>> rows) {

        // Repeats the 1 to 6 check so this list lines up with the caller's count. Rows are sorted
        // by the date's string form, with null dates as empty strings first.
        List<Map<String, Object>> evalRows = rows.stream()
                .filter(r -> {
                    Object e = r.get("evaluation");
                    try {
                        double v = e == null ? -1 : Double.parseDouble(e.toString());
                        return v >= 1.0 && v <= 6.0;
                    } catch (Exception ex) {
                        return false;
                    }
                })
                .sorted(Comparator.comparing(r -> Objects.toString(r.get("datum"), "")))
                .toList();

        // Parsing again cannot fail here, because only rows that already parsed passed the filter.
        List<Double> vals = evalRows.stream()
                .map(r -> Double.parseDouble(r.get("evaluation").toString()))
                .toList();

        // X runs from 1 to the number of points, with a floor of 1. The axis is fully hidden
        // because positions carry no meaning beyond order.
        NumberAxis xAxis = new NumberAxis(1, Math.max(1, vals.size()), 1);
        xAxis.setTickLabelsVisible(false);
        xAxis.setTickMarkVisible(false);
        xAxis.setMinorTickVisible(false);
        xAxis.setOpacity(0);
        xAxis.setVisible(false);

        // Fixed bounds with auto-ranging switched off, so every chart uses the same 1-to-6 score
        // scale instead of fitting to its data.
        NumberAxis yAxis = new NumberAxis(6.0, 1.0, -1.0);
        yAxis.setAutoRanging(false);
        yAxis.setTickLabelsVisible(true);
        yAxis.setTickLabelFill(Color.GRAY);
        yAxis.setMinorTickVisible(false);
        yAxis.setTickMarkVisible(true);
        yAxis.setLabel(null);

        LineChart<Number, Number> chart = new LineChart<>(xAxis, yAxis);
        chart.setCreateSymbols(true);
        chart.setLegendVisible(false);
        chart.setHorizontalGridLinesVisible(true);
        chart.setVerticalGridLinesVisible(false);
        chart.setAlternativeColumnFillVisible(false);
        chart.setAlternativeRowFillVisible(false);
        // Animation is off, so the chart appears in its final state when a tab is rebuilt.
        chart.setAnimated(false);

        chart.setPrefHeight(100);
        chart.setMinHeight(80);
        chart.setMaxHeight(120);

        chart.setStyle("-fx-background-color: transparent; -fx-border-color: #ccc;");
        XYChart.Series<Number, Number> seriesRaw = new XYChart.Series<>();

        for (int i = 0; i < vals.size(); i++) {
            double y = vals.get(i);
            XYChart.Data<Number, Number> data = new XYChart.Data<>(i + 1, y);
            // A custom symbol node per point replaces the default one. It carries the standard
            // symbol style class for look, plus a tooltip and a click handler.
            StackPane symbol = new StackPane();
            symbol.getStyleClass().add("chart-line-symbol");
            symbol.setPrefSize(8, 8);
            symbol.setMouseTransparent(false);

            // Index i matches evalRows because vals was mapped from evalRows in the same order.
            Map<String, Object> row = evalRows.get(i);
            String title = Objects.toString(row.get("titel"), "—");
            String date = Objects.toString(row.get("datum"), "—");
            String inhalt = Objects.toString(row.get("inhaltstyp"), "—");
            String modus = Objects.toString(row.get("modus"), "—");
            String eval = String.format(Locale.US, "%.2f", y);

            // Hover shows title, date and the score with two decimals.
            Tooltip.install(symbol, new Tooltip(title + "\n" + date + "\nBewertung: " + eval));

            // A click opens a modal details window. showAndWait blocks this handler until the
            // window is closed.
            symbol.setOnMouseClicked(evt -> {
                Stage popup = new Stage();
                popup.initModality(Modality.APPLICATION_MODAL);
                popup.setTitle("Details zur Schulung");

                VBox box = new VBox(8);
                box.setPadding(new Insets(15));
                box.getChildren().addAll(
                        new Label("Titel: " + title),
                        new Label("Datum: " + date),
                        new Label("Inhaltstyp: " + inhalt),
                        new Label("Modus: " + modus),
                        new Label("Bewertung: " + eval)
                );

                Scene scene = new Scene(box);
                popup.setScene(scene);
                popup.setWidth(300);
                popup.setHeight(200);
                popup.showAndWait();
            });

            data.setNode(symbol);
            seriesRaw.getData().add(data);
        }

        // Orange gestrichelte Linie (laufender Durchschnitt über Zeit)
        XYChart.Series<Number, Number> seriesAvg = new XYChart.Series<>();
        // Cumulative mean after each point. Example: scores 2, 4, 3 give 2, 3, 3.
        double sum = 0;
        for (int i = 0; i < vals.size(); i++) {
            sum += vals.get(i);
            double avg = sum / (i + 1);
            XYChart.Data<Number, Number> d = new XYChart.Data<>(i + 1, avg);
            // No point symbols on the average line.
            d.setNode(null);
            seriesAvg.getData().add(d);
        }

        // Globaler Durchschnitt
        double globalAvg = vals.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);

        XYChart.Series<Number, Number> seriesGlobal = new XYChart.Series<>();
        // Two points at x=1 and x=n draw a horizontal line across the whole chart at the overall
        // mean.
        seriesGlobal.getData().add(new XYChart.Data<>(1, globalAvg));
        seriesGlobal.getData().add(new XYChart.Data<>(vals.size(), globalAvg));

        chart.getData().addAll(seriesRaw, seriesAvg, seriesGlobal);

        // Lines are styled by looking up series index classes in add order: 0 raw, 1 running, 2
        // global. Lookup can return null, so each style is applied only when its node is found.
        var rawLine = chart.lookup(".chart-series-line.series0");
        if (rawLine != null) rawLine.setStyle("-fx-stroke: #2a7fff; -fx-stroke-width: 2px;");

        var avgLine = chart.lookup(".chart-series-line.series1");
        if (avgLine != null) avgLine.setStyle("-fx-stroke: #ff7f27; -fx-stroke-width: 1.5px; -fx-stroke-dash-array: 4 4;");

        var globalLine = chart.lookup(".chart-series-line.series2");
        if (globalLine != null)
            globalLine.setStyle("-fx-stroke: #999999; -fx-stroke-width: 1.2px; -fx-stroke-dash-array: 8 6;");

        return chart;
    }
}
