/*
 * A list of JSON message objects, with no behaviour beyond ArrayList.
 */
package com.calvodex.sdpod.v3api.message;

import java.util.ArrayList;

import org.json.JSONObject;

public class EntityMessages extends ArrayList<JSONObject> {
}
