package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Field;

/**
 * What an authorization check is asked about: a list read, or an operation on a child reached
 * through referringField.
 */
public class AuthInfo {

	public boolean isGetList;

	public boolean childOperation;

	public Field referringField;
}
