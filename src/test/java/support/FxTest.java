package support;

import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** Headless JavaFX test base: a fresh database per test, login "abc123", all windows closed after. */
public abstract class FxTest extends FxRobot {
    protected Path db;

    @BeforeAll
    static void toolkit() throws Exception {
        // Called once per class. The toolkit stays up between tests and only the stages are
        // cleaned up.
        FxToolkit.registerPrimaryStage();
    }

    @BeforeEach
    void database() throws Exception {
        // Reset before each test so a switched login cannot carry over into the next one.
        login("abc123");
        db = Db.create();
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Also closes alerts left unanswered, which the next test's lookups would otherwise match.
        FxToolkit.cleanupStages();
    }

    protected static void login(String name) {
        System.setProperty("user.name", name);
    }

    protected <T extends Parent> T show(Callable<T> content) throws Exception {
        // setupFixture runs the block on the FX thread and waits until it has returned.
        return FxToolkit.setupFixture(() -> {
            T root = content.call();
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 1200, 800));
            stage.show();
            return root;
        });
    }

    /** The control in column 1 beside the label with this text. */
    @SuppressWarnings("unchecked")
    protected <T extends Node> T field(Parent root, String label) {
        // The label has to be a direct child of a GridPane. The control must be in column 1 of the
        // same row. Objects.equals compares an unset index as null, and orElseThrow fails if no
        // control matches.
        Node l = from(root).lookup((Label n) -> label.equals(n.getText())).query();
        GridPane grid = (GridPane) l.getParent();
        return (T) grid.getChildren().stream()
                .filter(n -> Objects.equals(GridPane.getRowIndex(n), GridPane.getRowIndex(l))
                        && Objects.equals(GridPane.getColumnIndex(n), 1))
                .findFirst().orElseThrow();
    }

    /** Answers the open alert that offers this button and returns its text. */
    protected String alert(ButtonType answer) {
        // Drain the queued events first, so an alert opened through later is on screen before the
        // lookup.
        WaitForAsyncUtils.waitForFxEvents();
        // The content text and window conditions leave out editor dialog panes and alerts that are
        // already closed.
        DialogPane pane = lookup(".dialog-pane").match((DialogPane p) -> p.getContentText() != null
                && p.getButtonTypes().contains(answer) && p.getScene().getWindow().isShowing()).query();
        String text = pane.getContentText();
        // Fired through interact so the alert's handling finishes before the text is returned.
        interact(() -> ((Button) pane.lookupButton(answer)).fire());
        return text;
    }

    protected String alert() {
        return alert(ButtonType.OK);
    }

    /** Fires the button with this text as a click would, without waiting for dialogs it opens. */
    protected void press(String text) {
        Button b = lookup((Button n) -> text.equals(n.getText()) && n.getScene().getWindow().isShowing()).query();
        // Queued rather than run through interact, so a button that opens a modal dialog does not
        // hold the test until that dialog is answered.
        later(b::fire);
    }

    /** Runs on the FX thread without waiting for the dialogs that it opens. */
    protected void later(Runnable action) {
        Platform.runLater(action);
        WaitForAsyncUtils.waitForFxEvents();
    }
}
