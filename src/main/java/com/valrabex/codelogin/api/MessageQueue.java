package com.valrabex.codelogin.api;

import java.util.LinkedList;

/**
 * A simple message queue using FIFO (first in - first out) strategy. The
 * messages put in this queue should be non null objects.
 * 
 */
final class MessageQueue {

	private final LinkedList<Object> queue;

	/**
	 * Instantiates a new message queue.
	 */
	protected MessageQueue() {
		queue = new LinkedList<Object>();
	}

	/**
	 * Enqueues an object at the end of the queue. A non null object should be
	 * introduced.
	 * 
	 * @param message
	 *            a non null object
	 */
	protected final void enqueue(Object message) {
		synchronized (queue) {
			queue.add(message);
			// notifyAll wakes every waiting thread. Each one rechecks emptiness under the lock
			// before popping.
			queue.notifyAll();
		}
	}

	/**
	 * Dequeues the first object of the queue. If the queue is empty, the
	 * timeout is used to block the waiting thread.
	 * <p>
	 * If timeout is zero, the method will return null in case of empty queue. If
	 * timeout is -1, the method will wait until an object is avaiable in the
	 * queue to be returned. If timeout is another value, this is understood as
	 * the number of milliseconds to wait until an object has to be received. If
	 * this time expires and no object is received in the queue, the method will
	 * return a null value.
	 * </p>
	 * 
	 * @param timeout
	 *            the timeout to block or to return immediately.
	 * @return the first object of the queue, or null if there is none
	 * 
	 * @throws InterruptedException
	 *             if the thread is interrupted
	 */
	protected final Object dequeue(int timeout) throws InterruptedException {
		synchronized (queue) {
			if (timeout == -1) {
				while (queue.isEmpty()) {
					// Waits in 200 ms steps and rechecks, so a wakeup with the queue still empty
					// waits again.
					queue.wait(200);
				}
				return pop();
			}
			else {
				// A positive timeout waits once. An early wakeup with the queue still empty
				// returns null before the timeout ends. Zero and negatives other than -1 return at
				// once.
				if ((queue.isEmpty()) && (timeout > 0)) {
					queue.wait(timeout);
				}
				if (queue.isEmpty()) {
					return null;
				}
				else {
					return pop();
				}
			}
		}
	}

	private Object pop() {
		// Called only with the lock held and the queue non-empty.
		return queue.removeFirst();
	}
}
