/*
 * Presents a grid of ways to share this app and starts the matching share when a cell is tapped.
 * init scans the plain-text ACTION_SEND handlers once, records the package and activity class of
 * the first match for three optional targets, and registers the IWXAPI client. onCreate must call
 * init before building the grid, because those recorded fields decide which optional cells appear
 * and therefore which position each cell lands on. The click listener maps positions back to share
 * methods. Each method sends an explicit intent to a resolved activity, opens another screen or
 * posts a message through the IWXAPI client, and file shares take the APK from getAPKPath.
 */
package com.android.MiEasyMode.ESettings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.android.MiEasyMode.Common.app.AppLog;
import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.Common.window.CommonDialog;
import com.android.MiEasyMode.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Settings screen whose content is the share grid; the menu callbacks it must provide are empty.
 */
public class EShare extends BaseActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.settings_share_main);
		setTitle(R.string.title_share_install);

		// init must run first: the grid code below reads weixinClassName, weiboClassName and
		// yixinClassName, which stay null unless init finds a matching handler.
		init();

		// 初始化图片数据
		images = new int[] { R.drawable.bluetooth, R.drawable.qr_code,
				R.drawable.alive_share, R.drawable.ic_launcher_smsmms,
				R.drawable.email, R.drawable.weixin,
				R.drawable.share_to_time_line_icon, R.drawable.sina,
				R.drawable.yixin };
		// images and texts are parallel arrays, so index n of each describes the same share
		// option; indices 5 to 8 are the optional targets added below.
		texts = new String[] {
				getResources().getString(R.string.share_by_bluetooth),
				getResources().getString(R.string.share_by_qrcode),
				getResources().getString(R.string.share_by_aliveshare),
				getResources().getString(R.string.share_by_sms),
				getResources().getString(R.string.share_by_email),
				getResources().getString(R.string.share_by_weixin),
				getResources().getString(R.string.share_by_weixin_time_line),
				getResources().getString(R.string.share_by_sinaweibo),
				getResources().getString(R.string.share_by_yixin) };

		// 新建适配器
		GridView gridview = (GridView) findViewById(R.id.gridview);
		ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
		// The first five options are always added, so they always hold grid positions 0 to 4 and
		// the switch in ItemClickListener can treat those positions as fixed.
		for (int i = 0; i < 5; i++) {
			HashMap<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("itemImage", images[i]);
			listItem.put("itemText", texts[i]);
			listItems.add(listItem);
		}
		// Both weixin cells (chat and timeline) hang on the same check, so they are added or
		// skipped as a pair and shift every later cell by exactly two.
		if (weixinClassName != null) {
			HashMap<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("itemImage", images[5]);
			listItem.put("itemText", texts[5]);
			listItems.add(listItem);

			HashMap<String, Object> listItemll = new HashMap<String, Object>();
			listItemll.put("itemImage", images[6]);
			listItemll.put("itemText", texts[6]);
			listItems.add(listItemll);
		}

		if (weiboClassName != null) {
			HashMap<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("itemImage", images[7]);
			listItem.put("itemText", texts[7]);
			listItems.add(listItem);
		}
		if (yixinClassName != null) {
			HashMap<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("itemImage", images[8]);
			listItem.put("itemText", texts[8]);
			listItems.add(listItem);
		}

		// SimpleAdapter binds each map's "itemImage" and "itemText" values to the item layout's
		// R.id.itemImage and R.id.itemText, matched by position in the two arrays.
		SimpleAdapter mSimpleAdapter = new SimpleAdapter(this, listItems,
				R.layout.settings_share_item, new String[] { "itemImage",
						"itemText" }, new int[] { R.id.itemImage,
						R.id.itemText });
		gridview.setAdapter(mSimpleAdapter);
		AdapterView.OnItemClickListener mItemListener = new ItemClickListener();
		gridview.setOnItemClickListener(mItemListener);
	}

	/**
	 * Download link appended to the share_info text by the SMS, email, sinaweibo and yixin shares.
	 */
	private final String APPURL = "http://download.example/Mi-EasyMode.apk";

	/**
	 * Optional cells appear only when their target was found, so a position above 4 has no fixed
	 * meaning; each case below works out which option sits there from which class names are
	 * non-null.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			HashMap<String, Object> item = (HashMap<String, Object>) parent
					.getItemAtPosition(position);
			String text = (String) item.get("itemText");
			Object photo = item.get("itemImage");
			switch (position) {
			case 0:
				AppLog.d("EShare", "share by bluetooth");
				shareByBluetooth();
				break;
			case 1:
				AppLog.d("EShare", "share by qrcode");
				shareByQRCode();
				break;
			case 2:
				AppLog.d("EShare", "share by aliveshare");
				shareByAliveShare();
				break;
			case 3:
				AppLog.d("EShare", "share by sms");
				shareBySms();
				break;
			case 4:
				AppLog.d("EShare", "share by email");
				shareByEmail();
				break;
			case 5:
				AppLog.d("EShare", "share by weixin");
				// Position 5 is the first optional cell: weixin chat if found, otherwise weibo,
				// otherwise yixin. Example: with only yixin found the grid has six cells, and
				// tapping position 5 calls shareByYixin.
				if (weixinClassName != null)
					shareByWeixin(0);
				else if (weiboClassName != null)
					shareBySinaWeibo();
				else
					shareByYixin();
				break;
			case 6:
				AppLog.d("EShare", "share by Monments");
				// without Weixin, position 6 can only hold Yixin
				if (weixinClassName != null)
					shareByWeixin(1);
				else
					shareByYixin();
				break;
			case 7:
				AppLog.d("EShare", "share by sinaweibo");
				// With weixin found, position 7 comes right after its two cells and is weibo if
				// found, otherwise yixin.
				if (weixinClassName != null)
					if (weiboClassName != null)
						shareBySinaWeibo();
					else
						shareByYixin();
				else
					shareByYixin();
				break;
			case 8:
				AppLog.d("EShare", "share by Yixin");
				// Position 8 exists only when all three optional targets were found, so it is
				// yixin.
				shareByYixin();
				break;
			}
		}
	}

	private String[] texts;
	private int[] images;

	/**
	 * The BaseActivity menu callbacks below do nothing on this screen.
	 */
	@Override
	protected void onCreateMiOptionsMenu() {

	}

	@Override
	protected void onOptionMenuItemClick(int index) {

	}

	@Override
	protected void onBottomMenuItemClick(int index) {

	}

	@Override
	protected void onPrepareMiOptionsMenu() {

	}

	private void shareByQRCode() {
		Intent qr_code_intent = new Intent(EShare.this, EQRCodeShow.class);
		startActivity(qr_code_intent);
	}

	/**
	 * Sends the APK file to the first ACTION_SEND handler for any type whose package appears in
	 * bluetoothName, skipping the chooser; if none matches it only logs.
	 */
	private void shareByBluetooth() {
		File f = getAPKPath();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		ResolveInfo info = null;
		String packageName = null;

		// packageName keeps the value from the matching iteration because the loop breaks there,
		// so it pairs with info below; with no match info stays null and packageName is not used.
		List<String> bluetoothList = Arrays.asList(bluetoothName);
		for (ResolveInfo i : resInfo) {
			packageName = i.activityInfo.applicationInfo.packageName;
			AppLog.d(TAG, packageName);
			if (bluetoothList.contains(packageName)) {
				info = i;
				break;
			}
		}
		if (info == null) {
			AppLog.d(TAG, "No bluetooth ");
		} else {
			AppLog.d(TAG, "info.activityInfo.name" + info.activityInfo.name);
			// setClassName makes the intent explicit, so only the chosen handler receives it.
			intent.setClassName(packageName, info.activityInfo.name);
			startActivity(intent);
		}
	}

	/**
	 * Same first-match lookup as shareByBluetooth, but over plain-text handlers and emailName,
	 * sending share_info followed by APPURL.
	 */
	private void shareByEmail() {

		Intent im = new Intent(Intent.ACTION_SEND);

		im.setType("text/plain");

		String stringToShare = getResources().getString(R.string.share_info)
				+ APPURL;
		im.putExtra(android.content.Intent.EXTRA_TEXT, stringToShare);
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(
				im, PackageManager.MATCH_DEFAULT_ONLY);
		ResolveInfo info = null;
		String packageName = null;

		List<String> emailList = Arrays.asList(emailName);
		for (ResolveInfo i : resInfo) {
			packageName = i.activityInfo.applicationInfo.packageName;
			AppLog.d(TAG, packageName);
			if (emailList.contains(packageName)) {
				info = i;
				break;
			}
		}

		if (info == null) {
			AppLog.d(TAG, "No email ");
		} else {
			AppLog.d(TAG, "info.activityInfo.name" + info.activityInfo.name);
			im.setClassName(packageName, info.activityInfo.name);
			startActivity(im);
		}

	}

	/**
	 * Uses the package and class recorded by init instead of querying again, so it targets the
	 * handler that was present when the activity was created.
	 */
	private void shareBySinaWeibo() {

		Intent im = new Intent(Intent.ACTION_SEND);

		im.setType("text/plain");
		String stringToShare = getResources().getString(R.string.share_info)
				+ APPURL;
		im.putExtra(android.content.Intent.EXTRA_TEXT, stringToShare);

		if (weiboClassName == null) {
			AppLog.d(TAG, "No sinaweibo ");
		} else {
			AppLog.d(TAG, "info.activityInfo.name" + weiboClassName);
			im.setClassName(weiboPkgName, weiboClassName);
			startActivity(im);
		}

	}

	/**
	 * Same as shareBySinaWeibo, using the yixin package and class recorded by init.
	 */
	private void shareByYixin() {

		Intent im = new Intent(Intent.ACTION_SEND);

		im.setType("text/plain");
		String stringToShare = getResources().getString(R.string.share_info)
				+ APPURL;
		im.putExtra(android.content.Intent.EXTRA_TEXT, stringToShare);

		if (yixinClassName == null) {
			AppLog.d(TAG, "No yixin ");
		} else {
			AppLog.d(TAG, "info.activityInfo.name" + yixinClassName);
			im.setClassName(yixinPkgName, yixinClassName);
			startActivity(im);
		}

	}

	/**
	 * Posts a webpage message through weixinApi, which init created and registered; isTimeline 1
	 * selects the timeline scene and any other value the chat session scene.
	 */
	private void shareByWeixin(int isTimeline) {
		String share_info = getResources().getString(
				R.string.share_info_by_weixin);
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = weixinAppURL;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = getResources().getString(R.string.share_title_by_weixin);
		msg.description = share_info;
		// The launcher icon is encoded as PNG bytes for the thumbnail; passing true lets
		// bmpToByteArray recycle the decoded bitmap, which nothing uses afterwards.
		Bitmap thumb = BitmapFactory.decodeResource(getResources(),
				R.drawable.launcher_icon);
		msg.thumbData = bmpToByteArray(thumb, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Transaction tag is "webpage" plus the current milliseconds, as built by
		// buildTransaction.
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		if (isTimeline == 1) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else {
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}

		weixinApi.sendReq(req);
	}

	/**
	 * Same lookup as shareByBluetooth over aliveshareName; when no handler matches, a dialog
	 * offers to open a download page instead.
	 */
	private void shareByAliveShare() {
		// 先获取apk路径
		File f = getAPKPath();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		ResolveInfo info = null;
		String packageName = null;

		List<String> aliveList = Arrays.asList(aliveshareName);
		for (ResolveInfo i : resInfo) {
			packageName = i.activityInfo.applicationInfo.packageName;
			AppLog.d(TAG, packageName);
			if (aliveList.contains(packageName)) {
				info = i;
				break;
			}
		}
		if (info == null) {
			new CommonDialog.Builder(this)
					.setMessage(
							getResources().getString(R.string.downAliveShowMessage))
					.setTitle(getResources().getString(R.string.tip))
					.setPositiveButton(
							getResources().getString(R.string.downAliveshow),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									AppLog.d(TAG, "No AliveShare ");
									// ACTION_VIEW on a web URI hands the download page to
									// whichever activity handles it.
									Uri weburl = Uri.parse("http://cloud.example/s/oK7Ow");
									Intent intent = new Intent(
											Intent.ACTION_VIEW, weburl);
									startActivity(intent);
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.nodownAliveshow),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		} else {
			AppLog.d(TAG, "info.activityInfo.name" + info.activityInfo.name);
			intent.setClassName(packageName, info.activityInfo.name);
			startActivity(intent);
		}

	}

	/**
	 * Unlike the other shares, no handler lookup is done; the system resolves this ACTION_VIEW
	 * intent, and the message text goes in the "sms_body" extra.
	 */
	private void shareBySms() {

		Uri smsToUri = Uri.parse("emmsto:");
		Intent smsIntent = new Intent(Intent.ACTION_VIEW, smsToUri);

		// 设置默认内容
		smsIntent
				.putExtra(
						"sms_body",
						getResources().getString(R.string.share_info)
								+ APPURL);
		smsIntent.setType("vnd.android-dir/EMMS-ESMS");
		// FLAG_ACTIVITY_NEW_TASK starts the compose screen in a new task.
		smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(smsIntent);
	}

	/**
	 * Example: type "webpage" at 12345 ms gives "webpage12345"; a null type gives just "12345".
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Recycling after compress does not lose data, because the PNG bytes are already in output;
	 * bmp must be non-null.
	 */
	private byte[] bmpToByteArray(final Bitmap bmp,
			final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static final String APP_ID = "YOUR_WEIXIN_APP_ID";// 填应用AppId
	private IWXAPI weixinApi;
	private final String TAG = "EShare";

	private String weiboPkgName = null;
	private String weiboClassName = null;
	private String weixinPkgName = null;
	private String weixinClassName = null;

	private final String weixinAppURL = "http://a.app.qq.com/o/simple.jsp?pkgname=com.android.MiEasyMode";

	private String yixinPkgName = null;
	private String yixinClassName = null;

	private String[] bluetoothName = { "com.mediatek.bluetooth",
			"com.android.bluetooth", };
	private String[] emailName = { "com.android.email", };
	private String[] aliveshareName = { "cuuca.sendfiles.Activity", };
	private String[] weiboName = { "com.sina.weibog3", "com.sina.weibo", };
	private String[] weixinName = { "com.tencent.mm", };
	private String[] yixinName = { "im.yixin", };

	/**
	 * Queries all activities for plain-text ACTION_SEND once, then makes one pass per name list,
	 * each keeping the first matching package and its activity class; a target with no match
	 * leaves both its fields null.
	 */
	private void init() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.setType("text/plain");
		String stringToShare = "http://share.example/link_down.action?explicitcode=BT096I7k6F";
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, stringToShare);

		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(
				shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
		ResolveInfo info = null;
		String packageName = null;

		// Created and registered here so that shareByWeixin can send later without setup of its
		// own.
		weixinApi = WXAPIFactory.createWXAPI(this, APP_ID, true);
		weixinApi.registerApp(APP_ID);

		List<String> wbList = Arrays.asList(weiboName);
		List<String> wxList = Arrays.asList(weixinName);
		List<String> yxList = Arrays.asList(yixinName);
		List<String> aliveList = Arrays.asList(aliveshareName);
		for (ResolveInfo i : resInfo) {
			packageName = i.activityInfo.applicationInfo.packageName;
			AppLog.d(TAG, packageName);
			if (wbList.contains(packageName)) {
				info = i;
				weiboPkgName = packageName;
				break;
			}
		}
		if (info != null)
			weiboClassName = info.activityInfo.name;

		// info is reset before each pass so a match from the previous list cannot set the next
		// target's class name.
		info = null;
		for (ResolveInfo i : resInfo) {
			packageName = i.activityInfo.applicationInfo.packageName;
			AppLog.d(TAG, packageName);
			if (wxList.contains(packageName)) {
				info = i;
				weixinPkgName = packageName;
				break;
			}
		}
		if (info != null)
			weixinClassName = info.activityInfo.name;

		info = null;
		for (ResolveInfo i : resInfo) {
			packageName = i.activityInfo.applicationInfo.packageName;
			AppLog.d(TAG, packageName);
			if (yxList.contains(packageName)) {
				info = i;
				yixinPkgName = packageName;
				break;
			}
		}
		if (info != null)
			yixinClassName = info.activityInfo.name;
	}

	// 获取apk路径
	private File getAPKPath() {
		// Starts from a fixed /data/app path and prefers the /system/app file if it exists. The
		// loop below then overrides both with the sourceDir of the first installed package whose
		// path begins with this app's /data/app prefix.
		File f = new File("/data/app/Mi-EasyMode.apk");
		File f2 = new File(
				"/system/app/Mi-EasyMode.apk");
		if (f2.exists())
			f = f2;

		List<PackageInfo> installedPackages = getPackageManager()
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		// Example: a sourceDir of "/data/app/com.android.MiEasyMode-1.apk" matches the prefix and
		// becomes the returned file.
		for (int i = 0; i < installedPackages.size(); i++) {
			PackageInfo packageInfo = installedPackages.get(i);
			String apkSrcPath = packageInfo.applicationInfo.sourceDir;
			if (apkSrcPath
					.startsWith("/data/app/com.android.MiEasyMode-")) {
				f = new File(apkSrcPath);
				break;
			}
		}
		AppLog.d("", "f to string" + f.toString());
		return f;
	}
}
