/*
 * Swaps payment pages inside one activity's content container, with every navigation step passing
 * through a single Handler built in initController. Public methods such as goToPageMain,
 * onBackPressed and exitSDK only post Messages. handleMessage then routes what 1000 to the exit
 * path, what 1001 to the order-failure dialog, and any other value to goToPage as a page id.
 * goToPage reuses or reflectively creates a BasePage, cached by class simple name, and showPage
 * sizes the container and attaches the page's view. initController and then initView must run
 * before a page is shown, and stopController logs the recorded exit tag and destroys the current
 * page.
 */
package com.brivovia.payment.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.payment.imp.ABSCallBack;
import com.brivovia.payment.lib.res.ResourceStrings;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.protocol.IShareVarsOperater;
import com.brivovia.payment.lib.ui.style.LayoutMetrics;
import com.brivovia.payment.lib.dialog.DialogFactory;
import com.brivovia.payment.lib.dialog.MessageDialog;
import com.brivovia.payment.lib.widget.PageScrollView;
import com.brivovia.payment.sdk.notify.ShareVars;
import com.brivovia.payment.sdk.order.PayMethodShowType;
import com.brivovia.payment.ui.page.PageConstants;
import com.brivovia.payment.ui.page.PageCountrySelectingDialog;
import com.brivovia.payment.ui.page.PageMaping;
import com.brivovia.payment.ui.page.PagePermissionPromptDialog;
import com.brivovia.payment.ui.page.PageReadPhoneStatePermissionDialog;
import com.brivovia.payment.ui.page.PageUtil;
import com.brivovia.payment.ui.page.PayMainPage;

import java.util.HashMap;

/**
 * Page Controller which controls the Page life circle
 * 
 */
public class PageController {
	/**
	 * Log tag for every Logs call in this class.
	 */
	private static String TAG = PageController.class.getSimpleName();

	// UI of Activity, Page
	private LinearLayout rootLayout;
	/**
	 * The text in the page title bar
	 */
	private TextView titleCenterText;
	private LinearLayout logoLayout;
	/**
	 * Layout to place the page
	 */
	private RelativeLayout container;
	/**
	 * ScrollView
	 */
	private PageScrollView scrollView;

	/**
	 * The message Handler for switching page
	 */
	private Handler globalHandler = null;
	/**
	 * Copy of the exit message, kept so stopController can log its EXIT_TAG after the activity
	 * finishes; null means nothing to log.
	 */
	private Message LeavingDialogMsg = null;
	/**
	 * Copy of the last order-failure message, read when that dialog is dismissed to decide where
	 * to go next.
	 */
	private Message createFailMsg = null;
	private Activity activity;
	private Dialog leavingDialog;
	private MessageDialog orderCreateFailDialog;

	// Map of the page cache
	private HashMap<String, BasePage> pageCache = null;
	/**
	 * the current displayed page
	 */
	public BasePage currentPage;
	private Context context = null;
	/**
	 * Extras of the launching intent, reused as the main page's data and when the handler resets
	 * with page id -1.
	 */
	private Bundle initData;
	
	/**
	 * The screen parameters of the analysis
	 */
	private int screenWidth;
	/**
	 * Set by calculateScreenPageParams; these values scale paddings and the container height in
	 * showPage.
	 */
	private int displayHeight;
	private int titleHeight;
	private int footerHeight;

	

	/**
	 * The cache starts empty, and activity stays null until initController supplies it.
	 */
	public PageController() {
		pageCache = new HashMap<String, BasePage>();
		activity = null;
	}

	/**
	 * 计算屏幕显示参数
	 */
	private void calculateScreenPageParams() {
		// Requires activity, so it only works after initController has set it.
		WindowManager wm = activity.getWindowManager();
		screenWidth = wm.getDefaultDisplay().getWidth();
		displayHeight = wm.getDefaultDisplay().getHeight();
		if(screenWidth > displayHeight){
			// screenWidth becomes the shorter side, so scaling matches in both orientations; a
			// 1920x1080 landscape display gives screenWidth 1080 and displayHeight 1080.
			screenWidth = displayHeight;
		}
		titleHeight = LayoutMetrics.titleHeight(screenWidth);
		footerHeight = LayoutMetrics.footerHeight(screenWidth);
	}

