/*
 * Shows the step where a payment SMS must be sent: the user either lets the app send it or
 * confirms they already sent it. The layout is built from a JSON config, with a tips panel above a
 * row of two buttons, and sizes scaled through PageUtil.countIntByScreen with the screen width.
 * sendSMS sends on a background executor and tags the sent broadcast with a per-instance token.
 * SendReceiver, registered in onStart, checks that token and the result code, logs, and posts to
 * handlerResult. handlerResult either opens page 10003 with the order fields or shows a reusable
 * failure dialog.
 */
package com.brivovia.payment.ui.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.security.SecureRandom;

import com.brivovia.payment.imp.ABSCallBack;
import com.brivovia.payment.lib.res.ResourceStrings;
import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.ui.style.ColorPalette;
import com.brivovia.payment.lib.ui.style.DeviceCompat;
import com.brivovia.payment.lib.ui.style.DrawableFactory;
import com.brivovia.payment.lib.util.AsyncExecutor;
import com.brivovia.payment.lib.util.SmsSender;
import com.brivovia.payment.lib.dialog.DialogFactory;
import com.brivovia.payment.ui.BasePage;
import com.brivovia.payment.ui.config.BaseWidgetCtrl;
import com.brivovia.payment.ui.config.SMSPayMsgSendingPageConfig;

public class SMSPayMsgSendingPage extends BasePage {
    /**
     * These action strings are used both to build the PendingIntent broadcasts and the
     * IntentFilters in onStart, so the two must stay identical for the receivers to fire.
     */
    public static String SMSPayMsgSendingPageSMSSendAction = "SMSPayMsgSendingPageSMSSendAction";//短信发送Action
    public static String SMSPayMsgSendingPageSMSDeliverAction = "SMSPayMsgSendingPageSMSDeliverAction";//短信送达Action
    private static String Tag = "SMSPayMsgSendingPage";
    private SMSPayMsgSendingPageConfig _config;
    private LinearLayout bottom;
    LinearLayout.LayoutParams bottomParams;
    DeliverReceiver deliver;
    SendReceiver send;
    LinearLayout.LayoutParams smsRootParams;
    /**
     * The dialog is created on the first failure and then reused for later failures.
     */
    private Dialog smsSendFailDialog;
    /**
     * Holds the header height measured in getSMSTips so onConfigurationChanged can resize the
     * content root without measuring the header again.
     */
    private int titleHeight = 0;

    public SMSPayMsgSendingPage() {
        BASE_TAG = Tag;
        pageId = 10005;
    }

    /**
     * sendToken is a random 64-bit value written as hex, made once per page instance. SendReceiver
     * drops any broadcast on the send action whose extra under this key does not equal it.
     */
    private static final String SEND_TOKEN_EXTRA = "sendToken";
    private final String sendToken = Long.toHexString(new SecureRandom().nextLong());

    /**
     * sentIntent is a field shared by every send, so each run of sendSMS writes the same extra key
     * again instead of adding a new one.
     */
    Intent sentIntent = new Intent(SMSPayMsgSendingPageSMSSendAction);
    //当短信被运营商送达目的地时执行
    Intent deliverIntent = new Intent(SMSPayMsgSendingPageSMSDeliverAction);

    /**
     * onStop and onDestroy both call unRegistReceiver; this flag makes only the first call after
     * onStart unregister.
     */
    private boolean registReceiver = false;

    /**
     * Builds the bottom button row and stores bottom and bottomParams, which
     * onConfigurationChanged later changes in place.
     */
    private LinearLayout getBottomPart(Context context) {
        bottomParams = new LinearLayout.LayoutParams(_config.bottom.params.width, _config.bottom.params.height);
        bottomParams.setMargins(PageUtil.countIntByScreen(_config.bottom.params.marginLeft, screenWidth),
                PageUtil.countIntByScreen(_config.bottom.params.marginTop, screenWidth),
                PageUtil.countIntByScreen(_config.bottom.params.marginRight, screenWidth),
                PageUtil.countIntByScreen(_config.bottom.params.marginBottom, screenWidth));
        bottom = new LinearLayout(context);
        bottom.setLayoutParams(bottomParams);
        bottom.setOrientation(_config.bottom.orientation);
        bottom.setGravity(_config.bottom.gravity);

        // The device orientation replaces the orientation set from config just above: landscape
        // lays the buttons side by side, portrait stacks them.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bottom.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            bottom.setOrientation(LinearLayout.VERTICAL);
        }

