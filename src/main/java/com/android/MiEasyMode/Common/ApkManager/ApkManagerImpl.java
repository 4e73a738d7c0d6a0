/*
 * Manages companion APKs described in the bundled apksInfo.xml; initDependenceOfApks loads the
 * descriptions and the services the other methods use, so it must run first. The interactive check
 * finds an entry by its type and returns true when the package is installed. Otherwise it shows a
 * dialog offering to download or install the file, and hands the click to DownloadClickListener or
 * InstallClickListener. Download ids are kept in default preferences under the package type, so
 * later checks can query their status. The silent path installs or upgrades from the private files
 * directory through a PackageInstaller session.
 */
package com.android.MiEasyMode.Common.ApkManager;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.MiEasyMode.Common.ApkManager.info.ApkInfo;
import com.android.MiEasyMode.Common.Utils.ThemeUtils;
import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.window.CommonDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

public class ApkManagerImpl implements IApkManager {
    /**
     * Set by initDependenceOfApks. The toasts, receiver registration, package lookups and
     * external-file checks all use it, so that call must come first.
     */
    private Context             mContext                  = null;
    /**
     * Static, so every instance shares the entries parsed last. It is null until
     * initDependenceOfApks succeeds, and the check methods return false while it is null.
     */
    private static List         apkInfoList               = null;
    private DownloadManager     downloadManager;
    private DownloadCompleteReceiver    downloadReceiver;
    /**
     * Default shared preferences, mapping each package type to the DownloadManager id of its
     * latest enqueued download.
     */
    private SharedPreferences   preferences;
    
