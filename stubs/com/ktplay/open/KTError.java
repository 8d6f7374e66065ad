/*
 * Stand-in for the KTPlay community SDK (com.ktplay.open.KTError), which is not published on any registry.
 * The error a failed community request reports.
 */
package com.ktplay.open;

public class KTError {
    private final String description;

    public KTError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
