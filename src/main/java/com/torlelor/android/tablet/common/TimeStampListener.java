/*
 * Callback interface whose one method receives a new timestamp as a long.
 */
package com.torlelor.android.tablet.common;

public interface TimeStampListener {

    void onTimeStampChanged(long newTimeStamp);

}
