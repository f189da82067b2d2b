package com.torlelor.android.tablet.managers;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.torlelor.android.tablet.util.BloombergHelper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class DownloadDataManager
{
	
	/**
	 * A larger value means higher priority; higher-priority tasks sit nearer the queue front.
	 */
	public static final int PRIORITY_LOW = 1;
	public static final int PRIORITY_NORMAL = 2;
	public static final int PRIORITY_HIGH = 3;	
	
	
	private static final String me = "dnldDatMgr";
	
	
	
	private Thread managerThrd;
	private boolean start;
	private boolean paused;
	private Object manager;
	private boolean notified;
	
	private Object taskLock = new Object();
	private ArrayList<DownloadDataTask> pendingTasks = new ArrayList<DownloadDataTask>();
	private Hashtable<String, ArrayList<DownloadDataTask>> url2Tasks = new Hashtable<String, ArrayList<DownloadDataTask>>();
	Hashtable<DownloadDataTask,MyAsyncTask> curTasks = new Hashtable<DownloadDataTask,MyAsyncTask>();
	
	private int curConcurrencyLevel = 0;
	private int maxConcurrencyLevel;



	/**
	 * 
	 * Constructor
	 * 
	 * @param maxConCur
	 *            Max concurrency level.
	 */
	public DownloadDataManager(int maxConCur)
	{
		maxConcurrencyLevel = maxConCur;
		// The thread is created but not started. start() or resume() starts it.
		managerThrd = createMgrThread();
		start = false;
		manager = new Object();
		Log.i(me,getName()+"Created.");
	} // ---------------------------------------------------------

	
	
	private Thread createMgrThread()
	{
		return new Thread(new Runnable()
		{
			public void run()
			{
				Log.i(me, getName()+"Manager thread started.");
				processTask();
				Log.i(me,getName()+"Manager thread exited.");
			}
		});
	}// --------------------------------------------------------

	
	
	
	/**
	 * Return the max concurrency level (how many downloads can happen
	 * simultaneously)
	 * 
	 * @return
	 */
	public int getConcurrencyLevel()
	{
		return maxConcurrencyLevel;
	} // ---------------------------------------------------------


	
	
	/**
	 * Set the max concurrency level (how many downloads can happen
	 * simultaneously. If manager is waiting, this method will notify to
	 * start processing some tasks.
	 * 
	 * @param concurLvl
	 *            1..15
	 */
	public void setConcurrencyLevel(int concurLvl)
	{
		// Values outside 1..15 are ignored silently. A change notifies the manager so a raised
		// limit can dispatch waiting tasks at once.
		if (concurLvl > 0 && concurLvl < 16)
		{
			if (concurLvl != maxConcurrencyLevel)
			{
				maxConcurrencyLevel = concurLvl;
				notifyManager();
			}
		}
	} // ---------------------------------------------------------

	
	
	/**
	 * 
	 * This method does not check if the task is being downloaded though it is
	 * in the queue.
	 * 
	 *  Does NOT check for task status. Might return a queued task that is
	 *  actually being downloaded.
	 * 
	 * Remember to synchronzie this block before calling this method.
	 * 
	 * 
	 * 
	 * @param task
	 * @return null if not found.
	 */
	private DownloadDataTask _getPendingTask(DownloadDataTask task)
	{
		ArrayList<DownloadDataTask> seeds = url2Tasks.get(task.getUrl());
		if (seeds!=null)
		{
			for(int i=0;i<seeds.size();i++)
			{
				if (task.isSameTask(seeds.get(i)))
				{
					return seeds.get(i);
				}
			}
			return null;
		}
		return null;
	} // ---------------------------------------------------------

	
	
	/**
	 * 
	 * Find a task with the given url issued by the same requester (identity
	 * match). Does NOT check for task status.
	 * 
	 * Remember to synchronize this block before calling this method.
	 * 
	 * @param url
	 * @param requester
	 * @return null if not found.
	 */
	private DownloadDataTask _getPendingTask(String url, Object requester)
	{
		ArrayList<DownloadDataTask> seeds = url2Tasks.get(url);
		if (seeds!=null)
		{
			for(int i=0;i<seeds.size();i++)
			{
				// Matches on URL and requester identity only, ignoring task class, and returns the
				// first match. So cancelTask(url, requester) acts on at most one task per call.
				if (seeds.get(i).requester == requester)
				{
					return seeds.get(i);
				}
			}
			return null;
		}
		return null;
	} // ---------------------------------------------------------

	
	
	/**
	 * 
	 * Check if the task is being downloaded already or if it's already in
	 * the queue. If it's already being downloaded, ignore it, else, queue
	 * the task with the appropirate priority level.
	 * 
	 * 
	 * @param task
	 * @return
	 */
	public boolean addTask(DownloadDataTask task)
	{
		final String logHdr = getName()+"addTsk: "+task;
		// Returns true only when the task is newly queued. An already downloading, duplicate or
		// re-prioritised task yields false, and only the newly queued case wakes the manager.
		boolean ok = true;
		
		boolean beingDnld = false;
		boolean priorityAdjusted = false;
		boolean duplicated = false;
		boolean added = false;
		
		synchronized(taskLock)
		{
			// url2Tasks holds every task that is queued or downloading. Entries leave only when a
			// task is dropped, completes or is cancelled, which is why this lookup can return a
			// task with downloading status.
			DownloadDataTask t = _getPendingTask(task);
			if (t!=null)
			{
				if (t.getStatus()==DownloadDataTask.STATUS_DOWNALODING)
				{
					// being downloaded. no need to keep the task.
					beingDnld = true;
					ok = false;
				}
				else
				{
					// Task in queue. Compare priority. If need be, adjust queue
					// to move to appro priority level.
					int oldPri = t.getPriority();
					int newPri = task.getPriority();
					if (oldPri!=newPri)
					{
						t.setPriority(newPri);
						// A single queued element is trivially in order, so re-insertion is needed
						// only when other tasks exist.
						if (pendingTasks.size()>1)
						{
							// Removing first keeps the task from appearing twice. Re-insertion
							// puts it behind tasks already at the new level.
							pendingTasks.remove(t);
							_addTask(t);
						}
						
						priorityAdjusted = true;
						ok = false;
					}
					else
					{				
						// if not, don't need to do anything. Just ignore 
						// the duplicate task.
						duplicated = true;
						ok = false;
					}
				}
			}
			else
			{
				// not in queue. Not being downloaded. Add as a new task.
				_addTask(task);
				
				_cacheUrl(task);
				
				task.setStatus(DownloadDataTask.STATUS_QUEUED);
				added = true;
			}
		}
		
		if (beingDnld)
			Log.i(me, logHdr+" ignored. Task is being downloaded already.");
		else if (priorityAdjusted)
			Log.i(me, logHdr+" exists. Priority adjusted.");
		else if (duplicated)
			Log.i(me, logHdr +" ignored. Task duplicated.");
		else if (added)
		{
			Log.i(me, logHdr+" added.");
			notifyManager();
		}
			
		return ok;
	} // ---------------------------------------------------------
	
	
	
	/**
	 * Add the task with appro priority: 
	 * 		- Put the 1st task with highest pri on top of Q
	 * 		- put the last task with lowest pri at the bottom of Q.
	 * 		- put a task with current top/lowest level in pending tasks's Q.
	 * 		- put a task with mid priority in the middle of return top and bottom 
	 * 		  search in the Q.
	 *  
	 * @param task
	 */
	private void _addTask(DownloadDataTask task)
	{
		// pendingTasks is kept in descending priority order, first come first served within a
		// level. processTask always takes index 0.
		final int pri = task.getPriority();
		final int cnt = pendingTasks.size();
		if (cnt==0)
		{
			pendingTasks.add(task);
		}		
		else if (pendingTasks.get(cnt-1).getPriority()>=pri)
		{
			pendingTasks.add(task);
		}
		else if (pendingTasks.get(0).getPriority()>=pri)
		{
			//insert the task into mid section in the pending tasks (Q) using 
			//a simple binary insertion operation.
			int s = 0;
			int e = cnt-1;
			int m = ((s+e)>>1);
			while(true)
			{
				if (m==s)
				{
					pendingTasks.add(e, task);
					break;
				}
				if (pendingTasks.get(m).getPriority()>=pri)
					s = m;
				else
					e = m;
			
				m = ((s+e)>>1);
			}
		}
		else
		{
			// Higher than everything queued, so it goes to the head.
			pendingTasks.add(0,task);	
		}
		
	} // ---------------------------------------------------------
	
	
	
	/**
	 * 
	 * Remember to call this in synch block.
	 * 
	 * @param task
	 */
	private void _cacheUrl(DownloadDataTask task)
	{
		final String url = task.getUrl();
		ArrayList<DownloadDataTask> seeds = url2Tasks.get(url);
		if (seeds == null)
		{
			seeds = new ArrayList<DownloadDataTask>();
			seeds.add(task);
			url2Tasks.put(url, seeds);
		}
		else
		{
			seeds.add(task);
		}
	} // ---------------------------------------------------------
	
	
	/**
	 * For a task that is downloading but not yet handed to the UI thread: the scheduled runnable
	 * sees the cancelled status and skips the download. Call with taskLock held.
	 */
	private void _cancelUndispatchedNoLock(DownloadDataTask t)
	{
		t.setStatus(DownloadDataTask.STATUS_CANCELED);
		_removeUrlCache(t);
	}
	
	/**
	 * Remember to call this method in synch block
	 * 
	 * @param task
	 */
	private void _removeUrlCache(DownloadDataTask task)
	{
		final String url = task.getUrl();
		ArrayList<DownloadDataTask> seeds = url2Tasks.get(url);	
		
		if (seeds!=null)
		{
			final int cnt = seeds.size();
			// Same backward walk. Every entry matching the task is removed, and an emptied list is
			// dropped so url2Tasks never keeps an empty list.
			for(int i=cnt-1;i>=0;i--)
			{
				if (seeds.get(i).isSameTask(task))
				{
					seeds.remove(i);
				}
			}
			if (seeds.size()==0)
			{			
				url2Tasks.remove(url);
			}
		}
	} // ---------------------------------------------------------
	
	
	/**
	 * 
	 * Perfect match is given to locate a task (in queue or currently downloading).
	 * If found, the task is either cancelled (if its status is downloading) or
	 * dropped (if it was in the queue).
	 * 
	 * @param task
	 * @return
	 */
	public boolean cancelTask(DownloadDataTask task)
	{
		final String logHdr = getName()+"cnclTsk: " + task;
		boolean ok = false;
		
		boolean notFound = false;
		boolean cancelled = false;
		boolean dropped = false;
		
		synchronized(taskLock)
		{
			DownloadDataTask t = _getPendingTask(task);
			if (t==null)
			{
				notFound = true;
				ok = false;
			}
			else
			{
				if (t.getStatus()==DownloadDataTask.STATUS_DOWNALODING)
				{
					ok = false;
					MyAsyncTask ast = curTasks.get(t);
					if (ast!=null)
					{
						ast.cancel(true);
						cancelled = true;
						ok = true;
					}
					else
					{
						_cancelUndispatchedNoLock(t);
						cancelled = true;
						ok = true;
					}
				}
				else
				{
					dropped = true;
					pendingTasks.remove(t);
					_removeUrlCache(t);
					ok = true;
				}
			}
		}
		
		if (notFound)
		{
			Log.w(me, logHdr+" failed. Task not found.");
		}
		else
		{
			if (cancelled)
				Log.w(me, logHdr+" cancelled. Task was being downloaded.");
			else if (dropped)
				Log.i(me, logHdr+" dropped frm Q.");
		}
		
		return ok;
	} // ---------------------------------------------------------
	
	
	public boolean cancelTask(Object requester)
	{
		int cntCancelled = 0;
		int cntDropped = 0;
		
		synchronized(taskLock)
		{
			int cnt = curTasks.size();		
			
			// remove cur downloading tasks
			Enumeration<DownloadDataTask> tsk = curTasks.keys();
			while(tsk.hasMoreElements())
			{		
				DownloadDataTask task = tsk.nextElement();
				// Requesters are compared with equals() here, while the other lookups use
				// identity. getRequester() must be non-null.
				if (task.getRequester().equals(requester))
				{
					// cancel(true) only requests cancellation. onCancelled later removes the entry
					// and frees the slot, and it needs taskLock, so curTasks does not change while
					// this loop holds the lock.
					curTasks.get(task).cancel(true);
					cntCancelled++;
				}
			}
			
			// remove anything in pending Q
			cnt = pendingTasks.size();
			// Walks backwards so removing index i does not shift entries still to be visited.
			for(int i=cnt-1;i>=0;i--)
			{
				DownloadDataTask task = pendingTasks.get(i);
				if (task.getRequester().equals(requester))
				{
					pendingTasks.remove(i);
					_removeUrlCache(task);
					cntDropped++;
				}
			}
		}
		
		Log.i(me, getName()+"cnclTsk: by "+BloombergHelper.stripPkgName(requester.toString())+". "+
				cntCancelled+" cancelled & "+cntDropped+" dropped.");
	
		return (cntCancelled>0||cntDropped>0);
	} // ---------------------------------------------------------
	
	
	/***
	 * 
	 * If one or more tasks match the url as well as the requester,
	 * they will be dropped or cancelled depends on the status of the task.
	 * 
	 * @param url
	 * @param requester
	 * @return
	 */
	public boolean cancelTask(String url, Object requester)
	{
		final String logHdr = getName()+"cnclTsk: url="+url+", rqs="+BloombergHelper.stripPkgName(requester.toString());
		boolean ok = false;
		
		boolean notFound = false;
		boolean cancelled = false;
		boolean dropped = false;
		
		synchronized(taskLock)
		{
			DownloadDataTask t = _getPendingTask(url, requester);
			if (t==null)
			{
				notFound = true;
				ok = false;
			}
			else
			{
				if (t.getStatus()==DownloadDataTask.STATUS_DOWNALODING)
				{
					ok = false;
					MyAsyncTask ast = curTasks.get(t);
					if (ast!=null)
					{
						ast.cancel(true);
						cancelled = true;
						ok = true;
					}
					else
					{
						_cancelUndispatchedNoLock(t);
						cancelled = true;
						ok = true;
					}
				}
				else
				{
					dropped = true;
					pendingTasks.remove(t);
					_removeUrlCache(t);
					ok = true;
				}
			}
		}

		if (notFound)
		{
			Log.w(me, logHdr+" failed. Task not found.");
		}
		else
		{
			if (cancelled)
				Log.w(me, logHdr+" cancelled. Task was being downloaded.");
			else if (dropped)
				Log.i(me, logHdr+" dropped frm Q.");
		}
		
		return ok;
	}// -------------------------------------------------------
	
	
	
	/**
	 * Cancel all the tasks that are being downloaded and this includes
	 * all the pending tasks in the queue.
	 * 
	 */
	public boolean cancelAllTasks()
	{
		int cntCnlTsk = 0; // how many cur downloading tasks are cancelled
		int cntDropped; // how many tasks are dropped from queue (not being downloaded)
		
		synchronized(taskLock)
		{
			// remove downloading tasks
			Enumeration<DownloadDataTask> tsk = curTasks.keys();
			while(tsk.hasMoreElements())
			{		
				DownloadDataTask task = tsk.nextElement();
				curTasks.get(task).cancel(true);
				cntCnlTsk++;
			}
			
			// drop the pending tasks
			int cnt = pendingTasks.size();
			for(int i = 0;i<cnt;i++)
			{	
				DownloadDataTask task = pendingTasks.get(i);
				// Only queued tasks are unindexed here. Downloading tasks keep their url2Tasks
				// entries until their onCancelled runs.
				_removeUrlCache(task); // remove the task in the cache.
			}		
			
			cntDropped = cnt;
			
			pendingTasks.clear();
		}
		
		Log.i(me, getName()+"cnclAllTsk: "+cntCnlTsk+" cancelled & "+cntDropped+" dropped. ");
		
		return (cntDropped>0||cntCnlTsk>0);
	}// ---------------------------------------------------------
	
	
	
	/**
	 * 
	 * Check if the task is being downloaded already or if
	 * it's already in the queue. If it's already being downloaded,
	 * no op, else, find the task in the queue and change the
	 * priority of the task in the queue.
	 * 
	 * Provide: 
	 * - debug logs for the same task
	 * 
	 * @param newPri
	 */
	public void changeTaskPriority(DownloadDataTask task, int newPri)
	{
		
		final String logHdr = "chgTskPri: " ;
		boolean notFound = false;
		boolean toolate = false;
		boolean priorityAdjusted = false;
		boolean nochange = false;
		synchronized(taskLock)
		{
			DownloadDataTask t = _getPendingTask(task);				
			
			if (t==null)
			{
				notFound = true;
			}
			else if ( t.getStatus()==DownloadDataTask.STATUS_DOWNALODING)
			{
				// Too late to change. It's being downloaded now.
				toolate  = true;
			}
			else if (t.getPriority()!=newPri)
			{	
				t.setPriority(newPri);
				if (pendingTasks.size()>1)
				{
					pendingTasks.remove(t);
					_addTask(t);
				}
				priorityAdjusted = true;
			}
			else
			{
				nochange = true;
			}	
		}
		
		String prefix = getName()+logHdr+task+" pri="+newPri;
		if (notFound)
			Log.w(me, prefix+" failed. Task not found.");
		else if (toolate)
			Log.w(me, prefix+" is too late. Task was being downloaded.");
		else if (priorityAdjusted)
			Log.i(me, prefix+" is done. Priority adjusted.");
		else if (nochange)
			Log.w(me, prefix+" is ignored. Priority is the same.");
	} //----------------------------------------------------
	
	
	
	public abstract String getName();
	
	
	public void shutdown()
	{
		Log.i(me, getName()+"Shutting down manager thrd...");
		synchronized(manager)
		{
			if (start)
			{
				start = false;
				paused = false;
				
				// Manager thread might not be in idle state (it might be in
				// processTask() and create a new Asynctask and start to run
				// it to download data). So, use notify w/o idle seems to be
				// Ok.
				notifyManager();
				
				// A Thread can be started only once, so the next start() or resume() builds a
				// fresh thread in tryStartManagerThread.
				managerThrd = null;
				Log.i(me, getName()+"Notified manager to exit.");
			}
			else
			{
				Log.i(me, getName()+"Manager thread is not up.");
			}
		}
	}//------------------------------------------------------
	
	
	
	/**
	 * Start the manager thread. If manager has been paused, the start
	 * has no effect. The intention is to start manager immediately after
	 * creating it and it must not pause the manager.
	 */
	public void start()
	{
		synchronized(manager)
		{
			// start() is ignored while paused; resume() is the way out of that state.
			if (paused)
			{
				Log.w(me, getName()+"Manager thread is paused. start ignored");
			}
			else
			{
				if (!start)
				{
					start = true;
					tryStartManagerThread();
				}
				else
				{	
					Log.i(me, getName()+"Manager thread is already up.");
				}
			}
		}
		
	}// --------------------------------------------------------
	
	
	
	/**
	 * Pausing the manager. 
	 * 
	 * - If the manager is waiting, do nothing.
	 * 
	 * - if the manager is in executing, it will finish processing the rest
	 * of the tasks in the queue, then manager will be put in pause state. 
	 * But caller MUST not call resume() immediately even though this method
	 * finishes without analyzing the thrd state. resume() at this point might 
	 * have no effect because it hasn't put in paused state. If you do that, 
	 * then you might end up with a hung thread.
	 * 
	 * - If we want to minimize the whole possiblity to be stuck (thrd state is
	 * in between the whole pause-resume() cycle. The manager must be created to 
	 * be in paused state so that caller can just call resume() when deemed
	 * appropiate without any checking. If SW lets manager be created w/o paused
	 * state, and if caller calls pause() after manager's started, then a simple
	 * pause()-resume() could result in a hung manager thrd.  
	 */
	public void pause()
	{
		Log.i(me, getName()+"Pausing manager thrd...");
			
		synchronized(manager)
		{	
			if (!paused)
			{
				paused = true;
				notifyManager();
			}
			else
			{
				Log.i(me, getName()+"Manager thread is already paused.");
			}	
		}
	}// --------------------------------------------------------
	
	
	
	/**
	 * Resuming the manager.
	 * - If the manager is waiting, let it get to know it's resumed and let
	 * it logically run.
	 * - If the manager is executing, then do nothing. It will be resumed 
	 * 
	 * And of course, if the manager is shutdown, resume it to start).
	 * MUST not be called right after pause. Resuming unpause once it's paused.
	 * Paused must be manager's final state (well, except shutdown).
	 * 
	 */
	public void resume()
	{
		Log.i(me, getName()+"Resuming manager thrd...");
		
		synchronized(manager)
		{
			if (!start)
			{
				start = true;
				tryStartManagerThread();
			}
			else
			{
				if (paused)
				{
					paused = false;
					notifyManager();
				}
				else
				{
					Log.i(me, getName()+"Manager thread is NOT paused.");
				}
			}
		}
	}// --------------------------------------------------------
	
	
	private void tryStartManagerThread()
	{
		try
		{		
			if (managerThrd == null)
			{
				managerThrd = createMgrThread();
			}
			
			// Throws IllegalThreadStateException when this Thread object was already started. That
			// is caught below and only logged.
			managerThrd.start();

			Log.i(me, getName()+"Manager thrd started.");	
		}
		catch(IllegalThreadStateException e)
		{
			Log.w(me, getName()+"Manager thrd already running. "+BloombergHelper.fmtExcp(e));
		}
	} // -----------------------------------------------------
	
	
	private void notifyManager()
	{
		synchronized(manager)
		{
			notified = true;
			manager.notifyAll();
		}
	}//---------------------------------------------------------
	
	
	private void processTask()
	{
		// Each pass re-reads start and paused, so shutdown() and pause() take effect after the
		// next wake-up or dispatch.
		while(start && managerThrd == Thread.currentThread())
		{
			if (paused)
			{
				Log.i(me, getName()+"Halt processing. Mgr thrd is paused!");
				synchronized(manager)
				{
					Log.i(me, getName()+"Wait to be waken up from pause...");
					try
					{
						manager.wait();
					}
					catch(InterruptedException e)
					{
					}
					Log.i(me, getName()+"waken up from pause state.");
				}
				continue;
			}
			
			// is there a task available?
			DownloadDataTask nextTask = null;
			
			synchronized(taskLock)
			{
				Log.i(me, getName()+"Try to get a pending task: "+pendingTasks.size()+" in Q, and CurConcurrency="+curConcurrencyLevel);
				if (pendingTasks.size()>0)
				{
					if (curConcurrencyLevel<maxConcurrencyLevel)
					{
						// Index 0 is the highest-priority, earliest-queued task.
						nextTask = pendingTasks.remove(0);
						// mark as downloading so it is neither re-queued nor
						// merely dropped from the queue while running
						nextTask.setStatus(DownloadDataTask.STATUS_DOWNALODING);
					}
				}
			}
			
			Log.i(me, getName()+"We got a pending task: "+nextTask);
			
			if (nextTask==null)
			{
				Log.i(me, getName()+"Either Q is empty or reached max concurrency. Go to idle state...");
				// Sleeps until notifyManager() is called: a new task, a finished or cancelled
				// download, a concurrency change, pause, resume or shutdown. A signal sent since
				// the last wait is kept in notified, so the wait is skipped then.
				synchronized(manager)
				{		
					try
					{
						if (!notified && managerThrd == Thread.currentThread())
							manager.wait();
						if (managerThrd == Thread.currentThread())
							notified = false;
					}
					catch(InterruptedException e)
					{
				
					}
				}	
				Log.i(me, getName()+"Waken up from idle. Go back to loop.");
				
				continue;
			}
			
			Log.i(me, getName()+"Ask Activity to use UI thread to schedule to run the task...");
			// run the task using AsyncTask on the UI thread; not the thread
			// manager resides in (this thread!). AsyncTask can only be scheduled
			// to run on the UI thread. So we call Activity's runOnUiThread(...) 
			// allowing it to schedule the task to run there.
			// 
			// SideNote: ensure ContextManager always 'weak' reference
			// an Activity so that when it's gced, then, ContextManager
			// can know about that and get a new ref as soon as possible
			// and WON't prevent it from being freed otherwise.				
			synchronized(taskLock)
			{
				++curConcurrencyLevel;
			}
			
			
			Activity act = ContextManager.getInstance().getActivity();
			if (act == null)
			{
				Log.e(me, "procTsk() failed. No Activity exists. Cancel task.");
				synchronized(taskLock)
				{
					_cancelUndispatchedNoLock(nextTask);
					--curConcurrencyLevel;
				}
				nextTask.onCanceled();
				continue;
			}
			
			
			final DownloadDataTask thisTask = nextTask;			
			// AsyncTask must be created and executed on the UI thread. The curTasks entry appears
			// only when this Runnable runs there.
			act.runOnUiThread(new Runnable()
			{	
				public void run()
				{
					MyAsyncTask ast = new MyAsyncTask(thisTask);		
					boolean dropped;
					synchronized(taskLock)
					{
						dropped = (thisTask.getStatus()==DownloadDataTask.STATUS_CANCELED);
						if (dropped)
							--curConcurrencyLevel;
						else
							curTasks.put(thisTask, ast);
					}
					if (dropped)
					{
						thisTask.onCanceled();
						notifyManager();
						return;
					}
					ast.execute();
				}
			});		
			Log.i(me, getName()+"Task scheduled to be run async by UI thrd.");
		}
	}//---------------------------------------------------------
	
	
	private class MyAsyncTask extends AsyncTask<Void,Void,Object>
	{
		private DownloadDataTask task;
		
		public MyAsyncTask(DownloadDataTask tsk)
		{
			task = tsk;
		}// -------------------------------------------
		
		
		protected void onPreExecute()
		{
			task.beforeDownload();
		} // -----------------------------------------

		
		@Override
		protected Object doInBackground(Void... params)
		{
			return task.downloadIt();
		} // --------------------------------------------

		
		@Override
		protected void onPostExecute(Object result)
		{
			// Runs on the UI thread after doInBackground. It frees the slot and unindexes the task
			// so the same URL and requester can be queued again.
			synchronized(taskLock)
			{
				curTasks.remove(task);
				--curConcurrencyLevel;	
				_removeUrlCache(task);
			}
			
			Log.i(me, getName()+"Task is done! "+task.toString());
			
			// Need to call notify to let manager thrd to exec the next task.
			task.setStatus(DownloadDataTask.STATUS_DONE);
			task.afterDownload(result);
			// Wakes the manager, which may be idle because max concurrency was reached.
			notifyManager();
		}// -------------------------------------------
		
		
		@Override
		protected void onCancelled()
		{
			// Runs on the UI thread instead of onPostExecute after cancel(true), and does the same
			// cleanup.
			synchronized(taskLock)
			{
				curTasks.remove(task);
				--curConcurrencyLevel;	
				_removeUrlCache(task);
			}

			task.setStatus(DownloadDataTask.STATUS_CANCELED);
			task.onCanceled();
			// We need this notify to process the next task since this is
			// another ending point of this task.
			notifyManager();
		}// -----------------------------------------
		
	} //******************************************************
	
	
	
	public static abstract class DownloadDataTask
	{
		public static final int STATUS_QUEUED = 0;
		public static final int STATUS_DOWNALODING = 1;
		public static final int STATUS_DONE = 2;
		public static final int STATUS_CANCELED = 3;
		public static final int STATUS_UNKNOWN = -1;
	
		
		private Object requester;
		private int priority;
		private String url;
		private int status;
		
		
		public DownloadDataTask(Object reqstr, int pri, String url)
		{
			this.requester = reqstr;
			this.priority = pri;
			this.url = url;
			// Stays UNKNOWN until addTask marks the task queued.
			status = STATUS_UNKNOWN; 
		}// -------------------------------------------
		
		public Object getRequester()
		{
			return requester;
		}// -------------------------------------------
		
		public int getPriority()
		{
			return priority;
		}// -------------------------------------------
		
		
		public void setPriority(int newPri)
		{
			if (priority!=newPri)
			{
				priority = newPri;
			}
		}// -------------------------------------------
		
		public String getUrl()
		{
			return url;
		}// -------------------------------------------
		
		public String getName()
		{
			return "DnldDatTsk";
		}//----------------------------------------------------
		
		public void setStatus(int newStatus)
		{
			status = newStatus;	
		} // --------------------------------------------
		
		
		public int getStatus()
		{
			return status;
		} // --------------------------------------------
		
		
		protected void beforeDownload()
		{
		}// -------------------------------------------
	
		protected abstract Object downloadIt();
	
		protected abstract void afterDownload(Object result);
		
		
		protected void onCanceled()
		{
		}// -------------------------------------------
		
		
		public boolean isSameTask(DownloadDataTask task)
		{
			// Two tasks are the same when their URLs are equal by value, their requesters are the
			// same object and their runtime classes match. A different subclass for the same URL
			// and requester counts as a separate task. this.url must be non-null.
			boolean same = 
				task != null && 
				this.url.equals(task.url) &&
				this.requester == task.requester &&
				task.getClass().equals(this.getClass());
			
			return same;
		}//------------------------------------------------------
		
		
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("[url=");
			sb.append(url);
			sb.append(", rst=");
			sb.append(BloombergHelper.stripPkgName(requester.toString()));
			sb.append(", cls=");
			sb.append(getName());
			sb.append("]");
			
			return sb.toString();
		}
		
		
	} // DownloadDataTask *********************************************
	
	
} // Abstract class**************************************************************
