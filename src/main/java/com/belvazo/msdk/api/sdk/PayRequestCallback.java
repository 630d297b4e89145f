/*
 * Handles the server reply to a payment-order request and decides how the order is paid. From a
 * state 1 reply, it stores the moid, optional auth code and URL, pay way, order flag and query
 * URL. It also decodes an optional sdata block to get a pay code and pay URL. A code of -1 fails
 * with 203, 0 calls platform.payPlatform through a PayResultForwarder, and any other value calls
 * Platform.paySQ with the caller's listener. State 0 replies, request errors and thrown exceptions
 * end in listener.onFailture.
 */
package com.belvazo.msdk.api.sdk;

import android.content.Context;

import com.belvazo.msdk.BaseBelvaZoCore;
import com.belvazo.msdk.BelvaZoCore;
import com.belvazo.msdk.api.MRequestCallBack;
import com.belvazo.msdk.api.MultiSDKUtils;
import com.belvazo.msdk.api.SQResultListener;
import com.ralrotia.utils.PersonalUtil;
import com.ralrotia.utils.Util;

import org.json.JSONObject;

class PayRequestCallback implements MRequestCallBack {

    final Platform platform;

    final Context context;

    /**
     * The fields from doid to dradio are passed unchanged, in this order, to whichever payment
     * method is chosen; doid is also the key under which moid is saved.
     */
    final String doid;

    final String dpt;

    final String dcn;

    final String dsid;

    final String dsname;

    final String dext;

    final String drid;

    final String drname;

    final int drlevel;

    final float dmoney;

    final int dradio;

    final SQResultListener listener;

    PayRequestCallback(Platform platform,
                       Context context,
                       String doid,
                       String dpt,
                       String dcn,
                       String dsid,
                       String dsname,
                       String dext,
                       String drid,
                       String drname,
                       int drlevel,
                       float dmoney,
                       int dradio,
                       SQResultListener listener) {
        this.platform = platform;
        this.context = context;
        this.doid = doid;
        this.dpt = dpt;
        this.dcn = dcn;
        this.dsid = dsid;
        this.dsname = dsname;
        this.dext = dext;
        this.drid = drid;
        this.drname = drname;
        this.drlevel = drlevel;
        this.dmoney = dmoney;
        this.dradio = dradio;
        this.listener = listener;
    }

