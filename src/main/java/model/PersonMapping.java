/*
 * Caches a map from short codes to display names, read from the user table through UserDAO at the
 * path held by Config, and translates in both directions. The cache fills lazily on the first
 * lookup and can be reloaded on demand; the admin check uses a fixed list and never touches the
 * database.
 */
package model;

import db.UserDAO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import util.Config;

public class PersonMapping {

    private static final Map<String, String> KUERZEL_TO_NAME = new LinkedHashMap<>();
    private static final List<String> ADMINS = List.of("xqa100", "xqb200");

    private static String dbPath = null;
    private static boolean initialized = false;

    
    /**
     * Clears and refills the shared map in place, so a deleted user's entry disappears on reload;
     * the first row element is the code and the second is the name, and a repeated code keeps the
     * last name.
     */
    private static synchronized void loadPeople() {
        dbPath = Config.getDbPath();
        if (dbPath == null)
            throw new IllegalStateException("DB-Pfad nicht gesetzt!");

        UserDAO dao = new UserDAO(dbPath);
        List<String[]> users = dao.getAllUsers();

        KUERZEL_TO_NAME.clear();
        for (String[] user : users) {
            KUERZEL_TO_NAME.put(user[0], user[1]);
        }
        initialized = true;
    }



    private static void listLoadedCheck(){
    	if (!initialized) {System.out.println("load"); loadPeople();}
    	
    }
    
    public static void forceReloadPeople() {
        loadPeople();
    }

    public static boolean isAdmin(String login) {
        if (login == null) return false;
        login = normalizeLogin(login);
        return ADMINS.contains(login.toLowerCase());
    }

    public static String toName(String kuerzel) {
    	listLoadedCheck();
        if (kuerzel == null || kuerzel.isBlank()) return "";
        // Unknown codes fall back to themselves; for example, an unmapped "abc1" returns "abc1".
        return KUERZEL_TO_NAME.getOrDefault(kuerzel, kuerzel);
    }

    public static String toKuerzel(String name) {
    	listLoadedCheck();
        if (name == null || name.isBlank()) return "";
        for (Map.Entry<String, String> e : KUERZEL_TO_NAME.entrySet()) {
            // Matches the trimmed name case-insensitively; without a match, the untrimmed input is
            // returned unchanged.
            if (e.getValue().equalsIgnoreCase(name.trim())) return e.getKey();
        }
        return name;
    }

    public static List<String> getAllNames() {
    	listLoadedCheck();
        return new ArrayList<>(KUERZEL_TO_NAME.values());
    }

    public static String normalizeLogin(String login) {
        if (login == null) return "";
        return login.trim().toLowerCase();
    }
}
