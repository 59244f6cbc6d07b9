/*
 * Builds and drives the page shown while a payment result is pending: a header holding a title
 * view and multi-line tip text, above a bottom bar with a query button and a back-to-game button.
 * Sizes, margins, colours and gravity come from a JSON config parsed once into _config, and most
 * pixel values are scaled against screenWidth through PageUtil.countIntByScreen. On onStart the
 * page creates a PayResultNotifier as its observer and registers the current trade in
 * ShareVars.retryNotifies. It also sets itself as ShareVars.callback and asks the observer to
 * query at once; onStop clears that callback again. Results come back through call, which moves to
 * a target page only for the matching trade while this page is current, and a rotation toggles the
 * bottom bar and resizes the tips block.
 */
package com.brivovia.payment.ui.page;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivovia.payment.lib.res.ResourceStrings;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.ui.style.ColorPalette;
import com.brivovia.payment.lib.ui.style.DeviceCompat;
import com.brivovia.payment.lib.ui.style.DrawableFactory;
import com.brivovia.payment.lib.util.AsyncExecutor;
import com.brivovia.payment.sdk.handler.PayResultNotifier;
import com.brivovia.payment.sdk.result.handler.PayResultObserver;
import com.brivovia.payment.sdk.result.handler.PayResultSubject;
import com.brivovia.payment.sdk.notify.ShareVars;
import com.brivovia.payment.ui.BasePage;
import com.brivovia.payment.ui.config.BaseWidgetCtrl;
import com.brivovia.payment.ui.config.PaymentProcessPageConfig;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Payments page, wait payment result
 * 
 */
public class PaymentProcessPage extends BasePage implements PayResultSubject {
	
	private final String Tag = "PaymentProcessPage";
	/**
	 * Created only in onStart, so needQuery does nothing if it runs before the page has started.
	 */
	private PayResultObserver mObserver;
	/**
	 * Kept between initLayout calls so the JSON file is read and parsed only on the first call.
	 */
	private PaymentProcessPageConfig _config;
	/**
	 * Measured in getContentHeader and reused by onConfigurationChanged, which rebuilds the tips
	 * height without measuring the title again.
	 */
	private int titleHeight = 0;
	private String config_file = "PaymentProcessPage.json";
	
	{
		// Runs before the constructor body; pageId is compared with ShareVars.currentPageId in
		// call and passed to startPage as the source page.
		BASE_TAG = "PaymentProcessPage";
		pageId = 10003;
	}

	@Override
	protected void initData(Context ctx) {

	}
	
	Dialog dialog = null;
	/**
	 * Kept as a field so onConfigurationChanged can change the tips block height on the same
	 * params object the view already holds.
	 */
	LinearLayout.LayoutParams tipsLayoutParams;
	