    public ApkManagerImpl(){
        AppLog.i("ApkManagerImpl", " new ApkManagerImpl() ");
    }
    
    
    /**
     * Called from DownloadClickListener. It does nothing for a missing or empty URL, and shows a
     * toast and stops when there is no active network or it is unavailable. Otherwise it registers
     * the completion receiver and enqueues the file into the external files directory under its
     * file name. It then stores the returned id under the package type, replacing any earlier id
     * for that type.
     */
    final void downloadApk(Context context, ApkInfo apkInfo) {
        if (apkInfo.getHttpUrl() == null || "".equals(apkInfo.getHttpUrl())) {
            return;
        }
        
        //检查网络连接情况
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        
        if (networkInfo == null) {
            Toast.makeText(mContext, ThemeUtils.getString(mContext, "network_alert_text"), Toast.LENGTH_SHORT).show();
            return;
        } else if (!networkInfo.isAvailable()) {
            Toast.makeText(mContext, ThemeUtils.getString(mContext, "network_alert_text"), Toast.LENGTH_SHORT).show();
            return;
        } else {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            }
        }
        AppLog.v("ApkManagerImpl", " download file httpUrl : " + apkInfo.getHttpUrl());
        mContext.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkInfo.getHttpUrl()));
        // Downloads may use mobile or Wi-Fi but not roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(false);
        request.setShowRunningNotification(true);
        request.setVisibleInDownloadsUi(true);
        
        request.setVisibleInDownloadsUi(true);
        // The destination is where isExternalFileExist and installApk look, so a finished download
        // is preferred over the private copy.
        request.setDestinationInExternalFilesDir(context, null, apkInfo.getFileName());
        long download_id = downloadManager.enqueue(request);
        // commit writes synchronously, so the id is in place before isDownloading or
        // isDownloadComplete next reads it.
        preferences.edit().putLong(apkInfo.getPackageType(), download_id)
                .commit();
    }
    
    /**
     * Logs the finished download's id (-1 if the extra is absent) and unregisters itself, so each
     * registration made in downloadApk handles one completion broadcast.
     */
    class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                AppLog.v("ApkManagerImpl",
                        " download complete! id : " + intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
                mContext.unregisterReceiver(this);
            }
        }

    }
    
    /**
     * Looks up the stored download id for the entry's type. With none stored, -1 is used, the
     * query matches no row and the result is false. Paused and pending fall through into the
     * running case, so all three count as in progress and show the downloading toast.
     */
    private boolean isDownloading(ApkInfo apkInfo) {
        boolean ret = false;
        DownloadManager.Query query = new DownloadManager.Query();  
        query.setFilterById(preferences.getLong(apkInfo.getPackageType(), -1));
        Cursor cursor = downloadManager.query(query);  
        if (cursor != null && cursor.moveToFirst()) {  
            int columnIndex = cursor  
                    .getColumnIndex(DownloadManager.COLUMN_STATUS);  
            int status = cursor.getInt(columnIndex);  
            switch (status) {  
            case DownloadManager.STATUS_PAUSED:  
                AppLog.v("down", "STATUS_PAUSED");  
            case DownloadManager.STATUS_PENDING:  
                AppLog.v("down", "STATUS_PENDING"); 
                
            case DownloadManager.STATUS_RUNNING:  
                ret = true;
                AppLog.v("down", "STATUS_RUNNING");
                Toast.makeText(mContext, ThemeUtils.getString(mContext, "downloading_text"), Toast.LENGTH_SHORT).show();
                break;  
            }  
        }
        
        return ret;
    }
    
    /**
     * Starts at true, so a type with no stored id or no matching record counts as complete.
     * In-progress states fall through to false with a toast, and success gives true. A failed
     * download is removed from DownloadManager and its stored id cleared. Example: a stored id
     * whose status is STATUS_FAILED gives false and leaves no key, after which this method returns
     * true for that type.
     */
    private boolean isDownloadComplete(ApkInfo apkInfo) {
        boolean ret = true;
        DownloadManager.Query query = new DownloadManager.Query();  
        query.setFilterById(preferences.getLong(apkInfo.getPackageType(), -1));
        Cursor cursor = downloadManager.query(query);  
        if (cursor != null && cursor.moveToFirst()) {  
            int columnIndex = cursor  
                    .getColumnIndex(DownloadManager.COLUMN_STATUS);  
            int status = cursor.getInt(columnIndex);  
            switch (status) {  
            case DownloadManager.STATUS_PAUSED:  
                AppLog.v("down", "STATUS_PAUSED");  
            case DownloadManager.STATUS_PENDING:  
                AppLog.v("down", "STATUS_PENDING"); 
                
            case DownloadManager.STATUS_RUNNING:  
                ret = false;
                AppLog.v("down", "STATUS_RUNNING");
                Toast.makeText(mContext, ThemeUtils.getString(mContext, "downloading_text"), Toast.LENGTH_SHORT).show();
                break;  
            case DownloadManager.STATUS_FAILED:
                AppLog.v("down", "STATUS_FAILED");  
                downloadManager.remove(preferences.getLong(apkInfo.getPackageType(), 0));  
                preferences.edit()
                        .remove(apkInfo.getPackageType())
                        .commit();
                ret = false;
                break;  
            case DownloadManager.STATUS_SUCCESSFUL:
                AppLog.v("down", "Download success!");
                ret = true;
                break;
            }  
        }
        
        return ret;
    }
    
    /**
     * Scans every entry whose type equals apkType; an installed package returns true at once. If
     * the file is neither in external files nor in assets, it offers a download unless one is
     * running or no URL is set, then returns false. If the file exists but its download is
     * unfinished, it returns false quietly. Otherwise it shows an install dialog and keeps
     * scanning, and the method ends with false, as it also does when no entry matches.
     */
    public boolean checkInstalledApk(Context context, String apkType) {
        if(context==null||apkType==null||apkInfoList==null){
            return false;
        }else{
            AppLog.d("ApkManagerImpl", " checkInstalledApk()  apkType="+apkType);
        }
        
        Iterator<ApkInfo> itr = apkInfoList.iterator();
        while(itr.hasNext()){
            ApkInfo apkInfo = itr.next();
            
            if(apkInfo.getPackageType().equals(apkType)){
                
                //检测指定的apk是否安装，如果没有安装，则提醒用户安装
                if(checkInstalledApk(apkInfo.getPackageName())){
                    return true;
                }
                    
                if (!installedApkIsExist(context, apkInfo.getFileName())) {
                    AppLog.d("ApkManagerImpl", " apkInfo.getFileName()="+apkInfo.getFileName()+"is not exist!!!");
                    
                    // isDownloading runs first and shows its own toast when a download is in
                    // progress, so no download dialog is offered then.
                    if (!isDownloading(apkInfo) && apkInfo.getHttpUrl() != null) {
                        //apk未安装 提醒下载安装
                        CommonDialog.Builder builder = new CommonDialog.Builder(context);
                        builder.setTitle(ThemeUtils.getString(context, "common_notice_title"));
                        
                        // The tts type gets its own message text; every other type shares the
                        // generic one.
                        if (apkInfo.getPackageType().equals("tts")) {
                            builder.setMessage(ThemeUtils.getString(context, "tts_apk_undownload_alert_text"));
                        } else {
                            builder.setMessage(ThemeUtils.getString(context, "apk_undownload_alert_text"));
                        }

                        builder.setNegativeButton(ThemeUtils.getString(context, "cancel_btn_text"), null);
                        // The listener keeps this manager, the context and the entry, and calls
                        // downloadApk when the positive button is pressed.
                        builder.setPositiveButton(ThemeUtils.getString(context, "download_btn_text"), new DownloadClickListener(this, context, apkInfo));

                        builder.show();
                    }
                    
                    return false;
                }

                // isDownloadComplete always runs here, so it may toast or clear a failed id even
                // when the URL is null; a null URL then still leads on to the install dialog.
                if (!isDownloadComplete(apkInfo)
                        && apkInfo.getHttpUrl() != null) {
                    return false;
                }
                //apk未安装 提醒安装
                CommonDialog.Builder builder = new CommonDialog.Builder(context);
                builder.setTitle(ThemeUtils.getString(context, "common_notice_title"));
                
                if (apkInfo.getPackageType().equals("tts")) {
                    builder.setMessage(ThemeUtils.getString(context, "tts_apk_unistalled_alert_text"));
                } else {
                    builder.setMessage(ThemeUtils.getString(context, "apk_unistalled_alert_text"));
                }

                builder.setNegativeButton(ThemeUtils.getString(context, "cancel_btn_text"), null);
                builder.setPositiveButton(ThemeUtils.getString(context, "install_btn_text"), new InstallClickListener(this, context, apkInfo));

                builder.show();
            }
        }
        
        return false;
    }
    
    /**
     * Asks PackageManager for the application info; NameNotFoundException gives false, as do null
     * and empty names. GET_UNINSTALLED_PACKAGES also matches packages that were uninstalled but
     * kept their data.
     */
    public boolean checkInstalledApk(String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        
        try {
            mContext.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return true;
    }
    
    
    
    /**
     * Returns true as soon as an entry of the given type is found. If its file is missing, nothing
     * is done. If its package is missing, it is installed silently. For the PhoneEasyMode type
     * only, an installed package with a lower version code than this app is reinstalled silently.
     * Returns false only for null inputs, an unloaded list or no matching entry.
     */
    public boolean checkInstalledApkSilently(Context context, String apkType) {
        if(context==null||apkType==null||apkInfoList==null){
            return false;
        }
        
        Iterator<ApkInfo> itr = apkInfoList.iterator();
        while(itr.hasNext()){
            ApkInfo apkInfo = itr.next();
            
            if(apkInfo.getPackageType().equals(apkType)){
                
                //检测目标apk文件是否存在，如果不存在就直接退出函数
                if(!installedApkIsExist(context, apkInfo.getFileName())){
                    AppLog.d("ApkManagerImpl", " apkInfo.getFileName()="+apkInfo.getFileName()+"is not exist!!! FUN will return");
                    return true;
                }

                //检测指定的apk是否安装，如果没有安装，则静默安装
                if(!checkInstalledApk(apkInfo.getPackageName())){
                    // Returns right after installing, so a fresh install is not also checked for
                    // an upgrade.
                    installApkSilently(context, apkInfo.getFileName(), apkInfo.getPackageName());
                    return true;
                }
                
                //检测指定的apk是否需要升级，如果需要升级，则静默升级
                if(apkInfo.getPackageType().equals("PhoneEasyMode") && checkInstalledApkUpgrade(context, apkInfo.getPackageName()) ){
                    installApkSilently(context, apkInfo.getFileName(), apkInfo.getPackageName());
                }
                
                return true;
            }
        }
        
        return false;
    }
    

    /**
     * Compares the target package's version code with this app's own. getPackageVersion gives -1
     * for a package it cannot find, so a missing target always counts as needing an upgrade.
     * Example: target 3 and this app 5 gives true; target 5 or 7 gives false.
     */
    public boolean checkInstalledApkUpgrade(Context context,
            String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return false;
        }

        boolean ret = false;
        int phoneVersionCode = getPackageVersion(context,
                packageName);
        int currentVersion = getPackageVersion(context, context.getPackageName());
        
        AppLog.d("ApkManagerImpl", "currentVersion="+getPackageVersion(context, context.getPackageName())+"  phoneVersionCode="+getPackageVersion(context, packageName));
        
        if (phoneVersionCode < currentVersion) {
            ret = true;
            return ret;
        }

        return ret;
    }
    
    
    
    /**
     * Copies each listed file from the classpath's /assets/ folder into the private files
     * directory under the same name, 1 KB at a time, as world-readable. Any exception for one
     * file, including a missing resource, is swallowed and the loop goes on to the next. It must
     * run before installApkSilently, which reads only from that directory, and after
     * initDependenceOfApks, since the list is not null-checked.
     */
    public void copyApksToCacheDir(Context context){
        Iterator<ApkInfo> itr = apkInfoList.iterator();
        while(itr.hasNext()){
            ApkInfo apkInfo = itr.next();
            AppLog.i("ApkManagerImpl", apkInfo.toString());
            
            String fileName = apkInfo.getFileName();
            InputStream inputStream;
            FileOutputStream fileOutputStream;
            try {
                inputStream = this.getClass().getResourceAsStream("/assets/" + fileName);
                fileOutputStream = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
                
                byte[] buffer  = new byte[1024];
                int byteCount = 0;
                while((byteCount = inputStream.read(buffer)) != -1){
                    fileOutputStream.write(buffer, 0, byteCount);
                }
                
                fileOutputStream.flush();
                inputStream.close();
                fileOutputStream.close();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * True when the name exists in the external files directory, where downloads land; false if
     * that directory is unavailable.
     */
    boolean isExternalFileExist(String fileName) {
        boolean ret = false;

        File externalFile = mContext.getExternalFilesDir(null);

        if (externalFile != null) {
            externalFile = new File(externalFile, fileName);

            ret = externalFile.exists();
        }
        
        return ret;
    }


    @Override
    public int getPackageVersion(Context context, String packageName) {
        int versionCode = -1;
 
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
 
        return versionCode;
    }

    @Override
    public void initDependenceOfApks(Context context) {
        mContext = context;
        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);      
        downloadReceiver = new DownloadCompleteReceiver();
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    
        try {
            InputStream inputStream = context.getAssets().open("apksInfo.xml");
            ApkInfoParser parser = new ApkInfoParser();
            apkInfoList = parser.parseApkInfos(inputStream);
            
            Iterator<ApkInfo> it = apkInfoList.iterator();
            while(it.hasNext()){
                ApkInfo apkInfo = it.next();
                AppLog.i("ApkManagerImpl", apkInfo.toString());
            }
            
        } catch (Exception e) {
            AppLog.e(getClass().getSimpleName(), e.getMessage());
        }
    }


    @Override
    public void installApk(Context context, String fileName, String packageName) {

        if (fileName == null) {
            return;
        }
        
        String path = null;
        if (isExternalFileExist(fileName)) {
            path = context.getExternalFilesDir(null).getPath() + "/" + fileName;
        } else {
            path = context.getFilesDir().getPath() + "/" + fileName;
        }
        
        try {
            File file = new File(path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }


    @Override
    public void installApkSilently(Context context, String fileName, String packageName) {       
        if (fileName == null) {
            return;
        }
        
        String path = context.getFilesDir().getPath() + "/" + fileName;
        
        try {
            // installPackage(Uri, observer, flags, name) is gone: the apk goes through a session.
            PackageInstaller installer = mContext.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);
            PackageInstaller.Session session = installer.openSession(installer.createSession(params));
            InputStream inputStream = new FileInputStream(path);
            OutputStream outputStream = session.openWrite(fileName, 0, -1);
            byte[] buffer = new byte[1024];
            int byteCount;
            while ((byteCount = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, byteCount);
            }
            inputStream.close();
            outputStream.close();
            session.commit(PendingIntent.getBroadcast(context, 0, new Intent(), 0).getIntentSender());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public boolean installedApkIsExist(Context context, String fileName) {
        boolean ret = false;
        
        if (fileName == null) {
            return ret;
        }
        
        if (isExternalFileExist(fileName)) {
            ret = true;
        } else {
            try {
                context.getAssets().open(fileName).close();
                ret = true;
            } catch (Exception e) {     
            }
        }
        
        return ret;
    }


    @Override
    public void onReceivePackageChange(Intent intent) {
        
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            String packageName = intent.getDataString();
            AppLog.i("ApkManagerImpl","Package:" + packageName + "is installed!");
            
            Iterator<ApkInfo> itr = apkInfoList.iterator();
            while(itr.hasNext()){
                ApkInfo apkInfo = itr.next();
                if(apkInfo.getPackageName().equals(packageName)){
                    return;
                }
            }
        } else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){
            String packageName = intent.getDataString();
            AppLog.i("ApkManagerImpl","Package:" + packageName + "is removed!");
            
            Iterator<ApkInfo> itr = apkInfoList.iterator();
            while(itr.hasNext()){
                ApkInfo apkInfo = itr.next();
                if(apkInfo.getPackageName().equals(packageName)){
                    return;
                }
            }
        }

    }
}
