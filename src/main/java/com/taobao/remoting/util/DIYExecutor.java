/*
 * Singleton Executor that runs each task synchronously on the calling thread, so any exception
 * from the task reaches the caller of execute.
 */
package com.taobao.remoting.util;

import java.util.concurrent.Executor;

/**
 * 在调用者线程中直接执行任务的Executor(可以在IO线程中执行)
 */
public class DIYExecutor implements Executor {

	private static final DIYExecutor instance = new DIYExecutor();

	public static DIYExecutor getInstance() {
		return instance;
	}

	/**
	 * Private constructor, so getInstance is the only way to obtain the executor.
	 */
	private DIYExecutor() {
	}

	public void execute(Runnable command) {
		command.run();
	}
}
