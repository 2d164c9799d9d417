// Stand-in for the AMap search SDK (not served): a subway exit (the stand-in service plans no subway legs).
package com.amap.api.services.route;

public abstract class Doorway {
    public abstract String getName();
}
