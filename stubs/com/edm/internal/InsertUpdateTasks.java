/*
 * Stand-in for the platform's internal library com.edm.internal (served by no registry),
 * written from its callers: the activity log, here a line through SLF4J.
 */
package com.edm.internal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsertUpdateTasks {

	public static void updateActivityLog(Logger logger, Logger fileLogger, String serviceId, String activity, String objectType, int objectId,
			int taskId, int attemptNo, int stepNo, boolean success, int errorCode, String message, String detail) {
		(logger != null ? logger : LoggerFactory.getLogger("ActivityLog")).info(serviceId + "," + activity + "," + objectType + "," + objectId + ","
				+ taskId + "," + attemptNo + "," + stepNo + "," + (success ? "success" : "failure") + "," + errorCode + "," + message);
	}
}
