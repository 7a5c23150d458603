/*
 * Stand-in for the platform's internal library com.edm.internal (served by no registry),
 * written from its callers: the task's log, here through SLF4J.
 */
package com.edm.internal;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogBack {

	private final Logger logger = LoggerFactory.getLogger("LogBack");

	public void info(String message) {
		logger.info(message);
	}

	public void error(Object message) {
		logger.error(String.valueOf(message));
	}

	public void stackTrace(Throwable e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		logger.error(trace.toString());
	}

	/** The platform drops the task's log collection here; SLF4J keeps none, so there is nothing to drop. */
	public void dropCollection() {
	}
}
