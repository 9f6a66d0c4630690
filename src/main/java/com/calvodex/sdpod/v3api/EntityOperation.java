/*
 * The four operations a request can ask of an entity's handler.
 */
package com.calvodex.sdpod.v3api;

public enum EntityOperation {
	GET, ADD, UPDATE, DELETE
}
