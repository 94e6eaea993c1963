package com.cytavex.tools.requests.threads;

import com.cytavex.tools.requests.Request;
import com.cytavex.tools.requests.RequestCategory;
import com.cytavex.tools.requests.handlers.RequestCategoryHandler;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One fixed-size pool per request category, keyed by category id. A request id is accepted once
 * and then ignored while its entry stays in futures; only the cancel methods remove entries, so a
 * finished request still blocks its id.
 */
public class RequestExecutorService {
	
	private RequestCategoryHandler	categoryHandler	= null;
	/**
	 * Weak references let a finished Future be collected; a cleared reference is then skipped when
	 * cancelling all, and counts as not cancellable for a single id.
	 */
	private HashMap<Integer, WeakReference<Future<?>>>	futures	= new HashMap<Integer, WeakReference<Future<?>>>();
	
	private HashMap<Integer, ThreadPoolExecutor>	executors	= new HashMap<Integer, ThreadPoolExecutor>();
	
	
	
	public RequestExecutorService(RequestCategoryHandler handler) {
		this.categoryHandler = handler;
		
		// Create the differents executors
		createExecutors();
	}
	
	
	/**
	 * Creates one thread pool per request category.
	 */
	private void createExecutors() {
		Collection<RequestCategory> categories = this.categoryHandler.getCategories();
		
		LinkedBlockingQueue<Runnable> runnableQueue;
		ThreadPoolExecutor executor;
		
		for (RequestCategory category : categories) {
			runnableQueue = new LinkedBlockingQueue<Runnable>();
			// Core and maximum size are both the category's thread number, and the queue is
			// unbounded, so the pool never grows past that count and extra requests wait in order.
			// The 25-second keep-alive does not apply to core threads, because core timeout is
			// never enabled.
			executor = new ThreadPoolExecutor(category.getThreadNumber(), category.getThreadNumber(), 25, TimeUnit.SECONDS, runnableQueue, new NamedThreadFactory(category.getName()));
			this.executors.put(category.getId(), executor);
		}
	}
	
	
	/**
	 * <p>Add a request to the <code>ExecutorService</code> that run it. If
	 * the <code>ExecutorService</code> was stopped, it will not accept new
	 * <code>Request</code>.</p>
	 * 
	 * @param request The <code>Request</code> to run.
	 */
	public synchronized void addRequest(Request request) {
		if (this.futures.containsKey(request.getId())) {
			return;
		}
		
		// The request's category must be one the handler returned at construction. After shutdown
		// the pool rejects new work and submit throws.
		Future<?> future = this.executors.get(request.getCategory().getId()).submit(request);
		this.futures.put(request.getId(), new WeakReference<Future<?>>(future));
	}
	

	/**
	 * <p>Attempts to cancel execution of the request.</p>
	 * 
	 * <p>This attempt will fail if the request has already completed,
	 * already been cancelled, or could not be cancelled for some other
	 * reason. If successful, and this task has not started when
	 * <code>cancel</code> is called, this task should never run. If the
	 * task has already started, then the <code>mayInterruptIfRunning</code>
	 * parameter determines whether the thread executing this RequestRunner
	 * should be interrupted in an attempt to stop the request.</p>
	 * 
	 * <p>After this method returns, subsequent calls to <code>isCancelled</code>
	 * will always return <code>true</code> if this method returned
	 * <code>true</code>.</p>
	 * 
	 * @param mayInterruptIfRunning <code>true</code> if the thread executing this
	 * request should be interrupted, otherwise in-progress request are allowed
	 * to complete
	 * 
	 * @return <code>false</code> if the request could not be cancelled,
	 * typically because it has already completed normally; <code>true</code>
	 * otherwise
	 */
	public synchronized boolean cancelAllRequests(boolean mayInterruptIfRunning) {
		// Starts true, so an empty map, or one holding only cleared references, reports success.
		boolean canceled = true;
		
		for (WeakReference<Future<?>> ref : this.futures.values()) {
			if (ref.get() != null) {
				if (!ref.get().cancel(mayInterruptIfRunning)) {
					canceled = false;
				}
			}
		}
		
		// Entries are dropped even when cancel failed, so those ids can be submitted again.
		this.futures.clear();
		
		return canceled;
	}
	

	/**
	 * <p>Attempts to cancel execution of the request.</p>
	 * 
	 * <p>This attempt will fail if the request has already completed,
	 * already been cancelled, or could not be cancelled for some other
	 * reason. If successful, and this task has not started when
	 * <code>cancel</code> is called, this task should never run. If the
	 * task has already started, then the <code>mayInterruptIfRunning</code>
	 * parameter determines whether the thread executing this RequestRunner
	 * should be interrupted in an attempt to stop the request.</p>
	 * 
	 * <p>After this method returns, subsequent calls to <code>isCancelled</code>
	 * will always return <code>true</code> if this method returned
	 * <code>true</code>.</p>
	 * 
	 * @param id The {@link Request} id to cancel.
	 * @param mayInterruptIfRunning <code>true</code> if the thread executing this
	 * request should be interrupted, otherwise in-progress request are allowed
	 * to complete
	 * 
	 * @return <code>false</code> if the request could not be cancelled,
	 * typically because it has already completed normally; <code>true</code>
	 * otherwise
	 */
	public synchronized boolean cancelRequest(int id, boolean mayInterruptIfRunning) {
		if (!this.futures.containsKey(id)) {
			return false;
		}
		
		Future<?> future = this.futures.get(id).get();
		
		if (future == null) {
			return false;
		}
		
		// A finished request is forgotten and reported as not cancelled, so its id can be added
		// again.
		if (future.isDone()) {
			this.futures.remove(id);
			return false;
		}
		
		boolean canceled = future.cancel(mayInterruptIfRunning);
		
		// A failed cancel keeps the entry, so the id stays blocked.
		if (canceled) {
			this.futures.remove(id);
		}
		
		return canceled;
	}
	
	
	public synchronized void shutdown() {
		Iterator<ThreadPoolExecutor> iterator = this.executors.values().iterator();
		
		while (iterator.hasNext()) {
			// Queued requests still run; this does not wait for them.
			iterator.next().shutdown();
		}
	}
	
	
	private final class NamedThreadFactory implements ThreadFactory {
		
		/**
		 * Starts at 1, giving names like "Thread for X #1". It is atomic because a pool may create
		 * threads from several threads.
		 */
		private final AtomicInteger	threadCounter	= new AtomicInteger(1);
		
		private String				namePrefix		= null;
		
		
		public NamedThreadFactory(String name) {
			this.namePrefix = "Thread for " + name + " #";
		}
		
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
		 */
		@Override
		public final Thread newThread(Runnable runnable) {
			return new Thread(runnable, this.namePrefix + this.threadCounter.getAndIncrement());
		}
	}
}
