/*
 * Static helpers that gather device and user details as strings. getUserEmail and getUserPhone
 * both require the app to request GET_ACCOUNTS. They then read the same single account of type
 * EXCHANGE_TYPE and split on whether its name holds '@', so at most one of them returns a
 * non-empty value. transferDid maps decimal-looking and hex-looking ids into two disjoint numeric
 * ranges before hex-encoding them.
 */
package com.android.MiEasyMode.EHealthyCenter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.talletia.statistics.sdk.GlobalInfo;
import com.talletia.statistics.sdk.comm.ConstantDefine;

import java.util.Date;
import java.util.List;

public class Util {
    public static final String EXCHANGE_TYPE = "org.zx.authenticator.ztecloud";

    /**
     * Counts the positions whose single character equals regex, compared as plain text; e.g.
     * ("a@b@c", "@") gives 2. A regex of any length other than one never matches and yields 0.
     */
    public static int containSubs(String msg, String regex) {
        int indexMax = msg.length();
        int regexFound = 0;
        for (int i = 0; i < indexMax; i++) {
            if (msg.subSequence(i, i + 1).equals(regex)) {
                regexFound++;
            }
        }
        return regexFound;
    }

    private static Account getAccount(AccountManager manager) {
        // Only the first account of the type is used; no accounts, or a VerifyError from the call,
        // gives null.
        Account account = null;
        try {
            Account[] accounts = manager.getAccountsByType(EXCHANGE_TYPE);
            if (accounts.length > 0) {
                account = accounts[0];
            }
        } catch (VerifyError e) {
        }
        return account;
    }

    public static String getEmail(Context context) {
        Account account = getAccount(AccountManager.get(context));
        // A name counts as an email only when it contains '@', and getPhone takes the complement,
        // so one account feeds exactly one of the two.
        if (account == null || !account.name.contains("@")) {
            return null;
        }
        return account.name;
    }

    private static List<PackageInfo> getPermissions(Context context) {
        return context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
    }

    public static String getPhone(Context context) {
        Account account = getAccount(AccountManager.get(context));
        if (account == null || account.name.contains("@")) {
            return null;
        }
        return account.name;
    }

    public static String getUserEmail(Context context) {
        // The check reads the permissions the manifest requests, not whether they are granted. If
        // GET_ACCOUNTS is absent, or the account is not an email, the result is "" rather than
        // null.
        if (packageHasPermission(context, "android.permission.GET_ACCOUNTS")) {
            String account = getEmail(context);
            if (account != null) {
                return account;
            }
        }
        return "";
    }

    public static String getUserPhone(Context context) {
        if (packageHasPermission(context, "android.permission.GET_ACCOUNTS")) {
            String account = getPhone(context);
            if (account != null) {
                return account;
            }
        }
        return "";
    }

    public static boolean isNetworkConnectionPresent(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True whenever an active network is reported, without checking whether it is connected.
        return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null;
    }

    public static String offsetTime() {
        // getTime is in milliseconds, and the integer division gives whole seconds (e.g. 12345 ms
        // becomes 12) before GlobalInfo.criterion is subtracted.
        return String.valueOf((new Date().getTime() / 1000) - GlobalInfo.criterion);
    }

    public static boolean packageHasPermission(Context context, String permission) {
        // Looks up the calling app's own package name.
        return packageHasPermission(context, context.getApplicationContext().getPackageName(), permission);
    }

    public static boolean packageHasPermission(Context context, String packageName, String permission) {
        boolean hasPermission = false;
        // Scans every installed package for the one named; a package that requests no permissions
        // has a null array and is skipped. hasPermission is never changed, so a miss returns
        // false.
        for (PackageInfo packageInfo : getPermissions(context)) {
            if (packageInfo.packageName.equals(packageName) && packageInfo.requestedPermissions != null) {
                for (String requestedPermission : packageInfo.requestedPermissions) {
                    if (requestedPermission.equals(permission)) {
                        return true;
                    }
                }
            }
        }
        return hasPermission;
    }

    // Ids starting with a hex letter are parsed as hex, others as decimal; each range gets its own offset.
    public static String transferDid(String androidid) {
        String transfer;
        try {
            char firstchar = androidid.charAt(0);
            // Any first character outside A–F and a–f, including digits and '-', takes the decimal
            // path; a letter beyond f then fails parsing and lands in the catch.
            if ((firstchar < 'A' || firstchar > 'F') && (firstchar < 'a' || firstchar > 'f')) {
                long deviceid;
                if (androidid.length() >= 16) {
                    // At most 15 decimal digits are kept, so the value stays below 10^15 and its
                    // sum with 10^18 cannot overflow. For example, "123" becomes
                    // toHexString(1000000000000000123).
                    deviceid = Long.parseLong(androidid.substring(0, 15));
                } else {
                    deviceid = Long.parseLong(androidid);
                }
                transfer = Long.toHexString(1000000000000000000L + deviceid);
            } else {
                long longandroidid;
                if (androidid.length() >= 15) {
                    // At most 14 hex digits are kept, so the value is under 16^14 (about 7.2e16).
                    // Added to 2e18 it stays well below Long.MAX_VALUE and above every
                    // decimal-path result, which tops out just under 1.001e18.
                    longandroidid = Long.parseLong(androidid.substring(0, 14), 16);
                } else {
                    longandroidid = Long.parseLong(androidid, 16);
                }
                transfer = Long.toHexString(2000000000000000000L + longandroidid);
            }
        } catch (Exception e) {
            // A null, empty or unparsable id (charAt or parseLong throwing) falls back to
            // ConstantDefine.defualtIMEI plus the decimal path's offset of 10^18.
            transfer = Long.toHexString(Long.parseLong(ConstantDefine.defualtIMEI) + 1000000000000000000L);
        }
        return transfer;
    }
}
