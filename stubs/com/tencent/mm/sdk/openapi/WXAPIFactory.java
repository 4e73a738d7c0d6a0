/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi). The API it makes hands a request to
 * the WeChat app (package com.tencent.mm) as a text share holding the page's address, with the
 * title, description, thumbnail, scene and transaction as extras. Where WeChat is not installed
 * it says so in the log and returns false, as the SDK does.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class WXAPIFactory {
    static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String TAG = "WXAPI";

    /**
     * checkSignature is ignored. In the SDK, true makes it check the installed WeChat's signature
     * before sending anything.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId,
            final boolean checkSignature) {
        return new IWXAPI() {
            private String registeredAppId;

            public boolean registerApp(String id) {
                if (!isWXAppInstalled()) {
                    Log.e(TAG, "registerApp: WeChat is not installed");
                    return false;
                }
                registeredAppId = id;
                return true;
            }

            public boolean sendReq(SendMessageToWX.Req req) {
                if (!isWXAppInstalled()) {
                    Log.e(TAG, "sendReq: WeChat is not installed");
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .setPackage(WECHAT_PACKAGE)
                        .putExtra(Intent.EXTRA_TEXT, req.message.mediaObject.webpageUrl)
                        .putExtra(Intent.EXTRA_SUBJECT, req.message.title)
                        .putExtra("description", req.message.description)
                        .putExtra("thumbData", req.message.thumbData)
                        .putExtra("scene", req.scene)
                        .putExtra("transaction", req.transaction)
                        .putExtra("appId", registeredAppId);
                try {
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "sendReq: " + e);
                    return false;
                }
            }

            private boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
        };
    }
}
