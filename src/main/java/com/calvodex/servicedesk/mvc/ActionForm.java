package com.calvodex.servicedesk.mvc;

import java.util.HashMap;

/**
 * Base class of the form beans. The dispatcher creates one per request and fills its String and
 * String[] properties from the request parameters of the same name, and its user-defined field values from the
 * parameters named UDF_&lt;table&gt;_&lt;column&gt;.
 */
public abstract class ActionForm {

    private final HashMap<String, String> udfValues = new HashMap<>();

    public HashMap<String, String> getUdfValues() {
        return udfValues;
    }
}
