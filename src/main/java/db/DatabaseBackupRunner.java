/*
 * Copies the database file into a dated backup once the newest existing backup is over seven days
 * old, but only under one specific OS account. runBackupCheck makes sure the folder exists, gets
 * the latest date encoded in the backup file names from findNewestBackupDate, and calls
 * createBackup when that date is missing or stale.
 */
package db;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;

import util.Config;

public class DatabaseBackupRunner {

    private static final String REQUIRED_USER = "backupuser01";
    private static final String BACKUP_DIR = "V:\\Schulungsstatistik_Backup"; // zentraler Backup-Ordner
    /**
     * Captured once at class initialisation, so every backup in this run copies this path.
     */
    private static final String DB_FILE = Config.getDbPath(); // Hauptdatenbankdatei
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public static void runBackupCheck() {
        String user = System.getProperty("user.name");
        if (!user.equalsIgnoreCase(REQUIRED_USER)) {
            return; // nur für den Backup-Benutzer aktiv
        }

        File backupFolder = new File(BACKUP_DIR);
        if (!backupFolder.exists()) {
            backupFolder.mkdirs();
        }

        // Letztes Backupdatum suchen
        LocalDate newest = findNewestBackupDate(backupFolder);

        // A backup dated exactly seven days ago still counts as current; one dated eight days ago
        // triggers a new copy.
        if (newest == null || newest.isBefore(LocalDate.now().minusDays(7))) {
            // Backup wird als fehlend angesehen
            System.out.println("creating backup...");
            createBackup(backupFolder);
        } else {
            System.out.println("no backup needed; last backup in " + BACKUP_DIR + " ("
                    + newest.format(DateTimeFormatter.ISO_LOCAL_DATE) + ")");
        }
    }

    private static LocalDate findNewestBackupDate(File folder) {
        File[] files = folder.listFiles((dir, name) -> name.startsWith("backup_") && name.endsWith(".db"));
        if (files == null || files.length == 0)
            return null;

        return Arrays.stream(files)
                .map(f -> {
                    try {
                        // Extrahiere das Datum aus "backup_YYYY-MM-DD.db"
                        String datePart = f.getName().substring("backup_".length(), "backup_".length() + 10);
                        return LocalDate.parse(datePart, FMT);
                    } catch (Exception e) {
                        return null;
                    }
                })
                .filter(d -> d != null)
                .max(Comparator.naturalOrder())
                .orElse(null);
    }

    private static void createBackup(File folder) {
        String date = LocalDate.now().format(FMT);
        File target = new File(folder, "backup_" + date + ".db");

        try {
            // Overwrites a copy made earlier the same day; an IOException is only printed, so the
            // caller cannot tell that the copy failed.
            Files.copy(Paths.get(DB_FILE), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