    @Override
    public void onRequestSuccess(String data) {

        try {

            // A reply that is not JSON or lacks "state" throws JSONException, which the catch
            // reports as onFailture(-1).
            JSONObject json = new JSONObject(data);
            int state = json.getInt("state");

            if (state == 1) {

                String orderData = json.getString("data");
                // data arrives as a JSON string inside the reply, so it is parsed again; the raw
                // string is kept as orderData for the payment call.
                JSONObject dataJson = new JSONObject(orderData);
                // The moid is saved under doid before any branching, so it is stored even when
                // payment turns out to be disabled.
                final String moid = dataJson.getString("moid");
                // 保存moid到doid中
                MultiSDKUtils.setString(context, doid, moid);

                // Without an auth object, both personal pay values are set to empty strings rather
                // than left untouched.
                if (dataJson.has("auth")) {

                    String auth = dataJson.getString("auth");
                    JSONObject authJson = new JSONObject(auth);
                    String code = authJson.getString("code");
                    String url = authJson.getString("url");

                    PersonalUtil.setPersonalPayCode(context, code);
                    PersonalUtil.setPersonalPayurl(context, url);
                } else {
                    PersonalUtil.setPersonalPayCode(context, "");
                    PersonalUtil.setPersonalPayurl(context, "");
                }

                // These defaults hold unless sdata supplies non-null "code" and "pay" values, so a
                // reply without sdata goes to platform pay.
                int code = 0;
                String newPayUrl = com.belvazo.msdk.api.ApiUrls.payUrl;

                // isNull is true both for a missing key and for JSON null, so either case skips
                // storing the pay way.
                if (!dataJson.isNull("pway")) {

                    String pway = dataJson.getString("pway");
                    BelvaZoCore.sendLog("这里是支付接口pway:" + pway);
                    Util.setPayWay(context, pway);
                }

                if (dataJson.has("sdata")) {

                    String sdata = dataJson.getString("sdata");
                    // Example: decoded content {"code":2} leaves newPayUrl at ApiUrls.payUrl,
                    // stores "2" and that default URL, and later routes to Platform.paySQ.
                    String content = com.belvazo.msdk.utils.PayDataDecryptor.decrypt(context, sdata);
                    BaseBelvaZoCore.sendLog("解密内容=" + content);

                    JSONObject src = new JSONObject(content);
                    if (!src.isNull("code")) {
                        code = src.getInt("code");
                    }
                    // code为0走平台支付，为-1代表未开启支付功能，其他值走37支付
                    MultiSDKUtils.setCodeOfPay(context, code + "");

                    if (!src.isNull("pay")) {
                        newPayUrl = src.getString("pay");
                    }
                    MultiSDKUtils.setNewPayUrl(context, newPayUrl);

                } else {
                    // 没有sdata时按code为0处理
                    MultiSDKUtils.setCodeOfPay(context, "0");
                }

                // 说明支付已开启
                if (code != -1) { // 为-1代表未开启支付功能
                    // pon为1时标记该订单
                    if (!dataJson.isNull("pon")) {
                        int pon = dataJson.getInt("pon");
                        if (pon == 1) {
                            // The flag is keyed by the moid value itself, not by doid.
                            MultiSDKUtils.setBoolean(context, moid, true);
                        }
                    }
                    // 保存查询订单的接口
                    if (!dataJson.isNull("psapi")) {
                        String queryUrl = dataJson.getString("psapi");
                        MultiSDKUtils.setPayQueryUrl(context, queryUrl);
                    }
                    // The platform branch gets a forwarder that reads this.listener when results
                    // arrive; the other branch receives listener directly.
                    if (code == 0) { // code=0走平台支付

                        // upingData25g is cleared on both payment branches, the disabled branch,
                        // state 0, the catch and onRequestError, each time before the listener or
                        // payment call.
                        Platform.upingData25g = false; // 停止25G上报

                        Platform.sendLogPlatform("come to platform pay");

                        /** 参数已经传递完成，开始支付 **/
                        platform.payPlatform(context,
                                doid,
                                dpt,
                                dcn,
                                dsid,
                                dsname,
                                dext,
                                drid,
                                drname,
                                drlevel,
                                dmoney,
                                dradio,
                                moid,
                                orderData,
                                new PayResultForwarder(this));
                    } else { // 其他code走37支付

                        Platform.upingData25g = false; // 停止25G上报

                        Platform.sendLogPlatform("come to 37pay");

                        Platform.sendLogPlatform("[_BelvaZo] code:" + code + " ,newPayUrl:" + newPayUrl);

                        /** 参数已经传递完成，开始支付 **/
                        Platform.paySQ(context,
                                doid,
                                dpt,
                                dcn,
                                dsid,
                                dsname,
                                dext,
                                drid,
                                drname,
                                drlevel,
                                dmoney,
                                dradio,
                                moid,
                                orderData,
                                listener);
                    }
                } else {

                    Platform.upingData25g = false; // 停止25G上报

                    Platform.sendLogPlatform("未开启支付功能!");
                    // 203 marks only the disabled-payment case; every other failure in this class
                    // uses -1.
                    listener.onFailture(203, "未开启支付功能!");
                    MultiSDKUtils.showTips(context, "未开启支付功能!");
                }

            } else if (state == 0) {

                Platform.upingData25g = false; // 停止25G上报

                Platform.sendLogPlatform("支付请求失败");
                // msg is read twice; if it is missing, getString throws before the listener is
                // called, and the catch reports its fixed message instead.
                listener.onFailture(-1, json.getString("msg"));
                MultiSDKUtils.showTips(context, json.getString("msg"));
            }

        } catch (Exception e) {
            // This also catches exceptions thrown by payPlatform, paySQ or a listener; the
            // exception text goes only to the log, not to the listener.
            e.printStackTrace();
            Platform.upingData25g = false; // 停止25G上报
            Platform.sendLogPlatform("支付发生异常：" + e.getMessage());
            listener.onFailture(-1, "支付异常");
        }

    }

    @Override
    public void onRequestError(String msg) {
        // Transport failure: the message is logged and passed on with code -1, and no tip is
        // shown.
        Platform.upingData25g = false; // 停止25G上报
        Platform.sendLogPlatform(msg);
        listener.onFailture(-1, msg);
    }
}
