/*
 * Shows a static screen with the settings_qrcode_main layout under the install QR code title. The
 * four BaseActivity menu hooks are left empty.
 */
package com.android.MiEasyMode.ESettings;

import android.os.Bundle;

import com.android.MiEasyMode.Common.app.BaseActivity;
import com.android.MiEasyMode.R;

public class EQRCodeShow extends BaseActivity {

    @Override
    protected void onCreateMiOptionsMenu() {   }

    @Override
    protected void onPrepareMiOptionsMenu() { }

    @Override
    protected void onOptionMenuItemClick(int id) {  }

    @Override
    protected void onBottomMenuItemClick(int id) {   }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.settings_qrcode_main);
		setTitle(R.string.title_qcrode_install);
	}
}
