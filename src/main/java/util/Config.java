package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class Config
{
	private static final Properties props = new Properties();
	// Standardpfad der Datenbank
	private static final String dbPath_default = "Y:\\Gruppen\\Bibliothek-Oeffentliches\\14. Information\\14.1 Informations- und Schulungsstatistik\\system\\schulungsstatistik.db";
	private static String dbPath = dbPath_default;

	private static final Path CONFIG_DIR = Paths.get(System.getProperty("user.home"), ".schulungsstatistik");
	private static final Path CONFIG_FILE = CONFIG_DIR.resolve("config.properties");

	/**
	 * This block must stay below CONFIG_DIR and CONFIG_FILE, because static fields initialise in
	 * source order and load() would otherwise see null paths.
	 */
	static
	{
		load(); // Beim Start laden (setzt dbPath)
	}

	/**
	 * Setzt den Pfad und speichert ihn in der Konfiguration
	 * */
	public static void setDbPath(String path)
	{
		if (path != null && !path.isBlank()) {
			dbPath = path;
			props.setProperty("db.path", path);
			save();
		}
	}

	/**
	 * Speichert einen neuen Pfad aus der Oberfläche
	 */
	public static void saveDbPathFromUI(String newPath)
	{
		// A blank path is ignored here without any message.
		if (newPath == null || newPath.isBlank()) return;

		setDbPath(newPath);
		System.out.println("Datenbankpfad aktualisiert: " + newPath);
	}

	/**
	 * Liefert den aktuellen Pfad – mit Prüfung auf Gültigkeit
	 * */
	public static String getDbPath()
	{
		// Wenn Pfad ungültig → zurück zum Standard
		if (dbPath == null || dbPath.isBlank() || !Files.exists(Paths.get(dbPath))) {
			// Only the default path is returned when the stored path is missing or gone, and the
			// default itself is not checked for existence. The configured path stays in memory and
			// on disk, so it is used again once its drive is back.
			System.err.println("Warnung: Ungültiger Datenbankpfad, Standardwert wird verwendet.");
			return dbPath_default;
		}
		return dbPath;
	}

	/**
	 * Lädt die Konfiguration aus ~/.schulungsstatistik/config.properties
	 */
	public static void load()
	{
		try {
			if (!Files.exists(CONFIG_DIR)) {
				Files.createDirectories(CONFIG_DIR);
			}

			if (Files.exists(CONFIG_FILE)) {
				try (InputStream in = Files.newInputStream(CONFIG_FILE)) {
					// Other keys in the file are kept in props and written back unchanged by later
					// save() calls.
					props.load(in);
					String loaded = props.getProperty("db.path");
					// Gesetzten Pfad übernehmen, auch wenn er gerade fehlt: getDbPath weicht dann
					// je Aufruf auf den Standard aus
					if (loaded != null && !loaded.isBlank()) {
						dbPath = loaded;
					} else {
						// Sonst Standard verwenden
						dbPath = dbPath_default;
						props.setProperty("db.path", dbPath_default);
						save(); // defekten Eintrag ersetzen
					}
				}
			} else {
				// Keine Datei vorhanden → Standard setzen
				dbPath = dbPath_default;
				props.setProperty("db.path", dbPath_default);
				save();
			}
		} catch (IOException e) {
			System.err.println("Fehler beim Laden der Konfiguration: " + e.getMessage());
			// On a read or create error, nothing is saved, so the file on disk stays as it was.
			dbPath = dbPath_default;
		}
	}

	/**
	 * Speichert die Konfiguration
	 */
	public static void save()
	{
		try {
			if (!Files.exists(CONFIG_DIR)) {
				Files.createDirectories(CONFIG_DIR);
			}
			// This overwrites the whole file with the current contents of props.
			try (OutputStream out = Files.newOutputStream(CONFIG_FILE)) {
				props.store(out, "Schulungsstatistik Tool Konfiguration");
			}
		} catch (IOException e) {
			System.err.println("Fehler beim Speichern der Konfiguration: " + e.getMessage());
		}
	}
}
