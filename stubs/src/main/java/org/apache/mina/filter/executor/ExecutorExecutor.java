package org.apache.mina.filter.executor;

/**
 * Stand-in for the adapter that the project's patched MINA build added: hands MINA's ExecutorFilter
 * (which takes a backport-util-concurrent Executor) a java.util.concurrent Executor.
 */
public class ExecutorExecutor implements edu.emory.mathcs.backport.java.util.concurrent.Executor
{
	private final java.util.concurrent.Executor executor;

	public ExecutorExecutor(java.util.concurrent.Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
