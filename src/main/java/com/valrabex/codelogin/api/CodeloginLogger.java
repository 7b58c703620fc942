package com.valrabex.codelogin.api;

import android.util.Log;

/**
 * This class forwards Codelogin log messages to the Android log when logging
 * is enabled.
 * <p>
 * By default, logging is disabled in Codelogin but can be activated by calling
 * enableLog(true) method. Finally, you can stop the logging just calling
 * enableLog(false) method.
 * <p>
 * <hr>
 * <p>
 * Usage:
 * <p>
 * CodeloginLogger.enableLog(true); //Enables the Codelogin logging.
 * 
 */
public abstract class CodeloginLogger {

	/**
	 * This is a static, process-wide flag. It starts disabled.
	 */
	private static boolean enabled = false;

	/**
	 * Call this method to start Codelogin logging or stop it.
	 * 
	 * @param enableLog
	 *            true to enable log, false to disable.
	 */
	public static void enableLog(boolean enableLog) {
		// The flag is set before logging. So enabling logs both lines below, while disabling logs
		// nothing, because i() already sees false.
		CodeloginLogger.enabled = enableLog;
		if (enableLog) {
			CodeloginLogger.i("CodeloginAPI",
					"CodeloginLogger - enableLog: Log ENABLED");
			CodeloginLogger
					.i("CodeloginAPI",
							"CodeloginLogger - enableLog: version 1.0.10 build "
									+ ApiConstants.getSvnRevision());
		} else {
			CodeloginLogger.i("CodeloginAPI",
					"CodeloginLogger - enableLog: Log DISABLED");
			CodeloginLogger
					.i("CodeloginAPI",
							"CodeloginLogger - enableLog: version 1.0.10 build "
									+ ApiConstants.getSvnRevision());
		}
	}

	/**
	 * Get the current logging mode.
	 */
	protected static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Logs a debug message with the specified tag.
	 * 
	 * @param tag
	 *            The tag of the log.
	 * @param message
	 *            The message to log.
	 */
	public static void d(String tag, String message) {
		// Callers build the message string even while logging is disabled. Only the output is
		// skipped.
		if (enabled) {
			Log.d(tag, message);
		}
	}

	/**
	 * Logs a debug message and an exception with the specified tag.
	 * 
	 * @param tag
	 *            The tag of the log.
	 * @param message
	 *            The message to log.
	 * @param t
	 *            The exception to log.
	 */
	public static void d(String tag, String message, Throwable t) {
		if (enabled) {
			Log.d(tag, message, t);
		}
	}

	/**
	 * Logs an error message with the specified tag.
	 * 
	 * @param tag
	 *            The tag of the log.
	 * @param message
	 *            The message to log.
	 */
	public static void e(String tag, String message) {
		if (enabled) {
			Log.e(tag, message);
		}
	}

	/**
	 * Logs an error message and an exception with the specified tag.
	 * 
	 * @param tag
	 *            The tag of the log.
	 * @param message
	 *            The message to log.
	 * @param t
	 *            The exception to log.
	 */
	public static void e(String tag, String message, Throwable t) {
		if (enabled) {
			Log.e(tag, message, t);
		}
	}

	/**
	 * Logs an info message with the specified tag.
	 * 
	 * @param tag
	 *            The tag of the log.
	 * @param message
	 *            The message to log.
	 */
	public static void i(String tag, String message) {
		if (enabled) {
			Log.i(tag, message);
		}
	}

	/**
	 * Logs an info message and an exception with the specified tag.
	 * 
	 * @param tag
	 *            The tag of the log.
	 * @param message
	 *            The message to log.
	 * @param t
	 *            The exception to log.
	 */
	public static void i(String tag, String message, Throwable t) {
		if (enabled) {
			Log.i(tag, message, t);
		}
	}

}
