/*
 * Shows a modal window of six grade tiles in two rows of three, records one vote per click until
 * the finish button is pressed, then returns the mean of all votes. Each click stores the grade,
 * hides the grid behind a thank-you label for 1.5 seconds and then restores it, so one window can
 * gather many votes in a row. The vote list is never cleared, so calls on the same instance
 * accumulate votes, and -1 is returned when no average was computed.
 */
package ui;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

public class EvaluationPopupUI {

    private final List<Double> votes = new ArrayList<>();
    /**
     * Stays -1 until finish is pressed; closing the window any other way returns whatever was
     * stored before, which is -1 on a fresh instance.
     */
    private double average = -1;

    public double showAndWait() {
        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("Schulungsevaluation");

        // Hauptcontainer
        VBox root = new VBox(30);
        root.setPadding(new Insets(35));
        root.setAlignment(Pos.TOP_CENTER);
        root.setStyle("-fx-background-color: linear-gradient(to bottom right, #f8f9fa, #e9ecef);");

        // Überschrift
        Label heading = new Label("Wie empfanden Sie diese Schulung in Schulnoten?");
        heading.setStyle("-fx-font-size: 22; -fx-font-weight: bold; -fx-text-fill: #333;");

        // --- Tiles in 2 Reihen ---
        GridPane grid = new GridPane();
        grid.setHgap(30);
        grid.setVgap(30);
        grid.setAlignment(Pos.CENTER);

        for (int i = 1; i <= 6; i++) {
            StackPane tile = createTile(i, stage, grid);

            // Grade i goes to row (i-1)/3 and column (i-1)%3; for example, grade 5 lands at row 1,
            // column 1, and grade 3 at row 0, column 2.
            int row = (i - 1) / 3;
            int col = (i - 1) % 3;
            grid.add(tile, col, row);
        }

        // Label "Vielen Dank!" (wird eingeblendet)
        Label thankYou = new Label("Vielen Dank!");
        thankYou.setStyle("-fx-font-size: 26; -fx-text-fill: #2ecc71; -fx-font-weight: bold;");
        // Stays in the layout while invisible; its position as the third root child is what the
        // tile click handler relies on.
        thankYou.setVisible(false);

     // Button "Evaluation beenden" (dezent modern)
        Button btnFinish = new Button("Evaluation beenden");
        btnFinish.setStyle("""
            -fx-font-size: 15;
            -fx-padding: 10 25;
            -fx-background-color: #007bff;
            -fx-text-fill: white;
            -fx-background-radius: 8;
            -fx-font-weight: bold;
            """);
        // Entering appends a second background declaration, which wins because it comes later;
        // leaving rewrites that declaration back to the default colour.
        btnFinish.setOnMouseEntered(e -> btnFinish.setStyle(btnFinish.getStyle() + "-fx-background-color: #3399ff;"));
        btnFinish.setOnMouseExited(e -> btnFinish.setStyle(btnFinish.getStyle().replace("-fx-background-color: #3399ff;", "-fx-background-color: #007bff;")));
        btnFinish.setOnAction(e -> {
            if (!votes.isEmpty()) {
                // Mean of all recorded grades; for example, votes 1, 2 and 2 give 5/3 ≈ 1.67.
                // After the emptiness check, orElse is never reached.
                average = votes.stream().mapToDouble(Double::doubleValue).average().orElse(-1);
            } else {
                average = -1;
            }
            stage.close();
        });

        root.getChildren().addAll(heading, grid, thankYou, btnFinish);

        Scene scene = new Scene(root, 800, 650);
        stage.setScene(scene);
        // Blocks the caller until the window closes, so the average returned below is the value
        // set by the finish handler, if it ran.
        stage.showAndWait();

        return average;
    }

    private StackPane createTile(int number, Stage stage, GridPane grid) {
        // Index 0 is filler so that each grade indexes its own text directly; for example,
        // labels[3] is "befriedigend".
        String[] labels = {"", "sehr gut", "gut", "befriedigend", "ausreichend", "mangelhaft", "ungenügend"};

        VBox tileBox = new VBox(5);
        tileBox.setAlignment(Pos.CENTER);

        Label numLabel = new Label(String.valueOf(number));
        numLabel.setStyle("-fx-font-size: 54; -fx-font-weight: bold; -fx-text-fill: #333;");

        Label textLabel = new Label(labels[number]);
        textLabel.setStyle("-fx-font-size: 16; -fx-text-fill: #666;");

        tileBox.getChildren().addAll(numLabel, textLabel);

        StackPane tile = new StackPane(tileBox);
        tile.setPrefSize(240, 240);
        tile.setStyle("""
            -fx-background-color: white;
            -fx-border-color: #ccc;
            -fx-border-radius: 20;
            -fx-background-radius: 20;
            -fx-border-width: 2;
            """);

        // Schatten + Hover-Effekt
        DropShadow shadow = new DropShadow(15, Color.rgb(0, 0, 0, 0.15));
        tile.setEffect(shadow);

        // Replacing only the background declaration keeps the border and radius settings intact
        // while toggling the hover colour.
        tile.setOnMouseEntered(e -> tile.setStyle(tile.getStyle().replace("-fx-background-color: white;", "-fx-background-color: #dff0ff;")));
        tile.setOnMouseExited(e -> tile.setStyle(tile.getStyle().replace("-fx-background-color: #dff0ff;", "-fx-background-color: white;")));

        // Klick-Effekt
        tile.setOnMouseClicked(e -> {
            votes.add((double) number);
            grid.setVisible(false);
            // Finds the thank-you label by position, so it must stay the third child of the root
            // VBox, or the index or cast fails.
            Label thankYou = (Label) ((VBox) stage.getScene().getRoot()).getChildren().get(2);
            thankYou.setVisible(true);

            // Nach 1.5s zurück zu den Kacheln
            PauseTransition pause = new PauseTransition(Duration.seconds(1.5));
            pause.setOnFinished(ev -> {
                thankYou.setVisible(false);
                grid.setVisible(true);
            });
            pause.play();
        });

        return tile;
    }
}
