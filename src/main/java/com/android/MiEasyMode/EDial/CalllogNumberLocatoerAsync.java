/*
 * Fills in the location text of call-log entries. Each number is looked up either in a
 * process-wide cache or through a content provider on a low-priority background thread. On a cache
 * hit, loadNumberLocator processes the result at once on the caller's thread. On a miss, the
 * number is wrapped in a Request and posted to LoaderThread, which posts the query result, or the
 * bare Request if nothing was found, back to the main looper. The main-thread handler then writes
 * the locator into the caller's CalllogSource, skipping callers whose fragment is detached or
 * whose activity is finishing.
 */
package com.android.MiEasyMode.EDial;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.EDial.utils.EDialUtils;

import java.util.HashMap;

public class CalllogNumberLocatoerAsync {
    
    private static CalllogNumberLocatoerAsync sInstance = null;
    private static final String TAG  =  "CalllogNumberLocatoerAsync";
    public static final int MESSAGE_LOAD_RESULT = 10010;
    private CalllogConst mQueriedContacts = null;
    private LoaderThread mLoaderThread;
    private Context mContext;
    
    /**
     * Runs on the main looper. A CalllogConst means the lookup found a row and a bare Request
     * means it found nothing, so each goes to the matching processQueryResult overload.
     */
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (MESSAGE_LOAD_RESULT == msg.what) {
                AppLog.d(TAG, "MESSAGE_LOAD_RESULT");
                if(msg.obj instanceof CalllogConst){
                	processQueryResult((CalllogConst)msg.obj);
                }else{
                	if(msg.obj instanceof Request){
                		processQueryResult((Request)msg.obj);
                	}
                }
            }
        }
    };
    
    /**
     * A single background thread owns the provider queries, and its handler is bound to the
     * thread's own looper, so lookups are handled one at a time off the main thread.
     */
    private class LoaderThread extends HandlerThread implements
            Handler.Callback {
        private Handler mLoaderThreadHandler;
        private ContentResolver mResolver;
        private static final int MESSAGE_LOAD_REQ = 999;

        public LoaderThread(ContentResolver resolver) {
            super("yellowPageLoader");
            mResolver = resolver;
            // Before start() the thread has no looper, so getLooper() returns null here and the
            // handler stays null until requestLoading creates it.
            ensureHandler();
        }
        private void ensureHandler() {
            if (mLoaderThreadHandler == null && getLooper() != null) {
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
        }

        public boolean handleMessage(Message msg) {
        	CalllogConst contact = null;
            if (MESSAGE_LOAD_REQ == msg.what) {
                Request request = (Request) msg.obj;
                contact =getCityName(request.number) ;
                AppLog
                        .d(TAG, "requestLoading queried contacts number="
                                + request.number);
                if(contact != null){
                    AppLog
                    .d(TAG, "requestLoading contacts.getNumber="
                            + contact.getNumber());
                    AppLog
                    .d(TAG, "requestLoading contacts.getLocator="
                            + contact.getLocator());
                    
                    // The request travels back on the result as its cookie, so the main thread
                    // knows which caller and CalllogSource to update.
                    contact.cookie = request;
                    mMainThreadHandler.obtainMessage(MESSAGE_LOAD_RESULT, contact).sendToTarget();
                }else{
                
                	  mMainThreadHandler.obtainMessage(MESSAGE_LOAD_RESULT, request).sendToTarget();
                }
            }
            // Returning false also lets the handler's own handleMessage run, which does nothing
            // here because that handler is not subclassed.
            return false;
        }

        public void requestLoading(Object cookie) {
            AppLog.d(TAG, "requestLoading cookie=" + cookie);
            // This is called after start(), so getLooper() waits until the thread's looper exists
            // and the handler can be built.
            ensureHandler();
            mLoaderThreadHandler.obtainMessage(MESSAGE_LOAD_REQ, cookie)
                    .sendToTarget();
        }

    }
    
    
    
    
    /**
     * Ties one lookup to its caller, which is checked for liveness if it is a Fragment or
     * Activity, and to the CalllogSource that receives the locator. checkNumber keeps a result
     * from being applied to a different number.
     */
    private class Request {

        public Request(Object frgOrActivity, String number,
                String checkNumber,CalllogSource source) {
            this.number = number;
            this.checkNumber = checkNumber;
            this.frgOrActivity = frgOrActivity;
            this.csData = source;
        }

        public String number;
        public String checkNumber;
        public Object frgOrActivity;

        public CalllogSource csData;
    }

    
    private CalllogNumberLocatoerAsync(){
    	
    }
    
    /**
     * Lazily creates the shared instance on the first call; that instance keeps the context and
     * the loader thread for all callers.
     */
    public static CalllogNumberLocatoerAsync getInstance(){
    	if(sInstance == null){
    		sInstance = new CalllogNumberLocatoerAsync();
    	}
    	return sInstance;
    }
    
    /**
     * Returns false and leaves csData untouched when the locator is empty or the caller is gone.
     * Otherwise it caches the result and writes the locator only if the result's number equals
     * checkNumber, returning true in both cases.
     */
    private boolean processQueryResult(CalllogConst result) {
    	AppLog.d(TAG, "processQueryResult");
        if (null == result) {
            return false;
        }
        Request request = (Request)result.cookie;
        // Cleared so that the object stored in Cache holds no reference to this request or its
        // caller.
        result.cookie = null;
        String locator = result.getLocator();
        
        if (TextUtils.isEmpty(locator)) {
            // search failed
        	AppLog.d(TAG, "processQueryResult name=null return");
            return false;
        } else {

            if (request.frgOrActivity instanceof Fragment) {
                Fragment frg = (Fragment) request.frgOrActivity;
                if (frg.isDetached())
                    return false;
            }else if (request.frgOrActivity instanceof Activity) {
                Activity a = (Activity)request.frgOrActivity;
                if (a.isFinishing())
                    return false;
            }
            // Caching happens after the liveness check, so a result that arrives after the caller
            // is gone is dropped and is queried again next time.
            Cache.putCache(result.getNumber(), result);

            String numberNow = request.checkNumber;

            if (!TextUtils.isEmpty(numberNow)) {
            	AppLog.d(TAG, "processQueryResult numberNow=" + numberNow);
            	AppLog.d(TAG, "processQueryResult contact.getNumber()=" + result.getNumber());
                if (!(result.getNumber().equals(numberNow))) {
                	AppLog.d(TAG, "processQueryResult number not equal return");
                    return true;
                }
            }
            AppLog.d(TAG, "processQueryResult locator=" + locator);
            AppLog.d(TAG, "processQueryResult contact.getLocator()=" + result.getLocator());
            AppLog.d(TAG, "processQueryResult contact.getNumber()=" + result.getNumber());
            CalllogSource data = request.csData;
            data.locator = locator;
            AppLog.d(TAG, "processQueryResult End");
        	return true;
        }
    }
    
    /**
     * Handles a lookup that found no row. Unless the caller is gone, the entry's locator is set to
     * the empty string, and because nothing is cached, the number is queried again on its next
     * load.
     */
    private boolean processQueryResult(Request request) {
    	AppLog.d(TAG, "boxilai  processQueryResult Request in");
    	if (request.frgOrActivity instanceof Fragment) {
            Fragment frg = (Fragment) request.frgOrActivity;
            if (frg.isDetached())
                return false;
        }else if (request.frgOrActivity instanceof Activity) {
            Activity a = (Activity)request.frgOrActivity;
            if (a.isFinishing())
                return false;
        }
    	CalllogSource data = request.csData;
        data.locator = "";
        AppLog.d(TAG, "boxilai  processQueryResult Request End");
    	return true;
    }
    
    
    /**
     * On a cache hit, returns the outcome of processQueryResult; on a miss, returns false at once
     * and the locator arrives later on the main thread. The loader thread is created only on the
     * first miss and uses mContext, so that call must pass a Context; an Activity is one, a
     * Fragment is not. Example: loading "12345" twice with a found locator queries the provider
     * once, and the second call hits the cache and returns true while the caller is alive.
     */
    public boolean loadNumberLocator(Object aboutCallerObj, CalllogSource csData) {
    	if(aboutCallerObj instanceof Context)
    		mContext = (Context)aboutCallerObj;
        String numData = csData.number;
        Request requestObj = new Request(aboutCallerObj, numData, numData, csData);
        AppLog.d(TAG,"Begin: loadNumberLocator  number=" + numData);

        CalllogConst cachedName = Cache.getCache(numData);
        AppLog.d(TAG,"====Begin: cachedLocator  =" + cachedName);
        boolean ret = false;
        if (cachedName != null) {
            AppLog.d(TAG,"loadName directly from cache,cachedName=" + cachedName);
            cachedName.cookie = requestObj;
            ret = processQueryResult(cachedName);
        } else {
            AppLog.d(TAG,"loadName from 3rd db");
            ensureLoaderThread();
            mLoaderThread.requestLoading(requestObj);
        }
        return ret;
    }
    public static void dumpList(){
    	Cache.dump();
    }
    /**
     * A static map shared by every caller. putCache keeps the first value stored for a key and
     * ignores later ones, and dump() empties the map.
     */
    private static class Cache {
        private static HashMap<String, CalllogConst> mList = new HashMap<String, CalllogConst>();

        public static CalllogConst getCache(String key) {
        	AppLog.d(TAG,"getCache key="+key);
            return mList.get(key);
        }
        public static void putCache(String key, CalllogConst cc) {
        	AppLog.d(TAG,"putCache key="+key);
            if (!mList.containsKey(key)) {
            	AppLog.d(TAG,"putCache really put");
                mList.put(key, cc);
            }
        }
        public static void dump(){
        	mList.clear();
        }
    }

    
    /**
     * Starts the thread only once. Its constructor takes mContext's resolver, so mContext must
     * already be set.
     */
    private void ensureLoaderThread() {
        if (mLoaderThread == null) {
            mLoaderThread = new LoaderThread(mContext.getContentResolver());
            mLoaderThread.setPriority(Thread.MIN_PRIORITY);
            mLoaderThread.start();
        }
    }
    
    
    /**
     * Synchronized on the singleton, so only one provider lookup runs at a time.
     */
    private synchronized CalllogConst getCityName(String number) {
    	return getCityNameZTE(number);
    }
    
    // Looks up the city of the number through the number locator provider.
    private CalllogConst getCityNameZTE(String numberString){
        // Stays null when location is disabled, the provider cannot be resolved, the cursor is
        // empty or any exception is thrown. When there are several rows, the last one is kept.
        CalllogConst ypcs = null;
        new View(mContext);
        Cursor cursor = null;
        try {
            if (EDialUtils.isLocationEnabled(mContext)) {
                if (EDialUtils.resolveContentProvider(mContext, "talletia.com.cn.providers.numberlocatorprovider")) {
                    Uri uri = Uri.withAppendedPath(EDialUtils.QUERY_URI, numberString);
                    cursor = mContext.getContentResolver().query(uri, null, null, null, null);
                    if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
                    	return null;
                    }
                    do {
                        int nameColumnIndex = cursor.getColumnIndex("cityname");
                        // The city name is stored as a UTF-8 blob, so it is decoded and then
                        // trimmed of surrounding whitespace.
                        String cityName = new String(cursor.getBlob(nameColumnIndex), "UTF-8").trim();
                        AppLog.d(TAG,"boguagua==== ####numberString:"+numberString);
						AppLog.d(TAG,"boguagua==== ####cityname:"+cityName);
                        ypcs = new CalllogConst(numberString, cityName);
                    } while (cursor.moveToNext());
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        if(ypcs!=null){
			AppLog.d(TAG,"boguagua==== #### ypcs.getNumber():"+ypcs.getNumber());
			AppLog.d(TAG,"boguagua==== #### ypcs.getLocator():"+ypcs.getLocator());
        }else{
			AppLog.d(TAG,"boguagua==== #### ypcs== null");
        }
        
        return ypcs;
    }
}
