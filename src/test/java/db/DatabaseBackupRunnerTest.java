/*
 * Tests the backup check: each test creates a fresh database, empties the backup folder and sets
 * the login, then calls runBackupCheck and looks for a non-empty copy named for today. A copy is
 * expected when the folder holds no backup or only one eight days old, but not when one is seven
 * days old or when another login runs the check.
 */
package db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import support.Db;

class DatabaseBackupRunnerTest {
    /** On Linux the backup folder is a folder of that very name in the working directory. */
    private final File folder = new File("V:\\Schulungsstatistik_Backup");
    private final File today = new File(folder, "backup_" + LocalDate.now() + ".db");

    @BeforeEach
    void emptyFolder() throws Exception {
        Db.create();
        folder.mkdirs();
        // Earlier backups would change the outcome, so the folder starts empty.
        for (File f : folder.listFiles()) f.delete();
        System.setProperty("user.name", "backupuser01");
    }

    private void backupFrom(int daysAgo) throws Exception {
        // An empty file is enough, because only the date in its name matters.
        Files.createFile(new File(folder, "backup_" + LocalDate.now().minusDays(daysAgo) + ".db").toPath());
    }

    @Test
    void backupUserCopiesWhenNoneIsNewerThanAWeek() throws Exception {
        DatabaseBackupRunner.runBackupCheck();
        assertTrue(today.isFile());
        assertTrue(today.length() > 0);

        today.delete();
        backupFrom(8);
        DatabaseBackupRunner.runBackupCheck();
        assertTrue(today.isFile());
    }

    @Test
    void noCopyWithinAWeekOrForOtherLogins() throws Exception {
        backupFrom(7);
        DatabaseBackupRunner.runBackupCheck();
        assertFalse(today.exists());

        for (File f : folder.listFiles()) f.delete();
        System.setProperty("user.name", "abc123");
        DatabaseBackupRunner.runBackupCheck();
        assertArrayEquals(new File[0], folder.listFiles());
    }
}
