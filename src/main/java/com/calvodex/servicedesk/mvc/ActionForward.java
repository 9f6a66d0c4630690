package com.calvodex.servicedesk.mvc;

/**
 * Where the dispatcher sends the request after an action: a context-relative path, possibly with
 * a query string, reached by a server-side forward or, when redirect is set, by a client redirect.
 */
public class ActionForward {

    private final String path;

    private boolean redirect;

    public ActionForward(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setRedirect(boolean redirect) {
        this.redirect = redirect;
    }

    public boolean isRedirect() {
        return redirect;
    }
}
