package com.torlelor.android.tablet.entities;

/**
 * The "identifier" object of a story: its story id.
 */
public class NewsIdentifier {

    String id;

    public String getId() {
        return id;
    }
}
