package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;

/**
 * Parses API paths such as "/changes/10/approval_levels/20/approvals/30/approve" into the entity,
 * the record id, the navigation to its parents and the convenience operation.
 */
public class EntityLocator {

	public static URIParseResult getURIParseResult(String url) throws SDPAPIException {
		throw new UnsupportedOperationException("not yet implemented");
	}
}
