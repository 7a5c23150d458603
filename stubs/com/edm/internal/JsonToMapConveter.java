/*
 * Stand-in for the platform's internal library com.edm.internal (served by no registry),
 * written from its callers: reads the metadata service's rows and records a task's outcome.
 */
package com.edm.internal;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonToMapConveter {

	public static List<Map<String, Object>> getObject(String json) throws JsonProcessingException {
		return new ObjectMapper().readValue(json, new TypeReference<List<Map<String, Object>>>() {
		});
	}

	/** Writes the task's status to bdi_tbl_34: 100 for "Success", 25 with the message otherwise. */
	public static void updateTaskDetails(Logger logger, String status, int taskId, String serviceType, String message, int serviceId) {
		boolean success = "Success".equalsIgnoreCase(status);
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<>();
		params.put(1, success ? 100 : 25);
		params.put(2, success ? null : message);
		params.put(3, taskId);
		try {
			DbUtil.execUpdateSQL(logger, logger, taskId, 0, 0, serviceId + " " + serviceType + " task " + status + (message == null ? "" : ": " + message),
					"update bdi_tbl_34 set bdi_attrib_568=now(), bdi_attrib_569=?, bdi_attrib_572=? where bdi_attrib_560=?", params);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
