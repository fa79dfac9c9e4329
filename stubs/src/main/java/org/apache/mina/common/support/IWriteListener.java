package org.apache.mina.common.support;

/**
 * Stand-in for the write listener interface that the project's patched MINA build added: told when a write
 * request is queued on a session, when bytes of it are written and when it is complete. WriteListenerFilter
 * (own code) makes the calls.
 */
public interface IWriteListener
{
	public abstract void onQueWriteRequest(TrackedWriteRequest req);

	public abstract void onWriteWriteRequest(TrackedWriteRequest req, long nBytes);

	public abstract void onCompleteWriteRequest(TrackedWriteRequest req);
}
