/*
 * Application subclass that keeps a static handle to itself, creates the ComScore analytics object
 * at startup, and offers a synchronized key-value store shared across the app. In onCreate it
 * installs itself as the default uncaught-exception handler and keeps the previous handler. On a
 * crash it writes the stack trace to a private file, then passes the exception to the previous
 * handler.
 */
package com.torlelor.android.tablet;

import android.app.Application;
import android.content.Context;

import com.torlelor.android.tablet.mobile.analytics.ComscoreAnalytics;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class ConsumerTabletApplication extends Application implements Thread.UncaughtExceptionHandler
{
    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
    private static ConsumerTabletApplication mInstance;
    private ComscoreAnalytics mComscoreAnalytics = null;
    private Map<String, Object> mData = new HashMap<String, Object>();

    /**
     * Throws until onCreate has run and set mInstance, so callers must not use it before the
     * Application is created.
     */
    public static ConsumerTabletApplication getInstance()
    {
        if (mInstance == null)
            throw new IllegalStateException("Application not initialised");
        return mInstance;
    }
    
    public void onCreate() 
    {
        super.onCreate();
        mInstance = this;
        // The previous handler must be saved before replacing it, because uncaughtException hands
        // every crash on to it.
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        initializeApplication();
    }
    
    public void initializeApplication()
    {
        initializeComScore();
    }

    private void initializeComScore()
    {
        mComscoreAnalytics = new ComscoreAnalytics(getApplicationContext());
    }

    /**
     * Converts the full stack trace to a string, writes it to the log file, then calls the
     * previous handler so normal crash handling still happens.
     */
    public void uncaughtException(Thread thread, Throwable ex)
    {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);
        printWriter.close();
        String stackTrace = result.toString();
        
        // First: Write stack trace to log file
        writeStackTraceToLogFile(stackTrace);
        
        // Next: Give the default Uncaught Exception handler a chance to
        // perform it's default behavior to re-force the crash.
        mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
    }
    
    private void writeStackTraceToLogFile(String stackTrace)
    {
        try
        {
            // MODE_PRIVATE replaces any existing file, so only the most recent crash's trace is
            // kept.
            FileOutputStream fOut = openFileOutput(Constants.STACK_TRACE_LOG_FILE, Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            osw.write(stackTrace);
            osw.close();
            fOut.close();
        }
        catch(Exception e) 
        {
            // Errors here are only printed, so the crash still reaches the default handler.
            e.printStackTrace(System.err);
        }

    }    
    
    public ComscoreAnalytics getComscoreAnalytics()
    {
        return mComscoreAnalytics;
    }
    
    /**
     * Set some sort of data assigned to an key
     */
    public synchronized void setData(String p_pChrsKey, Object p_pObject)
    {
        mData.put(p_pChrsKey, p_pObject);
    }
    
    /**
     * Get some sort of data assigned to an key
     */
    public synchronized Object getData(String p_pChrsKey) 
    {
        return mData.get(p_pChrsKey);
    }
    
    /**
     * Remove some sort of data assigned to an key
     */
    public synchronized void removeData(String p_pChrsKey)
    {
        mData.remove(p_pChrsKey);
    }
}
