package com.torlelor.android.tablet.entities;

/**
 * One entry of the "outfields" list: the app's field code and the name the data server uses for it.
 */
public class SecurityOutfield {

    String name;
    String displayName;

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
