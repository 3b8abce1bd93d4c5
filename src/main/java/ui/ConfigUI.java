/*
 * Builds a settings pane that edits the database path and manages the user table of codes and
 * names. Choosing a file saves the path through Config and asks MainUI to reload database-bound
 * data, while the reload button rereads Config instead. The lowercased OS login decides the
 * layout: admins get a table with an editor for any user, and everyone else gets a form for their
 * own entry only. Every save or delete goes through UserDAO, then reloads PersonMapping's cache
 * and the table.
 */
package ui;

import db.UserDAO;

import java.io.File;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import model.PersonMapping;

import util.Config;

public class ConfigUI extends BorderPane {

	private final TextField dbPathField = new TextField();
	private final Button chooseDbButton = new Button("…");
	private final Button reloadButton = new Button("Neu laden");
	private final MainUI mainUI;
	// Benutzerverwaltung
	private final TableView<UserEntry> userTable = new TableView<>();
	private final TextField kuerzelField = new TextField();
	private final TextField nameField = new TextField();
	private final Button saveButton = new Button("Speichern");
	private final Button deleteButton = new Button("Löschen");
	/**
	 * Built once from the path known at construction; the field is final and is not recreated when
	 * the path is changed below.
	 */
	private final UserDAO userDAO = new UserDAO(Config.getDbPath());
	/**
	 * Serves as the user's own code in the non-admin form and as the input to the admin check.
	 */
	private final String currentLogin = System.getProperty("user.name").toLowerCase();

	public ConfigUI(Stage stage, MainUI mainUI) {

		this.mainUI = mainUI;
		setPadding(new Insets(15));

		// === Pfad & Button Bereich
		GridPane grid = new GridPane();
		grid.setVgap(8);
		grid.setHgap(10);

		Label label = new Label("Pfad zur Datenbankdatei:");
		dbPathField.setText(Config.getDbPath());
		dbPathField.setPrefWidth(400);

		// FileChooser öffnen
		chooseDbButton.setOnAction(e -> {

			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("SQLite-Datenbank auswählen");
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("SQLite DB", "*.db", "*.sqlite"));

			// showOpenDialog blocks until a file is picked or the dialog is cancelled; cancelling
			// yields null and leaves the path and config untouched.
			File file = fileChooser.showOpenDialog(stage);
			if (file != null) {
				String newPath = file.getAbsolutePath();
				dbPathField.setText(newPath);
				Config.saveDbPathFromUI(newPath);
				mainUI.reloadDatabaseDependentData();

			}
		});

		// Rereads the stored configuration, so a path typed into the field without choosing a file
		// is overwritten by the loaded one.
		reloadButton.setOnAction(e -> {
			Config.load(); // erneut laden
			dbPathField.setText(Config.getDbPath());
			mainUI.reloadDatabaseDependentData();
			Alert alert = new Alert(Alert.AlertType.INFORMATION,
					"Konfiguration neu geladen:\n" + Config.getDbPath());
			alert.setHeaderText(null);
			alert.showAndWait();
		});

		grid.add(label, 0, 0);
		grid.add(new HBox(5, dbPathField, chooseDbButton, reloadButton), 1, 0);

		// === Benutzerverwaltung Bereich ===
		VBox userBox = new VBox(15);
		userBox.setPadding(new Insets(30, 0, 0, 0));
		userBox.getChildren().add(new Separator());

		boolean isAdmin = PersonMapping.isAdmin(currentLogin);

