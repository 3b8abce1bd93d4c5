/*
 * Starts the whole application through Start and checks the main tab set and the warning about
 * past trainings with missing data. The warning label is found by either of its two texts, so the
 * lookup works whether the warning is shown or hidden.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

import main.Start;
import support.Db;
import support.FxTest;

class MainUITest extends FxTest {

    private Label startAndFindWarning() throws Exception {
        FxToolkit.setupFixture(() -> new Start().start(new Stage()));
        return lookup((Label l) -> l.getText().startsWith("Es existieren") || l.getText().startsWith("All Ihre")).query();
    }

    @Test
    void showsFourTabsAndWarnsOfIncompletePastTraining() throws Exception {
        // A training three days ago with no participant count and no reason counts as incomplete.
        Db.training(LocalDate.now().minusDays(3).toString(), "abc123", "schulung", "sonstiges", "online", null, null, null);
        Label warning = startAndFindWarning();

        List<String> tabs = lookup((TabPane p) -> p.getTabs().get(0).getText().equals("Erfassung"))
                .queryAs(TabPane.class).getTabs().stream().map(Tab::getText).toList();
        assertEquals(List.of("Erfassung", "Daten", "Evaluation", "Config"), tabs);
        assertTrue(warning.isVisible());
        assertTrue(warning.getText().startsWith("Es existieren Schulungen in der Vergangenheit"));
        assertEquals(Color.RED, warning.getTextFill());
    }

    @Test
    void hidesWarningWhenEveryPastTrainingIsComplete() throws Exception {
        String past = LocalDate.now().minusDays(3).toString();
        // A training with a participant count counts as complete.
        Db.training(past, "abc123", "schulung", "sonstiges", "online", 4, null, null);
        // Zero participants with a reason also count as complete.
        Db.training(past, "abc123", "schulung", "sonstiges", "online", 0, "keine anmeldung", null);
        // Another person's incomplete row is expected to be ignored.
        Db.training(past, "def456", "schulung", "sonstiges", "online", null, null, null);
        // A future training without data is ignored as well.
        Db.training(LocalDate.now().plusDays(3).toString(), "abc123", "schulung", "sonstiges", "online", null, null, null);
        assertFalse(startAndFindWarning().isVisible());
        // The related hint text is hidden too.
        assertFalse(lookup("Habe ich alles ausgefüllt?").query().isVisible());
    }
}
