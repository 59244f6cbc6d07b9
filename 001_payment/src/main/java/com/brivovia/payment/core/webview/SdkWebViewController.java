/*
 * Drives a payment screen that runs inside an activity supplied from outside, through one
 * controller shared by the whole process. bindActivity registers controlListener on an activity
 * that implements IActivityControl, and that listener then receives the activity's start, stop,
 * key, result, layout and permission events. show() reads the request bundle. It either opens
 * country selection or begins a pay flow, which on Android M first obtains READ_PHONE_STATE.
 * initSdk authorizes on a worker thread and posts the outcome to handler, which validates the
 * product before showPayPage builds the dimmed title and content layout for PageController. State
 * is shared through GlobalConfig (configMap, iabHelper, readPhoneStateGrant), and the activity's
 * lifetime follows acquire/release counting and finishActivity.
 */
package com.brivovia.payment.core.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.payment.commons.UCCallbackListenersSets;
import com.brivovia.payment.face.IActivityControl;
import com.brivovia.payment.face.listener.CallbackListener;
import com.brivovia.payment.lib.billing.InAppBillingHelper;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.global.UniversalCallback;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.permission.PermissionCallback;
import com.brivovia.payment.lib.permission.PermissionManager;
import com.brivovia.payment.lib.res.ResourceStrings;
import com.brivovia.payment.lib.ui.style.ColorPalette;
import com.brivovia.payment.lib.ui.style.DeviceCompat;
import com.brivovia.payment.lib.ui.style.DrawableFactory;
import com.brivovia.payment.lib.ui.style.LayoutMetrics;
import com.brivovia.payment.lib.util.DialogUtils;
import com.brivovia.payment.lib.widget.PageScrollView;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.payment.sdk.notify.ShareVars;
import com.brivovia.payment.sdk.order.AuthClient;
import com.brivovia.payment.sdk.order.ProductListProvider;
import com.brivovia.payment.ui.PageController;
import com.brivovia.payment.ui.page.PageSectionComponent;
import com.brivovia.payment.ui.page.PageUtil;

import java.util.List;

public class SdkWebViewController {

	private static final String TAG = "SdkWebViewCtrl";

	/**
	 * Created lazily by getInstance, so every caller in the process works with this one
	 * controller.
	 */
	private static SdkWebViewController instance = null;

	/**
	 * Replaced with a new PageController on each show(); it stays null before the first show,
	 * which is why the event handlers check it.
	 */
	private PageController pageController = null;
	/**
	 * Rebuilt by updateLayoutSize to give pageContainer an explicit computed height.
	 */
	private LinearLayout.LayoutParams pageLayoutParams;
	private RelativeLayout pageContainer;

	private Activity activity = null;
	/**
	 * Net count of acquire minus release calls, changed only under synchronized(this); when
	 * release brings it to zero or below, the activity is finished.
	 */
	private Integer refCount = 0;

	private LinearLayout rootLayout;
	/**
	 * Holds the smaller of the display width and height, and every scaled size is derived from it.
	 * For example, 1080x1920 gives 1080, and so does the same device rotated to 1920x1080.
	 */
	private int screenWidth;
	private int screenHeight;
	private LinearLayout contentLayout;

	/**
	 * Message codes for handler: initSdk's worker thread posts the first two, and the third makes
	 * handler request the phone permission again.
	 */
	private static final int MSG_START_PAY = 1;
	private static final int MSG_AUTH_ERROR = 2;
	private static final int MSG_CHECK_PERMISSION = 3;

	/**
	 * Set when the title bar and footer are built and subtracted in updateLayoutSize; both are
	 * zero until showPayPage has run.
	 */
	private int titleHeight;
	private int footerHeight;

	/**
	 * Kept as fields so updateLayoutSize can change the margins after a rotation without
	 * rebuilding the views.
	 */
	LinearLayout.LayoutParams titleLayoutParams;
	LinearLayout.LayoutParams contentLayoutParams;

