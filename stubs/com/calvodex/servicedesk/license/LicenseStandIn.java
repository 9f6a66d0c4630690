// Stand-in for the outside licence manager: it holds no licence, so the licensed asset count is zero and every
// licence check refuses. There is no key, setting or date that changes this.
package com.calvodex.servicedesk.license;

public final class LicenseStandIn {
    private static final LicenseStandIn INSTANCE = new LicenseStandIn();

    private LicenseStandIn() {
    }

    public static LicenseStandIn getInstance() {
        return INSTANCE;
    }

    public long getLicensedAssetCount() {
        return 0;
    }
}
