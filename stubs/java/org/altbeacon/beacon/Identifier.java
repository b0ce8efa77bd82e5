package org.altbeacon.beacon;

import java.util.Locale;

/**
 * Stand-in for AltBeacon's beacon identifier: a UUID or an integer from 0 to 65535, compared by
 * value.
 */
public class Identifier {

    private static final String UUID_PATTERN = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    /**
     * A lower-case UUID or a decimal integer.
     */
    private final String value;

    private Identifier(String value) {
        this.value = value;
    }

    /**
     * Throws IllegalArgumentException for anything but a UUID or an integer from 0 to 65535.
     */
    public static Identifier parse(String text) {
        String trimmed = text.trim().toLowerCase(Locale.US);
        if (trimmed.matches(UUID_PATTERN)) {
            return new Identifier(trimmed);
        }
        if (trimmed.matches("\\d{1,5}") && Integer.parseInt(trimmed) <= 65535) {
            return new Identifier(String.valueOf(Integer.parseInt(trimmed)));
        }
        throw new IllegalArgumentException("Not a beacon identifier: " + text);
    }

    public String toUuidString() {
        if (!value.matches(UUID_PATTERN)) {
            throw new UnsupportedOperationException("Not a UUID: " + value);
        }
        return value;
    }

    /**
     * Throws NumberFormatException for a UUID.
     */
    public int toInt() {
        return Integer.parseInt(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier && value.equals(((Identifier) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
