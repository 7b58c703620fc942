/*
 * Holds process-wide static tuning values: an offset for updating the secret, three communication
 * timeouts and a timeout increase factor. Each setter checks its argument against inclusive
 * bounds. If the argument is outside them, the setter throws a plain Exception and leaves the
 * stored value unchanged; otherwise it stores the value and returns the argument. The offset is
 * passed in and reported in seconds but kept in milliseconds, while the timeouts are stored in
 * milliseconds as given.
 */
package com.valrabex.codelogin.api;

/**
 * Provides settings in order to customize the communication to the backend, or
 * other parameters of Codelogin
 * 
 */
public class CodeloginCustomConfiguration {

	/**
	 * Offset bounds and default, all in milliseconds; the default matches 86400 seconds.
	 */
	protected final static long SECRET_OFFSET_TIME_TO_UPDATE_MAX = 2678400000L; // 31
																				// days
	protected final static long SECRET_OFFSET_TIME_TO_UPDATE_MIN = 3600000L; // 1
																				// hour
	protected static long SECRET_OFFSET_TIME_TO_UPDATE = 86400000L; // 1 day
	/**
	 * Timeout defaults in milliseconds, each replaceable only through its range-checked setter
	 * below.
	 */
	protected static int COMMUNICATION_TIMEOUT_CONNECTING = 30000; // 30
																	// seconds
	protected static int COMMUNICATION_TIMEOUT_RECEIVING = 60000; // 1 minute
	protected static int COMMUNICATION_TIMEOUT_UPDATE_RECEIVING = 20000; // 20
																			// seconds
	protected static float COMMUNICATION_TIMEOUT_INCREASE_FACTOR = 1.5f;

	public static long setOffsetTimeWhenUpdatingSecret(long offsetTimeSeconds)
			throws Exception {

		// Converts to milliseconds before the bounds check, so accepted input runs from 3600 to
		// 2678400 seconds; for example 86400 becomes 86400000.
		long offsetTime = offsetTimeSeconds * 1000;

		if ((offsetTime < SECRET_OFFSET_TIME_TO_UPDATE_MIN)
				|| (offsetTime > SECRET_OFFSET_TIME_TO_UPDATE_MAX)) {
			throw new Exception(
					"Value out of bounds, which are MIN: "
							+ SECRET_OFFSET_TIME_TO_UPDATE_MIN + ", MAX: "
							+ SECRET_OFFSET_TIME_TO_UPDATE_MAX);
		}

		SECRET_OFFSET_TIME_TO_UPDATE = offsetTime;

		// Returns the seconds as passed, not the stored milliseconds.
		return offsetTimeSeconds;
	}

	public static long getOffsetTimeWhenUpdatingSecret() {
		// Integer division back to seconds; values set through the setter are whole multiples of
		// 1000, so they round-trip exactly, and the default yields 86400.
		return SECRET_OFFSET_TIME_TO_UPDATE / 1000;
	}

	public static int setCommunicationTimeoutWhenConnecting(
			int timeoutConnecting) throws Exception {
		// Both ends are accepted: 4000 passes and 3999 throws.
		int timeoutConnectingMin = 4000; // 4 seconds
		int timeoutConnectingMax = 60000; // 1 minute

		if ((timeoutConnecting < timeoutConnectingMin)
				|| (timeoutConnecting > timeoutConnectingMax)) {
			throw new Exception("Value out of bounds, which are MIN: "
					+ timeoutConnectingMin + ", MAX: " + timeoutConnectingMax);
		}

		COMMUNICATION_TIMEOUT_CONNECTING = timeoutConnecting;

		return timeoutConnecting;
	}

	public static int getCommunicationTimeoutWhenConnecting() {
		return COMMUNICATION_TIMEOUT_CONNECTING;
	}

	public static int setCommunicationTimeoutWhenReceiving(int timeoutReceiving)
			throws Exception {
		int timeoutReceivingMin = 3000; // 3 seconds
		int timeoutReceivingMax = 60000; // 1 minute

		if ((timeoutReceiving < timeoutReceivingMin)
				|| (timeoutReceiving > timeoutReceivingMax)) {
			throw new Exception("Value out of bounds, which are MIN: "
					+ timeoutReceivingMin + ", MAX: " + timeoutReceivingMax);
		}

		COMMUNICATION_TIMEOUT_RECEIVING = timeoutReceiving;

		return timeoutReceiving;
	}

	public static int getCommunicationTimeoutWhenReceiving() {
		return COMMUNICATION_TIMEOUT_RECEIVING;
	}

	public static int setCommunicationTimeoutWhenReceivingInUpdate(
			int timeoutReceiving) throws Exception {
		// Range for update receiving, 1000 to 30000 ms, which is narrower than the 3000 to 60000
		// ms range for plain receiving.
		int timeoutReceivingMin = 1000; // 1 second
		int timeoutReceivingMax = 30000; // 30 seconds

		if ((timeoutReceiving < timeoutReceivingMin)
				|| (timeoutReceiving > timeoutReceivingMax)) {
			throw new Exception("Value out of bounds, which are MIN: "
					+ timeoutReceivingMin + ", MAX: " + timeoutReceivingMax);
		}

		COMMUNICATION_TIMEOUT_UPDATE_RECEIVING = timeoutReceiving;

		return timeoutReceiving;
	}

	public static int getCommunicationTimeoutWhenReceivingInUpdate() {
		return COMMUNICATION_TIMEOUT_UPDATE_RECEIVING;
	}

	public static float setCommunicationTimeoutIncreaseFactor(float factor)
			throws Exception {
		// Inclusive: 1.0 and 2.5 pass, 2.51 throws.
		float factorMin = 1.0f;
		float factorMax = 2.5f;

		if ((factor < factorMin) || (factor > factorMax)) {
			throw new Exception("Value out of bounds, which are MIN: "
					+ factorMin + ", MAX: " + factorMax);
		}

		COMMUNICATION_TIMEOUT_INCREASE_FACTOR = factor;

		return factor;
	}

	public static float getCommunicationTimeoutIncreaseFactor() {
		return COMMUNICATION_TIMEOUT_INCREASE_FACTOR;
	}
}