		if (isAdmin) {
			Label heading = new Label("Benutzerverwaltung (Admin)");
			heading.setStyle("-fx-font-size: 15; -fx-font-weight: bold;");
			userBox.getChildren().add(heading);

			TableColumn<UserEntry, String> kuerzelCol = new TableColumn<>("Kürzel");
			kuerzelCol.setCellValueFactory(data -> data.getValue().kuerzelProperty());

			TableColumn<UserEntry, String> nameCol = new TableColumn<>("Name");
			nameCol.setCellValueFactory(data -> data.getValue().nameProperty());

			kuerzelCol.setPrefWidth(120);
			nameCol.setPrefWidth(250);

			userTable.getColumns().addAll(kuerzelCol, nameCol);
			// Fills the table before the listener is attached; selecting a row copies its code and
			// name into the editor fields, so Save and Delete then act on that row's code.
			refreshUserList();
			userTable.getSelectionModel().selectedItemProperty().addListener((obs, old, sel) -> {
				if (sel != null) {
					kuerzelField.setText(sel.getKuerzel());
					nameField.setText(sel.getName());
				}
			});

			HBox editor = new HBox(8,
				    new Label("Kürzel:"), kuerzelField,
				    new Label("Name:"), nameField,
				    saveButton, deleteButton);
				editor.setPadding(new Insets(10, 0, 0, 0));

				saveButton.setOnAction(e -> saveUser());
				deleteButton.setOnAction(e -> deleteUser());

				userBox.getChildren().addAll(userTable, editor);
		} else {
			   Label heading = new Label("Eigener Eintrag");
			    heading.setStyle("-fx-font-size: 15; -fx-font-weight: bold;");
			    userBox.getChildren().add(heading);

			    // Eigene Kürzel & Name anzeigen
			    kuerzelField.setText(currentLogin);
			    // With the code field locked, a non-admin can only store a name under their own
			    // login.
			    kuerzelField.setEditable(false);

			    // Name prüfen: Wenn Kürzel noch nicht gemappt ist, leer lassen -> Benutzer darf ergänzen
			    String currentName = PersonMapping.toName(currentLogin);
			    // toName returns the code itself when it is unmapped, so equality means no name is
			    // stored yet; for example, login "abc1" without an entry yields "abc1", and the
			    // field stays empty.
			    if (currentName != null && !currentName.equals(currentLogin)) {
			        nameField.setText(currentName);
			    }

			    saveButton.setOnAction(e -> saveOwnUser());

			    GridPane userGrid = new GridPane();
			    userGrid.setVgap(8);
			    userGrid.setHgap(10);
			    userGrid.add(new Label("Kürzel:"), 0, 0);
			    userGrid.add(kuerzelField, 1, 0);
			    userGrid.add(new Label("Name:"), 0, 1);
			    userGrid.add(nameField, 1, 1);
			    userGrid.add(saveButton, 1, 2);

			    userBox.getChildren().add(userGrid);
		}
		VBox vbox = new VBox(15, grid, userBox);
		setCenter(vbox);
	}

	/**
	 * Reads every row from UserDAO into a new observable list and swaps it in as the table's
	 * items.
	 */
	private void refreshUserList() {
		ObservableList<UserEntry> users = FXCollections.observableArrayList();
		for (String[] entry : userDAO.getAllUsers()) {
			users.add(new UserEntry(entry[0], entry[1]));
		}
		userTable.setItems(users);
	}

	private void saveUser() {
		// Codes are trimmed and lowercased, so " ABC1 " becomes "abc1" and matches the lowercased
		// login; names keep their case.
		String k = kuerzelField.getText().trim().toLowerCase();
		String n = nameField.getText().trim();
		if (k.isEmpty() || n.isEmpty()) {
			showAlert("Bitte Kürzel und Name eingeben.");
			return;
		}
		// The cache and the table are reloaded whatever saveUser returns; only the message depends
		// on the result.
		boolean ok = userDAO.saveUser(k, n);
		PersonMapping.forceReloadPeople();
		refreshUserList();
		showAlert(ok ? "Gespeichert. Änderung nach Neustart verfügbar." : "Fehler beim Speichern.");
		PersonMapping.forceReloadPeople();
	}
	private void saveOwnUser() {
	    // The code comes from the locked field, which holds the current login, so only the name
	    // needs checking.
	    String k = kuerzelField.getText().trim().toLowerCase();
	    String n = nameField.getText().trim();

	    if (n.isEmpty()) {
	        showAlert("Bitte Namen eingeben.");
	        return;
	    }

	    boolean ok = userDAO.saveUser(k, n);
	    PersonMapping.forceReloadPeople();
	    refreshUserList();
	    showAlert(ok ? "Gespeichert. Änderung nach Neustart verfügbar." : "Fehler beim Speichern.");
	}

	/**
	 * An empty code returns without any call; otherwise the confirmation follows without reading
	 * the deletion's outcome.
	 */
	private void deleteUser() {
		String k = kuerzelField.getText().trim().toLowerCase();
		if (k.isEmpty())
			return;
		userDAO.deleteUser(k);
		PersonMapping.forceReloadPeople();
		refreshUserList();
		showAlert("Gelöscht.");
	}

	private void showAlert(String text) {
		Alert alert = new Alert(Alert.AlertType.INFORMATION, text);
		alert.setHeaderText(null);
		alert.showAndWait();
	}

	/**
	 * Row model exposing code and name as JavaFX properties, so the column cell value factories
	 * can return them directly.
	 */
	public static class UserEntry {
		private final StringProperty kuerzel = new SimpleStringProperty();
		private final StringProperty name = new SimpleStringProperty();

		public UserEntry(String kuerzel, String name) {
			this.kuerzel.set(kuerzel);
			this.name.set(name);
		}

		public String getKuerzel() {
			return kuerzel.get();
		}

		public String getName() {
			return name.get();
		}

		public StringProperty kuerzelProperty() {
			return kuerzel;
		}

		public StringProperty nameProperty() {
			return name;
		}
	}
}
