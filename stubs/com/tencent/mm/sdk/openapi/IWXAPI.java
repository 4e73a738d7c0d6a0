/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), which no registry serves under this
 * package: only the members the share screen calls. See WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(SendMessageToWX.Req req);
}
