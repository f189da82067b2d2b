package com.torlelor.android.tablet.util;

import java.util.UUID;

/**
 *
 * This class is used to generate a unique id
 *
 */
public class UUIDGenerator {

    /**
     * Returns a random version 4 UUID in its 36-character hyphenated form.
     */
    public static String getRandomUUID() {

        return UUID.randomUUID().toString();

    }

}
