/*
 * Drives the pay entry activity under Robolectric through PayRun.start, with a fresh WeChatStandIn
 * installed before each test. Each test starts the activity from a caller's pay intent, then
 * checks what reached WeChat, whether the process was killed, which result broadcasts went out,
 * and whether the activity is finishing. Answers are fed back by pausing the activity, passing it
 * the intent that WeChatStandIn.deliver returned, and resuming it, as a return from WeChat would.
 */
package com.eltavo.pay.service.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import wechat.WeChatStandIn;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
	static final String CALLER = "com.example.shop";
	Application app;

	@Before
	public void installWeChat() throws Exception {
		app = RuntimeEnvironment.getApplication();
		WeChatStandIn.install(app);
	}

	/**
	 * A missing errCode reads as the default 1, which never equals 0 or -2, so an absent extra
	 * fails the check.
	 */
	void assertOneResult(int errCode) {
		List<Intent> results = PayRun.results(app);
		assertEquals(1, results.size());
		assertEquals(CALLER, results.get(0).getPackage());
		assertEquals(errCode, results.get(0).getIntExtra("errCode", 1));
	}

	/**
	 * Rebuilds the string the sign must cover: the six fields in alphabetical key order, joined as
	 * key=value with &, then &key= and the merchant key.
	 */
	void assertSigned(PayReq req, String mchId, String prePayId, String key) throws Exception {
		assertEquals("YOUR_WX_APP_ID", req.appId);
		assertEquals(mchId, req.partnerId);
		assertEquals(prePayId, req.prepayId);
		assertEquals("Sign=WXPay", req.packageValue);
		String signed = "appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=Sign=WXPay&partnerid=" + req.partnerId
				+ "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp + "&key=" + key;
		byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes("UTF-8"));
		// %032X on an unsigned BigInteger keeps leading zeros, so a digest starting with byte 0x0a
		// gives "0A…" rather than "A…", and the letters are upper-case.
		assertEquals(String.format("%032X", new BigInteger(1, md5)), req.sign);
	}

	@Test
	public void payRequestGoesToWeChatSigned() throws Exception {
		PayRun.start(CALLER, "wx2016prepay", "merchantKey123", "1900000109");
		assertSigned(WeChatStandIn.payReq(WeChatStandIn.received(app)), "1900000109", "wx2016prepay", "merchantKey123");
	}

	@Test
	public void emptyKeyAndMerchantFallBackToDefaults() throws Exception {
		// Empty strings for the key and merchant id make the request carry the placeholder
		// merchant id and be signed with the placeholder key.
		PayRun.start(CALLER, "wx2016prepay", "", "");
		assertSigned(WeChatStandIn.payReq(WeChatStandIn.received(app)), "YOUR_WX_MCH_ID", "wx2016prepay", "YOUR_WX_API_KEY");
	}

	@Test
	public void abortKillsTheProcessAndSendsNothing() throws Exception {
		// A prepay id of -1 is the abort case: the process is killed and WeChat receives nothing.
		PayRun.start(CALLER, "-1", "merchantKey123", "1900000109");
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertNull(WeChatStandIn.received(app));
	}

	@Test
	public void paidAnswerIsBroadcastToTheCaller() throws Exception {
		ActivityController<? extends Activity> activity = PayRun.start(CALLER, "wx2016prepay", "merchantKey123", "1900000109");
		PayResp paid = new PayResp();
		paid.errCode = BaseResp.ErrCode.ERR_OK;
		// pause, newIntent, resume is the order a return from WeChat carrying its answer takes.
		activity.pause().newIntent(WeChatStandIn.deliver(app, paid, WeChatStandIn.received(app))).resume();
		assertOneResult(0);
		assertTrue(activity.get().isFinishing());
	}

	@Test
	public void otherResponseTypeFinishesWithoutBroadcast() throws Exception {
		ActivityController<? extends Activity> activity = PayRun.start(CALLER, "wx2016prepay", "merchantKey123", "1900000109");
		activity.pause().newIntent(WeChatStandIn.deliver(app, new SendAuth.Resp(), WeChatStandIn.received(app))).resume();
		assertTrue(PayRun.results(app).isEmpty());
		assertTrue(activity.get().isFinishing());
	}

	@Test
	public void backFromWeChatWithoutResultIsCancel() throws Exception {
		ActivityController<? extends Activity> activity = PayRun.start(CALLER, "wx2016prepay", "merchantKey123", "1900000109");
		// Coming back with no new intent is reported to the caller as -2, the same code as a user
		// cancel.
		activity.pause().resume();
		assertOneResult(-2);
		assertTrue(activity.get().isFinishing());
	}

	@Test
	public void backPressIsIgnoredWhilePaying() throws Exception {
		ActivityController<? extends Activity> activity = PayRun.start(CALLER, "wx2016prepay", "merchantKey123", "1900000109");
		// While a payment is open, back must not finish the activity, or the caller would get no
		// result.
		activity.get().onBackPressed();
		assertFalse(activity.get().isFinishing());
	}
}
