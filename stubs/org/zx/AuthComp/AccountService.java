/*
 * Stand-in for the account app's service (action org.zx.AuthComp.IMyService, interface
 * src/main/aidl/org/zx/AuthComp/IMyService.aidl), a sign-in service on the device. Here it keeps
 * the user signed in through signIn and hands it on as JSON (mobile, email, uid); no one is
 * signed in at first, so getUser gives null.
 */
package org.zx.AuthComp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountService extends Service {
    private JSONObject user;

    private final IMyService.Stub binder = new IMyService.Stub() {
        public String getUser() {
            return user == null ? null : user.toString();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void signIn(String mobile, String email, String uid) throws JSONException {
        user = new JSONObject().putOpt("mobile", mobile).putOpt("email", email).putOpt("uid", uid);
    }

    public void signOut() {
        user = null;
    }
}
