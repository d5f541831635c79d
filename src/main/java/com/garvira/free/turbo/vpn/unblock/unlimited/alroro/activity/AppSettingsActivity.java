/*
 * Shows the settings screen. Two stored flags, auto-connect at app start and the status
 * notification, are shown as switches, and each change is written back and reported as a stats
 * event. The screen also opens the about page. Each time its data is set up, it switches the VPN
 * agent to IPsec and logs that protocol choice.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.alroro.lib.BeanACVpnService;
import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.stat.StatAgent;
import com.alroro.lib.vpn.PrefsStore;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

import app.util.AdShowStore;

public class AppSettingsActivity extends BaseActivity {

	@Override
	public int getLayoutId() {
		return R.layout.activity_setting;
	}

	@Override
	public void initViews() {

	}

	@Override
	public void initData() {
		findViewById(R.id.textview_about_us).setOnClickListener((View v) -> {
			Intent intent = new Intent(this, AboutUsActivity.class);
			startActivity(intent);
		});

		Switch connectWhenStartsBtn = findViewById(R.id.connect_vpn_starts_btn);
		Switch switchNotification = findViewById(R.id.switchNotification);

		boolean isAutoConnect = AdShowStore.getBoolean(this, "connect_when_app_starts");
		connectWhenStartsBtn.setChecked(isAutoConnect);

		// If the notification flag was never saved, it reads as on.
		boolean isNotificationOpen = PrefsStore.getBooleanOr(this, "notification_status_new", true);
		switchNotification.setChecked(isNotificationOpen);

		// The listeners are attached only after setChecked has loaded the saved states. That way,
		// loading does not fire them, write the values back or send events.
		connectWhenStartsBtn.setOnCheckedChangeListener(checkedListener);
		switchNotification.setOnCheckedChangeListener(checkedListener);

		//选中IP SEC 协议
		BeanVpnAgent.getInstance(this).switchToIpsec();

        StatAgent.onEventKeyValue(this,"protocol_change","protocol","IPSEC");
	}

	/**
	 * This is a field initializer, so the listener already exists when initData attaches it. Each
	 * event sends "on" or "off" to match the new switch state.
	 */
	private CompoundButton.OnCheckedChangeListener checkedListener = (button, value) -> {
		int id = button.getId();
		if (id == R.id.connect_vpn_starts_btn) {
			AdShowStore.putBoolean(this, "connect_when_app_starts", value);
			StatAgent.onEventParam(getApplicationContext(), "robot_setting_auto_connect_vpn_start", value ? "on" : "off");
		} else if (button.getId() == R.id.switchNotification) {
			// The notification change goes through BeanACVpnService instead of a direct preference
			// write.
			BeanACVpnService.updateNotificationStatus(this, value, true);
			StatAgent.onEventParam(getApplicationContext(), "robot_setting_notification", value ? "on" : "off");
		}
	};
}
