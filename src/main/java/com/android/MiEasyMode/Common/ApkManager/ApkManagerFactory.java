/*
 * Hands out one shared IApkManager: the first call creates an ApkManagerImpl, and later calls
 * return that same object.
 */
package com.android.MiEasyMode.Common.ApkManager;

public class ApkManagerFactory {
    private static IApkManager instance = null;
    
    /**
     * 获取ApkManager类的唯一实例
     * @return 返回IApkManager对象
     */
    public static IApkManager getApkManager(){
        if(instance == null){
            instance = new ApkManagerImpl();
        }
        
        return instance;
    }
}
