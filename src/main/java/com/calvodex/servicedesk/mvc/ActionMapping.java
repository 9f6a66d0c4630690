package com.calvodex.servicedesk.mvc;

import java.util.HashMap;

/**
 * One entry of WEB-INF/action-mappings.properties: the action class, the form bean class and the
 * named forwards of a request path.
 */
public class ActionMapping {

    private final Class<?> actionClass;

    private final Class<? extends ActionForm> formClass;

    private final HashMap<String, ActionForward> forwards = new HashMap<>();

    ActionMapping(Class<?> actionClass, Class<? extends ActionForm> formClass) {
        this.actionClass = actionClass;
        this.formClass = formClass;
    }

    Class<?> getActionClass() {
        return actionClass;
    }

    Class<? extends ActionForm> getFormClass() {
        return formClass;
    }

    void addForward(String name, ActionForward forward) {
        forwards.put(name, forward);
    }

    public ActionForward findForward(String name) {
        return forwards.get(name);
    }
}
