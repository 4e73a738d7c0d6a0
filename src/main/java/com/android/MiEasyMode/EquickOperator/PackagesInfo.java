/*
 * Holds a snapshot of installed applications taken once in the constructor. It finds the first
 * entry whose process name equals the given string, returning null for a null argument or no
 * match.
 */
package com.android.MiEasyMode.EquickOperator;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class PackagesInfo {   
      
    private List<ApplicationInfo> appList;   
  
    public PackagesInfo(Context context) {  
    	// GET_UNINSTALLED_PACKAGES also lists apps removed with their data kept. The list does not
    	// refresh after construction.
    	appList = context.getApplicationContext().getPackageManager().  
    		getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
    }  
      
    //通过进程名获取ApplicationInfo  
    public ApplicationInfo getInfo(String packageName) { 
    	if(packageName != null){
    		for(ApplicationInfo info:appList){   
                // The match is against processName, so an app whose process name differs from its
                // package name is found only by that process name.
                if(packageName.equals(info.processName)){   
                    return info;   
                }  
            }   
    	}
    	
        return null;   
    }  
       
}
