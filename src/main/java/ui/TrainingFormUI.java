/*
 * Shows two forms, one for entering a new training and one for planning ahead, as non-closable
 * tabs in the centre of a padded pane.
 */
package ui;

import javafx.geometry.Insets;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

/**
 * Wrapper, der Eingabe-Formular und Vorausplanung als zwei Tabs anbietet.
 */
public class TrainingFormUI extends BorderPane {

    /**
     * Both tabs are created once with the wrapper and kept, so refreshTrainingTypes reaches the
     * instances actually shown.
     */
    private final TrainingFormUIEnterEvent enterTab = new TrainingFormUIEnterEvent();
    private final TrainingFormUIPlanner    plannerTab = new TrainingFormUIPlanner();

    public TrainingFormUI() {
        setPadding(new Insets(15));

        TabPane tabs = new TabPane();
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        Tab tabEnter = new Tab("Neue Schulung anlegen", enterTab); 
        Tab tabPlan  = new Tab("Schulungen vorausplanen", plannerTab);
        tabs.getTabs().addAll(tabEnter, tabPlan);

        setCenter(tabs);
    }

    /**
     * Globale Methode zum Aktualisieren der Schulungstypen in beiden Tabs.
     */
    public void refreshTrainingTypes() {
        // Callers need only this one reference; the entering tab is refreshed first.
        enterTab.refreshTrainingTypes();
        plannerTab.refreshTrainingTypes();
    }
}
