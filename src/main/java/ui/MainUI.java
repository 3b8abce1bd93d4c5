/*
 * Builds and shows the main window: a tab pane with entry, data, evaluation and config views,
 * under a warning bar. The bar reports whether the current user has past trainings lacking a
 * participant count or a cancellation reason. The check runs once after the window is shown, on
 * the bar's button, and from reloadDatabaseDependentData. ConfigUI is given both the stage and
 * this object.
 */
package ui;

import db.TrainingDAO;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import util.Config;

public class MainUI {

    private final TabPane tabPane = new TabPane();
    /**
     * Kept as fields, unlike the other two tab views, because they are used after construction.
     */
    private final TrainingFormUI trainingFormUI;
    private final ConfigUI configUI;

    private final Label lblWarning = new Label();
    private final Button btnRefreshWarning = new Button("Habe ich alles ausgefüllt?");

    public MainUI(Stage stage) {
        this.trainingFormUI = new TrainingFormUI();
        // Receives this MainUI, which is why reloadDatabaseDependentData and getDbPath are public.
        this.configUI = new ConfigUI(stage, this);

        tabPane.getTabs().addAll(
                createTab("Erfassung", trainingFormUI),
                createTab("Daten", new TrainingOverviewUI()),
                createTab("Evaluation", new EvaluationUI()),
                createTab("Config", configUI)
        );

        HBox warningBox = new HBox(10);
        warningBox.setPadding(new Insets(5, 10, 5, 10));
        lblWarning.setWrapText(true);
        lblWarning.setVisible(true);
        btnRefreshWarning.setOnAction(e -> checkForIncompleteTrainings());
        btnRefreshWarning.setVisible(true);
        warningBox.getChildren().addAll(lblWarning, btnRefreshWarning);

        BorderPane root = new BorderPane();
        root.setTop(warningBox);
        root.setCenter(tabPane);

        Scene scene = new Scene(root, 900, 600);
        stage.setTitle("Schulungsstatistik Tool");
        stage.setScene(scene);
        // The incomplete check runs after show, so the window is visible even if the query is
        // slow.
        stage.show();

        checkForIncompleteTrainings();
    }

    private Tab createTab(String name, Node content) {
        Tab tab = new Tab(name);
        tab.setClosable(false);
        tab.setContent(content);
        return tab;
    }

    /**
     * Passes the configured database path straight through from Config.
     */
    public String getDbPath() {
        return Config.getDbPath();
    }

    /**
     * Runs a new database query on each call. Red bold text and the button appear when there are
     * open items; otherwise both are hidden.
     */
    private void checkForIncompleteTrainings() {
        TrainingDAO dao = new TrainingDAO();
        boolean hasIncomplete = dao.hasTrainingsWithoutParticipantsForCurrentUser();

        if (hasIncomplete) {
            lblWarning.setText("Es existieren Schulungen in der Vergangenheit ohne Teilnehmerzahl oder Ausfallgrund. " +
                    "Bitte prüfen Sie die Daten.");
            lblWarning.setTextFill(Color.RED);
            lblWarning.setStyle("-fx-font-weight: bold;");
            lblWarning.setVisible(true);
            btnRefreshWarning.setVisible(true);
        } else {
            // The success text is set but then hidden together with the button. A later check,
            // run when the database is reloaded, shows them again if a problem appears.
            lblWarning.setText("All Ihre eingetragenen Termine haben entweder eine Teilnehmerzahl oder einen Ausfallgrund. Perfekt!");
            lblWarning.setTextFill(Color.GREEN);
            lblWarning.setStyle("-fx-font-weight: bold;");
            lblWarning.setVisible(false);
            btnRefreshWarning.setVisible(false);
        }
    }

    /**
     * Only the entry form's training types and the warning bar are reloaded. The other tabs keep
     * the data they loaded when they were created.
     */
    public void reloadDatabaseDependentData() {
        trainingFormUI.refreshTrainingTypes();
        checkForIncompleteTrainings();
    }
}
