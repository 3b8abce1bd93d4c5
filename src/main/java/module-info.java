/**
 * Declares the JavaFX and JDBC modules it needs, exports four packages, and opens ui to FXML.
 */
module schulungsstatistiktool {
    // JavaFX
    requires javafx.controls;
    requires javafx.fxml;
    requires javafx.graphics;

    // JDBC usw.
    requires java.sql;
    requires java.desktop;

    exports ui;
    exports db;
    exports util;

    exports main;

    opens ui to javafx.fxml;
}
