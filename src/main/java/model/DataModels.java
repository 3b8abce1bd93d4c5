/*
 * Holds fixed lookup data: a mapping from CSV column headings to SQLite column names, and fixed
 * string lists for event type, mode, participant type and cancellation reason.
 */
package model;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DataModels {
    private DataModels() {}

    /**
     * Builds a new LinkedHashMap on each call, so iteration follows insertion order ("ID" first,
     * "Bewertung (1–6)" last), and a caller changing it does not affect later calls.
     */
    public static Map<String,String> getCsvToSqliteMapping(){
        Map<String,String> m = new LinkedHashMap<>();
        m.put("ID","id");
        m.put("Datum","datum");
        m.put("Startzeit","startzeit");
        m.put("Typ","veranstaltungstyp");
        m.put("Titel","titel");
        m.put("Thema","inhaltstyp");
        m.put("Modus","modus");
        m.put("Dauer (Min)","dauer_minuten");
        m.put("Anzahl TN","teilnehmende_anzahl");
        m.put("Typ TN","teilnehmende_typ");
        m.put("Von (PHID)","durchfuehrende_person");
        m.put("Ausfall","ausgefallen_grund");
        m.put("Kommentar","kommentar");
        m.put("Bewertung (1–6)","evaluation");
        return m;
    }

 // === Auswahloptionen ===

    public static List<String> getVeranstaltungstypen(){

        // Arrays.asList gives a fixed-size list, so add or remove on any of these lists throws
        // UnsupportedOperationException.
        return Arrays.asList("schulung","fuehrung","coffeelecture","selbstlerneinheit");

    }

    public static List<String> getModi(){

        return Arrays.asList("online","praesenz");

    }

    public static List<String> getTeilnehmendeTypen(){

        return Arrays.asList("studierende","mitarbeitende","externe","sonstige","gemischt");

    }

    public static List<String> getAusgefallenGruende(){

        return Arrays.asList(

            "",

            "keine anmeldung",

            "weniger als 3 anmeldungen",

            "nicht erschienen",

            "sonstiger grund"

        );

    }
}
