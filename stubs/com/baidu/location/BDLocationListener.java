/*
 * Stand-in for the location SDK's listener (no registry serves that SDK): the members the SOS
 * screen implements.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);

    void onReceivePoi(BDLocation location);
}
