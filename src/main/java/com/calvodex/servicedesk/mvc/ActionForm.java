package com.calvodex.servicedesk.mvc;

/**
 * Base class of the form beans. The dispatcher creates one per request and fills its String and
 * String[] properties from the request parameters of the same name.
 */
public abstract class ActionForm {
}
