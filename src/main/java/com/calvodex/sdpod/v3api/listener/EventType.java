/*
 * Names the kinds of record write that an EntityEvent can report.
 */
package com.calvodex.sdpod.v3api.listener;

public enum EventType {
	ADD, UPDATE, DELETE
}
