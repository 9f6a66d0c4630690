package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class URIParseResult {

	public NavigationInfo navigationInfo;
}
