// Stand-in for the platform's logger, which lives outside this library: it hands each error on to
// java.util.logging at SEVERE, with its stack trace.
package com.allavan.system.logging;

import java.util.logging.Level;

public class Logger {

	private final java.util.logging.Logger logger;

	public Logger(Class<?> clazz) {
		logger = java.util.logging.Logger.getLogger(clazz.getName());
	}

	public void error(Throwable e) {
		logger.log(Level.SEVERE, String.valueOf(e), e);
	}

	public void error(String message, Throwable e) {
		logger.log(Level.SEVERE, message, e);
	}

}
