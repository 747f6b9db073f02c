/*
 * Takes a payment request from another app by intent, builds a signed WeChat Pay request from the
 * prepay id and merchant extras, sends it through the WeChat SDK, and broadcasts the result code
 * back to the calling package. onCreate copies the extras into the static Constants fields and
 * this activity's fields, then genPaymReq fills and signs mReq and sendPaymReq sends it. The SDK
 * result comes through handleIntent into onResp. If the activity resumes after a pause with no
 * response, onResume reports a user cancel instead.
 */
package com.eltavo.pay.service.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import net.sourceforge.simcpux.Constants;
import net.sourceforge.simcpux.MD5;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private IWXAPI mWxApi;

	private StringBuffer mStringBuffer;
	
	private PayReq mReq;
	/**
	 * Only this action starts a payment; any other action only goes through handleIntent.
	 */
	public final String ZY_WX_PAY_ACTION = "com.eltavo.pay.sdk.WX_PAY";
	public final String ZY_WX_PAY_RESULT_ACTION ="com.eltavo.pay.sdk.WX_PAY_RESULT";
	
	private String mPrePayId;
	private String mPackageName;
	/**
	 * Set in onPause and cleared in onResp, so a resume with no response in between counts as the
	 * user leaving WeChat without paying.
	 */
	private boolean mIsCancel = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mWxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		mWxApi.registerApp("YOUR_WX_APP_ID");
        // Lets a WeChat result that launched this activity reach onResp.
        mWxApi.handleIntent(getIntent(), this);
		
		mStringBuffer = new StringBuffer();
		
        String action = getIntent().getAction();
        if(!TextUtils.isEmpty(action)){
        	if(action.equals(ZY_WX_PAY_ACTION)){
        		mPackageName = getIntent().getStringExtra("pkgName");
        		mPrePayId = getIntent().getStringExtra("prePayId");
        		// Empty or missing extras fall back to fixed values, and either way the static
        		// Constants are overwritten for all later readers, including genAppSign.
        		if(!TextUtils.isEmpty(getIntent().getStringExtra("wxApikey"))){
        			Constants.API_KEY = getIntent().getStringExtra("wxApikey");
        		} else {
        			Constants.API_KEY = "YOUR_WX_API_KEY";
        		}
        		
        		if(!TextUtils.isEmpty(getIntent().getStringExtra("mchId"))){
        			Constants.MCH_ID = getIntent().getStringExtra("mchId");
        		} else {
        			Constants.MCH_ID = "YOUR_WX_MCH_ID";
        		}
        		// A prepay id of "-1" kills the whole process, so no result broadcast is sent.
        		if(mPrePayId.equals("-1")) {
        			android.os.Process.killProcess(android.os.Process.myPid());
        		} else {
        			genPaymReq();
        			sendPaymReq();
        		}
        	}
        }
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the newest one.
		setIntent(intent);
        mWxApi.handleIntent(intent, this);
	}
	@Override
	public void onReq(BaseReq req) {
		
	}
	@Override
	public void onResp(BaseResp resp) {
		// Only pay responses are broadcast; any other response type just closes the activity.
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
			sendPayResult(resp.errCode);
		}
		mIsCancel = false;
		finish();
	}
	private void sendPayResult(int errCode){
		Intent intent = new Intent(ZY_WX_PAY_RESULT_ACTION);
		// Restricts the broadcast to the package named by the pkgName extra.
		intent.setPackage(mPackageName);
		intent.putExtra("errCode", errCode);
    	sendBroadcast(intent);
	}
    private void genPaymReq() {
        mReq = new PayReq();
        mReq.appId          = "YOUR_WX_APP_ID";
        mReq.partnerId      = Constants.MCH_ID;
        mReq.prepayId       = mPrePayId;
        mReq.packageValue   = "Sign=WXPay";
        mReq.nonceStr       = genNonceStr();
        mReq.timeStamp      = String.valueOf(genTimeStamp());

        // Keys are added in ascending order because genAppSign joins them in list order without
        // sorting.
        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
        signParams.add(new BasicNameValuePair("appid", mReq.appId));
        signParams.add(new BasicNameValuePair("noncestr", mReq.nonceStr));
        signParams.add(new BasicNameValuePair("package", mReq.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", mReq.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", mReq.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", mReq.timeStamp));

        mReq.sign = genAppSign(signParams);

        mStringBuffer.append("sign\n"+mReq.sign+"\n\n");
    }
    private void sendPaymReq() {
        mWxApi.registerApp("YOUR_WX_APP_ID");
        mWxApi.sendReq(mReq);
    }
    private String genNonceStr() {
        Random random = new Random();
        // The nonce is the MD5 of a random integer from 0 to 9999, so only 10000 distinct nonces
        // can occur.
        return MD5.getMessageDigest(String.valueOf(random.nextInt(10000)).getBytes());
    }
    private long genTimeStamp() {
        // Whole seconds, not milliseconds.
        return System.currentTimeMillis() / 1000;
    }
    private String genAppSign(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();

        // With appid=A and noncestr=N the string begins "appid=A&noncestr=N&", ends with "key="
        // plus the API key, and its upper-cased MD5 becomes the sign.
        for (int i = 0; i < params.size(); i++) {
            sb.append(params.get(i).getName());
            sb.append('=');
            sb.append(params.get(i).getValue());
            sb.append('&');
        }
        sb.append("key=");
        sb.append(Constants.API_KEY);

        mStringBuffer.append("sign str\n"+sb.toString()+"\n\n");
        return MD5.getMessageDigest(sb.toString().getBytes()).toUpperCase();
    }
    // Back press is ignored while a payment is in progress
    @Override
    public void onBackPressed() {
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Pausing also happens when WeChat comes to the front after sendReq, so this flag stays
    	// set until onResp clears it.
    	mIsCancel = true;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// onResp sets mIsCancel to false and finishes the activity, so this cancel report is sent
    	// only when no response has arrived.
    	if(mIsCancel) {
    		sendPayResult(BaseResp.ErrCode.ERR_USER_CANCEL);
    		finish();
    	}
    }
}
