/*
 * A time spinner that steps in five-minute increments and shows times as HH:mm. Its editor also
 * accepts loose typed input. Typed text is converted by a lenient converter that pads hour-only or
 * single-digit entries. Blank or unparsable text keeps the current value.
 */
package ui;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.util.StringConverter;

public class TimeSpinner extends Spinner<LocalTime> {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("HH:mm");

    public TimeSpinner() {
        this(LocalTime.of(10, 0));
    }

    /**
     * defaultTime must not be null, because it is formatted into the editor at the end.
     */
    public TimeSpinner(LocalTime defaultTime) {
        setEditable(true);

        SpinnerValueFactory<LocalTime> factory = new SpinnerValueFactory<>() {
            {
                setValue(defaultTime);
            }

            @Override
            public void decrement(int steps) {
                // A null value falls back to 10:00 before stepping. LocalTime arithmetic wraps at
                // midnight, so 00:00 minus one step becomes 23:55.
                LocalTime time = getValue() != null ? getValue() : LocalTime.of(10, 0);
                setValue(time.minusMinutes(steps * 5));
            }

            @Override
            public void increment(int steps) {
                LocalTime time = getValue() != null ? getValue() : LocalTime.of(10, 0);
                setValue(time.plusMinutes(steps * 5));
            }
        };

        // Robust converter: accepts several input variants und behält bei ungültigem Eintrag den ursprünglichen Wert
        factory.setConverter(new StringConverter<>() {
            @Override
            public String toString(LocalTime time) {
                return time == null ? "" : time.format(FORMATTER);
            }

            @Override
            public LocalTime fromString(String text) {
                try {
                    if (text == null || text.isBlank()) {
                        return getValue();  // leer → behalte aktuellen Wert
                    }

                    String cleaned = text.trim();

                    // Falls nur Stunde eingegeben wurde → "10" → "10:00"
                    if (cleaned.matches("^\\d{1,2}$")) {
                        cleaned = cleaned + ":00";
                    }

                    // Stunde und Minuten zweistellig auffüllen (z. B. "7:5" → "07:05")
                    if (cleaned.matches("^\\d{1,2}:\\d{1,2}$")) {
                        String[] parts = cleaned.split(":");
                        cleaned = String.format("%02d:%02d", Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                    }

                    // jetzt parsen
                    return LocalTime.parse(cleaned, FORMATTER);
                } catch (Exception e) {
                    // Ungültige Eingabe → Wert bleibt erhalten
                    return getValue();
                }
            }
        });

        setValueFactory(factory);
        // Writes the initial value into the editor in HH:mm form.
        getEditor().setText(defaultTime.format(FORMATTER));
    }
}
