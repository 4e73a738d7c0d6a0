/*
 * Dialog button handler that starts the download of one entry: it keeps the manager, context and
 * entry given at construction and calls downloadApk on any button.
 */
package com.android.MiEasyMode.Common.ApkManager;

import android.content.Context;
import android.content.DialogInterface;

import com.android.MiEasyMode.Common.ApkManager.info.ApkInfo;

class DownloadClickListener implements DialogInterface.OnClickListener {
    final Context context;
    final ApkManagerImpl manager;
    final ApkInfo apkInfo;

    DownloadClickListener(ApkManagerImpl impl, Context ctx, ApkInfo info) {
        manager = impl;
        context = ctx;
        apkInfo = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        manager.downloadApk(context, apkInfo);
    }
}
