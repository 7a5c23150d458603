/*
 * Stand-in for the platform's internal library com.edm.internal (served by no registry),
 * written from its callers: the metadata service's answer.
 */
package com.edm.internal.model;

public class OdppJanusResponse {

	private final String data;

	public OdppJanusResponse(String data) {
		this.data = data;
	}

	/** The rows as a JSON array of objects, column label to value. */
	public String getData() {
		return data;
	}

	@Override
	public String toString() {
		return data;
	}
}
