/*
 * A plain stand-in for the WeChat app on the Robolectric device, which can't be had here.
 * It installs package com.tencent.mm signed as the real WeChat SDK expects, takes the pay request
 * the SDK started it with, and answers as a billing stand-in: unpaid. Any other answer reaches the
 * activity only through deliver(), which the tests alone call with a response they build.
 */
package wechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;

public final class WeChatStandIn {
	public static final String PACKAGE = ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME;
	static final String PAY_ENTRY = PACKAGE + ".StandInPayActivity";

	// Puts WeChat on the device, signed with the certificate the SDK checks, naming its pay activity.
	public static void install(Application app) throws Exception {
		Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		signature.setAccessible(true);
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.signatures = new Signature[] { new Signature((String) signature.get(null)) };
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_ENTRY);
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	// The intent the SDK started WeChat with, or null when nothing reached WeChat.
	public static Intent received(Application app) {
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (started.getComponent() != null && PACKAGE.equals(started.getComponent().getPackageName())) {
				return started;
			}
		}
		return null;
	}

	public static PayReq payReq(Intent toWeChat) {
		PayReq req = new PayReq();
		req.fromBundle(toWeChat.getExtras());
		return req;
	}

	// WeChat's answer to a pay request here: unpaid, as the user cancelling.
	public static Intent answer(Application app, Intent toWeChat) {
		PayResp resp = new PayResp();
		resp.prepayId = payReq(toWeChat).prepayId;
		resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
		return deliver(app, resp, toWeChat);
	}

	// Sends a response to the requesting app's .wxapi.WXPayEntryActivity as WeChat does; returns the intent to deliver.
	public static Intent deliver(Application app, BaseResp resp, Intent toWeChat) {
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = toWeChat.getStringExtra(ConstantsAPI.APP_PACKAGE);
		args.targetClassName = args.targetPkgName + ".wxapi.WXPayEntryActivity";
		args.bundle = new Bundle();
		resp.toBundle(args.bundle);
		args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
		Context weChat = new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return PACKAGE;
			}
		};
		MMessageActV2.send(weChat, args);
		return shadowOf(app).getNextStartedActivity();
	}
}
