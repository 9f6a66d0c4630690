package com.calvodex.mdh;

public class MDHSettings {

    private static MDHSettings instance;

    private MDHSettings() {
    }

    public static synchronized MDHSettings getInstance() {
        if (instance == null) {
            instance = new MDHSettings();
        }
        return instance;
    }

    public boolean isITHelpdesk() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isMDHSetup() throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public String getHelpdeskName(Long helpdeskId) throws Exception {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
