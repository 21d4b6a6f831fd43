// Stand-in for the platform's logger factory, which lives outside this library: it gives each
// class a Logger that writes through java.util.logging.
package com.allavan.runtime.core;

import com.allavan.system.logging.Logger;

public class TraceLoggerFactory {

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz);
	}

}
