package com.rennevo.utils;

/**
 * Capture and live resolutions, stored and shown by their names.
 */
public enum Resolution {
    RESOLUTION_720P("720P"),
    RESOLUTION_1080P("1080P"),
    RESOLUTION_4K("4K");

    private final String name;

    Resolution(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null for a name that is none of the above.
     */
    public static Resolution fromName(String name) {
        for (Resolution resolution : values()) {
            if (resolution.name.equals(name)) {
                return resolution;
            }
        }
        return null;
    }
}
