/*
 * Channel adapter that connects the shared Platform flow to a third-party game SDK held as a
 * static singleton. initPlatform configures that singleton and registers a logout listener, and
 * later calls for login, pay, exit, role upload and lifecycle go through it, mostly casting the
 * shared context to an Activity. Login hands the SDK's user info to loginTo37, which builds a JSON
 * pdata string and verifies the token with MRequestManager before loginSuccessCallBack runs.
 * Payment reads order fields from server JSON and opens the SDK pay dialog on the main thread; in
 * login and pay, SDK status 2000, 2001 and 2002 map to success, code 203 and code 205.
 */
package com.belvazo.msdk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.downjoy.CallbackListener;
import com.downjoy.Downjoy;
import com.downjoy.LoginInfo;
import com.downjoy.LogoutListener;
import com.downjoy.ResultListener;
import com.belvazo.msdk.BelvaZoCore;
import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.MRequestCallBack;
import com.belvazo.msdk.api.MRequestManager;
import com.belvazo.msdk.api.SQResultListener;
import com.belvazo.msdk.api.SQSdkInterface;

import java.util.HashMap;

import org.json.JSONObject;

public class Dcn extends Platform implements SQSdkInterface {

	/**
	 * Set only by setSwitchAccountListener and read when the SDK reports a logout, so that call
	 * must come before any logout for the relogin result to reach a listener.
	 */
	private SQResultListener platformSwitchAccoutListener;
	/**
	 * Static, so all Dcn instances share it; assigned only in initChannelSDK, which is why the
	 * lifecycle methods check it for null.
	 */
	private static Downjoy downjoyInstance;

	public Dcn(Context context, InitBean initBean,
			SQResultListener sqResultListener) {
		super(context, initBean, sqResultListener);
	}

	@Override
	protected void initPlatform() {
		// The SDK setup runs first and its outcome is not checked; init is reported as success
		// with an empty Bundle whenever a listener exists, and without one only a message goes to
		// stderr.
		initChannelSDK();
		if (null != this.initListener) {
			BelvaZoCore.sendLog("dcn --> initPlatform --> success");
			this.initListener.onSuccess(new Bundle());
		} else {
			System.err.print("dcn --> initPlatform --> failure");
		}
	}

