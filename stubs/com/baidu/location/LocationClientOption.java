/*
 * Stand-in for the location SDK's options: the setters the SOS screen calls. Only setOpenGps
 * changes what the stand-in does (GPS as well as the network provider); the framework's
 * LocationManager has no use for the others.
 */
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;

    public void setOpenGps(boolean open) {
        openGps = open;
    }

    /**
     * This is ignored, so fixes keep the framework's coordinates. The SDK converts them to the
     * type named here.
     */
    public void setCoorType(String type) {
    }

    public void setServiceName(String name) {
    }

    public void setPoiExtraInfo(boolean extra) {
    }

    public void setAddrType(String type) {
    }

    public void setPriority(int value) {
    }

    public void setPoiNumber(int number) {
    }

    public void disableCache(boolean disable) {
    }
}
