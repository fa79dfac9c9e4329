package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

/**
 * Stand-in for the write listener interface that the project's patched MINA build added: told when a write
 * request is queued on a session, when bytes of it are written and when it is complete.
 */
public interface IWriteListener
{
	public abstract void onQueWriteRequest(IoFilter.WriteRequest req);

	public abstract void onWriteWriteRequest(IoFilter.WriteRequest req, long nBytes);

	public abstract void onCompleteWriteRequest(IoFilter.WriteRequest req);
}