	/**
	 * Attached to the close area, which exists only after showPayPage; by then show() has already
	 * created pageController.
	 */
	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			pageController.onCloseBtnClick();
		}
	};

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Close the dialog anyway.
			if (progressDialog != null) {
				// Both auth outcomes must end the loading state, so the dialog started in initSdk
				// is dismissed before the message is dispatched.
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (msg.what == MSG_START_PAY) {
				Bundle b = msg.getData();
				// validateProduct returns -1 only after it has already reported an error to the
				// pay listener. Otherwise it returns 0, possibly after adding productInfo to the
				// bundle, and only then is the pay page shown.
				int errcode = validateProduct(b);
				if (errcode != -1)
					showPayPage();
			} else if (msg.what == MSG_AUTH_ERROR) {
				Log.e(TAG, "Authorize occur error.");
				// Auth failure is reported to the pay listener with error code 0, and no pay page
				// is built.
				UCCallbackListenersSets.getPayListener().onErrorResponse(
						new SDKError("Authorize proccess occur error.", 0));
			} else if (msg.what == MSG_CHECK_PERMISSION) {
				requestPhonePermission();
			}
		}
	};

	/**
	 * The bundle from the last show(), kept so that onPhoneStateGranted can still run initSdk once
	 * a permission grant arrives later.
	 */
	private Bundle savedBundle = null;
	/**
	 * Reset to 0 by show() and incremented by each requestPhonePermission, so it equals the number
	 * of requests made for the current show.
	 */
	private int permissionDenyCount = 0;

	/**
	 * Outside listener that is told about each action after local handling, except actions 11 and
	 * 13, which return before reaching it.
	 */
	CallbackListener<Boolean, Bundle> callbackListener;
	private ProgressDialog progressDialog = null;

	/**
	 * One-shot hook that canFinishActivity fires once and then clears.
	 */
	UniversalCallback<Object> closeCallback;

	private SdkWebViewController() {
	}

	private CallbackListener<Boolean, Bundle> controlListener = new CallbackListener<Boolean, Bundle>() {

		@SuppressLint("NewApi")
		public Boolean handleEvent(int action, Bundle param) {

			// Action codes: 1 starts pages, 2 stops them and disposes billing, 11 is a key press,
			// 12 relayouts, 13 is an activity result, 14 is back, and 15 is a permission result.
			switch (action) {
			case 1:
				if (pageController != null) {
					pageController.pageStart();
				}
				break;
			case 2:
				if (pageController != null) {
					pageController.stopController();
				}
				// The helper is nulled after dispose so the next showPayPage creates a fresh one.
				// A dispose failure is only logged, so the stop still reaches callbackListener.
				try {
					if (GlobalConfig.iabHelper != null) {
						GlobalConfig.iabHelper.dispose();
						GlobalConfig.iabHelper = null;
					}
				} catch (Exception e) {
					Logs.e(TAG, "Close Google In-App Billing Service occur error.");
				}
				break;
			case 11:
				// Only the BACK key is acted on. The method returns false at once, so
				// callbackListener never hears of key events.
				if (param != null) {
					int keyCode = param.getInt("keyCode");
					KeyEvent keyEvent = param.getParcelable("keyEvent");
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& pageController != null) {
						pageController.onBackPressed();
					}
				}
				return false;
			case 12:
				updateLayoutSize();
				break;
			case 13:
				// Unlike case 11, param is read here without a null check, so callers must supply
				// the request code, result code and data.
				int requestCode = param.getInt("requestCode");
				int resultCode = param.getInt("resultCode");
				Intent data = param.getParcelable("data");
				if (pageController != null) {
					pageController.onPageResult(requestCode, resultCode, data);
				}
				// Returns true only when a billing helper exists and reports that it did not
				// handle the result. Every other path logs and returns false, and neither path
				// reaches callbackListener.
				if (GlobalConfig.iabHelper != null
						&& !GlobalConfig.iabHelper.handleActivityResult(
								requestCode, resultCode, data)) {
					return true;
				}
				Logs.d(TAG, "onActivityResult handled by InAppBillingHelper.");
				return false;

			case 14:
				if (pageController != null) {
					pageController.onBackPressed();
				}
				break;
			case 15:
				Logs.d(TAG, param.getString("result"));
				// param must hold a "result" string in the perm=code form that
				// handlePermissionResult parses; its return value is ignored here.
				handlePermissionResult(param);
				break;
			default:
				break;

			}

			if (callbackListener != null) {
				callbackListener.callback(action, param);
			}

			return false;
		}

		@Override
		public Object callback(int action, Object param) {
			Bundle data = (Bundle) param;
			return handleEvent(action, data);
		}
	};

	/**
	 * Synchronized so that two threads making the first call at the same time still create only
	 * one instance.
	 */
	public synchronized static SdkWebViewController getInstance() {
		if (instance == null) {
			instance = new SdkWebViewController();
		}
		return instance;
	}

	/**
	 * With no product_id, the full list is shown. With an id, the product list must be non-empty
	 * and the id must match case-insensitively; for example "gem_100" selects a product "GEM_100".
	 * An empty id falls back to the list, and an unknown id reports 4099 and returns -1.
	 */
	private int validateProduct(Bundle b) {
		if (!b.containsKey("product_id")) {
			// No product id given, show the product list.
			GlobalConfig.configMap.put("show_product_list", true);
		} else {
			List<Product> pl = ProductListProvider.getProductList();
			// A null or empty list reports 4099 "no product available" whatever the requested id
			// is.
			if (pl != null && pl.size() > 0) {
				String pid = b.getString("product_id");
				Product p = null;
				if (!TextUtils.isEmpty(pid)) {
					for (int i = 0; i < pl.size(); i++) {
						if (pid.equalsIgnoreCase(pl.get(i).getId())) {
							p = pl.get(i);
							break;
						}
					}

					// If product id is invalid, show error message to the
					// callback immediately.
					if (p == null) {
						Logs.e(TAG, "Start Pay Fail For Invalid Product");
						UCCallbackListenersSets.getPayListener().onErrorResponse(
								new SDKError("productId invalid", 4099));
						return -1;
					} else {
						// Valid product id, not display product list.
						GlobalConfig.configMap.put("show_product_list", false);
						// A matched product goes into the same bundle the handler passes on, under
						// "productInfo".
						b.putSerializable("productInfo", p);
					}
				} else {
					GlobalConfig.configMap.put("show_product_list", true);
				}

			} else {
				Logs.e(TAG, "Start pay failure for no product list available");

				UCCallbackListenersSets.getPayListener().onErrorResponse(
						new SDKError("no product available", 4099));
				return -1;
			}
		}

		return 0;
	}

	private void initSdk(final Bundle bundle) {
		// An existing auth response skips both the dialog and the worker thread and calls
		// showPayPage directly; this path does not pass through validateProduct.
		if (ShareVars.authResponse != null) {
			showPayPage();
		} else {
			progressDialog = DialogUtils.showProgressDialog(activity,
					"", ResourceStrings.getString("initSDK"),
					null);
			// Made non-cancelable so the user cannot close it while authorization runs; only
			// handler dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);

			// Authorize in the background, then report the result to the handler.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The bundle travels with the message so the handler can validate the product,
					// and "what" selects between the pay and error branches.
					Message m = new Message();
					m.setData(bundle);

					try {
						// Blocking call that throws SDKError on failure, which is why it runs off
						// the handler's thread.
						AuthClient.authWithRetry();
						m.what = MSG_START_PAY;
					} catch (SDKError e) {
						e.printStackTrace();
						m.what = MSG_AUTH_ERROR;
					}

					handler.sendMessage(m);
				}
			}).start();
		}

	}

	/**
	 * Parses a result such as
	 * "android.permission.READ_PHONE_STATE=-1`android.permission.SEND_SMS=0": it splits on
	 * backticks, then on "=". The first READ_PHONE_STATE or SEND_SMS entry decides the outcome,
	 * and entries after it are ignored. A missing or unrecognized result finishes the activity.
	 */
	private boolean handlePermissionResult(Bundle b) {
		// Deal with permission result list.
		if (b.containsKey("result")) {
			String permissionResult = b.getString("result");
			if (!TextUtils.isEmpty(permissionResult)) {
				// In the regex, the escaped backtick matches a literal backtick, which separates
				// the entries.
				String[] permissionArgs = permissionResult.split("\\`");
				if (permissionArgs != null && permissionArgs.length > 0) {
					for (String s : permissionArgs) {
						String[] keyRet = s.split("=");
						// Entries that do not split into exactly a key and a value are skipped.
						if (keyRet != null && keyRet.length == 2) {
							if (keyRet[0]
									.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
								// Check if read phone state is granted.
								if (keyRet[1].equalsIgnoreCase("0")) {
									onPhoneStateGranted();
								} else if (keyRet[1].equalsIgnoreCase("-1")) {
									// Any code other than "0" or "-1" falls through to return
									// false without finishing the activity.
									GlobalConfig.readPhoneStateGrant = "-1";
									Logs.event(TAG,
											"payDenyReadPhoneState=" + permissionDenyCount);
									// After repeated denials, finish activity.
									if (permissionDenyCount > 2) {
										if (activity != null
												&& !activity.isFinishing()) {
											activity.finish();
										}
										return false;
									}

									// The root layout becomes the content view before the prompt
									// appears, and handler is passed along so the prompt has a
									// route back to MSG_CHECK_PERMISSION.
									activity.setContentView(rootLayout);
									pageController.showReadPhoneStatePromptDialog(
											screenWidth, handler);

								}
								return false;
							} else if (keyRet[0]
									.equalsIgnoreCase(Manifest.permission.SEND_SMS)) {
								String[] smsPermission = { keyRet[0] };
								// The code is parsed as an int, so a value that is not a number
								// throws NumberFormatException.
								int[] grantedResult = { Integer
										.parseInt(keyRet[1]) };
								PermissionManager.getInstance().onResult(
										smsPermission, grantedResult);
								return true;
							}
						}
					}
				}
			}
		}

		if (activity != null && !activity.isFinishing()) {
			activity.finish();
		}

		return false;
	}

	// 标题栏Layout
	private View createTitleBar() {
		// 标题容器
		titleHeight = LayoutMetrics.titleHeight(screenWidth);
		// Full-width bar; its height is kept in titleHeight so updateLayoutSize can subtract it
		// from the screen height.
		titleLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, titleHeight);

		int smallInterval = PageUtil.countIntByScreen(10, screenWidth);
		int layoutInterval = PageUtil.countIntByScreen(40, screenWidth);
		// Landscape uses a top margin of 10 scaled units and portrait uses 40. updateLayoutSize
		// applies the same split again after a rotation.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			titleLayoutParams.setMargins(smallInterval, smallInterval,
					smallInterval, 0);
		} else {
			titleLayoutParams.setMargins(smallInterval, layoutInterval,
					smallInterval,  0);
		}

		RelativeLayout titleLayout = new RelativeLayout(activity);
		titleLayout.setLayoutParams(titleLayoutParams);

		// The nine-patch asset is used when it can be loaded, and a generated background is used
		// otherwise.
		Drawable titleLayoutDrawable = PageSectionComponent.getDrawable(
				activity, "uc.9game.titlebar.9.png");
		if (titleLayoutDrawable != null) {
			titleLayout.setBackgroundDrawable(titleLayoutDrawable);
		} else {
			titleLayout.setBackgroundDrawable(DrawableFactory.titleBarBackground());
		}

		// 标题内容Layout
		RelativeLayout.LayoutParams titleContentParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		titleContentParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView titleText = new TextView(activity);
		// Fixed view ids: root 100001, page container 100002, title 100003, logo 100004, scroll
		// view 100006.
		titleText.setId(100003);
		titleText.setLayoutParams(titleContentParams);
		titleText.setTextColor(ColorPalette.titleText);
		titleText.setText(ResourceStrings.getString("sdkFrameTitle"));
		titleText.setTextSize(18.5f);
		titleLayout.addView(titleText);

		// Logo/back Layout
		RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(
				PageUtil.countIntByScreen(84, screenWidth),
				PageUtil.countIntByScreen(42, screenWidth));

		// The logo area sits at the start edge, which is the left side for left-to-right layouts
		// and the right side for right-to-left ones.
		if (!DeviceCompat.isRtl()) {
			logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			logoLayoutParams.setMargins(PageUtil.countIntByScreen(27, screenWidth), 0, 0, 0);

		} else {
			logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			logoLayoutParams.setMargins(0, 0, PageUtil.countIntByScreen(27, screenWidth), 0);

		}
		// Vertical centering applies in both layout directions.
		logoLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

		LinearLayout logoLayout = new LinearLayout(activity);
		logoLayout.setId(100004);
		if (!DeviceCompat.isRtl()) {
			logoLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		} else {
			logoLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		}
		logoLayout.setLayoutParams(logoLayoutParams);
		titleLayout.addView(logoLayout);

		// The close area is 80 units wide and as tall as the bar, placed opposite the logo: on the
		// right for left-to-right layouts and on the left for right-to-left ones.
		RelativeLayout.LayoutParams closeAreaParams = new RelativeLayout.LayoutParams(
				PageUtil.countIntByScreen(80, screenWidth),
				LinearLayout.LayoutParams.MATCH_PARENT);

		if (!DeviceCompat.isRtl()) {
			closeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		} else {
			closeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		}
		closeAreaParams.addRule(RelativeLayout.CENTER_VERTICAL);
		closeAreaParams.setMargins(0, 0, 0, 0);

		LinearLayout closeArea = new LinearLayout(activity);
		closeArea.setGravity(Gravity.CENTER);
		closeArea.setLayoutParams(closeAreaParams);

		LinearLayout.LayoutParams closeLayoutParams = new LinearLayout.LayoutParams(
				PageUtil.countIntByScreen(25, screenWidth),
				PageUtil.countIntByScreen(25, screenWidth));

		ImageView closeButton = new ImageView(activity);
		closeButton.setScaleType(ScaleType.CENTER_CROP);
		closeButton.setLayoutParams(closeLayoutParams);
		closeButton.setBackgroundDrawable(PageSectionComponent.getDrawable(
				activity, "uc.9game.close.png"));

		// The listener is set on the whole area rather than the 25-unit icon, so the tap target is
		// larger than the image.
		closeArea.setOnClickListener(closeClickListener);
		closeArea.addView(closeButton);

		titleLayout.addView(closeArea);

		return titleLayout;
	}

	// Content area: page container plus footer text.
	private View createContentArea() {
		int smallInterval = PageUtil.countIntByScreen(10, screenWidth);
		int smallPadding = PageUtil.countIntByScreen(15, screenWidth);
		int layoutInterval = PageUtil.countIntByScreen(40, screenWidth);
		contentLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The bottom margin is 15 units in landscape and 40 in portrait, matching what
		// updateLayoutSize sets later.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			contentLayoutParams.setMargins(smallInterval, 0, smallInterval,
					smallPadding);
		} else {
			contentLayoutParams.setMargins(smallInterval, 0, smallInterval,
					layoutInterval);
		}
		// Weight 1 in the vertical root lets the scroll view take whatever height remains below
		// the title bar.
		contentLayoutParams.weight = 1.0f;

		PageScrollView scrollView = new PageScrollView(activity);
		scrollView.setId(100006);
		scrollView.setLayoutParams(contentLayoutParams);
		scrollView.setBackgroundDrawable(DrawableFactory.createRoundRect(ColorPalette.contentBackground, 12));
		// 关闭滚动条
		scrollView.setVerticalScrollBarEnabled(false);
		
		// Holds the page container followed by the footer, so the footer scrolls together with the
		// page.
		contentLayout = new LinearLayout(activity);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		// 具体内容显示区域
		LinearLayout.LayoutParams middleLayoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		middleLayoutParam.weight = 1;
		// Starts with MATCH_PARENT and weight 1; updateLayoutSize replaces these with an explicit
		// height.
		pageContainer = new RelativeLayout(activity);
		pageContainer.setId(100002);
		contentLayout.addView(pageContainer, middleLayoutParam);
		
		// Stored so updateLayoutSize can subtract the footer from the available height.
		footerHeight = LayoutMetrics.footerHeight(screenWidth);
		LinearLayout.LayoutParams footerParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, footerHeight);
		footerParam.setMargins(0, 0, 0, 0);

		TextView footerText = new TextView(activity);
		footerText.setGravity(Gravity.CENTER);
		footerText.setBackgroundDrawable(DrawableFactory.createRoundRect(
				ColorPalette.footerBackground, 12));
		footerText.setText(ResourceStrings.getString("sdkFrameFooter"));
		footerText.setTextColor(ColorPalette.footerText);
		footerText.setTextSize(17.0f);
		footerText.setLayoutParams(footerParam);
		contentLayout.addView(footerText);

		scrollView.addView(contentLayout);
		return scrollView;
	}

	private void requestPhonePermission() {
		// Incremented before asking, so handlePermissionResult sees a count that includes the
		// request in progress.
		permissionDenyCount++;
		// Start permission manager to check necessary permissions.
		PermissionManager.getInstance().requestPermissions(
				activity,
				new String[] { Manifest.permission.READ_PHONE_STATE },
				new PermissionCallback() {

					@Override
					public void onSuccess(Bundle result) {
						Logs.d(TAG,"checkPermissionOver->");
					}

					@Override
					public void onGranted(String grantedPermission) {
						Logs.d(TAG,"onGranted->" + grantedPermission);
						if (grantedPermission
								.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
							// Sets the same flag that onPhoneStateGranted sets, then continues
							// into SDK setup.
							GlobalConfig.readPhoneStateGrant = "0";
							onPhoneStateGranted();
						}

					}

					@Override
					public void onDenied(String deniedPermission) {
						Logs.d(TAG,"onDenied->" + deniedPermission);
						if (deniedPermission
								.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
							// Only records the denial here; the retry or finish decision happens
							// in handlePermissionResult through action 15.
							GlobalConfig.readPhoneStateGrant = "-1";
						}
					}

					@Override
					public void onForbidden(String forbiddenPermission) {
						Logs.d(TAG,"onForbidden->" + forbiddenPermission);
						Logs.event(TAG, "payForbiddenReadPhoneState");
						// The root layout must be the content view before the prompt dialog is
						// shown over it.
						activity.setContentView(rootLayout);
						String promptMsg = ResourceStrings
								.getString("permissionPhone");
						pageController.showPermissionPromptDialog(promptMsg, screenWidth);
					}
				});
	}

	private void showPayPage() {
		// Finish the current activity unless the flag says to keep it.
		if (!GlobalConfig.keepActivity) {
			activity.finish();
		}

		// 创建Google充值服务
		try {
			// The helper is created once and reused across pay pages. A failure to start it is
			// only logged, so the page still appears.
			if (GlobalConfig.iabHelper == null) {
				GlobalConfig.iabHelper = new InAppBillingHelper(activity);
			}
			GlobalConfig.iabHelper.start();
		} catch (Exception e) {
			Logs.w(TAG, "Can't not Initliaze Google In-App billing.");
		}

		// Create title bar.
		rootLayout.addView(createTitleBar());
		// Content and footer.
		rootLayout.addView(createContentArea());

		Logs.event(TAG, "Start Pay");
		// Set content view.
		activity.setContentView(rootLayout);

		// Init page controller.
		pageController.initView();
		// Page content is created only after rootLayout, with its page container, is the
		// activity's content view.
		pageController.initPageContent();

	}
	
	private void onPhoneStateGranted() {
		GlobalConfig.readPhoneStateGrant = "0";
		Logs.event(TAG, "payAllowReadPhoneState");
		// Global configuration is rebuilt from the application context before initSdk runs with
		// the bundle saved by show().
		GlobalConfig.configure(activity.getApplicationContext());
		initSdk(savedBundle);
	}
	
	private void updateLayoutSize() {
		// Nothing is done until show() has bound a controller and configMap exists.
		if (activity == null || pageController == null
				|| GlobalConfig.configMap == null) {
			return;
		}
		screenWidth = activity.getWindowManager().getDefaultDisplay()
				.getWidth();
		screenHeight = activity.getWindowManager().getDefaultDisplay()
				.getHeight();
		// 取屏幕的宽度和高度的小值作为参照
		screenWidth = screenWidth > screenHeight ? screenHeight : screenWidth;

		int smallInterval = PageUtil.countIntByScreen(10, screenWidth);
		int smallPadding = PageUtil.countIntByScreen(15, screenWidth);
		int layoutInterval = PageUtil.countIntByScreen(40, screenWidth);
		int pageHeight = 0;
		int pageAreaHeight = 0;

		// The unboxing needs "show_country_choice" to be present in configMap; when it is true,
		// the page area is left unchanged.
		boolean showCountryPage = (Boolean) GlobalConfig.configMap.get("show_country_choice");
		try {
			// Example: if the portrait space left after the bars and two 40-unit margins is 1500
			// px and the page measures 1200 px plus padding, the container gets 1500. A 1800 px
			// page gets 1800 instead, and the scroll view scrolls.
			if (!showCountryPage) {
				// 取中间View的高度
				if (pageController.getCurrentPage() != null) {
					pageController.getCurrentPage().onConfigurationChanged(
							activity.getApplicationContext());
					View currentPage = pageController.getCurrentPage()
							.getPage();

					if (currentPage != null) {
						// UNSPECIFIED measuring gives the page's natural height with no limit from
						// its parent.
						currentPage.measure(View.MeasureSpec.UNSPECIFIED,
								View.MeasureSpec.UNSPECIFIED);
						pageHeight = currentPage.getMeasuredHeight();
					} else {
						pageHeight = 0;
					}
					// Page 10003 gets 100 extra scaled units below it, and every other page gets
					// 25.
					if (pageController.getCurrentPage().getPageId() == 10003) {
						pageHeight += PageUtil.countIntByScreen(100, screenWidth);
					} else {
						pageHeight += PageUtil.countIntByScreen(25, screenWidth);
					}
				} else {
					pageHeight = 0;
				}

				if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// Landscape orientation.
					int landscapeHeight = screenHeight - titleHeight
							- footerHeight - PageUtil.countIntByScreen(10, screenWidth)
							* 2;

					// Change margin to make the layout moved toward the center.
					titleLayoutParams
							.setMargins(smallInterval, smallInterval,
									smallInterval, 0);
					contentLayoutParams.setMargins(smallInterval, 0,
							smallInterval, smallPadding);

					pageAreaHeight = landscapeHeight > pageHeight ? landscapeHeight
							: pageHeight;

				} else {
					// Portrait orientation.
					int portraitHeight = screenHeight - titleHeight
							- footerHeight - PageUtil.countIntByScreen(40, screenWidth)
							* 2;

					// Change margin to make the layout moved toward the center.
					titleLayoutParams
							.setMargins(smallInterval, layoutInterval,
									smallInterval, 0);
					contentLayoutParams.setMargins(smallInterval, 0,
							smallInterval, layoutInterval);

					pageAreaHeight = portraitHeight > pageHeight ? portraitHeight
							: pageHeight;

				}

				// New params replace the weight-based ones, so the container is at least as tall
				// as the visible area.
				pageLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						pageAreaHeight);
				pageContainer.setLayoutParams(pageLayoutParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean canFinishActivity() {
		// With a close callback set, the first call fires it with -2, clears it and returns false,
		// which blocks one finish; the next call returns true.
		if (closeCallback == null) {
			return true;
		} else {
			Log.d("checkBeforeFinish", "处理关闭前的回调事件");
			closeCallback.callback(-2, null);
			closeCallback = null;
			return false;
		}
	}
	
	public SdkWebViewController bindActivity(Activity activity) {
		// Activities that do not implement IActivityControl are ignored and leave the earlier
		// binding as it was. The singleton is returned so calls can be chained.
		if (activity != null && activity instanceof IActivityControl) {
			((IActivityControl) activity).setListener(controlListener);
			this.activity = activity;
		}

		return instance;
	}

	public void show(Bundle b) {
		// The deny count is reset so a new request gets three permission attempts again.
		savedBundle = b;
		permissionDenyCount = 0;
		Log.d("show", "==activity show==");
		if (activity != null) {
			// A bundle holding "state" only restores GlobalConfig and finishes; no layout is
			// built.
			if (b != null && b.containsKey("state")) {
				GlobalConfig.restore(b.getBundle("state"));
				finishActivity();
				return;
			}

			// Work type 0 opens country selection and 1 starts payment; other values build the
			// controller and root layout but never set them as content.
			int actionType = b.getInt("activity_work_type");

			// Get screen width & height.
			WindowManager wm = activity.getWindowManager();
			screenWidth = wm.getDefaultDisplay().getWidth();
			screenHeight = wm.getDefaultDisplay().getHeight();
			// Use the min width to calc margin, padding and layout size.
			screenWidth = screenWidth > screenHeight ? screenHeight
					: screenWidth;

			// Each show() uses a fresh controller, which receives the request bundle as intent
			// extras.
			pageController = new PageController();
			Intent i = new Intent();
			i.putExtras(b);
			pageController.initController(activity, i);

			// Root layout.
			rootLayout = new LinearLayout(activity);
			rootLayout.setId(100001);
			rootLayout.setGravity(Gravity.CENTER);
			rootLayout.setOrientation(LinearLayout.VERTICAL);
			// Dimmed view.
			rootLayout.setBackgroundColor(0x7B000000);

			switch (actionType) {
			case 0:
				activity.setContentView(rootLayout);
				// Show select-country page.
				pageController.showSelectCountryPage(screenWidth);

				break;

			case 1:
				// Check system version.
				if (GlobalConfig.isAndroidM) {
					Logs.event(TAG, "payIsAndroidM");
					// Check if read phone state permission is granted.
					if (GlobalConfig.readPhoneStateGrant != null
							&& GlobalConfig.readPhoneStateGrant
									.equalsIgnoreCase("0")) {
						Logs.event(TAG, "payAllowReadPhoneState");
						this.showPayPage();
					} else {
						Logs.event(TAG, "payDenyReadPhoneState=" + permissionDenyCount);
						requestPhonePermission();
					}
				} else {
					this.showPayPage();
				}
				break;
			}

		}

	}

	public void onClickView(View button) {
		if (activity != null && GlobalConfig.clickEnabled) {

		}
	}

	public void setCallbackListener(
			CallbackListener<Boolean, Bundle> callbackListener) {
		this.callbackListener = callbackListener;
	}

	/**
	 * The callback runs synchronously with code -2 only while an activity is bound; otherwise it
	 * is never called.
	 */
	public synchronized void requestActivity(final UniversalCallback<Activity> callback) {
		Activity current = activity;
		if (current != null) {
			callback.callback(-2, current);
		}
	}

	public boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
		Log.d("onKeyEvent", "==onKeyEvent==");
		boolean ret = false;
		if (activity != null) {
			// The key is forwarded to the bound activity's onKeyDown; with no activity bound, the
			// result is false.
			ret = activity.onKeyDown(keyCode, event);
		}
		return ret;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setCloseCallback(UniversalCallback<Object> callback) {
		closeCallback = callback;
	}

	public boolean isActivityAlive() {
		// Alive means an activity is bound and not finishing.
		if (activity == null || activity.isFinishing()) {
			return false;
		}
		return true;
	}

	public void finishActivity() {
		Log.d("finish", "==finish==");
		// The count is zeroed even when the close callback blocks the finish, and in that case the
		// activity stays bound.
		refCount = 0;
		if (activity != null && canFinishActivity()) {
			activity.finish();
			activity = null;
		}
	}

	public void acquire() {
		synchronized (this) {
			// Reset a negative count before incrementing.
			if (refCount < 0) {
				refCount = 0;
			}
			refCount++;
		}
	}

	public void release() {
		synchronized (this) {
			refCount--;

			// Releasing from 1 reaches 0 and finishes the activity. An unmatched release also
			// finishes it, because the count is clamped at 0.
			if (refCount <= 0) {
				refCount = 0;
				finishActivity();
			}
		}
	}

	public PageController getPageController() {
		return pageController;
	}

	/**
	 * Returns the smaller display dimension measured in show() or updateLayoutSize, or 0 before
	 * either has run.
	 */
	public int getScreenWidth() {
		return screenWidth;
	}
}
