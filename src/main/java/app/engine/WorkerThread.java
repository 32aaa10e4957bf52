package app.engine;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Basic worker thread used for events and tasks that must be run off the UI thread.
 */
public final class WorkerThread extends Thread {
	private final String threadName = "VireWorkerThread";
	public volatile boolean running = true;
	public final Semaphore workAvailable = new Semaphore(0);
	private final Semaphore slotAvailable = new Semaphore(0);
	/**
	 * Keyed by sequence number. SparseArray iterates keys in ascending order.
	 */
	private volatile SparseArray<Runnable> pending = new SparseArray<Runnable>();
	private final ReentrantLock lock = new ReentrantLock();
	private int waiting = 0;
	private int sequence = 0;
	
	/**
	 * The max number of queued tasks before callers of {@link #enqueue(Runnable)}
	 * have to wait for a free slot. When the queue is full, it will cause
	 * some events to be blocked and will slow down the system.
	 */
	private final int maxPending; 
	
	/**
	 * Creates a new worker thread and initializes the number of permitted pending tasks.
	 * @param maxTasks
	 */
	public WorkerThread(int maxTasks) {
		maxPending = maxTasks;
	}
	
	@Override
	public final void run() {
		// An exception from a task is printed and the next task runs. When the loop ends, the
		// finally block stops further tasks from being queued.
		try {
			while (running) {
				// Blocks until enqueue releases a permit. One permit drains every queued task.
				workAvailable.acquire();
				
				List<Runnable> runners = null;
				
				lock.lock();
				
				// Ascending key order, which is submission order: keys restart at 1 after each drain.
				int size = pending.size();
				if (size > 0) {
					runners = new ArrayList<Runnable>(size);
					for (int i = 0; i < size; i++) {
						int key = pending.keyAt(i);
						runners.add(pending.get(key));
					}
					
					pending.clear();
				}
				sequence = 0;
				
				// Allow waiting threads to continue now that the queue has been drained.
				if(waiting > 0) {
					// One permit per producer counted in waitForSlot.
					slotAvailable.release(waiting);	
				}
				
				lock.unlock();
				
				// Running a runnable can create a deadlock so we don't run one within the lock.
				if (runners != null) {
					for(Runnable runner : runners) {
						try {
							runner.run();
						}
						catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
					
					runners.clear();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			lock.lock();
			// Cleared under the lock that enqueue checks, so no task is added after this. Later
			// calls are dropped.
			running = false;
			pending.clear();
			lock.unlock();
		}
	}
	
	/**
	 * Adds a new item to be run on this thread.
	 * @param runnable The task that will be executed.
	 */
	public final void enqueue(Runnable runnable) {
		lock.lock();
		
		if(running) {		
			// Waits only while size exceeds maxPending, so up to maxPending + 1 tasks can be
			// queued. A task on this thread doesn't wait, since only this thread drains the queue.
			while(pending.size() > maxPending && Thread.currentThread() != this) {
				waitForSlot();
			}
			
			// Taken after the wait, so a key is never shared with a producer that got in
			// meanwhile.
			sequence++;
			pending.put(sequence, runnable);	
		}
		
		// Check if the thread has been paused. This can happen with lots of events if the 
		// work for each event has a longer execution time than the event dispatch.
		if(workAvailable.availablePermits() <= 0) {
			// Keeps at most one spare permit.
			workAvailable.release();
		}
		
		lock.unlock();
	}
	
	/** 
	 * Waits for a task slot to become available in the pending worker queue.
	 * This effectively will pause or suspend the calling thread when it starts
	 * to fill the max slots available. 
	 */
	private void waitForSlot() {
		// Counted under the lock so the next drain releases a permit for this caller.
		waiting++;
		lock.unlock();
		
		// The 100 ms timeout bounds a missed permit. The caller then rechecks the queue size.
		try {
			// Wait for a new task slot to become available.
			slotAvailable.tryAcquire(100, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException ex) {
			// Don't end a potentially fired event from an interruption.
		}	
		
		lock.lock();
		waiting--;
	}
}
