package com.calvodex.sdpod.v3api.message;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Messages of a response, one JSON object each.
 */
public class EntityMessages extends ArrayList<JSONObject> {
}
