/*
 * Turns throwables into exception payloads queued on PayloadManager. This happens on demand
 * through onError, or automatically when CrashHandler is installed as the default
 * uncaught-exception handler.
 */
package com.talletia.statistics.sdk;

import com.talletia.statistics.sdk.offline.ExceptionPayload;
import com.talletia.statistics.sdk.offline.PayloadManager;

/**
 * A module that is responsible for receiving uncaught exceptions, and queuing
 * an exception message for the data service
 * 
 */
public class ExceptionModule {
	private static ExceptionModule INSTANCE = new ExceptionModule();

	/**
	 * Captured once when the class loads. Turning reporting off restores this handler rather than
	 * any handler installed later, and CrashHandler forwards to it.
	 */
	private final static Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	private ExceptionModule() {
	}

	/**
	 * Returns the singleton instance for the ExceptionModule
	 * 
	 * @return the singleton instance of the ExceptionModule.
	 */
	public static ExceptionModule getInstance() {
		return INSTANCE;
	}

	/**
	 * Report uncaught exceptions to the data service.
	 * 
	 * @param report
	 *            True if you want to report the uncaught exception to
	 *            the data service.
	 */
	public void setReportUncaughtExceptions(boolean report) {
		if (report) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		} else {
			Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
		}
	}

	/**
	 * Captures an instance of Exception, and queues an error report for the
	 * data service.
	 * 
	 * @param ex
	 *            The instance of the exception to report.
	 * */
	public void onError(Throwable ex) {
		StackTraceElement st = ex.getStackTrace()[0];
		String error = String.format("[%s]:%s[%s](%s)", ex.toString(), st.getFileName(), st.getLineNumber(),
				st.getMethodName());
		ExceptionPayload payload = new ExceptionPayload("0", error);
		PayloadManager.getInstance().putPayload(payload);
	}

	private class CrashHandler implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread t, Throwable ex) {
			StackTraceElement st = ex.getStackTrace()[0];
			String error = String.format("[%s]:%s[%s](%s)", ex.toString(), st.getFileName(), st.getLineNumber(),
					st.getMethodName());
			ExceptionPayload payload = new ExceptionPayload("1", error);
			PayloadManager.getInstance().putPayload(payload);
			// The payload is queued first, and then the crash is handed to the handler that was
			// installed before, so the earlier behaviour still runs.
			mDefaultHandler.uncaughtException(t, ex);
		}
	}
}
