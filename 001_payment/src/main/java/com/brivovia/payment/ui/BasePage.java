/*
 * Abstract base for the SDK's pages: each page builds a view and talks to its host only through
 * messages on a shared Handler. init must run first; it stores the context, handler and bundle,
 * computes screenWidth, then calls the subclass hooks initLayout, initListener and initData in
 * that order. Navigation, failure and exit are requests posted to mHandler, whose what codes are
 * page ids or the fixed codes 1000, 1001 and 10000. Host views are looked up lazily by fixed ids
 * in the Activity, and lifecycle methods such as onStart and onStop are empty hooks for
 * subclasses.
 */
package com.brivovia.payment.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivovia.payment.lib.billing.AppBillingApi;
import com.brivovia.payment.lib.callback.CallbackHandler;
import com.brivovia.payment.lib.ui.style.DeviceCompat;
import com.brivovia.payment.lib.dialog.DialogFactory;
import com.brivovia.payment.lib.protocol.IShareVarsOperater;
import com.brivovia.payment.lib.res.ResourceStrings;
import com.brivovia.payment.lib.widget.PageScrollView;
import com.brivovia.payment.ui.page.PageSectionComponent;
import com.brivovia.payment.ui.page.PageUtil;

public abstract class BasePage implements CallbackHandler{
	
	/**
	 * Page ids double as Message what codes: startPage sends the destination id, while the back
	 * button and finish send parentPage.
	 */
	public int pageId;			//本页id
	public int parentPage;//父页id
	
	protected Context baseContext;
	
	private Bundle mData;
	
	//页引用传递的主handler
	protected Handler mHandler;
	
	protected int screenWidth;
	
	//exitSDK时作为EXIT_TAG传入。
	public String BASE_TAG = "";
	//页的根view
	protected View page;
	//主activity的锚view
	protected View container;
	//滑动滚动view
	protected PageScrollView scrollView;
	//主activity的根view
	protected View rootLayout;
	
	protected ProgressDialog progressDialog;
	
	public static final int PRO_DIG_ID = 100110;
	
	/**
	 * 设置相关  ---数据准备规则
	 * @param context
	 * @param handler
	 * @param data
	 */
	public void init(final Context context, final Handler handler, final Bundle data) {
		this.baseContext = context;
		this.mHandler = handler;
		this.mData = data;
		WindowManager w=(WindowManager)baseContext.getSystemService(Context.WINDOW_SERVICE);	
		// screenWidth keeps the shorter side of the display, so sizes scaled from it through
		// PageUtil.countIntByScreen stay the same in portrait and landscape; a 1080x1920 display
		// gives 1080 either way.
		screenWidth=w.getDefaultDisplay().getWidth();
		int screenHeight=w.getDefaultDisplay().getHeight();
		if(screenWidth>screenHeight){
			screenWidth=screenHeight;
		}
		// The layout is built before listeners and data are set up, so initListener and initData
		// can rely on page and on views created in initLayout.
		page = initLayout(context);
		initListener(context);
		initData(context);
	}
	
	public void dismissProgressDialogSafety(){
		try {
			// The dialog is dropped only after dismissing a showing one, so the next
			// showProgressDialog builds a fresh one; any exception from dismiss is printed and
			// swallowed.
			if(progressDialog!=null&&progressDialog.isShowing()){
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected String getStringResource(String key) {
		// Returns an empty string when the lookup throws, so callers get text even for a missing
		// key.
		String ret = "";
		try {
			ret = ResourceStrings.getString(key);
		} catch (Exception e) {
		}
		return ret;
	}
	
	protected  View getTitleLogoImage(Context context){
		LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		ImageView iv = new ImageView(context);
		iv.setLayoutParams(ps);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setBackgroundDrawable(PageSectionComponent.getDrawable(context, "uc.9game.logo.png"));	
		return iv;
	}

	protected View getTitleBackImage(final Context context){
		LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		LinearLayout layout = new LinearLayout(context);
		// In right-to-left layouts the gravity, the margin and the arrow drawable are mirrored;
		// the right-to-left drawable call passes an extra argument of 180.
		if(!DeviceCompat.isRtl()){
			layout.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		}else{
			layout.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		}
		layout.setLayoutParams(ps);
		
		LinearLayout.LayoutParams ps1 = new LinearLayout.LayoutParams(
				PageUtil.countIntByScreen(25,screenWidth), PageUtil.countIntByScreen(25,screenWidth));
		
		if(!DeviceCompat.isRtl()){
			ps1.setMargins(PageUtil.countIntByScreen(5,screenWidth), 0, 0, 0);
		}else{
			ps1.setMargins(0, 0, PageUtil.countIntByScreen(5,screenWidth), 0);
		}
		
		ImageView iv = new ImageView(context);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		iv.setLayoutParams(ps1);
		if(!DeviceCompat.isRtl()){
			iv.setBackgroundDrawable(PageSectionComponent.getDrawable(context, "uc.9game.back.png"));
		}else{
			iv.setBackgroundDrawable(PageSectionComponent.getDrawable(context, "uc.9game.back.png",180));
		}
		// The whole row, not just the icon, takes the click and posts parentPage, the same message
		// finish sends.
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mHandler.sendEmptyMessage(parentPage);
			}
		});
		layout.addView(iv);
		return layout;
	}
	
	/**
	 * 每次进入页，都会执行此方法。
	 * 容器开始显示
	 */
	public void onStart(){
		
	}
	
	public abstract void onConfigurationChanged(Context c);
	
	/**
	 * arg1 carries the page being left; srcBundle is attached only when non-null.
	 */
	protected void startPage(final int dstPage,Bundle srcBundle,final int currentPage){
		Message msg = new Message();
		msg.what = dstPage;
		msg.arg1 = currentPage;
		if(srcBundle!=null){
			msg.setData(srcBundle);
		}
		mHandler.sendMessage(msg);
	}
	
