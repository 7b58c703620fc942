package com.valrabex.codelogin.api;

import java.util.Vector;

/**
 * A queue of objects, such as the field answers a session sends. The type parameter is not used.
 */
final class MessageQueue2<T>
{
	private final Vector<Object> items;
	
	protected MessageQueue2()
	{
		items = new Vector<Object>();
	}
	
	protected final void push(Object item)
	{
		items.add(item);
	}
	
	/**
	 * FIFO. Returns null when empty, so a pushed null looks the same as an empty queue.
	 */
	protected final Object pop()
	{
		return items.size() > 0 ? items.remove(0) : null;
	}
	
	protected final boolean isEmpty()
	{
		return items.size() == 0;
	}
}
