/*
 * Declares the operations for managing companion APKs: interactive and silent install checks,
 * copying bundled files, version lookup, installing, and handling package broadcasts.
 */
package com.android.MiEasyMode.Common.ApkManager;

import android.content.Context;
import android.content.Intent;

/**
 * ApkManagerFactory hands out ApkManagerImpl as the implementation. There, initDependenceOfApks
 * must run before the check and copy methods, which read the list it loads, and installApkSilently
 * expects the file already copied by copyApksToCacheDir. checkInstalledApkUpgrade returns true
 * when the target's version code is below the calling app's own, including when the target is
 * absent.
 */
public interface IApkManager {
    
    /**
     * 检测是否安装了指定的apk,如果没有安装,则提示用户立即安装
     * @param context  上下文对象
     * @param apkType   apk的类型,如:PhoneEasyMode
     * @return          true or false
     */
    public boolean checkInstalledApk(Context context, String apkType);
    
    /**
     * 检测指定apk是否安装,不提醒
     * @param context   上下文对象
     * @param apkType   apk的类型
     * @return          true or false
     */
    public boolean checkInstalledApkSilently(Context context, String apkType);
    
    /**
     * 检测指定包名的apk是否安装
     * @param packageName   apk的包名
     * @return              true or false
     */
    public boolean checkInstalledApk(String packageName);

    /**
     * 检测指定apk是否升级，This detection is only for PhoneEasyMode.apk
     * @param context       上下文对象
     * @param packageName   PhoneEasyMode.apk的包名
     * @return              true or false
     */
    public boolean checkInstalledApkUpgrade(Context context,
            String packageName);

    /**
     * 将随apk携带的相关系统未带的apk拷贝到应用私有文件目录：/data/data/packageName/files/
     * @param context   上下文对象
     */
    public void copyApksToCacheDir(Context context);

    /**
     * 获取系统中指定包名的版本号
     * @param context   上下文对象
     * @param packageName   包名
     * @return  版本号
     */
    public int getPackageVersion(Context context, String packageName);

    /**
     * 初始化依赖的APKs的信息
     * @param context   上下文对象
     */
    public void initDependenceOfApks(Context context);
    
    /**
     * 安装apk
     * @param context       上下文对象
     * @param fileName      apk文件名称
     * @param packageName   apk包名
     */
    public void installApk(Context context, String fileName, String packageName);
    
    /**
     * 静默安装apk
     * @param context       上下文对象
     * @param fileName      apk文件名称
     * @param packageName   apk包名
     */
    public void installApkSilently(Context context,String fileName, String packageName);
    
    /**
     * 检测指定apk文件是否存在
     * @param context   上下文对象
     * @param fileName  apk文件名称
     * @return          存在:true；不存在：false；
     */
    public boolean installedApkIsExist(Context context, String fileName);
    
    /**
     * 处理应用安装和卸载广播action
     * @param intent        Intent对象
     */
    public void onReceivePackageChange(Intent intent);
    
    
}