	protected void startPageForResult(final int dstPage,Bundle srcBundle,final int callbackHashcode){
	} 
	
	public void onStop(){
		
	}
	
	/**
	 * 页展示给用户。如动画需要在此时调用一次。
	 */
	public void onPagePrepare(){
		
	}
	
	public void onDestroy(){
	}
	
	public void onActivityStart(){
		
	}
	
	protected AppBillingApi getGooglePlayAPI(){
		return IShareVarsOperater.getAppBillingApi();
	}
	
	/**
	 * 
	 * @param success 成功否
	 */
	protected void exitSDK(boolean success){
		Message m = new Message();
		// 1000 is the exit code and arg1 is 1 for success or 0 otherwise; EXIT_TAG is attached
		// only when BASE_TAG is non-null and non-empty, so a page that never sets it exits without
		// a bundle.
		m.what = 1000;
		m.arg1 = success?1:0;
		if(BASE_TAG!=null&&!"".equalsIgnoreCase(BASE_TAG)){
			Bundle b = new Bundle();
			b.putString("EXIT_TAG", BASE_TAG);
			m.setData(b);
		}
		mHandler.sendMessage(m);
	}

	/**
	 * 显示进度条
	 */
	protected void showProgressDialog(){
		// The dialog is created once and reused until dismissProgressDialogSafety clears it; being
		// non-cancelable, it stays until code dismisses it.
		if( progressDialog == null){
			progressDialog = DialogFactory.createProgressDialog(baseContext,ResourceStrings.getString("progressDialogTxt"),ResourceStrings.getString("orderCreatintgTips"));
			progressDialog.setCancelable(false);;
		}
		if(!progressDialog.isShowing()){
			progressDialog.show();
		}
	}
	
	/**
	 * 操作失败
	 * @param content    描述
	 */
	protected void showFailDialog(String content){
		
		Message m = new Message();
		// Nothing is shown here: the text is posted to the host as what 1001 with the text in obj
		// and arg1 set to 1000, for the host to display.
		m.what = 1001;
		m.obj = content;
		m.arg1 = 1000;
		showFailDialog(m);
	}
	
	/**弹出操作失败
	 * 
	 * @param msg
	 */
	protected void showFailDialog(Message msg){
		mHandler.sendMessage(msg);
	}
	
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		
	}
	
	public boolean onBackPressed() {
		return false;
	}
	
	protected abstract View initLayout(Context context);
	protected abstract void initListener(Context context);
	protected abstract void initData(Context context);
	
	public Bundle getData() {
		return mData;
	}

	public void setData(Bundle mData) {
		this.mData = mData;
	}

	public int getPageId() {
		return pageId;
	}
	
	public View getPage(){
		return page;
	}

	public int getParentPageId() {
		return parentPage;
	}

	public void setParentPageId(int parentPage) {
		this.parentPage = parentPage;
	}
	
	/**
	 * @param tv 标题文字
	 * @param logoImage logo区域
	 */
	public void initTitleBar(TextView tv,LinearLayout logoImage){
		try {
			// The default title is set first, then setTitleText lets the subclass replace it; a
			// failing lookup leaves the previous text in place.
			tv.setText(ResourceStrings.getString("payMainPageTitle"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		setTitleText(tv);
		setLogoLayout(logoImage);
	}

	/**
	 * 设置标题文字
	 */
	protected abstract void setTitleText(TextView textView);
	/**
	 * 设置logo区域
	 */
	protected void setLogoLayout(LinearLayout logoImage) {
		logoImage.removeAllViews();
		logoImage.addView(getTitleLogoImage(baseContext));
	}

	/**
	 * 关闭按钮时，若需要跳出提示可将此返回true
	 * @return 
	 */
	public boolean onCloseBtnClick(){
		return false;
	}

	/**
	 * 返回标识自己的字符串。
	 * @return
	 */
	public String getPageTag() {
		return BASE_TAG;
	}
	
	/**
	 * 获取父容器 view
	 * @return
	 */
	public View getParentContainer() {
		if(container==null){
			// These lookups cast baseContext to Activity, so the page must be initialised with an
			// Activity context; a found view is cached, and a null result is looked up again on
			// the next call.
			container = ((Activity) baseContext)
			.findViewById(100002);
		}
		return container;
	}
	
	/**
	 * 获取父容器 scrollView
	 * @return
	 */
	public PageScrollView getParentScrollView() {
		if(scrollView==null){
			scrollView = (PageScrollView) ((Activity) baseContext)
			.findViewById(100006);
		}
		return scrollView;
	}
	
	/**
	 * 获取父 rootview
	 * @return
	 */
	public View getParentRootLayout() {
		if(rootLayout==null){
			rootLayout =  ((Activity) baseContext)
			.findViewById(100001);		
		}
		return rootLayout;
	}
	
	/**
	 * 获取icon。
	 */
	protected Drawable getDrawable(Context context,String key,float... width_height){
		Drawable drawable = null;
		try {
			drawable = PageSectionComponent.getDrawable(context, key, width_height);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return drawable;
	}
	
    /**
     * 返回主页并清理缓存
     */
    protected void goToMainPageAndClearCache() {
		Message msg = new Message();
		// 10000 asks the host to return to the main page and clear its cache, with arg1 set to -1.
		msg.what = 10000;
		msg.arg1 = -1;
		mHandler.sendMessage(msg);
    }
    
    /**接受到消息触发的操作。
     * 
     */
    @Override
    public void call(Object... data){
    	
    }
    
    public void finish(){
    	mHandler.sendEmptyMessage(parentPage);
    }

}
