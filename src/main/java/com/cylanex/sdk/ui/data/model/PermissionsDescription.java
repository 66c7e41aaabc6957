/*
 * Immutable description of one permission for display, made of a check value, a title and a
 * description text.
 */
package com.cylanex.sdk.ui.data.model;

public class PermissionsDescription {

    /**
     * Factory form of the constructor: permissionsName becomes title and permissionsDescription
     * becomes description.
     */
    public static PermissionsDescription create(int check, String permissionsName, String permissionsDescription) {
        return new PermissionsDescription(check, permissionsName, permissionsDescription);
    }

    private final int check;
    private final String title;
    private final String description;

    public PermissionsDescription(int check, String title, String description) {
        this.check = check;
        this.title = title;
        this.description = description;
    }

    public int getCheck() {
        return check;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

}
