/*
 * Finds the internal and removable storage volumes through StorageManager, reports their mount
 * state and sizes, and picks one of them to hold the camera folder and a tree of paths under
 * .privacy. Every storage lookup depends on the static context given to setContext, so that must
 * be called first. Volume paths are re-read on each getter call rather than cached. The chosen
 * volume is remembered in pdSD until a media-mounted broadcast clears a non-internal choice so it
 * is made again; that broadcast is only received once addMonitor has registered the receiver.
 */
package com.android.MiEasyMode.Common.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class SDUtils {
    private static final String TAG = "SDUtils";

    public static final int INTERNAL_SD = 0;
    public static final int EXTERNAL_SD = 1;
    private static final String OTHER_VOLUMES[] = {"usbotg", "usbcard"};
    private static boolean sReload = true;
    /**
     * -1 means no volume chosen yet; otherwise it holds INTERNAL_SD or EXTERNAL_SD.
     */
    private static int pdSD = -1;
    /**
     * Set once by setContext; storage checks and receiver registration all go through it.
     */
    private static Context globalContext;
    /**
     * Result of the latest loadSDPath call; null when no matching volume was found.
     */
    private static File internalSD = null;
    private static File externalSD = null;

    public static void addMonitor() {
        IntentFilter intentfilter;
        intentfilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentfilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentfilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry file: URIs, so without this data scheme the filter would not
        // match them.
        intentfilter.addDataScheme("file");
        globalContext.registerReceiver(sReceiver, intentfilter);
    }

    public static long getAvailableInternalMemorySize() {
        long availableBlocks = 0L;
        File path = Environment.getDataDirectory();
        try {
            StatFs stat = new StatFs(path.getPath());
            // The block size is held in a long, so the product is computed in 64 bits and does not
            // overflow on volumes larger than 2 GiB.
            long blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks() * blockSize;
        } catch (IllegalArgumentException e) {
        }
        // Returns 0 if StatFs rejects the path.
        return availableBlocks;
    }

    public static long getAvailableSDSize(File file) {
        // -1 signals a null or unmounted volume and 0 a mounted one that StatFs could not read, so
        // callers can tell the two apart.
        long availableBlocks = -1L;
        if (isSDMounted(file)) {
            availableBlocks = 0L;
            try {
                StatFs stat = new StatFs(file.getPath());
                long blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks() * blockSize;
            } catch (IllegalArgumentException e) {
            }
        }
        return availableBlocks;
    }

    public static long getAvailableSDSizeForPD() {
        return getAvailableSDSize(getSDFileForPD());
    }

    public static String getCameraPath() {
        String cameraPath = null;
        // Null when the chosen volume is not mounted, so the path stays null.
        File file = getSDFileForPD();
        if (file != null) {
            cameraPath = file.getPath() + "/DCIM/Camera";
        }
        return cameraPath;
    }

    public static File getExternalSD() {
        loadSDPath();
        File result = externalSD;
        // Returns the volume only while it is mounted; a known but unmounted card still gives
        // null, unlike getJustExternalSDPath, which ignores mount state.
        if (isSDMounted(externalSD)) {
            result = externalSD;
        } else {
            result = null;
        }
        return result;
    }

    public static File getInternalSD() {
        loadSDPath();
        File result = internalSD;
        if (isSDMounted(internalSD)) {
            result = internalSD;
        } else {
            result = null;
        }
        return result;
    }

    public static String getJustExternalSDPath() {
        String externalSDPath = null;
        loadSDPath();
        if (externalSD != null) {
            externalSDPath = externalSD.getAbsolutePath();
        }
        return externalSDPath;
    }

    public static String getJustInternalSDPath() {
        String internalSDPath = null;
        loadSDPath();
        if (internalSD != null) {
            internalSDPath = internalSD.getAbsolutePath();
        }
        return internalSDPath;
    }

    public static String getPDPath() {
        String privacyPath = null;
        File file = getSDFileForPD();
        if (file != null) {
            // Each privacy path is built on this one, so they are all null together when no volume
            // is available.
            privacyPath = file.getPath() + "/.privacy";
        }
        return privacyPath;
    }

    public static String getPDTempDirExchangeFile() {
        String dirExchangeFile = null;
        String dirExchangeFolder = getPDTempDirExchangeFolder();
        if (dirExchangeFolder != null) {
            dirExchangeFile = dirExchangeFolder + "/exchange";
        }
        return dirExchangeFile;
    }

    public static String getPDTempDirExchangeFolder() {
        String dirExchangeFolder = null;
        String privacyFolder = getPDPath();
        if (privacyFolder != null) {
            dirExchangeFolder = privacyFolder + "/.dirExchange";
        }
        return dirExchangeFolder;
    }

    public static String getPDTempExchangeFolder() {
        String privacyFolder = getPDPath();
        String privacyExchengeFolder = null;
        if (privacyFolder != null) {
            privacyExchengeFolder = privacyFolder + "/.exchange";
        }
        return privacyExchengeFolder;
    }

    public static File getSDFileForPD() {
        // Example: a 16 GiB internal volume gives 17179869184 / 1024 / 1024 / 1024 = 16, which is
        // at least 8, so INTERNAL_SD is chosen; an unmounted internal volume gives -1, which
        // integer division turns into 0, so EXTERNAL_SD is chosen.
        if (pdSD == -1) {
            long size = getSDSize(getInternalSD());
            long sizeGB = size / 1024L / 1024L / 1024L;
            Log.i("SDUtils", "chooseSDForPD InternalSDSize:" + sizeGB);
            if (sizeGB >= 8L) {
                pdSD = INTERNAL_SD;
            } else {
                pdSD = EXTERNAL_SD;
            }
        }
        // Even after a choice is made, the result is null while that volume is not mounted.
        File file = pdSD == INTERNAL_SD ? getInternalSD() : getExternalSD();
        return file;
    }

    public static long getSDSize(File sdcardPATH) {
        // Reports total capacity with the same -1 and 0 conventions as getAvailableSDSize.
        long size = -1L;
        if (isSDMounted(sdcardPATH)) {
            size = 0L;
            try {
                StatFs stat = new StatFs(sdcardPATH.getPath());
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                size = totalBlocks * blockSize;
            } catch (IllegalArgumentException e) {
            }
        }
        return size;
    }

    public static long getTotalInternalMemorySize() {
        long totalBlocks = 0L;
        File path = Environment.getDataDirectory();
        try {
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount() * blockSize;
        } catch (IllegalArgumentException e) {
        }
        return totalBlocks;
    }

    public static long getTotalSDSize(File file) {
        long size = -1L;
        if (isSDMounted(file)) {
            size = 0L;
            try {
                StatFs stat = new StatFs(file.getPath());
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                size = totalBlocks * blockSize;
            } catch (IllegalArgumentException e) {
            }
        }
        return size;
    }

    /**
     * Compares the whole string for exact equality against each listed name.
     */
    private static boolean isExternalSD(String volume) {
        boolean result = false;
        for (int i = 0; i < OTHER_VOLUMES.length; i++) {
            if (OTHER_VOLUMES[i].equals(volume)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private static boolean isSDMounted(File fileSD) {
        boolean result = false;
        // A null file or an empty path counts as not mounted.
        if (fileSD != null && !TextUtils.isEmpty(fileSD.getPath())) {
            String state = "removed";
            try {
                StorageManager sm = (StorageManager) globalContext.getSystemService(Context.STORAGE_SERVICE);
                // If the service call fails, including when no context has been set, state stays
                // "removed" and the result is false.
                state = sm.getVolumeState(fileSD.getPath());
            } catch (Exception e) {
                Log.w("SDUtils", "isSDMounted", e);
            }
            result = Environment.MEDIA_MOUNTED.equals(state);
        }
        return result;
    }

    private static void loadSDPath() {
        Log.w("SDUtils", "sReload=" + sReload);
        // Both fields are cleared first, so a volume that disappeared since the last call is not
        // reported.
        internalSD = null;
        externalSD = null;
        try {
            StorageManager sm = (StorageManager) globalContext.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume[] storageVolumes = sm.getVolumeList();
            for (StorageVolume storageVolume : storageVolumes) {
                Log.w("SDUtils", "volume.isRemovable()=" + storageVolume.isRemovable());
                // Every non-removable volume overwrites internalSD, so the last one listed wins;
                // only the first removable volume not in OTHER_VOLUMES is kept as externalSD.
                if (!storageVolume.isRemovable()) {
                    internalSD = new File(storageVolume.getPath());
                } else if (externalSD == null && !isExternalSD(storageVolume.getPath())) {
                    externalSD = new File(storageVolume.getPath());
                }
                Log.w("SDUtils", "externalSD=" + externalSD);
                Log.w("SDUtils", "internalSD=" + internalSD);
            }
        } catch (Exception e) {
            Log.w("SDUtils", "getSDPath", e);
        }
    }

    public static void removeMonitor() {
        globalContext.unregisterReceiver(sReceiver);
    }

    public static void setContext(Context context) {
        // Only the first context is stored, and later calls are ignored.
        if (globalContext == null) {
            globalContext = context;
        }
    }

    private static BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.i("SDUtils", "onReceive: intent == null");
                return;
            }
            String action = intent.getAction();
            Log.i("SDUtils", "onReceive: action:" + action);
            // Only the mounted action changes state; unmount and eject are logged and otherwise
            // ignored.
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                sReload = true;
                // An internal choice is kept, and any other choice is cleared so getSDFileForPD
                // measures again once new media appears.
                if (pdSD != INTERNAL_SD) {
                    pdSD = -1;
                }
            }
        }
    };
}
