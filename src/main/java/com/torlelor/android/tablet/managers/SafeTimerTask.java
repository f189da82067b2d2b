package com.torlelor.android.tablet.managers;

import java.util.TimerTask;

public abstract class SafeTimerTask extends TimerTask
{
    private long seqNoTask = 0; // This index prevents tasks got scheduled before with problem. 
    private TimerTask task = null;
    
    /**
     * 
     * @param tsk task run by runEmbeddedTask()
     */
    public SafeTimerTask( TimerTask tsk )
    {
        this.task = tsk;
    }
    
    public long getTskSeqNo()
    {
        return this.seqNoTask;
    }
    
    /**
     * The number can be set only once and only to a positive value. Later calls are ignored, and 0
     * means not set yet.
     */
    public void setTskSeqNo( long s )
    {
        if( seqNoTask==0 && s>0 )
        {
            seqNoTask = s;
        }
    }
    
    public void runEmbeddedTask()
    {
        if( task != null ) // run any behaviors which are injected into this wrapper
            task.run();
    }

}
