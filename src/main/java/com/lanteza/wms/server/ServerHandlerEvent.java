/*
 * Carries one session event as four values fixed in the constructor, with getters and no setters,
 * so an event never changes once queued; which of message, status and cause is meaningful depends
 * on the type code.
 */
package com.lanteza.wms.server;

import org.apache.mina.common.IdleStatus;

/**
 * One queued session event of ServerHandlerThreadedSession: 1 created, 2 opened, 3 closed,
 * 4 message received, 5 idle, 6 exception.
 */
public class ServerHandlerEvent
{
	private int type = 0;
	private Object message = null;
	private IdleStatus status = null;
	private Throwable cause = null;

	/**
	 * Fields a type does not use are passed as null, and nothing here checks that the type matches
	 * the fields that are filled.
	 */
	public ServerHandlerEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		this.type = type;
		this.message = message;
		this.status = status;
		this.cause = cause;
	}

	public int getType()
	{
		return type;
	}

	public Object getMessage()
	{
		return message;
	}

	public IdleStatus getStatus()
	{
		return status;
	}

	public Throwable getCause()
	{
		return cause;
	}
}
