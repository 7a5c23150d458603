/*
 * Stand-in for the platform's internal library com.edm.internal (served by no registry),
 * written from its callers: the task's log file name and the platform's S3 connection.
 */
package com.edm.internal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CommonFunction {

	public String getLogFile(int serviceId, int taskId, int attemptNo, int stepNo) {
		return serviceId + "_" + taskId + "_" + attemptNo + ".log";
	}

	/** The platform's S3 connection: [0] db_type, [1] access_key, [2] secret_key, [3] region, [4] bucket, [5] directory. */
	public String[] getS3ConnectionParam(int taskId, int attemptNo, int stepNo, int platformId, int serviceId) {
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<>();
		params.put(1, platformId);
		List<Map<String, Object>> rows = DbUtil.getQueryResult(null, "select bdi_attrib_224 from bdi_tbl_1020 where bdi_attrib_170 = ?", params);
		JSONObject connection = new JSONObject(Decrypt.getDeciphered((String) rows.get(0).get("bdi_attrib_224")));
		return new String[] { connection.optString("db_type"), connection.optString("access_key"), connection.optString("secret_key"),
				connection.optString("region"), connection.optString("bucket"), connection.optString("directory") };
	}
}
