/*
 * Tests the evaluation view, which shows each person's average rating per content type. Four
 * trainings are seeded: for the first user two rated sonstiges sessions and one unrated
 * bibliotheksnutzung session, and for the second user one rated session. The default login sees
 * only its own tab, while the other login sees one tab per person.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.Db;
import support.FxTest;

class EvaluationUITest extends FxTest {

    @BeforeEach
    void data() {
        Db.user("abc123", "Bea Beispiel");
        Db.user("def456", "Dirk Demo");
        Db.training("2025-01-10", "abc123", "schulung", "sonstiges", "online", 5, null, 2.0);
        Db.training("2025-01-11", "abc123", "schulung", "sonstiges", "online", 5, null, 3.0);
        Db.training("2025-01-12", "abc123", "fuehrung", "bibliotheksnutzung", "praesenz", 5, null, null);
        Db.training("2025-01-13", "def456", "schulung", "sonstiges", "online", 5, null, 5.0);
    }

    private TabPane tabs() {
        return lookup(".tab-pane").queryAs(TabPane.class);
    }

    private List<String> texts(Tab tab) {
        // Only labels are kept, so the list alternates a content type with its rating line.
        return ((VBox) tab.getContent()).getChildren().stream()
                .filter(Label.class::isInstance).map(n -> ((Label) n).getText()).toList();
    }

    @Test
    void ownTabShowsAveragesPerContentTypeAndRefreshReloads() throws Exception {
        show(EvaluationUI::new);
        assertEquals(List.of("Bea Beispiel"), tabs().getTabs().stream().map(Tab::getText).toList());
        // sonstiges averages (2.0 + 3.0) / 2 = 2.50 over 2 ratings, while the unrated type shows
        // no average.
        assertEquals(List.of("bibliotheksnutzung", "Keine Bewertungen", "sonstiges", "Ø 2.50 (2 Bewertungen)"),
                texts(tabs().getTabs().get(0)).subList(0, 4));

        Db.training("2025-01-14", "abc123", "fuehrung", "bibliotheksnutzung", "praesenz", 5, null, 1.0);
        press("Aktualisieren");
        // After a 1.0 rating is added, refresh must reload the data; a single rating uses the
        // singular wording.
        assertEquals(List.of("bibliotheksnutzung", "Ø 1.00 (1 Bewertung)", "sonstiges", "Ø 2.50 (2 Bewertungen)"),
                texts(tabs().getTabs().get(0)).subList(0, 4));
    }

    @Test
    void adminSeesATabPerPerson() throws Exception {
        login("xqa100");
        show(EvaluationUI::new);
        Set<String> names = tabs().getTabs().stream().map(Tab::getText).collect(Collectors.toSet());
        assertEquals(Set.of("Bea Beispiel", "Dirk Demo"), names);
    }
}
