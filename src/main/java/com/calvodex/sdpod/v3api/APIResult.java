/*
 * Wraps the response built for an API request in a public field.
 */
package com.calvodex.sdpod.v3api;

public class APIResult {

	public EntityOrRelationshipResponse er;

	public APIResult(EntityOrRelationshipResponse er) {
		this.er = er;
	}
}
