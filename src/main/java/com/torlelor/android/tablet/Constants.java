/*
 * Holds the name of the private file where the application writes crash stack traces.
 */
package com.torlelor.android.tablet;

public class Constants 
{
    public static final String STACK_TRACE_LOG_FILE = "consumer.tablet.stacktrace";
}
