package com.teltetec.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's shared background threads: a small pool for network and file work.
 */
public class ThreadMgr {
	private static final int POOL_SIZE = 3;
	private static ThreadMgr instance;

	// Daemon threads: work left in the pool does not keep the process alive.
	private final ExecutorService sPool = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ThreadMgr-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	});

	private ThreadMgr() {
	}

	public static synchronized ThreadMgr getInstance() {
		if (instance == null) {
			instance = new ThreadMgr();
		}
		return instance;
	}

	public ExecutorService getSPool() {
		return sPool;
	}
}