	private void initChannelSDK() {
		BelvaZoCore.sendLog("dcn --> appid --> " + this.init.getAppid());
		BelvaZoCore.sendLog("dcn --> merchantId --> " + this.init.getMerchantId());
		BelvaZoCore.sendLog("dcn --> serverSeqNum --> " + this.init.getServerSeqNum());
        
		// Fires when the SDK logs the user out by itself; on success it waits one second on the
		// calling thread and then reopens the login dialog for the switch-account listener.
		LogoutListener dcnLogoutListener = new LogoutListener() {
			@Override
			public void onLogoutSuccess() {
				BelvaZoCore.sendLog("dcn --> logout --> onSuccess");
				try {
					Thread.sleep(1000);
					loginPlatform(platformSwitchAccoutListener);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onLogoutError(String msg) {
				BelvaZoCore.sendLog("dcn --> logout --> failure" + " --> msg --> " + msg);
			}
		};

		downjoyInstance = Downjoy.getInstance();
		// Icon visibility, initial position and the logout listener are set once here, before any
		// SDK dialog is opened.
		downjoyInstance.showDownjoyIconAfterLogined(true);
		downjoyInstance.setInitLocation(4);
		downjoyInstance.setLogoutListener(dcnLogoutListener);
	}

	@Override
	protected void loginPlatform(final SQResultListener loginListener) {
		upingData25g = false;
		// context must be an Activity or the cast throws ClassCastException.
		downjoyInstance.openLoginDialog((Activity) context, new CallbackListener<LoginInfo>() {
			@Override
			public void callback(int status, LoginInfo data) {

				// With null data no listener call happens, whatever the status; the same holds for
				// any status other than the three handled below.
				if (data == null) {
					BelvaZoCore.sendLog("dcn --> loginPlatform --> callback --> date --> null");
				} else {
					switch (status) {
					case 2000:
						BelvaZoCore.sendLog("dcn --> loginPlatform --> login --> success + \ndata --> " + data);
						// Only an SDK-accepted login is verified against the server; the listener
						// learns the final outcome from loginTo37.
						loginTo37(data, loginListener);
						break;
					case 2001:
						BelvaZoCore.sendLog("dcn --> loginPlatform --> login --> failure");
						loginListener.onFailture(203, "\u767b\u9646\u5931\u8d25");
						break;
					case 2002:
						BelvaZoCore.sendLog("dcn --> loginPlatform --> login --> cancel");
						loginListener.onFailture(205, "\u53d6\u6d88\u767b\u5f55");
						break;
					}
				}
			}
		});
	}

	private void loginTo37(final LoginInfo loginInfo,final SQResultListener loginListener) {
		String memberId = loginInfo.getUmid();
		String username = loginInfo.getUserName();
		String nickname = loginInfo.getNickName();
		String token = loginInfo.getToken();

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("puid", memberId);
		map.put("pnick", nickname);
		map.put("puname", username);
		map.put("pversion", "4.5.3");
		map.put("token", token);
		String pdata = mapToJson(map);
		// Kept in the inherited pdata field as well as sent with the token for verification.
		this.pdata = pdata;

		MRequestManager requestManager = new MRequestManager(context);
		requestManager.verifyTokenRequst(pdata, token, new MRequestCallBack() {

			@Override
			public void onRequestSuccess(String data) {
				loginSuccessCallBack(data, loginListener);
			}

			@Override
			public void onRequestError(String msg) {
				// A server rejection reuses 203, the same code as an SDK login failure, but
				// carries the server's message.
				loginListener.onFailture(203, msg);
			}
		},true);
	}

	@Override
	public void setSwitchAccountListener(SQResultListener sqResultListener) {
		super.setSwitchAccountListener(sqResultListener);
		// Both the base class and this class keep the listener; only this copy is used by the
		// logout relogin.
		platformSwitchAccoutListener = sqResultListener;
	}

	@Override
	public void changeAccount(Context context, SQResultListener sqResultListener) {
		super.changeAccount(context, sqResultListener);
		// An account switch reopens the SDK login dialog directly, with the result going to the
		// given listener.
		loginPlatform(sqResultListener);
	}

	@Override
	public void pay(Context context, String doid, String dpt, String dcn,
			String dsid, String dsname, String dext, String drid,
			String drname, int drlevel, float dmoney, int dradio,
			SQResultListener payListener) {
		// Cleared before delegating so the base pay flow runs with it false.
		isNeedInputMoney = false;
		super.pay(context, doid, dpt, dcn, dsid, dsname, dext, drid, drname,
				drlevel, dmoney, dradio, payListener);

	}

	@Override
	protected void payPlatform(final Context context, String doid,
			String dpt, String dcn, String dsid, String dsname,
			String dext, String drid, String drname, int drlevel,
			final float dmoney, int dradio, String moid, String data,
			final SQResultListener payListener) {
		try {
			// data must hold every key read below; getString throws JSONException for any missing
			// one, which the catch turns into a 203 failure.
			JSONObject jsonObj = new JSONObject(data);
			final String productName = jsonObj.getString("productname");
			final String cpSign = jsonObj.getString("cpsign");
			final String body = jsonObj.getString("body");
			final String transNo = jsonObj.getString("transNo");
			final String ext = jsonObj.getString("ext");
			final String serverId = jsonObj.getString("zoneId");
			final String serverName = jsonObj.getString("zoneName"); 	//游戏服的名称
			final String roleId = jsonObj.getString("roleId"); 			//用户的角色ID
			final String roleName = jsonObj.getString("roleName"); 		//用户的角色名称

			// The pay dialog is opened through a Handler on the main looper because Android views
			// must be created on the UI thread; exceptions inside run() happen later and fall
			// outside this try.
			Handler handler = new Handler(context.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					downjoyInstance.openPaymentDialog(((Activity) context), dmoney, productName, body, transNo, ext,
							serverId, serverName, roleId, roleName, cpSign, new CallbackListener<String>() {
								@Override
								public void callback(int status, String data) {
									// 2000 succeeds with an empty Bundle, 2001 fails with 203,
									// 2002 cancels with 205; other statuses are ignored.
									if (status == 2000) {
										BelvaZoCore.sendLog("dcn --> payPlatform --> callback --> onSuccess");
										payListener.onSuccess(new Bundle());
									} else if (status == 2001) {
										BelvaZoCore.sendLog("dcn --> payPlatform --> callback --> fail");
										payListener.onFailture(203, "\u652f\u4ed8\u5931\u8d25");
									} else if (status == 2002) {
										BelvaZoCore.sendLog("dcn --> payPlatform --> callback --> cancel");
										payListener.onFailture(205, "\u53d6\u6d88\u652f\u4ed8");
									}
								}
							});
				}
			});
		} catch (Exception exception) {
			exception.printStackTrace();
			payListener.onFailture(203, "\u652f\u4ed8\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Null until initChannelSDK has run, so lifecycle calls made before init are skipped.
		if (downjoyInstance != null) {
			downjoyInstance.resume((Activity) context);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (downjoyInstance != null) {
			downjoyInstance.pause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (downjoyInstance != null) {
			downjoyInstance.destroy();
		}
	}

	@Override
	public void showExitDailog(Context context, SQResultListener sqResultListener) {
		super.showExitDailog(context, sqResultListener);
		// showExitDailog and logout share one exit flow: both end by opening the SDK exit dialog.
		logout(context, sqResultListener);
	}

	@Override
	public void logout(Context context, final SQResultListener logoutListener) {
		super.logout(context, logoutListener);
		// Uses the shared Platform context, not the context parameter, as the dialog's Activity.
		downjoyInstance.openExitDialog((Activity) this.context, new CallbackListener<String>() {
			@Override
			public void callback(int status, String data) {
				if (2000 == status) {
					BelvaZoCore.sendLog("dcn --> openExitDialog --> callback --> onSuccess");
					((Activity) Platform.context).finish();
					logoutListener.onSuccess(new Bundle());
					System.exit(0);
				} else if (2002 == status) {
					BelvaZoCore.sendLog("dcn --> openExitDialog --> callback --> cancel");
					// Cancel reports 203 here, unlike the 205 used for login and pay cancels.
					logoutListener.onFailture(203, "\u53d6\u6d88\u9000\u51fa");
				}
			}
		});
	}

	@Override
	public void creatRoleInfo(HashMap<String, String> info) {
		super.creatRoleInfo(info);
		// All three role events store the map in userMap and upload it the same way.
		userMap = info;
		dcnRoleDataUpload(info);
	}

	@Override
	public void submitRoleInfo(HashMap<String, String> info) {
		super.submitRoleInfo(info);
		userMap = info;
		dcnRoleDataUpload(info);
	}

	@Override
	public void upgradeRoleInfo(HashMap<String, String> info) {
		super.upgradeRoleInfo(info);
		userMap = info;
		dcnRoleDataUpload(info);
	}

	private void dcnRoleDataUpload(HashMap<String, String> roleInfo) {
		String zoneId = roleInfo.get("serverId"); 		//游戏服务器的ID
		String zoneName = roleInfo.get("serverName"); 	//游戏服务器名称
		String roleId = roleInfo.get("roleId"); 		//游戏中角色的ID
		String roleName = roleInfo.get("roleName"); 	//游戏中角色名称
		String roleLevel = roleInfo.get("roleLevel"); 	//游戏中角色级别

		String rct = roleInfo.get("roleCTime");
		String rlt = roleInfo.get("roleLevelMTime");
		
		// Times go to the SDK in milliseconds; a 13-character value that is not all digits makes
		// parseLong throw NumberFormatException.
		long roleCtime = Long.parseLong(getValidTimeStamp(rct));
		long roleLtime = Long.parseLong(getValidTimeStamp(rlt));
		// A missing or malformed level time becomes -1 and falls back to the creation time, e.g.
		// rlt null and rct "1600000000" give both times as 1600000000000.
		if (roleLtime == -1) {
			roleLtime = roleCtime;
		}
		
		BelvaZoCore.sendLog("当乐开始上报角色数据" + "rct=" + roleCtime + ",rlt=" + roleLtime + ",current=" + System.currentTimeMillis());
		// roleLevel is passed as the raw string from the map.
		downjoyInstance.submitGameRoleData(zoneId, zoneName, roleId, roleName, roleCtime, roleLtime, roleLevel, new ResultListener() {
			@Override
			public void onResult(Object result) {
				BelvaZoCore.sendLog("角色进服上报数据，result=" + result.toString());
			}
		});
	}

	// Pads 10-digit second timestamps to milliseconds; anything else that is not 13 digits becomes "-1"
	private String getValidTimeStamp(String timeStamp) {
		// Only length is checked: "1600000000" gains three zeros, a 13-character string passes
		// unchanged, and null or "12345" becomes "-1".
		if (timeStamp == null || timeStamp.length() != 13) {
			if (timeStamp != null && timeStamp.length() == 10) {
				timeStamp = timeStamp + "000";
			} else {
				timeStamp = "" + -1;
			}
		}
		return timeStamp;
	}
}
