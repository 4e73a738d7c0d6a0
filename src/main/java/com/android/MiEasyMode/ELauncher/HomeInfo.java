package com.android.MiEasyMode.ELauncher;

import android.app.ActivityManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * One HOME activity as HomeManager lists it: its label, whether it is the default home, and
 * whether its process runs.
 */
public class HomeInfo {
    public ResolveInfo ri;
    public String label;
    public boolean isDefault;
    public RunningInfo runningInfo = new RunningInfo();

    public static class RunningInfo {
        public boolean isRunning;
    }

    public HomeInfo(ResolveInfo ri, PackageManager pm, ActivityManager am) {
        this.ri = ri;
        CharSequence name = ri.loadLabel(pm);
        label = name != null ? name.toString() : ri.activityInfo.name;
        for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            if (process.processName.equals(ri.activityInfo.processName)) {
                runningInfo.isRunning = true;
            }
        }
    }

    public boolean checkDefault(String pkgName) {
        return ri.activityInfo.packageName.equals(pkgName);
    }

    @Override
    public String toString() {
        return label + (isDefault ? " (default)" : "");
    }
}