        // 代充值发送短信
        LinearLayout.LayoutParams sendForMeParams = new LinearLayout.LayoutParams(
                _config.exitBtn.params.width,
                PageUtil.countIntByScreen(_config.exitBtn.params.height, screenWidth));
        sendForMeParams.setMargins(PageUtil.countIntByScreen(_config.exitBtn.params.marginLeft, screenWidth),
                PageUtil.countIntByScreen(_config.exitBtn.params.marginTop, screenWidth),
                PageUtil.countIntByScreen(_config.exitBtn.params.marginRight, screenWidth),
                PageUtil.countIntByScreen(_config.exitBtn.params.marginBottom, screenWidth));
        sendForMeParams.weight = _config.exitBtn.params.weight;
        Button sendForMeBtn = new Button(context);
        sendForMeBtn.setLayoutParams(sendForMeParams);
        sendForMeBtn.setText(ResourceStrings.getString("sendForMeBtnTxt"));
        sendForMeBtn.setBackgroundDrawable(DrawableFactory.createSelector(
                DrawableFactory.createRoundRect(-8799206, PageUtil.countIntByScreen(33, screenWidth)),
                DrawableFactory.createRoundRect(-9853929, PageUtil.countIntByScreen(33, screenWidth))));
        sendForMeBtn.setTextColor(_config.exitBtn.textColor);
        sendForMeBtn.setTextSize(_config.exitBtn.textSize);
        // measure(0, 0) asks for the button's natural height with no size limit. The larger of
        // that and the scaled minimum of 60 becomes the row height; for example, a natural height
        // of 50 against a minimum of 90 gives 90.
        sendForMeBtn.measure(0, 0);
        int height = sendForMeBtn.getMeasuredHeight();
        int min = PageUtil.countIntByScreen(60, screenWidth);
        sendForMeParams.height = height > min ? height : min;
        // This button only starts the send; the page moves on or shows an error once SendReceiver
        // or a send exception reports the result.
        sendForMeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendSMS();
            }
        });

        bottom.addView(sendForMeBtn);

        //我已发送
        LinearLayout.LayoutParams hadSentParams = new LinearLayout.LayoutParams(
                _config.hadSentBtn.params.width,
                PageUtil.countIntByScreen(_config.hadSentBtn.params.height, screenWidth));
        hadSentParams.weight = _config.hadSentBtn.params.weight;
        hadSentParams.setMargins(PageUtil.countIntByScreen(_config.hadSentBtn.params.marginLeft, screenWidth),
                PageUtil.countIntByScreen(_config.hadSentBtn.params.marginTop, screenWidth),
                PageUtil.countIntByScreen(_config.hadSentBtn.params.marginRight, screenWidth),
                PageUtil.countIntByScreen(_config.hadSentBtn.params.marginBottom, screenWidth));
        Button hadSentBtn = new Button(context);
        hadSentBtn.setText(ResourceStrings.getString("hadSentbtnTxt"));
        hadSentBtn.setBackgroundDrawable(DrawableFactory.createSelector(
                DrawableFactory.createRoundRect(ColorPalette.PRIMARY_COLOR, PageUtil.countIntByScreen(33, screenWidth)),
                DrawableFactory.createRoundRect(-1338617, PageUtil.countIntByScreen(33, screenWidth))));
        hadSentBtn.setTextColor(_config.hadSentBtn.textColor);
        hadSentBtn.setTextSize(_config.hadSentBtn.textSize);
        hadSentBtn.setLayoutParams(hadSentParams);
        // Reuses the height worked out for the first button so both buttons match. Setting it
        // after setLayoutParams still applies because the button holds this same params object.
        hadSentParams.height = (height > min ? height : min);

        hadSentBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Exits with false, while a back press exits with true.
                exitSDK(false);
            }
        });

        bottom.addView(hadSentBtn);

        // The row is measured after both buttons are added, and its measured height replaces the
        // height taken from config.
        bottom.measure(0, 0);
        bottomParams.height = bottom.getMeasuredHeight();
        bottom.setLayoutParams(bottomParams);
        return bottom;
    }

    /**
     * The content root height is a base of 180 (landscape) or 240 (portrait), scaled, plus the
     * header's measured height. For example, a scaled base of 320 and a header of 110 give 430.
     */
    private View getSMSTips(Context context) {

        int height = baseContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                PageUtil.countIntByScreen(180, screenWidth) : PageUtil.countIntByScreen(240, screenWidth);
        
        View header = PageSectionComponent.getContentHeaderWithIcon(
        		context,
                ResourceStrings.getString("sendSMSTitle"),
                getDrawable(context, "uc.9game.smile.png"), _config.withIconHeader);
        header.measure(0, 0);
        titleHeight = header.getMeasuredHeight();
        height += titleHeight;
        smsRootParams = new LinearLayout.LayoutParams(_config.contentRoot.params.width, height);

        LinearLayout result = new LinearLayout(context);

        result.setLayoutParams(smsRootParams);
        result.setGravity(_config.contentRoot.gravity);
        result.setOrientation(_config.contentRoot.orientation);
        result.setBackgroundDrawable(DrawableFactory.createContentBackground());

        result.addView(header);

        LinearLayout.LayoutParams tipsParams = new LinearLayout.LayoutParams(
                _config.tips.params.width, 
                _config.tips.params.height);
        tipsParams.setMargins(PageUtil.countIntByScreen(_config.tips.params.marginLeft, screenWidth),
                PageUtil.countIntByScreen(_config.tips.params.marginTop, screenWidth),
                PageUtil.countIntByScreen(_config.tips.params.marginRight, screenWidth),
                PageUtil.countIntByScreen(_config.tips.params.marginBottom, screenWidth));
        TextView tipsView = new TextView(context);
        tipsView.setText(ResourceStrings.getString("smsReSendTips"));

        // On devices flagged by DeviceCompat, the tips text gets 1 px of extra spacing and a 1.2
        // line multiplier.
        if (DeviceCompat.needsLineSpacingFix()) {
            tipsView.setLineSpacing(1, 1.2f);
        }
        tipsView.setTextColor(_config.tips.textColor);
        tipsView.setTextSize(_config.tips.textSize);
        tipsView.setGravity(_config.tips.gravity);
        tipsView.setLayoutParams(tipsParams);
        result.addView(tipsView);

        return result;
    }

    @Override
    protected View initLayout(Context context) {
        // The config is parsed only once, on the first build, and kept for later rebuilds of the
        // layout.
        if (_config == null) {
            _config = SMSPayMsgSendingPageConfig.parse(BaseWidgetCtrl.readConfigJson(config_file));
        }
        // 整体布局
        RelativeLayout.LayoutParams initlayoutParams = new RelativeLayout.LayoutParams(
                _config.pageRoot.params.width, _config.pageRoot.params.height);

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(initlayoutParams);
        layout.setGravity(_config.pageRoot.gravity);
        layout.setOrientation(_config.pageRoot.orientation);

        if (getData() != null) {
        }
        // 正文提示信息
        layout.addView(getSMSTips(context));
        // 底部按钮
        layout.addView(getBottomPart(context));
        return layout;
    }

    @Override
    protected void initListener(Context context) {


    }

    /**
     * The OK callback only dismisses the dialog. The isShowing check below stops repeated failures
     * from calling show on a dialog that is already open.
     */
    private void showSmsSendFailDialog() {
        if (smsSendFailDialog == null) {
            smsSendFailDialog = DialogFactory.createDialog(
                    baseContext,
                    screenWidth,
                    ResourceStrings.getString("tips"),
                    ResourceStrings.getString("smsSendFailTips"),
                    ResourceStrings.getString("OkBtnTxt"), false,
                    new ABSCallBack() {
                        @Override
                        public void call(Object... args) {
                        	if(null!=smsSendFailDialog && smsSendFailDialog.isShowing())
                                smsSendFailDialog.dismiss();
                        }
                    });
        }

        if (!smsSendFailDialog.isShowing()) {
            smsSendFailDialog.show();
        }
    }

    class SendReceiver extends BroadcastReceiver {

        //判断短信是否发送成功
        public void onReceive(Context context, Intent intent) {
            // Ignores null intents and any broadcast without this instance's token, so a send from
            // another page instance is not taken as this page's result.
            if (intent == null || !sendToken.equals(intent.getStringExtra(SEND_TOKEN_EXTRA))) {
                return;
            }
            boolean success = false;
            // Only RESULT_OK sets success; every other result code is logged with its own
            // description and then posts a single SMS_DELIVER_FAIL below.
            switch (getResultCode()) {
                //发送成功
                case Activity.RESULT_OK:
                    try {
                        // Each log call sits in its own try block, so a null data bundle or a
                        // logging error cannot stop the result message from being posted.
                        Logs.event(Tag, "Send SMS", "oid=" + getData().getString("trade_id") + "&retries=Try Again&rs=Succ&desc=User Pressed Try Again Btn[start to processPage]");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handlerResult.sendEmptyMessage(SMS_DELIVER_SUCCESS);//发送成功
                    success = true;
                    break;

                // 发送失败,字段errorCode可能包含更多错误信息
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    String errorCode = "Unknown error. No 'errorCode' field.";
                    try {
                        // -10 is the fallback value, so the text only changes when the extra
                        // exists with another value. For example, an errorCode of 5 gives the text
                        // "5".
                        if (intent.hasExtra("errorCode") && -10 != intent.getIntExtra("errorCode", -10)) {
                            errorCode = "" + intent.getIntExtra("errorCode", -10);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Logs.event(Tag, "Send SMS", "oid=" + getData().getString("trade_id") + "&retries=Try Again&rs=Fail&desc=can not send SMS[Generic failure actions(" + errorCode + ")]");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // 射频开关
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    try {
                        Logs.event(Tag, "Send SMS", "oid=" + getData().getString("trade_id") + "&retries=Try Again&rs=Fail&desc=can not send SMS[Radio off failure actions]");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    try {
                        Logs.event(Tag, "Send SMS", "oid=" + getData().getString("trade_id") + "&retries=Try Again&rs=Fail&desc=can not send SMS[Null PDU failure actions]");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    try {
                        Logs.event(Tag, "Send SMS", "oid=" + getData().getString("trade_id") + "&retries=Try Again&rs=Fail&desc=can not send SMS[Unknow]");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }
            // One failure message covers all non-OK cases, including result codes that are not
            // listed above.
            if (!success) {
                handlerResult.sendEmptyMessage(SMS_DELIVER_FAIL);//发送失败
            }


        }
    }

    // 送达回执不做处理
    class DeliverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Values for msg.what, used only between the send paths and handlerResult.
     */
    private final int SMS_DELIVER_SUCCESS = 10;
    private final int SMS_DELIVER_FAIL = 11;

    /**
     * A Handler with no arguments binds to the looper of the thread that builds the page. This
     * lets the background send and the receiver both hand UI work, such as dialogs and page
     * changes, back to that thread.
     */
    @SuppressLint("HandlerLeak")
	Handler handlerResult = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SMS_DELIVER_SUCCESS:
                    dismissProgressDialogSafety();
                    // The trade id, order time and extra info are read from getData() and put into
                    // bundle, which goes to page 10003 with this page's id.
                    Bundle bundle = getData();
                    bundle.putString("trade_id", getData().getString("trade_id"));
                    bundle.putString("order_time", getData().getString("order_time"));
                    bundle.putString("ext_info", getData().getString("ext_info"));
                    startPage(10003, bundle, pageId);
                    break;

                case SMS_DELIVER_FAIL:
                    // The progress dialog opened in sendSMS is closed on both outcomes before
                    // anything else is shown.
                    dismissProgressDialogSafety();
                    showSmsSendFailDialog();
                    break;
                default:
                    break;
            }
        }


    };

    @Override
	protected void initData(Context context) {
	}

	@Override
    protected void setTitleText(TextView titleText) {
    }

    @Override
    public boolean onBackPressed() {
        // Returning true means the back press is consumed here, after exiting with true.
        exitSDK(true);
        return true;
    }

    /**
     * Assumes initLayout has already run, since smsRootParams and bottom are used directly. The
     * row orientation is toggled rather than read from the new configuration, so each call is
     * taken to be a real orientation switch.
     */
    @Override
    public void onConfigurationChanged(Context context) {
        int height = baseContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                PageUtil.countIntByScreen(180, screenWidth) : PageUtil.countIntByScreen(240, screenWidth);
        // Recomputes the base height for the new orientation and adds the header height saved at
        // build time.
        smsRootParams.height = height + titleHeight;

        if (bottom.getOrientation() == LinearLayout.VERTICAL) {
            bottom.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            bottom.setOrientation(LinearLayout.VERTICAL);
        }
        // Measures again because the row height changes between side-by-side and stacked buttons.
        bottom.measure(0, 0);
        bottomParams.height = bottom.getMeasuredHeight();
        bottom.setLayoutParams(bottomParams);
    }


    private String config_file = "SMSPayMsgSendingPage.json";

    /**
     * New receiver objects are created and registered on every start, so a send result is only
     * handled while the page is between onStart and onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        send = new SendReceiver();
        deliver = new DeliverReceiver();
        baseContext.registerReceiver(send, new IntentFilter(SMSPayMsgSendingPageSMSSendAction));
        baseContext.registerReceiver(deliver, new IntentFilter(SMSPayMsgSendingPageSMSDeliverAction));
        registReceiver = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        unRegistReceiver();
    }
    
    @Override
    public void onDestroy() {
    	unRegistReceiver();
    	super.onDestroy();
    }

    /**
     * The flag is cleared even if unregistering throws, so a failed attempt is logged once and not
     * retried.
     */
    private void unRegistReceiver() {
        if (registReceiver) {
            try {
                // Both receivers must exist before either one is unregistered.
                if (null != send && null != deliver) {
                    baseContext.unregisterReceiver(send);
                    baseContext.unregisterReceiver(deliver);
                }
            } catch (Exception e) {
                Logs.d(Tag, "cant no unregister boardcast");
                e.printStackTrace();
            }
            registReceiver = false;
        }
    }


    /**
     * The progress dialog is shown on the calling thread, and the send runs on AsyncExecutor. If
     * the send call succeeds, the dialog stays open until SendReceiver reports the result.
     */
    private void sendSMS() {
        showProgressDialog();

        // 在后台线程中发送短信
        AsyncExecutor.execute(new Runnable() {
            public void run() {
            	// The token is added before the PendingIntent is created. FLAG_UPDATE_CURRENT then
            	// replaces the extras of an existing matching PendingIntent (same action, request
            	// code 0), so the broadcast carries this instance's token.
            	sentIntent.putExtra(SEND_TOKEN_EXTRA, sendToken);
            	PendingIntent sentPI = PendingIntent.getBroadcast(baseContext, 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);//验证发送是否成功
                // The delivery PendingIntent uses flag 0, so a matching one that already exists is
                // reused as it is.
                PendingIntent deliverPI = PendingIntent.getBroadcast(baseContext, 0, deliverIntent, 0);//验证是否送达
        		try {
        	        //调用短信发送
        			SmsSender.send(getData().getString("SMS_PORT"), 
        					getData().getString("SMS_CMD"), sentPI, deliverPI);
        		} 
        		catch (Exception e) {
                    // If the send call throws, the message is logged with an empty string when it
                    // is null, and a failure is posted so the dialog closes and the error dialog
                    // appears.
                    Logs.event(Tag, "Send SMS", "oid=" + getData().getString("trade_id") + "&desc=SMS Fail for API Crash:" + (e.getMessage() == null ? "" : e.getMessage()));
                    handlerResult.sendEmptyMessage(SMS_DELIVER_FAIL);
        		}

        		// Runs after every send attempt, whether or not it threw.
        		PageUtil.writeSMSSendingLog(baseContext);
            }
        });
    }

}
