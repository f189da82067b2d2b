/*
 * Runs one delayed TimerTask at a time, guarded by a small state machine (no task, pending,
 * running) and a sequence number that share one lock. scheduleTask wraps the caller's task in a
 * SafeTimerTask. When that wrapper fires, it checks under the lock that it is still the newest
 * scheduled task and that the state is pending. It then moves the state to running and runs the
 * wrapped task outside the lock. A running task can queue its successor by calling scheduleTask
 * with autoSchedule4Next true, and clear cancels the timer and drops a pending task.
 */
package com.torlelor.android.tablet.managers;

import android.util.Log;

import com.torlelor.android.tablet.util.BloombergHelper;

import java.util.Timer;
import java.util.TimerTask;

public class SafeTimer 
{
    static final String TAG = "Bloomberg";
    public static final int STATE_NO_TASK = 0;
    public static final int STATE_TASK_PENDING = 1;
    public static final int STATE_TASK_RUNNING = 2;
    /**
     * Guards state and seqNo; both scheduleTask on the caller's thread and run on the Timer's
     * thread take it.
     */
    private Object lock = new Object();
    private int state = STATE_NO_TASK;
    private Timer timer = null;
    /**
     * Bumped on each accepted schedule, so the first task gets 1; SafeTimerTask.setTskSeqNo
     * ignores 0, so every accepted task carries a positive number.
     */
    private long seqNo = 0;
    private String name = null;
    
    public SafeTimer( String nm )
    {
        this.name = nm;
    }
    
    /**
     * Cancelling the timer stops a task that has not fired yet, while a task already in its
     * embedded work keeps going. Only PENDING goes back to NO_TASK; RUNNING is left as is, so a
     * running task can still queue its successor after clear.
     */
    public void clear()
    {
        if( this.timer != null )
        {
            this.timer.cancel();
            this.timer.purge();
        }
        
        synchronized( lock )
        {
            if( STATE_TASK_PENDING == this.state )
            {
                this.state = STATE_NO_TASK;
            }
        }
    }
    
    /**
     * The flag tells an outside caller (false) from a running task queuing its successor (true).
     * Example: from NO_TASK a false call is accepted, seqNo becomes 1 and the state becomes
     * PENDING; a true call in that state is refused and only logged.
     */
    public void scheduleTask( TimerTask task, long delay, boolean autoSchedule4Next )
    {
        if (BloombergHelper.isLogEnabled(TAG, Log.INFO, getName()))
        {
            Log.i(TAG, getName()+"schdlTsk. state="+state+", auto="+autoSchedule4Next);
        }
        
        synchronized( lock )
        {
            /**
             * The rules:
             * 1. autoSchedule4next==false && state is either NO_TASK or PENDING
             * 2. autoSchedule4Next==true && state is RUNNING
             */
            if( ( true==autoSchedule4Next && STATE_TASK_RUNNING==state ) 
                || 
                ( false==autoSchedule4Next && ( STATE_NO_TASK == state || STATE_TASK_PENDING == state ) ) )
            {
                // The earlier Timer is cancelled and a new Timer is made on each call. A task
                // already firing on an earlier timer then fails the seqNo check and returns.
                if( this.timer != null )
                {
                    this.timer.cancel();
                }
                this.timer = new Timer();
                seqNo++;
                SafeTimerTask myTask = new SafeTimerTask(task)
                {

                    @Override
                    public void run()
                    {
                        // Reading seqNo and state under the same lock that scheduleTask holds
                        // means a firing task never sees a reschedule half done.
                        synchronized( lock )
                        {       
                            if (BloombergHelper.isLogEnabled(TAG, Log.INFO, getName()))
                            {
                                Log.i(TAG, getName()+"tmrTsk started. seqNo="+getTskSeqNo()+", state="+state+", tmrSeqNo="+getSeqNo()); 
                            }
                            
                            // Example: task A is scheduled with seqNo 1, then rescheduled with
                            // seqNo 2 before it fires; if A was already waiting on the lock, it
                            // sees 1 != 2 and returns without running.
                            if( getSeqNo() != getTskSeqNo() )
                            {
                                if (BloombergHelper.isLogEnabled(TAG, Log.WARN, getName()))
                                {
                                    Log.w(TAG, getName()+"tmrTsk abort. SeqNo changed. "+seqNo); 
                                }
                                return;
                            }
                            
                            // NO_TASK here means clear ran after this task was scheduled.
                            if( STATE_NO_TASK == state )
                            {
                                if (BloombergHelper.isLogEnabled(TAG, Log.WARN, getName()))
                                {
                                    Log.w(TAG, getName()+"tmrTsk abort. State is NO_TASK"); 
                                }
                                return;
                            }
                            
                            if( STATE_TASK_RUNNING == state )
                            {
                                if (BloombergHelper.isLogEnabled(TAG, Log.WARN, getName()))
                                {
                                    Log.w(TAG, getName()+"tmrTsk abort. Another task is running"); 
                                }
                                return;
                            }
                            
                            // Setting RUNNING before releasing the lock makes any other firing
                            // task abort at the check above. The embedded task then runs outside
                            // the lock, so scheduleTask and clear from other threads are not
                            // blocked during its work.
                            state = STATE_TASK_RUNNING;
                        }      
                        if (BloombergHelper.isLogEnabled(TAG, Log.INFO, getName()))
                        {
                            Log.i(TAG, getName()+"state changed to RUNNING");
                        }
                        
                        runEmbeddedTask();
                    }                   
                };
                myTask.setTskSeqNo(seqNo);
                this.timer.schedule(myTask, delay);
                // This is set while the lock is still held, so the new task, if it fires at once,
                // waits on the lock and then finds PENDING.
                state = STATE_TASK_PENDING; // this is the immediate state change for the behavior. 
                
                if (BloombergHelper.isLogEnabled(TAG, Log.INFO, getName()))
                {
                    Log.i(TAG, getName()+"nxt tsk scheduled "+delay+"ms later. seqNo="+seqNo);
                }
            }
            else
            {
                if (BloombergHelper.isLogEnabled(TAG, Log.WARN, getName()))
                {
                    Log.w(TAG, getName()+"schdlTsk abort. Invalid state: "+this.state+", autoNext="+autoSchedule4Next);
                }
            }
        }
    }
    
    public long getSeqNo()
    {
        return this.seqNo;
    }
    
    public String getName()
    {
        return this.name;
    }
}
