package com.eltavo.pay.service.wxapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import wechat.WeChatStandIn;

/**
 * Runs the app in its host here: the caller's pay request goes to the activity through the manifest,
 * the WeChat stand-in answers, and what WeChat received and the caller was told is printed.
 * mvn -B test -Dtest=PayRun -DpkgName=... -DprePayId=... -DwxApikey=... -DmchId=...
 */
@RunWith(RobolectricTestRunner.class)
public class PayRun {
	static final String RESULT_ACTION = "com.eltavo.pay.sdk.WX_PAY_RESULT";

	// Starts the activity that the caller's pay intent resolves to, as the caller's startActivity does.
	static ActivityController<? extends Activity> start(String pkgName, String prePayId, String wxApikey, String mchId)
			throws ClassNotFoundException {
		Intent intent = new Intent("com.eltavo.pay.sdk.WX_PAY")
				.putExtra("pkgName", pkgName).putExtra("prePayId", prePayId)
				.putExtra("wxApikey", wxApikey).putExtra("mchId", mchId);
		ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
		intent.setClassName(target.packageName, target.name);
		return Robolectric.buildActivity(Class.forName(target.name).asSubclass(Activity.class), intent).setup();
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WeChatStandIn.install(app);
		ActivityController<? extends Activity> activity = start(System.getProperty("pkgName"),
				System.getProperty("prePayId"), System.getProperty("wxApikey"), System.getProperty("mchId"));
		Intent toWeChat = WeChatStandIn.received(app);
		if (toWeChat == null) {
			System.out.println("WeChat received: nothing");
		} else {
			PayReq req = WeChatStandIn.payReq(toWeChat);
			System.out.println("WeChat received: appId=" + req.appId + " partnerId=" + req.partnerId + " prepayId=" + req.prepayId
					+ " packageValue=" + req.packageValue + " nonceStr=" + req.nonceStr + " timeStamp=" + req.timeStamp + " sign=" + req.sign);
		}
		System.out.println("process killed: " + ShadowProcess.wasKilled(android.os.Process.myPid()));
		if (toWeChat != null) {
			activity.pause().newIntent(WeChatStandIn.answer(app, toWeChat)).resume();
		}
		for (Intent result : results(app)) {
			System.out.println("broadcast " + RESULT_ACTION + " to " + result.getPackage() + ": errCode=" + result.getIntExtra("errCode", 1));
		}
	}

	// The pay result broadcasts the app has sent.
	static List<Intent> results(Application app) {
		List<Intent> results = new ArrayList<Intent>();
		for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
			if (RESULT_ACTION.equals(broadcast.getAction())) {
				results.add(broadcast);
			}
		}
		return results;
	}
}
