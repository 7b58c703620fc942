package com.valrabex.codelogin.api;

import java.util.Vector;

/**
 * The type parameter named Object hides java.lang.Object, hence the qualified names. It is not
 * used otherwise.
 */
final class MessageQueue2<Object>
{
	private final Vector<java.lang.Object> items;
	
	protected MessageQueue2()
	{
		items = new Vector<java.lang.Object>();
	}
	
	protected final void push(java.lang.Object item)
	{
		items.add(item);
	}
	
	/**
	 * FIFO. Returns null when empty, so a pushed null looks the same as an empty queue.
	 */
	protected final java.lang.Object pop()
	{
		return items.size() > 0 ? items.remove(0) : null;
	}
	
	protected final boolean isEmpty()
	{
		return items.size() == 0;
	}
}
