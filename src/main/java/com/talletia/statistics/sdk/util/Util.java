/*
 * Static helpers for the SDK. They cover a permission check that scans installed packages, phone
 * and email lookup from accounts, a network presence test, character counting, a time offset and
 * an id conversion. Phone and email both read the first account of one fixed type and split on
 * whether its name contains '@'. The getUser methods require GET_ACCOUNTS first and fall back to
 * an empty string.
 */
package com.talletia.statistics.sdk.util;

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

	static private List<PackageInfo> getPermissions(Context context) {
		PackageManager pm = context.getPackageManager();

		List<PackageInfo> appList;
		appList = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);

		return appList;
	}

	static public boolean packageHasPermission(Context context,
			String permission) {
		String packageName = context.getApplicationContext().getPackageName();
		return packageHasPermission(context, packageName, permission);
	}

	/**
	 * Scans every installed package with its requested permissions and returns true on the first
	 * exact match for the named package. A package that is not found, or that requests no
	 * permissions, yields false.
	 */
	static public boolean packageHasPermission(Context context,
			String packageName, String permission) {
		boolean hasPermission = false;
		List<PackageInfo> appList = getPermissions(context);

		for (PackageInfo app : appList) {
			if (app.packageName.equals(packageName)) {
				if (app.requestedPermissions == null)
					continue;
				String[] permissions = app.requestedPermissions;
				for (String p : permissions) {
					if (p.equals(permission))
						return true;
				}
			}
		}
		return hasPermission;
	}

	public static String getUserPhone(Context context) {
		if (packageHasPermission(context, "android.permission.GET_ACCOUNTS")) {
			String phone = getPhone(context);
			if (phone != null)
				return phone;
		}
		return "";
	}

	public static String getPhone(Context context) {
		AccountManager am = AccountManager.get(context);
		Account account = getAccount(am);
		if (account != null) {
			// A name without '@' is taken as a phone number, and getEmail uses the opposite test,
			// so one account feeds only one of the two.
			if (!account.name.contains("@"))
				return account.name;
		}
		return null;
	}

	public static String getUserEmail(Context context) {
		if (packageHasPermission(context, "android.permission.GET_ACCOUNTS")) {
			String email = getEmail(context);
			if (email != null)
				return email;
		}
		return "";
	}

	public static String getEmail(Context context) {
		AccountManager am = AccountManager.get(context);
		Account account = getAccount(am);
		if (account != null) {
			if (account.name.contains("@"))
				return account.name;
		}
		return null;
	}

	private static Account getAccount(AccountManager am) {
		Account account = null;
		try {
			// Only the first account of EXCHANGE_TYPE is used, and a VerifyError from this call
			// leaves the result null.
			Account[] accounts = am.getAccountsByType(EXCHANGE_TYPE);
			if (accounts.length > 0) {
				account = accounts[0];
			}
		} catch (VerifyError e) {
		}
		return account;
	}

	static public boolean isNetworkConnectionPresent(final Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the presence of an active network entry is checked; its connection state is not
		// read.
		return cm != null && cm.getActiveNetworkInfo() != null;
	}

	public static int containSubs(String str, String subs) {
		int count = 0;
		String tag;
		// Compares the single character at each position to subs, so a subs longer than one
		// character never matches: containSubs("a.b.c", ".") returns 2.
		for (int i = 0; i < str.length(); i++) {
			tag = (String) str.subSequence(i, i + 1);
			if (tag.equals(subs))
				count++;
		}
		return count;
	}

	public static String offsetTime() {
		long current_time = (new Date().getTime()) / 1000;
		// Current time in whole seconds minus GlobalInfo.criterion.
		long offset_time = current_time - GlobalInfo.criterion;
		return String.valueOf(offset_time);
	}

	// Ids starting with a hex letter are read as hex, others as decimal;
	// each kind is shifted into its own range and returned as hex.
	public static String transferDid(String in_id) {
		String out_id;
		try {
			// Codes 65 to 70 and 97 to 102 are 'A' to 'F' and 'a' to 'f'.
			char temp_c = in_id.charAt(0);
			if (((temp_c >= 65) && (temp_c <= 70))
					|| ((temp_c >= 97) && (temp_c <= 102))) {
				String deal_id = null;
				// At most 14 hex digits are kept, so the value stays below 2^56 and adding the
				// offset cannot overflow a long.
				if (in_id.length() >= 15)
					deal_id = in_id.substring(0, 14);
				else
					deal_id = in_id;
				long temp_id = Long.parseLong(deal_id, 16);

				out_id = Long.toHexString(temp_id + 2000000000000000000L);
			} else {
				String deal_id = null;
				// At most 15 digits are kept, below 10^15, so adding 10^18 cannot overflow. For
				// example, "123" becomes the hex form of 1000000000000000123.
				if (in_id.length() >= 16)
					deal_id = in_id.substring(0, 15);
				else
					deal_id = in_id;
				long temp_id = Long.parseLong(deal_id);
				out_id = Long.toHexString(temp_id + 1000000000000000000L);
			}
		} catch (Exception e) {
			long temp_id = Long.parseLong(ConstantDefine.defualtIMEI);
			out_id = Long.toHexString(temp_id + 1000000000000000000L);
		}
		return out_id;
	}
}
