/*
 * Stand-in for the platform's internal library com.edm.internal (served by no registry),
 * written from its callers: the metadata service's client, here a query on the metadata database.
 */
package com.edm.internal;

import com.edm.internal.model.OdppJanusResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class OdppJanus {

	/** Runs the query; its rows come back as a JSON array of objects. A failing query throws. */
	public OdppJanusResponse getMasterClientApiResponse(int serviceId, String query) {
		try {
			return new OdppJanusResponse(new ObjectMapper().writeValueAsString(DbUtil.getQueryResult(null, query, null)));
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
