/*
 * Drives login, payment and the float window. The constructor sets the static appContext that
 * every other method and the login callbacks read, so it must run first. showAutoLoginPopup
 * chooses between the account dialog, an oauth login and a saved-password login. The two latter
 * show a popup and send a request whose callback either calls showErrorAndLogin or posts a delayed
 * task that ends the login; completeLogin then adds userid, username and token to the bundle for
 * the listener. pay builds a query string from the order and the stored session and loads it in a
 * PayWebDialog.
 */
package com.ralrotia.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralrotia.bean.SQConfig;
import com.ralrotia.floatView.FloatViewManager;
import com.ralrotia.floatView.FloatWindowService;
import com.ralrotia.utils.LogUtil;
import com.ralrotia.utils.PasswordCipher;
import com.ralrotia.utils.ToastUtil;
import com.ralrotia.utils.Util;
import com.ralrotia.views.AccountDialog;
import com.ralrotia.views.PayWebDialog;

import java.util.HashMap;

public class SdkManager
  implements IError
{
  /**
   * Overwritten by every constructor call. showAutoLoginPopup casts it to Activity, so it must be
   * one whenever a popup is shown.
   */
  public static Context appContext = null;
  /**
   * Set true by showAccountDialog and cleared by DismissResetListener.
   */
  public static boolean isAccountDialogShowing = false;
  public static boolean isExitEnabled = true;
  public static boolean isInitialized = false;
  public static boolean isLoggingIn = false;
  public static boolean isPayDialogShowing = false;
  public static boolean isShowFloatDefault = true;
  public static SQResultListener loginListener = null;
  public static SQResultListener logoutListener = null;
  /**
   * True only when the stored pay code is exactly "1"; pay updates it once its guards pass.
   */
  public static boolean payCodeEnabled = false;
  public static SQResultListener payListener = null;
  private AccountDialog accountDialog;
  private SQConfig config = null;
  private TextView statusView;
  /**
   * Built on the first showAutoLoginPopup and reused afterwards; the login callbacks and delayed
   * tasks read it together with the three fields below.
   */
  PopupWindow popup;
  /**
   * Taken right after showAtLocation; the callbacks subtract it from the current time.
   */
  long popupShowTime;
  long popupMinDuration = 3000L;
  /**
   * Reset to false each time the popup is shown, and set true by ChangeAccountClickListener.
   */
  boolean popupCancelled = false;
  private TextView accountView;

  public SdkManager(Context context, String appKey, SQResultListener listener)
  {
    appContext = context;
    Util.setAppKey(context, appKey);
    // config starts null on every new instance, so each constructor builds an SQConfig with the
    // given listener.
    if (this.config == null)
    {
      this.config = new SQConfig(context, listener);
    }
  }
  
  /**
   * Shared failure path of both login callbacks: the popup is closed if showing, the message is
   * toasted and the account dialog opens with the same listener for a manual login.
   */
  void showErrorAndLogin(String message, SQResultListener listener) {
    if (this.popup != null && this.popup.isShowing()) {
      this.popup.dismiss();
    }
    ToastUtil.show(appContext, message);
    showAccountDialog(listener);
  }
  
  private void loginWithAccount(String username, String password, SQResultListener listener) {
		// showAutoLoginPopup has already ruled out empty values, so from there this check passes
		// and the request is sent.
		if("".equals(username) || "".equals(password)){
			ToastUtil.show(appContext, "请输入正确的帐号和密码。");
			return;
		}
		RequestManager manager  = new RequestManager(appContext);
		manager.loginRequest(username, password,
				new AutoLoginCallback(this, password, listener), false);
	}
	
  private void loginWithOauth(SQResultListener listener) {
		RequestManager manager = new RequestManager(appContext);
		HashMap<String, String> thirdinfo = new HashMap<String, String>();
		// The stored oauth tokens are sent under the stored login type, with appid and code left
		// empty.
		thirdinfo.put("openid", Util.getOauthOpenID(appContext));
		thirdinfo.put("access_token", Util.getOauthAccessToken(appContext));
		thirdinfo.put("appid", "");
		thirdinfo.put("code", "");
		thirdinfo.put("refresh_token", Util.getOauthRefreshToken(appContext));
		manager.otherLoginRequest(Util.getLoginType(appContext), thirdinfo, new OtherLoginCallback(this, listener), false);
	}

public void hideFloatWindow()
  {
    try
    {
      // Exceptions are only printed, so a caller such as logout never sees them.
      new FloatViewManager(appContext).removeFloatView(appContext);
      stopFloatWindow(appContext);
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void showFloatIfEnabled(Context context) {
    if (BelvaZo.isAutoShowFloatAfterLogin)
    {
      startFloatWindow(context);
    }
  }

  public void payWithListener(Context context, String doid, String dpt, String dcn, String dsid, String dext, String drid, String drname, int drlevel, float dmoney, int dradio, String moid, SQResultListener listener)
  {
    // The listener is also kept in the static payListener, and ig is fixed to 1.
    payListener = listener;
    pay(context, doid, dpt, dcn, dsid, dext, drid, drname, drlevel, dmoney, dradio, moid, 1, listener);
  }

  public void pay(Context context, String doid, String dpt, String dcn, String dsid, String dext, String drid, String drname, int drlevel, float dmoney, int dradio, String moid, int ig, SQResultListener listener)
  {
    // Both guards below report only when a listener is given. An empty dsid fails with 204, and an
    // empty token (never logged in, or after logout) fails with 201.
    if ((listener != null) && ("".equals(dsid)))
    {
      listener.onFailture(204, "区服ID不能为空");
      return;
    }
    Util.setChangeId(context, "");
    String payUrl = Util.getNewPayUrl(context);
    String token = Util.getToken(context);
    if (("".equals(token)) && (listener != null))
    {
      listener.onFailture(201, "尚未登录，请登录");
      return;
    }
    String code = Util.getCodeOfPay(context);
    payCodeEnabled = "1".equals(code);
    // Common pay parameters come first. Every value below is a string, so numbers are converted
    // with +"": drlevel 30 becomes "30" and dmoney 6.0f becomes "6.0".
    Bundle bundle = RequestManager.addCommonParamsOfPay(context, new Bundle(), Util.getUserid(context), moid);
    bundle.putString("doid", doid);

        bundle.putString("token", token);
        bundle.putString("dpt", dpt);
        bundle.putString( "dcn", dcn);
        bundle.putString( "dsid", dsid+"");
        bundle.putString( "dext", dext);
        bundle.putString( "drname", drname);
        bundle.putString( "drid", drid);
        bundle.putString( "drlevel", drlevel+"");
        bundle.putString( "dmoney", dmoney+"");
        bundle.putString(  "dradio", dradio+"");
        bundle.putString( "uid", Util.getUserid(context));
        bundle.putString( "uname",  Util.getUsername(context));
        bundle.putString(  "moid", moid);
        bundle.putString(  "ig", ig+"");
        bundle.putString(  "os", 1+"");
        bundle.putString(  "code", code+"");
        bundle.putString( "sversion", "3.3.0");
        bundle.putString(  "version", Util.getVersionName(context));
        // 1 when the package is installed, 0 otherwise.
        bundle.putString( "haswx", (Util.checkAppInstalled(context, "com.tencent.mm") ? 1 : 0)+"");
        bundle.putString(  "pway", Util.getPayWay(context));
    // encodeUrl turns the bundle into the query that follows the stored pay URL.
    String paymentUrl = payUrl + "?" + Util.encodeUrl(bundle);
    // the payment URL carries the login token, so only the pay code is logged
    LogUtil.log("code:" + code);
    // The permission check comes after the URL is built; without INTERNET the call stops with a
    // toast and no dialog.
    if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
    {
      ToastUtil.show(context, "请添加网络访问权限");
      return;
    }
    PayWebDialog payDialog = new PayWebDialog(context,Util.getIdByName("ContentOverlay", "style", context.getPackageName(), context), paymentUrl, listener);
    payDialog.setOnDismissListener(new PayDismissListener(this));
    // A freshly built dialog is not yet showing, so this runs on each call. The page loads only
    // after show() and the flag are set.
    if (!payDialog.isShowing())
    {
      payDialog.show();
      isPayDialogShowing = true;
      payDialog.loadPayPage();
    }
  }

  public void setLoginListener(SQResultListener listener)
  {
 loginListener=listener;
  }

  public void completeLogin(SQResultListener listener, Bundle bundle)
  {
    // Read from storage rather than from the bundle, so this works after either login type has
    // stored its session.
    String userid = Util.getUserid(appContext);
    String username = Util.getUsername(appContext);
    String token = Util.getToken(appContext);
    // An empty token, as logout leaves it, yields failure 201.
    if(token.equals(""))
    {
        if(listener != null)
        {
            listener.onFailture(201, "No User Logined");
        }
    } else
    if(listener != null && bundle != null)
    {
        // Success needs both a listener and a bundle; if either is null, nothing is reported.
        bundle.putString("userid", userid);
        bundle.putString("username", username);
        bundle.putString("token", token);
        BelvaZo.isSQLoginSuccess = true;
        listener.onSuccess(bundle);
        showFloatIfEnabled(appContext);
    }
  }

  public void startFloatWindow(Context context)
  {
    if (!Util.getIsSpecialSDK(context))
    {
      // The instance is published in FloatViewManager before the service starts; for the special
      // SDK nothing starts.
      FloatViewManager.sdkManager = this;
      Intent intent = new Intent(context, FloatWindowService.class);
      context.startService(intent);
      return;
    }
  }

  public void setLogoutListener(SQResultListener listener)
  {
	  logoutListener = listener;
  }

  public void stopFloatWindow(Context context)
  {
    Intent intent = new Intent(context, FloatWindowService.class);
    context.stopService(intent);
  }

  /**
   * Ends the login: the stored token is cleared and the float window removed.
   */
  public void logout()
  {
    // Clearing the token makes completeLogin and pay answer 201 until a new login stores one.
    Util.setToken(appContext, "");
    hideFloatWindow();
  }

  public void changeAccount(SQResultListener listener)
  {
    // When skipping is configured, the listener gets success with an empty bundle and no dialog is
    // shown.
    if (Util.isSkipSQChangeAccountLogin(appContext))
      listener.onSuccess(new Bundle());
    else
    {
      // Login type sq also sends a later showAutoLoginPopup without saved credentials to the
      // account dialog.
      Util.setLoginType(appContext, "sq");
      showAccountDialog(listener);
    }
  }

  public void showAccountDialog(SQResultListener listener)
  {
	  // A new dialog is built on every call; the dismiss listener set afterwards clears the
	  // showing and logging-in flags.
	  this.accountDialog = new AccountDialog(appContext, listener, this);
	  if (!this.accountDialog.isShowing())
	  {
	    this.accountDialog.show();
	    isAccountDialogShowing = true;
	  }
	  this.accountDialog.setOnDismissListener(new DismissResetListener(this));
  }

  private static View getRootView(Activity context)
  {
    // The cast requires appContext to be an Activity.
    return ((ViewGroup)context.findViewById(android.R.id.content)).getChildAt(0);
  }
 
  public void showAutoLoginPopup(SQResultListener listener)
  {
    // With a null listener nothing happens at all; with a listener but no app key, the listener
    // gets 204.
    if ((listener != null) && (Util.getAppKey(appContext) != null)) {
	    if (appContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
	    {
	      ToastUtil.show(appContext, "请添加网络访问权限");
	    }
	    else
	    {
	      // The popup is built once; the change button is bound to the listener of the call that
	      // shows it.
	      if (this.popup == null)
	      {
	    	  LayoutInflater inflater = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View popupContent = inflater.inflate(Util.getIdByName("sy37_account_change", "layout", appContext), null);
	        this.popup = new PopupWindow(popupContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
	        this.accountView = ((TextView)popupContent.findViewById(Util.getIdByName("text_account", "id", appContext)));
	        this.statusView = ((TextView)popupContent.findViewById(Util.getIdByName("textView2", "id", appContext)));
	        this.popup.setContentView(popupContent);
	        this.popup.setOutsideTouchable(false);
	      }
	      if (!this.popup.isShowing())
	      {
	        Button changeButton = (Button)this.popup.getContentView().findViewById(Util.getIdByName("btn_changeAccount", "id", appContext));
	        changeButton.setOnClickListener(new ChangeAccountClickListener(this, listener));
	      }
	      String username = Util.getUsername(appContext);
	      // Takes the manual or oauth path when there is no saved username or password,
	      // isLoggingIn is set or the SDK is special. For example, saved name "abc" with a
	      // non-empty decrypted password and neither flag set goes to the password branch below.
	      if (("".equals(username)) || ("".equals(PasswordCipher.decrypt(Util.getPassword(appContext)))) || (isLoggingIn) || (Util.getIsSpecialSDK(appContext)))
	      {
	        if ("sq".equals(Util.getLoginType(appContext)))
	        {
	          showAccountDialog(listener);
	        }
	        else if ((this.popup != null) && (!this.popup.isShowing()))
	        {
	          // Other login types are treated as oauth; while the popup is already showing, the
	          // call does nothing.
	          this.accountView.setText(Util.getOauthNickName(appContext));
	          // Types other than qq, weixin and weibo keep the layout's status text.
	          if ("qq".equals(Util.getLoginType(appContext)))
	            this.statusView.setText("QQ帐号登录中...");
	          else if ("weixin".equals(Util.getLoginType(appContext)))
	            this.statusView.setText("微信帐号登录中...");
	          else if ("weibo".equals(Util.getLoginType(appContext)))
	            this.statusView.setText("微博帐号登录中...");
	          // The request is sent before the popup is shown, and popupCancelled is reset for
	          // this attempt.
	          loginWithOauth(listener);
	          this.popupCancelled = false;
	          // The show time is recorded so the callback can keep the popup up for popupMinDuration.
	          this.popup.showAtLocation(getRootView((Activity)appContext), Gravity.CENTER, 0, 0);
	          this.popupShowTime = System.currentTimeMillis();
	        }
	      }
	      else if ((this.popup != null) && (!this.popup.isShowing()))
	      {
	        // The popup shows the saved name while the decrypted stored password is sent.
	        this.accountView.setText(username);
	        this.statusView.setText("正在登录中...");
	        loginWithAccount(username, PasswordCipher.decrypt(Util.getPassword(appContext)), listener);
	        this.popupCancelled = false;
	        this.popup.showAtLocation(getRootView((Activity)appContext), Gravity.CENTER, 0, 0);
	        this.popupShowTime = System.currentTimeMillis();
	      }
	    }
    } else if (listener != null) {
        listener.onFailture(204, "必要参数不能为空");
    }
    
  }
  
}