	/**
	 * Clean up everything except the main page in the PageCache
	 */
	private void clearExceptMain() {
		// If no main page is cached, the main key is put back with a null value.
		BasePage mainPage = pageCache.get(PayMainPage.class.getSimpleName());
		pageCache.clear();
		pageCache.put(PayMainPage.class.getSimpleName(), mainPage);
	}

	
	/**
	 * Go to the page with page id and initial data
	 * 
	 * @param target
	 *            Target page's id
	 * @param initData
	 *            Target page's initial data
	 * @param pageId
	 *            Parent page id; 0 keeps the page's previous parent and data
	 */
	private void goToPage(int target, Bundle initData,int pageId) {
		// Calculate the data to be transformed to the target page
		if (target == 10000 && initData == null) {
			// Only the main page falls back to the launch extras when the message carries no data.
			initData=this.initData;
		}

		// Stop current page
		if (currentPage != null) {
			// The outgoing page is stopped before currentPage is replaced.
			currentPage.onStop();
		}

		// Use new target page id to retrieve the corresponding page object
		// from the mapping table.
		currentPage = pageCache.get(PageMaping.map.get(target).getSimpleName());
		// Pages are cached by class simple name, so target must be a key of PageMaping.map.
		if (currentPage == null) {
			// If no page objects in the cache, then new a specific page object
			try {
				// Reflective creation needs a public no-argument constructor; init runs once per
				// cached instance.
				currentPage = (BasePage) PageMaping.map.get(target).newInstance();
				currentPage.init(context, globalHandler, initData);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		    pageCache.put(PageMaping.map.get(target).getSimpleName(),
					currentPage);
		}
		// pageId 0, as posted by sendEmptyMessage on back, keeps the page's stored parent and
		// data; otherwise pageId becomes the parent that onBackPressed returns to.
		if(pageId==0){
			currentPage.setParentPageId(currentPage.getParentPageId());
			currentPage.setData(currentPage.getData());
			
		}else{

			currentPage.setParentPageId(pageId);
			currentPage.setData(initData);
		}
		// Swtich to the corresponding page
		currentPage.initTitleBar(titleCenterText, logoLayout);
		showPage(initData,pageId);
	}

	/**
	 * Runs from both the OK button and cancel. sendEmptyMessage leaves arg1 at 0, so the target is
	 * entered through the pageId 0 path.
	 */
	private void handleOrderCreateFailDialogDismissed() {
		// arg1: 0 = stay, 1000 = exit SDK, otherwise the page to jump to
		if (createFailMsg.arg1 != 0) {
			if (createFailMsg.arg1 == 1000) {
				try {
					exitSDK("SDKActivity", false);
				} catch (Exception e) {
					Logs.e(TAG, "Banner Close Btn Error ");
				}
			} else {
				globalHandler.sendEmptyMessage(createFailMsg.arg1);
			}
		}
		if (orderCreateFailDialog != null && orderCreateFailDialog.isShowing()) {
			orderCreateFailDialog.dismiss();
		}
	}

	/**
	 * 显示离开确认框
	 */
	private void showLeavingDialog(Message msg) {
		// Fields are copied because the Looper recycles the handler's Message once handleMessage
		// returns.
		if (msg != null) {
			LeavingDialogMsg = new Message();
			LeavingDialogMsg.what = msg.what;
			LeavingDialogMsg.arg1 = msg.arg1;
			LeavingDialogMsg.arg2 = msg.arg2;
			LeavingDialogMsg.obj = msg.obj;
			if (msg.getData() != null) {
				LeavingDialogMsg.setData(msg.getData());
			}
		}
		// The dialog is built once and reused, and its callbacks read the current LeavingDialogMsg
		// field.
		if (leavingDialog == null) {
			leavingDialog = DialogFactory.createConfirmDialog(
				context,
				screenWidth,
				ResourceStrings.getString("dialogTitle"),
				ResourceStrings.getString("dialogTips1") + "\n"
						+ ResourceStrings.getString("dialogTips2"),
				ResourceStrings.getString("dialogCancelBtnTxt"),
				ResourceStrings.getString("dialogContinueBtnTxt"),
				new ABSCallBack() {
					@Override
					public void call(Object... args) {
						// Cancelling clears the stored exit message, so stopController logs no
						// exit.
						LeavingDialogMsg = null;
						if (leavingDialog != null && leavingDialog.isShowing()) {
							leavingDialog.dismiss();
						}
					}
				},
				new ABSCallBack() {
					@Override
					public void call(Object... args) {
						if (leavingDialog != null && leavingDialog.isShowing()) {
							leavingDialog.dismiss();
						}
						// Confirming keeps LeavingDialogMsg, so its EXIT_TAG can be logged by
						// stopController.
						activity.finish();
					}
				}
			);
		}
		if (!leavingDialog.isShowing()) {
			leavingDialog.show();
		}
	}
	
	

	private void showOrderCreateFailDialog(Message msg) {
		// msg.obj must be non-null, since its toString becomes the dialog text.
		createFailMsg = new Message();
		createFailMsg.what = msg.what;
		createFailMsg.arg1 = msg.arg1;
		createFailMsg.obj = msg.obj;
		// Built only for the first failure; later failures reuse it and refresh the text through
		// updateMessage.
		if (orderCreateFailDialog == null) {
			orderCreateFailDialog = new MessageDialog.Builder(
				context,
				ResourceStrings.getString("tips"), 
				createFailMsg.obj.toString(),
				ResourceStrings.getString("OkBtnTxt"), 
				screenWidth,
				new ABSCallBack() {
					@Override
					public void call(Object... args) {
						handleOrderCreateFailDialogDismissed();
					}
				}
			).create();
			orderCreateFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					handleOrderCreateFailDialogDismissed();
				}
			});
		}
		MessageDialog.updateMessage(createFailMsg.obj.toString());
		if (!orderCreateFailDialog.isShowing()) {
			orderCreateFailDialog.show();
		}
	}
	
	
	/**
	 * Lay out the current page in the container and start it
	 * 
	 * @param initData
	 * @param pageId
	 *            Scrolls back to the top unless 0
	 */
	private void showPage(Bundle initData,int pageId) {
		// Measuring unconstrained gives the page's natural height before it is attached.
		View v = currentPage.getPage();
		int vheight = 0;
		if (v != null) {
			v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			vheight = v.getMeasuredHeight();
		}
		// The bottom padding is scaled by screenWidth and is larger for page id 10003.
		int pageHeight = vheight
				+ (currentPage.getPageId() == 10003 ? PageUtil
						.countIntByScreen(80, screenWidth)
						: PageUtil
			.countIntByScreen(25, screenWidth));
		
		int screenHeight = 0;
		// Visible content height is the display height minus two margins, the title bar and the
		// footer; landscape uses a smaller margin unit (10 against 40).
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			screenHeight = displayHeight
					- PageUtil.countIntByScreen(10, screenWidth) * 2 - titleHeight - footerHeight;
			
		} else{
			screenHeight = displayHeight
					- PageUtil.countIntByScreen(40, screenWidth) * 2 - titleHeight - footerHeight;

		}

		// onPagePrepare runs before the view is attached, and onStart runs after it.
		currentPage.onPagePrepare();
		

		if (currentPage.getPage() != null) {
			
			// The height is max(screenHeight, pageHeight); for example, screenHeight 900 and
			// pageHeight 600 give 900, so short pages fill the screen and long ones scroll.
			LinearLayout.LayoutParams lp = 
					new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 
						(screenHeight > pageHeight ? screenHeight : pageHeight));
			container.setLayoutParams(lp);
			
			// Only one page view sits in the container at a time.
			if (container.getChildCount() > 0) {
				container.removeAllViews();
			}
			container.addView(currentPage.getPage());
			
			try {
				container.invalidate();
			} catch (Exception e) {
				Logs.e(TAG, "Invalidate Container Error");
			}
			// Forward navigation scrolls to the top, while pageId 0 returns keep the scroll
			// position.
			if (pageId!=0){
				scrollView.scrollTo(0,0);
			}
			
		}
		rootLayout.setVisibility(View.VISIBLE);

		
		currentPage.onStart();

		// Publishes the shown page id globally through ShareVars.
		ShareVars.currentPageId  = currentPage.getPageId();
		
	}
	
	/**
	 * Posts what 1000. arg1 1 makes the handler show the leaving dialog, and 0 finishes at once.
	 * The tag is exitTag when non-empty, else the current page's tag.
	 */
	public void exitSDK(String exitTag,boolean confirmFirst) {
		Message exitMsg = new Message();
		exitMsg.what = 1000;
		exitMsg.arg1 = confirmFirst ? 1 : 0;
		
		if (exitTag != null && !"".equalsIgnoreCase(exitTag)) {
			Bundle data = new Bundle();
			data.putString("EXIT_TAG", exitTag);
			exitMsg.setData(data);
		} else if (currentPage != null && currentPage.getPageTag() != null) {
			Bundle data = new Bundle();
			data.putString("EXIT_TAG", currentPage.getPageTag());
			exitMsg.setData(data);
		}
		globalHandler.sendMessage(exitMsg);
	}

	public BasePage getCurrentPage() {
		return currentPage;
	}

	
	/**
	 * Go to PageMain
	 */
	public void goToPageMain() {
		// arg1 equals what, so the pageId is nonzero: the page takes initData, its parent id is
		// itself, and the view scrolls to the top.
		Message msg = new Message();
		msg.what = 10000;
		msg.arg1 = 10000;
		if (initData != null) {
			msg.setData(initData);
		}
		globalHandler.sendMessage(msg);
	}
	
	public void goToProductListPage() {
		Message msg = new Message();
		msg.what = 10001;
		msg.arg1 = 10001;
		if (initData != null) {
			msg.setData(initData);
		}
		globalHandler.sendMessage(msg);
	}
	
	public void goToQuickPayPage() {
		Message msg = new Message();
		msg.what = 10002;
		msg.arg1 = 10002;
		if (initData != null) {
			msg.setData(initData);
		}
		globalHandler.sendMessage(msg);
	}

	/**
	 * Initialize page controller, bind the page switch handler with current
	 * context.
	 * 
	 * @param context
	 * @param intent
	 */
	@SuppressLint("HandlerLeak")
	public void initController(Context context,Intent intent) {
		// context must be an Activity, or the cast throws ClassCastException.
		this.context = context;
		activity = (Activity) context;
		// Stored extras are replaced only when the new intent carries some.
		if (intent != null) {
			Bundle initData = intent.getExtras();
			if (initData != null) {
				this.initData = initData;
			}
		}

		// Screen metrics must exist before any page is laid out.
		calculateScreenPageParams();

		// Created once; a no-argument Handler binds to the calling thread's Looper.
		if (globalHandler == null) {
			globalHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					int targetPageId = msg.what;

					// 1000 = exit SDK, 1001 = order creation failed, otherwise a page id
					if (targetPageId == 1000) {
						if(msg.arg1 == 1){
							showLeavingDialog(msg);
						}else{
							// A direct exit still records the page tag so stopController logs it.
							if (currentPage != null) {
								if (currentPage.getPageTag() != null) {
									Bundle data = new Bundle();
									data.putString("EXIT_TAG",currentPage.getPageTag());
									LeavingDialogMsg = new Message();
									LeavingDialogMsg.setData(data);
								}
							}
							activity.finish();
						}
					} else if (targetPageId == 1001) {
						showOrderCreateFailDialog(msg);
					} else {
						Bundle initData = msg.getData();
						int pageId=msg.arg1;
						// -1 resets the cache and the main page
						if (pageId == -1) {
							// Reset path: empties the cache, restores MAIN_PAGE to 10000 and
							// reloads with the launch extras as a fresh visit.
							pageCache.clear();
							PageConstants.MAIN_PAGE = 10000;
							initData = PageController.this.initData;
							pageId = 10000;
						}

						// 0 drops the current page from the cache
						if (pageId == 0) {
							// Drops the page being left, so a later visit creates it again;
							// currentPage must be non-null here.
							pageCache.remove(currentPage.getClass().getSimpleName());
						}
						
						goToPage(targetPageId, initData,pageId);
					}

				}

			};
		}
	}
	
	
	/**
	 * Picks the first page from the shared settings: product list, then quick pay when the show
	 * type equals Default's ordinal, otherwise the main page. The choice is recorded through
	 * setMainPageId, and ShareVars.authResponse must be populated.
	 */
	public void initPageContent() {
		// Pre-load main page
		if (IShareVarsOperater.showProductList()) {
			
			// set main page id
			IShareVarsOperater.setMainPageId(10001);
			this.goToProductListPage();
		} else if(ShareVars.authResponse.getRsp_data().getPayMethodShowType()
			== PayMethodShowType.Default.ordinal()) {
			
			IShareVarsOperater.setMainPageId(10002);
			this.goToQuickPayPage();
			
		} else {
			
			// set main page id
			IShareVarsOperater.setMainPageId(10000);
			this.goToPageMain();
		}
	}

	/**
	 * Initialize the Page layout
	 */
	public void initView() {
		// Views are looked up once by fixed ids, so the activity's content must already contain
		// them; showPage uses rootLayout, container and scrollView.
		if (rootLayout == null) {
			rootLayout = (LinearLayout) activity
					.findViewById(100001);
		}
		if (titleCenterText == null) {
			titleCenterText = (TextView) activity
					.findViewById(100003);
		}
		if (logoLayout == null) {
			logoLayout = (LinearLayout) activity
					.findViewById(100004);
		}
		if (container == null) {
			container = (RelativeLayout) activity
					.findViewById(100002);
		}
		if (scrollView == null) {
			scrollView = (PageScrollView) activity
					.findViewById(100006);
		}
	}

	/**
	 * The action when pressing back key in current page.
	 */
	public void onBackPressed() {
		// The page handles back first. If it returns false, the main page asks to confirm exit,
		// and any other page posts its parent id as an empty message, taking the pageId 0 path.
		if (currentPage != null && !currentPage.onBackPressed()) {
			if (currentPage.getPageId() == PageConstants.MAIN_PAGE) {
				try {
					if (currentPage != null) {
						exitSDK(currentPage.getPageTag(),true);
					} else {
						exitSDK("SDKActivity",true);
					}
				} catch (Exception e) {
					Logs.e(TAG, "Back Pressed Error ");
				}
			} else {
				globalHandler.sendEmptyMessage(currentPage.getParentPageId());
			}
		}
	}
	
	public void onCloseBtnClick(){
		// A true result from the page means it handled the close; otherwise exit is requested with
		// confirmation.
		if (currentPage != null && currentPage.onCloseBtnClick()) {
		} else {
			try {
				if (currentPage != null) {
					exitSDK(currentPage.getPageTag(),true);
				} else {
					exitSDK("SDKActivity",true);
				}
			} catch (Exception e) {
				Logs.e(TAG, "Banner Close Btn Error ");
			}
		}
	}

	public void onPageConfigurationChanged(Configuration newConfig) {
	}

	/**
	 * Only the current page receives activity results.
	 */
	public void onPageResult(int requestCode, int resultCode, Intent data) {
		if (currentPage != null) {
			currentPage.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * At the start of the activity, if there is a current page, start the
	 * current page
	 */
	public void pageStart() {
		// Exceptions from the page are printed, not rethrown.
		try {
			if (currentPage != null) {
				currentPage.onActivityStart();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Show the permission prompt dialog on the current page
	 * 
	 * @param message
	 * @param dialogWidth
	 */
	public void showPermissionPromptDialog(String message, int dialogWidth) {
		// The dialog singletons use the stored activity, so initController must have run.
		PagePermissionPromptDialog.getInstance()
				.showPermissionPromptDialog(message, activity, dialogWidth);
	}

	public void showReadPhoneStatePromptDialog(int dialogWidth, Handler handler) {
		PageReadPhoneStatePermissionDialog.getInstance()
				.showReadPhoneStatePromptDialog(activity, dialogWidth, handler);
	}

	public void showSelectCountryPage(int dialogWidth) {
		PageCountrySelectingDialog.getInstance().showSelectCountryPage(
				activity, dialogWidth);
	}

	/**
	 * Stop the controller, logging the recorded exit tag if there is one
	 */
	public void stopController() {
		// The exit event is logged only for a non-empty EXIT_TAG, then the message is cleared so
		// it is not logged twice.
		try {
			if (LeavingDialogMsg != null && LeavingDialogMsg.getData() != null) {
				Bundle data = LeavingDialogMsg.getData();
				if (data != null && data.containsKey("EXIT_TAG")) {
					if (data.getString("EXIT_TAG") != null
							&& (!TextUtils.isEmpty(data.getString("EXIT_TAG")))) {
						Logs.event(TAG, "Exit Pay", "epp=" + data.getString("EXIT_TAG"));
						LeavingDialogMsg = null;
					}
				}
			}
		} catch (Exception e) {
			Logs.event(TAG, "Exit Pay occur error.");
		}

		
		// Only the current page is destroyed; other cached pages receive no onDestroy here.
		if (currentPage != null) {
			currentPage.onDestroy();
		}
	}
	
}
