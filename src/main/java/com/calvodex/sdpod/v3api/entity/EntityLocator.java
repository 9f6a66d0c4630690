/*
 * Walks the path segments from left to right, resolving each plural name under the entity found
 * before it. A numeric segment right after a name is that record's id. Each entity passed on the
 * way is pushed onto the navigation chain, and a trailing unknown name becomes the operation.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Parses API paths such as "/changes/10/approval_levels/20/approvals/30/approve" into the entity,
 * the record id, the navigation to its parents and the convenience operation.
 */
public class EntityLocator {

	public static URIParseResult getURIParseResult(String url) throws SDPAPIException {
		URIParseResult result = new URIParseResult();
		// Leading and trailing slashes are dropped and repeated ones collapse, so "//changes//10/"
		// gives "changes" and "10".
		String[] parts = url.replaceAll("^/+|/+$", "").split("/+");
		for (int i = 0; i < parts.length; i++) {
			Entity child = result.entity == null || result.entityId != null ? Entity.getByPlural(parts[i], result.entity) : null;
			if (child != null) {
				if (result.entity != null) {
					result.navigationInfo = new NavigationInfo(result.entity, result.entityId, result.navigationInfo);
				}
				result.entity = child;
				result.entityId = i + 1 < parts.length && parts[i + 1].matches("\\d+") ? Long.valueOf(parts[++i]) : null;
			} else if (result.entity != null && i == parts.length - 1) {
				// Only _metainfo and _allowed_values lose their underscore; _total_count keeps it.
				result.convenienceOperationName = parts[i].equals("_metainfo") || parts[i].equals("_allowed_values") ? parts[i].substring(1) : parts[i];
			} else {
				throw new SDPAPIException("sdp.api.not.found", 4007, parts[i]);
			}
		}
		if (result.entity == null) {
			throw new SDPAPIException("sdp.api.not.found", 4007, url);
		}
		return result;
	}
}
