/*
 * Creates daemon threads at priority 5, named with a counter that starts at 1, all in one thread
 * group chosen at construction.
 */
package app.engine;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class RestThreadFactory implements ThreadFactory {

	public final SharedState owner;
	public final AtomicInteger threadCounter;
	public final ThreadGroup group;

	public RestThreadFactory(SharedState owner) {
		this.owner = owner;
		this.threadCounter = new AtomicInteger(1);
		SecurityManager securityManager = System.getSecurityManager();
		// Uses the security manager's group when one is installed, otherwise the constructing
		// thread's group.
		this.group = securityManager != null?securityManager.getThreadGroup():Thread.currentThread().getThreadGroup();
	}

	@Override
	public final Thread newThread(Runnable runnable) {
		// Throws NullPointerException when owner is null.
		this.owner.getClass();
		String name = "tokenRequest-rest-request-" + this.threadCounter.getAndIncrement();
		ThreadGroup group = this.group;
		Thread thread = new Thread(group, runnable, name, 0L);
		thread.setDaemon(true);
		thread.setPriority(5);
		return thread;
	}
}
