/*
 * Opens a feedback web page in the browser with encrypted client details in the query, after first
 * trying to fetch the signed-in user from a bound account service. feedback(url) stores the target
 * URL. If it is not connected yet, it starts a bind and returns. The connection callback then
 * loads the user into ClientInfoReader's static account and uid, calls feedback again with the
 * stored URL, and unbinds. If the bind fails, the page opens at once without fresh account data.
 */
package com.talletia.feedback.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;
import org.zx.AuthComp.IMyService;

public class FeedbackManager {
    private Context context = null;
    private IMyService myService = null;
    private ServiceConnection serviceConnection = null;
    private boolean isConnected = false;
    private String openurl=null;
    
    private static final String KEY = "YOUR_DES_KEY";
	final String PORTAL_URL = "http://portal.example/feedback";
    
    public FeedbackManager(Context context){
    	this.context = context;
    	this.initServiceConnection();
    }

	private void initServiceConnection(){
		serviceConnection = new ServiceConnection(){
			@Override
			public void onServiceDisconnected(ComponentName name) {
				LogHelper.i("account onServiceDisconnected");
				myService = null;
				isConnected = false;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				LogHelper.i("account onServiceConnected");
	            myService = IMyService.Stub.asInterface(service);
	            // The account is loaded before the repeated feedback call so the JSON built there
	            // includes it.
	            setAccount();
	            // Must be true before feedback runs again, or that call would bind a second time
	            // instead of opening the page. unbindService does not trigger
	            // onServiceDisconnected, so the flag stays true and later calls open the page
	            // directly with the account already stored.
	            isConnected = true;
	            
	            feedback(openurl);
	            context.unbindService(this);
			}	
		};
	}
	
	private boolean bindAccountService(){
		boolean isbinded = false;
		Intent i = new Intent("org.zx.AuthComp.IMyService");
		isbinded = context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		LogHelper.i("bindAccountService success? "+isbinded);
		return isbinded;
	}
    
    public void feedback(){
    	this.feedback(null);
    }
    
    public void feedback(String url){
    	
    	if(url == null){
    		this.openurl = PORTAL_URL;
    	}else{
			this.openurl = url;
		}
    	
    	// once bound, the connection callback calls back into this method
    	if(!isConnected) {
        	boolean isbinded = this.bindAccountService();
        	// After a successful bind, onServiceConnected opens the page later; after a failed
        	// bind, execution falls through and opens it now.
        	if(isbinded) {
        		return;
        	}
        }
        String clientinfo = null;
        try {
			ClientInfoReader reader = new ClientInfoReader(context);
			String feedbackInfo = reader.toJSONString();
			LogHelper.i("before encrypt str length = "+(feedbackInfo == null ? 0 : feedbackInfo.length()));
			// If building or encryption throws, clientinfo stays null and string concatenation
			// produces the literal query clientinfo=null.
			clientinfo = DESCodec.encrypt(feedbackInfo, KEY);
		} catch (Exception e) {
			LogHelper.i("clientinfo==null exception:"+e);
		}
        String urlPara = "?clientinfo="+clientinfo;
        String fullUrl = openurl+urlPara;
        LogHelper.i("fullUrl:"+fullUrl);
        Uri uri = Uri.parse(fullUrl);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(it);
    }
    
    private void setAccount(){
    	try {
    		String email=null;
    		String mobile = null;
    		String uid=null;
    		String usrStr = myService.getUser();
    		if(usrStr==null){
    			ClientInfoReader.setAccount("");
    		}else{
    			try {
    				// On malformed JSON or a RemoteException, account and uid keep their previous
    				// values.
    				JSONObject usrObject = new JSONObject(usrStr);
    				if(usrObject.has("mobile")){
						mobile = usrObject.getString("mobile");
					}
					if(usrObject.has("email")){
						email = usrObject.getString("email");
					}
					if(usrObject.has("uid")){
						uid = usrObject.getString("uid");
					}
					// Mobile is preferred and email is the fallback, so JSON with only an email
					// key sets the account to that email, and JSON with neither key sets it to
					// null. A null user string sets the account to empty and leaves uid unchanged.
					mobile=mobile==null?email:mobile;
					ClientInfoReader.setAccount(mobile);
					ClientInfoReader.setUid(uid);
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
    	} catch (RemoteException e) {
    		e.printStackTrace();
    	}
    }
	
	public String getVersion() {
		  String jar_version="2.0.0";
		return jar_version;
	}
}
