package smsr.com.sc;

import android.content.Context;
import android.os.PowerManager;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued jobs one after another on a single worker thread, holding a partial wake lock
 * while there is work.
 */
public class WakeWorkManager
{
	private PowerManager.WakeLock mLock;
	private String mName;
	private Runnable mOnStop;
	private LinkedBlockingQueue<Runnable> mJobs = new LinkedBlockingQueue<Runnable>();
	private Thread mWorker = null;
	
	public WakeWorkManager(Context context, String lockName, Runnable onStop)
	{
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, lockName);
		// One release frees the lock however often it was taken.
		mLock.setReferenceCounted(false);
		mName = lockName;
		mOnStop = onStop;
	}
	
	/**
	 * Starts the worker thread; later calls do nothing while it runs.
	 */
	public synchronized void start()
	{
		if (mWorker != null) return;
		mWorker = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						Runnable job = mJobs.poll();
						if (job == null)
						{
							// Idle: let the phone sleep until the next job comes.
							mLock.release();
							job = mJobs.take();
						}
						mLock.acquire();
						try { job.run(); }
						catch (RuntimeException e) { }
					}
				}
				catch (InterruptedException e) { }
			}
		}, mName);
		mWorker.start();
	}
	
	/**
	 * Queues a job; jobs run in the order they were queued.
	 */
	public void enqueue(Runnable job)
	{
		mJobs.add(job);
	}
	
	/**
	 * Ends the worker, drops jobs not yet started, releases the lock and runs the stop callback.
	 */
	public synchronized void stop()
	{
		if (mWorker != null)
		{
			mWorker.interrupt();
			mWorker = null;
		}
		mJobs.clear();
		mLock.release();
		mOnStop.run();
	}
}