	@Override
	protected View initLayout(Context ctx) {
		
		if(_config == null){ 	//First init
			_config  = PaymentProcessPageConfig.parse(BaseWidgetCtrl.readConfigJson(config_file));
		}
		
		// Width and height are taken from the config as they are, with no screen scaling, unlike
		// the margins and heights below.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(_config.pageRoot.params.width, _config.pageRoot.params.height);
		LinearLayout pageRoot = new LinearLayout(ctx);
		pageRoot.setLayoutParams(layoutParams);
		pageRoot.setGravity(_config.pageRoot.gravity);
		pageRoot.setOrientation(_config.pageRoot.orientation);
		
		/******************** Add Header ********************/
		
		pageRoot.addView(getContentHeader(ctx));
		
		/******************** Add Bottom ********************/
		
		pageRoot.addView(getBottomPart(ctx));
		
		return pageRoot;
	}

	
	/**
	 * Both are fields so onConfigurationChanged can flip the bar's orientation and re-measure it
	 * after a rotation.
	 */
	LinearLayout.LayoutParams bottomParams;
	private LinearLayout bottom;
	private LinearLayout getBottomPart(Context ctx) {
		
		/*************** Add Bottom Body ****************/
		
		bottomParams = new LinearLayout.LayoutParams(_config.bottom.params.width, _config.bottom.params.height);
		bottomParams.setMargins(PageUtil.countIntByScreen(_config.bottom.params.marginLeft, screenWidth), 
								PageUtil.countIntByScreen(_config.bottom.params.marginTop, screenWidth), 
								PageUtil.countIntByScreen(_config.bottom.params.marginRight, screenWidth), 
								PageUtil.countIntByScreen(_config.bottom.params.marginBottom, screenWidth));
		
		bottom = new LinearLayout(ctx);
		bottom.setLayoutParams(bottomParams);
		// In landscape the two buttons sit side by side and in portrait they are stacked; later
		// rotations flip the current orientation instead of checking this again.
		if(ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			bottom.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			bottom.setOrientation(LinearLayout.VERTICAL);
		}
		
		bottom.setGravity(Gravity.CENTER);
		
		//Query Btn
		LinearLayout.LayoutParams layoutParamsQuery = new LinearLayout.LayoutParams(_config.enquiryBtn.params.width, PageUtil.countIntByScreen(_config.enquiryBtn.params.height, screenWidth));
		layoutParamsQuery.setMargins(PageUtil.countIntByScreen(_config.enquiryBtn.params.marginLeft, screenWidth), 
									 PageUtil.countIntByScreen(_config.enquiryBtn.params.marginTop, screenWidth), 
									 PageUtil.countIntByScreen(_config.enquiryBtn.params.marginRight, screenWidth), 
									 PageUtil.countIntByScreen(_config.enquiryBtn.params.marginBottom, screenWidth));
		// The weight splits the free width between the two buttons when the bar is horizontal.
		layoutParamsQuery.weight = _config.enquiryBtn.params.weight;
		Button btn_queryorder = new Button(ctx);
		btn_queryorder.setLayoutParams(layoutParamsQuery);
		btn_queryorder.setText(ResourceStrings.getString("enquiryBtnTxt"));
		
		// Pressed and normal states are two rounded rectangles whose corner radius is 33 scaled to
		// the screen width.
		Drawable stateListDrawable = DrawableFactory.createSelector(
				DrawableFactory.createRoundRect(-8799206, PageUtil.countIntByScreen(33, screenWidth)), 
				DrawableFactory.createRoundRect(-9853929, PageUtil.countIntByScreen(33, screenWidth)));
		
		btn_queryorder.setBackgroundDrawable(stateListDrawable);
		btn_queryorder.setTextColor(_config.enquiryBtn.textColor);
		btn_queryorder.setTextSize(_config.enquiryBtn.textSize);
		// measure(0, 0) uses UNSPECIFIED specs, so the measured height is the button's natural
		// height for its text; the larger of that and a scaled 60 is used, e.g. a natural 96
		// against a scaled 80 gives 96, so large text is not clipped.
		btn_queryorder.measure(0, 0);
		int queryBtnMHeight = btn_queryorder.getMeasuredHeight();
		int queryBtnHeight = PageUtil.countIntByScreen(60, screenWidth);
		layoutParamsQuery.height = ((queryBtnMHeight > queryBtnHeight) ? queryBtnMHeight : queryBtnHeight);
		// The click scans the shared retry list on a background thread and registers this trade
		// again only when no entry for it is found, while the toast shows at once either way.
		btn_queryorder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    AsyncExecutor.execute(new Runnable() {
			        
			        @Override
			        public void run() {
			            String tradeId = "";
			            for (int i = 0; i < ShareVars.retryNotifies.size(); i++) {
			                // Each map added by addToQueryStore has exactly one key, the trade id,
			                // so its first key is the one to compare.
			                tradeId = ShareVars.retryNotifies.get(i).keySet().iterator().next();
			                if(tradeId.equalsIgnoreCase(getData().getString("trade_id"))) break;
			                else tradeId = "";
			            }
			            // tradeId is reset to "" after each miss, so it is still "" here only when
			            // no entry matched, including when the list is empty.
			            if("".equalsIgnoreCase(tradeId)) {
			                addToQueryStore();
			            }
			        }
			    });
				
				Toast.makeText(baseContext, ResourceStrings.getString("orderQueryingToast"), Toast.LENGTH_SHORT).show();
			}
		});
		bottom.addView(btn_queryorder);
		
		//BackToGame
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(_config.backToGameBtn.params.width, PageUtil.countIntByScreen(_config.backToGameBtn.params.height, screenWidth));
		layoutParams.weight = _config.backToGameBtn.params.weight;
		layoutParams.setMargins(PageUtil.countIntByScreen(_config.backToGameBtn.params.marginLeft, screenWidth), 
				 				PageUtil.countIntByScreen(_config.backToGameBtn.params.marginTop, screenWidth), 
				 				PageUtil.countIntByScreen(_config.backToGameBtn.params.marginRight, screenWidth), 
				 				PageUtil.countIntByScreen(_config.backToGameBtn.params.marginBottom, screenWidth));
		
		Button backToGameBtn = new Button(ctx);
		backToGameBtn.setText(ResourceStrings.getString("backToGameBtnTxt"));
		stateListDrawable = DrawableFactory.createSelector(
				DrawableFactory.createRoundRect(ColorPalette.PRIMARY_COLOR, PageUtil.countIntByScreen(33, screenWidth)), 
				DrawableFactory.createRoundRect(-1338617, PageUtil.countIntByScreen(33, screenWidth)));
		backToGameBtn.setBackgroundDrawable(stateListDrawable);
		backToGameBtn.setTextColor(_config.backToGameBtn.textColor);
		backToGameBtn.setTextSize(_config.backToGameBtn.textSize);
		backToGameBtn.setLayoutParams(layoutParams);
		backToGameBtn.measure(0, 0);
		int backToGameBtnMHeight = backToGameBtn.getMeasuredHeight();
		int backToGameBtnHeight = PageUtil.countIntByScreen(60, screenWidth);
		layoutParams.height = ((backToGameBtnMHeight > backToGameBtnHeight) ? backToGameBtnMHeight : backToGameBtnHeight);
		backToGameBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes false, while the close button and the back key both pass true.
				exitSDK(false);
			}
		});
		bottom.addView(backToGameBtn);
		
		// Measured after both buttons are added so the bar's height fits its content in the
		// orientation chosen above.
		bottom.measure(0, 0);
		bottomParams.height = bottom.getMeasuredHeight();
		bottom.setLayoutParams(bottomParams);
		
		return bottom;
		
	}

	private LinearLayout getContentHeader(Context ctx) {
	    
	    LinearLayout ll_root = new LinearLayout(ctx);
        
        ll_root.setOrientation(_config.contentRoot.orientation);
        ll_root.setGravity(_config.contentRoot.gravity);
        ll_root.setBackgroundDrawable(DrawableFactory.createContentBackground());
        
        // The tips block is 180 scaled in landscape or 240 scaled in portrait, plus the measured
        // title height.
        int infoH = 0;
        if(baseContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            infoH = PageUtil.countIntByScreen(180, screenWidth);
        }else{
            infoH = PageUtil.countIntByScreen(240, screenWidth);
        }
        View titleView = PageSectionComponent.getProcessingHeader(ctx,_config.processingHeader);
        // Measured unspecified so its natural height can be added to the tips block and stored in
        // titleHeight.
        titleView.measure(0, 0);
        titleHeight = titleView.getMeasuredHeight();
        infoH += titleHeight;
        
        tipsLayoutParams = new LinearLayout.LayoutParams(_config.tipsLayout.params.width, infoH);
        
        LinearLayout ll_tips_content = new LinearLayout(ctx);
        ll_tips_content.setOrientation(_config.tipsLayout.orientation);
        ll_tips_content.setLayoutParams(tipsLayoutParams);
        ll_tips_content.setGravity(_config.tipsLayout.gravity);
        
        ll_tips_content.addView(titleView);
        
        LinearLayout.LayoutParams tipLayoutParams = new LinearLayout.LayoutParams(_config.textTips.params.width, 
        															  			  _config.textTips.params.height);
        tipLayoutParams.setMargins(PageUtil.countIntByScreen(_config.textTips.params.marginLeft, screenWidth),
								   PageUtil.countIntByScreen(_config.textTips.params.marginTop, screenWidth), 
								   PageUtil.countIntByScreen(_config.textTips.params.marginRight, screenWidth), 
								   PageUtil.countIntByScreen(_config.textTips.params.marginBottom, screenWidth));
        
        TextView tips = new TextView(ctx);
        tips.setLayoutParams(tipLayoutParams);
        tips.setSingleLine(false);
        tips.setText(ResourceStrings.getString("progressContentTips"));
        tips.setGravity(_config.textTips.gravity);
        tips.setTextColor(_config.textTips.textColor);
        tips.setTextSize(_config.textTips.textSize);
        if (DeviceCompat.needsLineSpacingFix()) tips.setLineSpacing(1, 1.2f);// extra line spacing on devices that need it
        
        ll_tips_content.addView(tips);
        
        ll_root.addView(ll_tips_content);
	    
	    return ll_root;
	}

    @Override
    protected void initListener(Context ctx) {

    }

    @Override
    protected void setTitleText(TextView pageTitle) {
        pageTitle.setText(ResourceStrings.getString("payProgressPageTitle"));
    }

    
    /**
     * Close and back both leave with exitSDK(true) and return true to report the event as handled.
     */
    @Override
    public boolean onCloseBtnClick() {

        exitSDK(true);
        return true;
    }

    @Override
    public boolean onBackPressed() {
        exitSDK(true);
        return true;
    }

    /**
     * Neither method stores the observer; the page keeps the notifier it creates itself in
     * onStart.
     */
    @Override
    public void RegisterSubObserver(PayResultObserver observer) {
    }

    @Override
    public void RemoveSubObserver(PayResultObserver observer) {
    }

    /**
     * Each start adds a new entry through addToQueryStore; unlike the query button, this path does
     * not first look for an existing entry for the trade.
     */
    public void onStart(){
        super.onStart();
        Logs.d(Tag, "get in result query!");
        // A fresh notifier replaces any earlier one on every start.
        mObserver = new PayResultNotifier();
        addToQueryStore();
    }
    
    /**
     * Builds a one-key map from trade_id to a JSON object with isQuery false, orderId, order_time
     * and ext_info, appends it to the shared list, routes results to this page and triggers a
     * query; any exception is logged.
     */
    private void addToQueryStore() {
        try {
            HashMap<String, JSONObject> orderInfo = new HashMap<String, JSONObject>();
            JSONObject targetObj = new JSONObject();
            targetObj.put("isQuery", false);
            targetObj.put("orderId", getData().getString("trade_id"));
            targetObj.put("order_time", getData().getString("order_time"));
            targetObj.put("ext_info", getData().getString("ext_info"));
            orderInfo.put(getData().getString("trade_id"), targetObj);
            
            Logs.w(Tag, "tradeId:"+getData().getString("trade_id")+" had add to store");
            ShareVars.retryNotifies.add(orderInfo);
            // Results are delivered to call through this reference until onStop sets it back to
            // null.
            ShareVars.callback = this;
            
            needQuery();
        } catch(Exception e) {
            // The nested try logs again without the trade id when reading it from the data bundle
            // also fails.
            try{
                Logs.e(Tag, "order" + 
                        getData().getString("trade_id") +
                        " add to query store come out an error"+
                        ", cause by\uff1a" + e.getMessage());
            } catch(Exception e2){
                Logs.e(Tag, "order" +
                       " add to query store come out an error"+
                        ", cause by\uff1a" + e2.getMessage());
            }
        }
    }

    public void onStop(){
        super.onStop();
        // Stops results from reaching this page through the shared callback while it is not
        // visible.
        ShareVars.callback = null;
    }

    @Override
    public void needQuery() {
        if (mObserver != null) {
            mObserver.queryNow();
        }
    }
    
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void call(Object... arg) {
        // Expects arg[0] as the target page id and arg[1] as a trade_id. The page switches only
        // when currentPageId equals this page's id and the trade_id matches, so results for other
        // orders are ignored.
        if(arg.length > 0) {
            // arg[0] is turned into a page id from its string form, e.g. "12" gives 12; arg[1] is
            // compared with trade_id ignoring case.
            int targetPage = Integer.valueOf(arg[0].toString());
            // In the foreground the page switches when it is current and the trade matches;
            // otherwise it switches only if the SDK activity is in the background, with the checks
            // wrapped in try.
            if(PageUtil.isSDKActivity(baseContext)){
                if(ShareVars.currentPageId == pageId
                        && getData().getString("trade_id").equalsIgnoreCase(arg[1].toString())) {
                    // The same data bundle goes to the target page, with this page's id as the
                    // source.
                    startPage(targetPage,getData(),pageId);
                }
            } else {
            	try {
					if(PageUtil.isSDKActivityBackground(baseContext) 
					        && ShareVars.currentPageId == pageId
					        && getData().getString("trade_id").equalsIgnoreCase(arg[1].toString())){
					    startPage(targetPage,getData(),pageId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }
    }
    
    /**
     * Re-derives the tips height from the new orientation plus the saved titleHeight, flips the
     * bottom bar orientation and re-measures it; any exception is logged.
     */
    public void onConfigurationChanged(Context ctx){
    	try{
	    	int infoH = 0;
	    	if(baseContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
	            infoH = PageUtil.countIntByScreen(180, screenWidth);
	        }else{
	            infoH = PageUtil.countIntByScreen(240, screenWidth);
	        }
	    	infoH += titleHeight;
	    	tipsLayoutParams.height = infoH;
	    	
	    	// Toggles the current state instead of reading the configuration, so the bar follows
	    	// each rotation only while the two stay in step.
	    	if(bottom.getOrientation() == LinearLayout.VERTICAL) {
	    		bottom.setOrientation(LinearLayout.HORIZONTAL);
	    	} else {
	    		bottom.setOrientation(LinearLayout.VERTICAL);
	    	}
	    	
	    	// Flipping changes the height the bar needs: side by side it needs about one button's
	    	// height, stacked it needs both buttons plus their margins.
	    	bottom.measure(0, 0);
	    	bottomParams.height = bottom.getMeasuredHeight();
	    	bottom.setLayoutParams(bottomParams);
    	
    	} catch(Exception e) {
    		Logs.e(Tag, "onConfigurationChanged err:" + e.getMessage());
    	}
    }

}
