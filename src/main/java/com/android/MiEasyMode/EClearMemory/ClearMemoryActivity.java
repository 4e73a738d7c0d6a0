/*
 * Frees storage caches and kills background processes, then reports how much RAM came free.
 * onCreate reads the available memory, shows a wait dialog and starts a worker thread. The worker
 * first asks the package manager, through reflection, to free storage, then kills every package of
 * each process ranked below service importance. It then posts a delayed message to the main-thread
 * handler, which reads available memory again, shows the difference in a toast and finishes the
 * screen. curMemory, newMemory and the static mTotalCacheSize are the state these steps share;
 * onDestroy dismisses the dialog and drops a pending report.
 */
package com.android.MiEasyMode.EClearMemory;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.MiEasyMode.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class ClearMemoryActivity extends Activity {

    private static final String TAG = "ClearMemoryActivity";

    private AlertDialog mProgressDialog;

    /**
     * Static, so one total is shared by every instance; execClearCache resets it to zero and
     * mStatsObserver adds each reported package's cache bytes to it.
     */
    public static long mTotalCacheSize = 0;

    /**
     * Available RAM in bytes, read just before cleaning starts; the handler subtracts it from
     * newMemory.
     */
    private long curMemory = 0;

    private long newMemory = 0;

    /**
     * Created as a field on the main thread, so its messages run there; the worker thread reports
     * through it instead of touching the dialog or toast itself.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mProgressDialog.dismiss();
            newMemory = getAvailMemory(ClearMemoryActivity.this);
            // Positive only if more RAM is available now than before; e.g. 300 MB before and 420
            // MB after gives 120 MB.
            final long clearMemory = newMemory - curMemory;
            Log.e(TAG, "curMemory=" + curMemory + "   newMemory="
                    + newMemory);
            String clearMemoryStr = formateSize(newMemory - curMemory);
            Log.e(TAG, "clearMemory=" + clearMemory + "  clearMemoryStr="
                    + clearMemoryStr);
            String toastMsg = getString(R.string.clear_memory_message);
            toastMsg += " " + clearMemoryStr;
            // Zero or a drop in free RAM replaces the whole message, which also covers formateSize
            // returning an empty string for such values.
            if (clearMemory <= 0) {
                toastMsg = getString(R.string.no_memory_need_to_clear);
            }

            Toast.makeText(ClearMemoryActivity.this, toastMsg,
                    Toast.LENGTH_SHORT).show();
            ClearMemoryActivity.this.finish();
        }
    };

    private IPackageStatsObserver.Stub mStatsObserver =
    new IPackageStatsObserver.Stub() {
        @Override
        public void onGetStatsCompleted(PackageStats stats,
                                        boolean succeeded)
                                                throws RemoteException {
            // Adds up across calls; each query made through queryPkgCacheSize adds that package's
            // cache size.
            mTotalCacheSize += stats.cacheSize;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cleanAllMemory();

    }

    @Override
    protected void onDestroy() {
        // The dialog goes with this screen's window, so a report the worker posts late finds it
        // closed; one still pending is dropped.
        mProgressDialog.dismiss();
        handler.removeMessages(0);
        super.onDestroy();
    }

    private void cleanAllMemory() {
        // The baseline must be taken before any cleaning, since the report compares against it.
        curMemory = getAvailMemory(this);

        // Built once per instance and reused on later calls.
        if (mProgressDialog == null) {
            mProgressDialog = createScanWaitDialog(getString(R.string.clear_memory_notify));
        }
        mProgressDialog.show();

        // Both cleanup steps run off the main thread in order, storage caches first and then
        // process kills, and the report is posted only after both return.
        Thread thread = new Thread() {
            @Override
            public void run() {
                execClearCache();

                clearMemory();

                // 0 is the message code onDestroy removes; the 800 ms delay means the second
                // memory reading comes at least that long after the kills were requested.
                handler.sendEmptyMessageDelayed(0, 800);
            }
        };
        thread.start();
    }

    private void clearMemory() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcessInfos =
            am.getRunningAppProcesses();
        // getRunningAppProcesses may return null; then nothing is killed and the report still
        // follows.
        if (appProcessInfos != null) {
            int count = 0;
            for (int i = 0; i < appProcessInfos.size(); i++) {
                RunningAppProcessInfo appProcessInfo = appProcessInfos.get(i);
                Log.e(TAG, "pid=" + appProcessInfo.pid);
                Log.e(TAG, "processName=" + appProcessInfo.processName);
                Log.e(TAG, "importance=" + appProcessInfo.importance);
                String[] pkNameStrs = appProcessInfo.pkgList;
                // 只需要后台应用
                if (appProcessInfo.importance > RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                    // Importance values grow as priority falls, so the check keeps processes less
                    // important than a running service; every package hosted in such a process is
                    // killed by name.
                    for (int j = 0; j < pkNameStrs.length; j++) {
                        // pkNameStrs[j]为需要关闭的后台应用的包名
                        Log.e(TAG, "pkgList[j]=" + pkNameStrs[j]);
                        am.killBackgroundProcesses(pkNameStrs[j]);
                        // count keeps growing across all processes, so each log shows the running
                        // total so far, not the number for this process.
                        count++;
                    }
                    Log.e(TAG, "count=" + count);
                }
            }
        }
    }

    /**
     * Inflates the progress layout and puts message in its title_name view when that view exists;
     * the dialog is only created here, not shown.
     */
    private AlertDialog createScanWaitDialog(String message) {
        LayoutInflater inflater = LayoutInflater.from(ClearMemoryActivity.this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                AlertDialog.THEME_HOLO_LIGHT);
        View view = inflater.inflate(R.layout.progress_dialog, null);
        TextView title = (TextView) view.findViewById(R.id.title_name);
        if (title != null) {
            title.setText(message);
        }
        builder.setView(view);
        return builder.create();
    }

    private void execClearCache() {
        PackageManager packageManager = getPackageManager();
        // Reset before each run so a total from an earlier cleanup does not carry over.
        mTotalCacheSize = 0;
        Method freeStorageAndNotify = null;
        try {
            // Looked up by reflection on the runtime class; if the method is absent or the call
            // fails, the catch below logs it and the worker still goes on to clearMemory.
            freeStorageAndNotify = packageManager.getClass().getMethod(
                    "freeStorageAndNotify", Long.TYPE,
                    IPackageDataObserver.class);
            // Request (almost) the whole data partition so the system frees all caches
            Long freeSize = getEnvironmentSize() - 1;
            Log.e(TAG, "freeSize=" + freeSize);
            // A boxed Long fits the long parameter because reflective invoke unboxes it; the
            // observer only logs the outcome per package.
            freeStorageAndNotify.invoke(packageManager, freeSize,
                    new IPackageDataObserver.Stub() {
                        public void onRemoveCompleted(String packageName,
                                boolean succeeded) throws RemoteException {
                            Log.e(TAG, "packageName=" + packageName
                                    + " succeeded=" + succeeded);
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats bytes with one decimal: 500 gives "500.0B", 1536 gives 512/1024 + 1 = 1.5 so
     * "1.5KB", and 3145728 gives "3.0MB". Zero, negative sizes and sizes above 1 GiB return an
     * empty string.
     */
    private String formateSize(long size) {
        String sizeStr = "";
        if (size <= 0) {
            Log.e(TAG, "size smaller than zero");
        } else if (size <= 1024) {
            Log.e(TAG, "size<=1024");

            sizeStr = (float) size + "B";
        } else if (size <= (1024 * 1024)) {
            Log.e(TAG, "size<=1024*1024");

            sizeStr = String.format("%.1f",
                    (size % 1024 / 1024.0F + size / 1024))
                    + "KB";
        } else if (size <= (1024 * 1024 * 1024)) {
            Log.e(TAG, "size<=1024*1024*1024");

            sizeStr = String.format("%.1f", (size % 1048576 / 1048576.0F
                    + size / 1048576))
                    + "MB";
        } else {
            Log.e(TAG, "size>1024*1024*1024");
        }

        return sizeStr;
    }

    /**
     * 获得当前有可用内存
     */
    private long getAvailMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        MemoryInfo mi = new MemoryInfo();
        am.getMemoryInfo(mi);
        // 当前系统的可用内存
        return mi.availMem;
    }

    /**
     * Size in bytes of the data partition, block size times block count; e.g. 4096-byte blocks
     * times 1,000,000 blocks gives 4,096,000,000. blockSize is a long, so the product is computed
     * in long arithmetic.
     */
    private static long getEnvironmentSize() {
        String path = Environment.getDataDirectory().getPath();
        Log.e(TAG, "path=" + path);

        StatFs statFs = new StatFs(path);
        long blockSize = statFs.getBlockSize();
        long totalSize = blockSize * statFs.getBlockCount();
        Log.e(TAG, "blockSize=" + blockSize + " statFs.getBlockCount()="
                + statFs.getBlockCount());

        return totalSize;
    }

    private static long getTatalCacheSize() {
        return mTotalCacheSize;
    }

    /**
     * 获取系统总内存
     * @param context 可传入应用程序上下文。
     * @return 总内存大单位为M。
     */
    private long getTotalMemory(Context context) {
        long total = 0;
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader bufferedReader = new BufferedReader(
                    fileReader, 8192);
            // Only the first line is read, split on whitespace into label, number in kB and unit,
            // so fields[1] is the kB figure; e.g. 2048000 kB times 1024 is 2,097,152,000 bytes,
            // which the return divides down to 2000 MB.
            String firstLine = bufferedReader.readLine();
            String[] fields = firstLine.split("\\s+");
            int length = fields.length;
            for (int i = 0; i < length; i++) {
                Log.i(firstLine, fields[i] + "\t");
            }

            total = Integer.valueOf(fields[1]).intValue() * 1024L;
            bufferedReader.close();

        } catch (IOException e) {
        }
        // An IOException leaves total at 0, so a failed read returns 0.
        return total / (1024 * 1024);
    }

    private void queryPkgCacheSize(String packageName) throws Exception {
        // A null or empty name does nothing.
        if (!TextUtils.isEmpty(packageName)) {
            PackageManager packageManager = getPackageManager();
            try {
                // getDeclaredMethod searches only the runtime class itself, not its superclasses;
                // any failure is logged and rethrown to the caller.
                Method getPackageSizeInfoMethod = packageManager
                        .getClass().getDeclaredMethod("getPackageSizeInfo",
                                new Class[]
                        { String.class, IPackageStatsObserver.class });
                getPackageSizeInfoMethod.invoke(packageManager,
                        packageName, mStatsObserver);

            } catch (Exception e) {
                Log.wtf("tag", "queryPkgSize()-->NoSuchMethodException");
                e.printStackTrace();
                throw e;
            }
        }
    }

}
