package com.calvodex.mdh;

/**
 * The portal (helpdesk) and user the current thread works for; null clears the portal or user
 * scoping of queries.
 */
public class MDHThreadLocal {

    private static final ThreadLocal<Long> HELPDESK_ID = new ThreadLocal<Long>();

    private static final ThreadLocal<Long> USER_ID = new ThreadLocal<Long>();

    public static Long getHelpdesk() {
        return HELPDESK_ID.get();
    }

    public static void setHelpdeskId(Long helpdeskId) {
        HELPDESK_ID.set(helpdeskId);
    }

    /**
     * Makes the portal the current one; its id is the only portal detail kept per thread.
     */
    public static void loadHelpdeskDetails(Long helpdeskId) {
        setHelpdeskId(helpdeskId);
    }

    public static Long getUserId() {
        return USER_ID.get();
    }

    public static void setUserId(Long userId) {
        USER_ID.set(userId);
    }
}
