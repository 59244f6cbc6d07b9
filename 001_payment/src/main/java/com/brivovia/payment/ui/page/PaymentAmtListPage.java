/*
 * Builds an amount-selection payment page from the product and payment type carried in the page's
 * data bundle. initLayout reads the product and adds a header, then mobilePriceSection reads the
 * type rule's amount list: nonzero entries become a sorted grid of preset buttons, a "0" entry
 * adds a free-amount text box, and both can appear together. Button clicks and typing both write
 * mPrice, and the selectBtn flag keeps the button highlight and the box text in step. A buy button
 * and reusable tip dialogs are exposed to subclasses through protected members.
 */
package com.brivovia.payment.ui.page;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.payment.imp.ABSCallBack;
import com.brivovia.payment.lib.res.ResourceStrings;
import com.brivovia.payment.lib.ui.style.ColorPalette;
import com.brivovia.payment.lib.ui.style.DrawableFactory;
import com.brivovia.payment.lib.ui.style.LayoutMetrics;
import com.brivovia.payment.lib.ui.style.DeviceCompat;
import com.brivovia.payment.lib.dialog.DialogFactory;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.entity.PaymentType;
import com.brivovia.payment.ui.BasePage;
import com.brivovia.payment.ui.config.PaymentAmtListPageConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Subclasses receive the built views and data through the protected fields mBuyBtn, mPrice, info
 * and mPaymentType.
 */
public abstract class PaymentAmtListPage extends BasePage {
	private String Tag = "PaymentAmtListPage";

	/**
	 * Holds sizes, margins, gravity, orientation and text style for each section and is read
	 * throughout layout building. It is never assigned here, so it must be set before initLayout
	 * runs.
	 */
	protected PaymentAmtListPageConfig _config;
	protected Button mBuyBtn;

	/**
	 * Holds the rows of preset buttons, and setSelectedBackgroud searches it by id. It stays null
	 * when the amount list has no nonzero entry.
	 */
	private LinearLayout btnSectionContainer;

	/**
	 * Count of preset buttons after zero amounts are removed. It stays 0 when no grid is built, so
	 * setSelectedBackgroud then loops zero times and never touches the null container.
	 */
	private int btnNum;

	/**
	 * Preset button i gets id buttonIdBase + i, so index 4 has id 1000004. The lookup in
	 * setSelectedBackgroud relies on this mapping.
	 */
	private static int buttonIdBase = 1000000;

	/**
	 * Set just before a button click writes its amount into moneyInput, so the text watcher can
	 * tell that change from typing and does not clear the highlight.
	 */
	private boolean selectBtn = false;

	private Dialog choosePriceDialog;

	private Dialog moneyInvalidDialog;
	/**
	 * Range suffix such as " (10-500)" appended to the input hint and to the invalid-amount
	 * message. It is empty when either bound is missing.
	 */
	private String moneyRegion;

	protected Product info; // 商品信息

	/**
	 * Parsed from the "pay_type" bundle string. Its type rule supplies the amount list and the min
	 * and max bounds.
	 */
	protected PaymentType mPaymentType;

	/**
	 * Zero-free, numerically sorted copy used for button labels. Index i labels the button with id
	 * buttonIdBase + i.
	 */
	private ArrayList<String> amt_list;

	private EditText moneyInput;

	/**
	 * Amount currently chosen, either a preset button's label or the typed text. It stays empty
	 * until the user picks or types.
	 */
	protected String mPrice = "";

	/**
	 * Builds the preset grid: it drops zero amounts, picks one font size for all labels, sorts
	 * ascending by numeric value and lays the buttons out three to a row.
	 */
	private View getChooseAmountSection(Context ctx) {
		LayoutParams lp = new LayoutParams(_config.btnSectionContainer.params.width,
				_config.btnSectionContainer.params.height);
		lp.setMargins(PageUtil.countIntByScreen(_config.btnSectionContainer.params.marginLeft, screenWidth),
				PageUtil.countIntByScreen(_config.btnSectionContainer.params.marginTop, screenWidth), PageUtil
						.countIntByScreen(_config.btnSectionContainer.params.marginRight, screenWidth), PageUtil
						.countIntByScreen(_config.btnSectionContainer.params.marginBottom, screenWidth));

		btnSectionContainer = new LinearLayout(ctx);
		btnSectionContainer.setLayoutParams(lp);
		btnSectionContainer.setOrientation(_config.btnSectionContainer.orientation);

		LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rowParams.setMargins(0, PageUtil.countIntByScreen(5, screenWidth), 0, PageUtil.countIntByScreen(5,
				screenWidth));

		// 服务器传回金额
		// (a copy: the zeros removed below stay in the rule for the next visit's free-amount box)
		amt_list = new ArrayList<String>(mPaymentType.getType().getType_rule().get(mPaymentType.getName()).getAmt_list());
		// 金额字体大小
		float mAmtFontSize = 17;
		// The index steps back after a removal so the element that shifted into slot i is still
		// checked.
		for (int i = 0; i < amt_list.size(); i++) {
			String amt = amt_list.get(i);
			// Double.valueOf compares numerically, so "0", "0.0" and "0.00" are all dropped. A
			// non-numeric entry throws NumberFormatException here.
			if (Double.valueOf(amt) == 0) {//去除金额为0
				amt_list.remove(i);
				i--;
			}
			// Each character beyond four shrinks the shared size by one point, so a 7-character
			// amount gives 14 and an 8-character one gives 13. The smallest result applies to
			// every button.
			if (amt.length() > 6) {
				mAmtFontSize = Math.min(mAmtFontSize, 17 - (amt.length() - 4));
			}
		}
		//金额排序
		Collections.sort(amt_list, new Comparator<String>() {
			@Override
			public int compare(String amt1, String amt2) {
				return Double.valueOf(amt1).compareTo(Double.valueOf(amt2));
			}

		});

		// Every cell, button or blank, shares this weighted params object, so the three cells of a
		// row split its width equally.
		LayoutParams btnLp = new LayoutParams(LayoutParams.MATCH_PARENT, PageUtil.countIntByScreen(60, screenWidth),
				1.f);
		btnLp.setMargins(3, 0, 3, 0);

		// ================== 金额选择区域
		btnNum = amt_list.size();

		// Row count is btnNum divided by 3, rounded up: 7 amounts give 3 rows, 6 give 2 and 0 give
		// none.
		int btmLinearLayoutNumber = btnNum % 3 != 0 ? (btnNum / 3 + 1) : (btnNum / 3);

		for (int i = 0; i < btmLinearLayoutNumber; i++) {

			LinearLayout ll = new LinearLayout(ctx);
			ll.setLayoutParams(rowParams);
			ll.setOrientation(LinearLayout.HORIZONTAL);

			for (int btnCount = 0; btnCount < 3; btnCount++) {
				// ll中不足3个按钮，补充空白
				if ((i * 3 + btnCount) >= btnNum) {
					LinearLayout emptyll = new LinearLayout(ctx);
					emptyll.setLayoutParams(btnLp);
					ll.addView(emptyll);
					continue;
				}

				Button btnChooseCard = new Button(ctx);
				// The id is buttonIdBase plus the amount's index in the sorted list (i * 3 +
				// btnCount), which is what setSelectedBackgroud looks up.
				btnChooseCard.setId(buttonIdBase + i * 3 + btnCount);
				btnChooseCard.setGravity(Gravity.CENTER);

				btnChooseCard.setLayoutParams(btnLp);

				btnChooseCard.setBackgroundDrawable(DrawableFactory.createBorderedDrawable(ColorPalette.PRIMARY,
						ColorPalette.PRIMARY_COLOR, 2, 4));
				// the border drawable has no padding, so the theme button's padding would stay and cut the label
				btnChooseCard.setPadding(0, 0, 0, 0);
				btnChooseCard.setTextColor(ColorPalette.PRIMARY_COLOR);

				btnChooseCard.setText(amt_list.get(i * 3 + btnCount) + "");
				btnChooseCard.setSingleLine(true);
				btnChooseCard.setTextSize(mAmtFontSize);

				btnChooseCard.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						// The clicked button's id drives the highlight, the input text and mPrice.
						setSelectedBackgroud(btnSectionContainer, v.getId());

					}
				});

				ll.addView(btnChooseCard);
			}
			btnSectionContainer.addView(ll);
		}

		return btnSectionContainer;

	}

	/**
	 * Puts the currency in parentheses after the label, or before it when the layout is
	 * right-to-left.
	 */
	private View getChooseAmountTitle(Context ctx) {
		// title
		LayoutParams chooseAmountTitleLp = new LayoutParams(_config.textTitle.params.width,
				_config.textTitle.params.height);
		TextView title = new TextView(ctx);
		if(!DeviceCompat.isRtl()){			
			title.setText(ResourceStrings.getString("chooseAmountTitle")+"(" + info.getCurrencyId()+")");
		}else{
			title.setText("("+info.getCurrencyId() +")"+ResourceStrings.getString("chooseAmountTitle"));
		}
		title.setTextSize(_config.textTitle.textSize);
		title.setTextColor(_config.textTitle.textColor);
		title.setLayoutParams(chooseAmountTitleLp);
		return title;

	}

	/**
	 * Shows "1 <currency> = <rate>" followed by the product's name, mirrored when the layout is
	 * right-to-left.
	 */
	private View getRateMsg(Context ctx) {
		// 汇率描述
		LayoutParams rateLp = new LayoutParams(_config.textRate.params.width, _config.textRate.params.height);
		TextView rateMessage = new TextView(ctx);
		if(!DeviceCompat.isRtl()){
			rateMessage.setText("1 " + info.getCurrencyId() + " = " + info.getRate() + " " + info.getName());
		}else{
			rateMessage.setText(info.getName() +" "+ info.getRate() + " = " + info.getCurrencyId() + " 1");
		}
		rateMessage.setTextSize(_config.textRate.textSize);
		rateMessage.setTextColor(_config.textRate.textColor);
		rateMessage.setLayoutParams(rateLp);
		return rateMessage;
	}

	/**
	 * Adds the free-amount title and an EditText to parent. The field accepts only digits and '.',
	 * and its hint carries the min-max range from the type rule.
	 */
	private void mobileInputAmtView(Context ctx,ViewGroup parent) {
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TextView title = new TextView(ctx);
		if(!DeviceCompat.isRtl()){			
			lp.gravity = Gravity.LEFT;
			title.setText(ResourceStrings.getString("amountInputTitleTxt")+"("+ info.getCurrencyId() +")");
		}else{
			lp.gravity = Gravity.RIGHT;
			title.setText("("+ info.getCurrencyId() +")"+ResourceStrings.getString("amountInputTitleTxt"));
		}
		title.setTextSize(17);
		title.setTextColor(ColorPalette.TITLE);
		title.setLayoutParams(lp);
		LayoutParams edittextlp = new LayoutParams(LayoutParams.MATCH_PARENT,
				PageUtil.countIntByScreen(70, screenWidth));

		moneyInput = new EditText(ctx);

		edittextlp.setMargins(0, PageUtil.countIntByScreen(15, screenWidth), 0, 0);

		moneyInput.setLayoutParams(edittextlp);

		moneyInput.setBackgroundDrawable(DrawableFactory.createBorderedDrawable(ColorPalette.PRIMARY,
				ColorPalette.INPUT_TEXT, 2, 4));
		moneyInput.setHintTextColor(ColorPalette.INPUT_TEXT);
		moneyInput.setTextSize(17f);
		moneyInput.setTextColor(ColorPalette.INPUT_TEXT);
		String min_amt =mPaymentType.getType().getType_rule().get(mPaymentType.getName()).getMin_value();
		String max_amt =mPaymentType.getType().getType_rule().get(mPaymentType.getName()).getMax_value();
		// The range appears only when both bounds are present; otherwise moneyRegion is "", and
		// neither the hint nor the invalid-amount message shows a range.
		if(!TextUtils.isEmpty(min_amt)&&!TextUtils.isEmpty(max_amt)){
			//范围提示的显示，默认min_value,max_value大小升序显示
			if(!DeviceCompat.isRtl()){	
				moneyRegion = " (" + min_amt + "-" + max_amt+")";
			}else{
				moneyRegion = " (" + max_amt + "-" + min_amt+")";
			}
		}else{
			moneyRegion = "";
		}
		moneyInput.setHint(ResourceStrings.getString("orderInputHint")+moneyRegion);
		if(!DeviceCompat.isRtl()){
			moneyInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			moneyInput.setPadding(PageUtil.countIntByScreen(20, screenWidth), 0, 0, 0);
		}else{
			moneyInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			moneyInput.setPadding(0, 0, PageUtil.countIntByScreen(20, screenWidth), 0);
		}
		// Limits entered characters to digits and the dot, and getInputType asks for a decimal
		// number keypad.
		moneyInput.setKeyListener(new NumberKeyListener() {

			@Override
			protected char[] getAcceptedChars() {
				char[] numberChars = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '.' };
				return numberChars;
			}

			@Override
			public int getInputType() {
				return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
			}

		});

		parent.addView(title);
		parent.addView(moneyInput);
	}

	/**
	 * Builds the content card. Which parts appear depends on the rule's raw amount list: an entry
	 * that trims to "0" adds the input box, and any other entry adds the title, the rate line and
	 * the preset grid. For example, ["0","10","20"] gives both. The top margin comes from
	 * LayoutMetrics rather than from the config.
	 */
	@SuppressLint("RtlHardcoded")
	private LinearLayout mobilePriceSection(Context ctx) {

		LayoutParams sectionContainerLp = new LayoutParams(_config.sectionContainer.params.width,
				_config.sectionContainer.params.height);

		sectionContainerLp.setMargins(PageUtil.countIntByScreen(_config.sectionContainer.params.marginLeft, screenWidth),
				PageUtil.countIntByScreen(LayoutMetrics.getTopMargin(screenWidth), screenWidth), PageUtil.countIntByScreen(
						_config.sectionContainer.params.marginRight, screenWidth), PageUtil.countIntByScreen(
						_config.sectionContainer.params.marginBottom, screenWidth));

		LinearLayout sectionContainer = new LinearLayout(ctx);

		sectionContainer.setLayoutParams(sectionContainerLp);

		sectionContainer.setGravity(_config.sectionContainer.gravity);
		sectionContainer.setOrientation(_config.sectionContainer.orientation);
		sectionContainer.setBackgroundDrawable(DrawableFactory.createContentBackground());
		// 商品描述区域Root视图
		LayoutParams contentRootLp = new LayoutParams(_config.contentRoot.params.width,
				_config.contentRoot.params.height);
		contentRootLp.setMargins(PageUtil.countIntByScreen(_config.contentRoot.params.marginLeft, screenWidth),
				PageUtil.countIntByScreen(_config.contentRoot.params.marginTop, screenWidth), PageUtil.countIntByScreen(
						_config.contentRoot.params.marginRight, screenWidth), PageUtil.countIntByScreen(
						_config.contentRoot.params.marginBottom, screenWidth));

		LinearLayout contentRoot = new LinearLayout(ctx);
		contentRoot.setOrientation(_config.contentRoot.orientation);
		contentRoot.setLayoutParams(contentRootLp);

		contentRoot.setGravity(_config.contentRoot.gravity);
		// ------------------------------------------------流程：如果金额范围内只存在0，用户手动输入；不包括0，则按照服务器配置自行选择
        if(info == null){
        	throw new RuntimeException("No Product Selected");
        }
		// The uncopied rule list is only read here. The cast assumes getAmt_list returns an
		// ArrayList.
		ArrayList<String> amtList = (ArrayList<String>) mPaymentType.getType().getType_rule().get(mPaymentType.getName()).getAmt_list();
		boolean isPayOrder = false;
		boolean isInputOrder = false;
		// Only an entry that trims to exactly "0" turns on the input box; every other entry counts
		// as a preset amount.
		for(String amt : amtList){
			if(amt.trim().equals("0")){
				isInputOrder =true;
			}else{
				isPayOrder =true;
			}
		}

		if(isPayOrder){
			// 在这儿添加主要内容
			contentRoot.addView(getChooseAmountTitle(ctx));
			// 汇率描述

			contentRoot.addView(getRateMsg(ctx));
			// ================== 金额选择区域
			contentRoot.addView(getChooseAmountSection(ctx));
		}
		if(isInputOrder){
			mobileInputAmtView(ctx,contentRoot);
		}

		sectionContainer.addView(contentRoot);

		return sectionContainer;
	}

	/**
	 * Walks every preset button by id. The one matching id gets the filled style and inverted text
	 * color, and its label goes into moneyInput and mPrice; all others get the outline style.
	 * Passing -1 matches nothing and clears every highlight.
	 */
	private void setSelectedBackgroud(View view, int id) {
		for (int j = 0; j < btnNum; j++) {
			Button tempBtn = (Button) view.findViewById(buttonIdBase + j);

			if ((buttonIdBase + j) == id) {
				// 设置选中
				selectBtn = true;
				tempBtn.setBackgroundDrawable(DrawableFactory.createBorderedDrawable(ColorPalette.PRIMARY_COLOR, ColorPalette.PRIMARY_COLOR, 2, 4));
				tempBtn.setTextColor(ColorPalette.PRIMARY);
				if (moneyInput != null) {
					moneyInput.setText(tempBtn.getText() + "");

				}
				// Written after setText, so mPrice ends as the button label even though
				// afterTextChanged also wrote it.
				mPrice = tempBtn.getText() + "";
			} else {
				tempBtn.setBackgroundDrawable(DrawableFactory.createBorderedDrawable(ColorPalette.PRIMARY, ColorPalette.PRIMARY_COLOR,
						2, 4));
				tempBtn.setTextColor(ColorPalette.PRIMARY_COLOR);
			}

		}
	}

	/**
	 * Attaches the watcher only when the input box exists, so it must run after initLayout has
	 * created moneyInput. Without a box, nothing is attached.
	 */
	@Override
	protected void initListener(Context ctx) {

		if (moneyInput != null) {
			moneyInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// A change caused by a button click only resets the flag; a typed change
					// un-highlights every preset button.
					if (selectBtn) {
						selectBtn = false;
					} else {
						// 输入金额的时候，默认按钮全部不亮
						setSelectedBackgroud(btnSectionContainer, -1);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String text = s.toString();
					// Keeps at most two decimals. For "12.345" the dot is at 2 and 6 - 2 = 4 >= 3,
					// so characters from index 5 are deleted, leaving "12.34".
					if (text.indexOf(".") != -1) {
						if ((text.length() - text.indexOf(".")) >= 3) {
							s.delete(text.indexOf(".") + 3, text.length());
						}
					}
					// s is moneyInput's own text, so after the delete this reads the trimmed
					// value.
					mPrice = moneyInput.getText().toString();
				}

			});
		}

	}

	@Override
	public void onConfigurationChanged(Context ctx) {
	}

	@Override
	protected void initData(Context ctx) {
	}

	/**
	 * Reads "productInfo" from the data bundle and throws when it is absent. It then adds a header
	 * with the price for product type 1, or without it for type 2 (other types get none), followed
	 * by the price section and the bottom bar.
	 */
	@Override
	protected View initLayout(Context ctx) {

		RelativeLayout.LayoutParams pageRootLp = new RelativeLayout.LayoutParams(_config.pageRoot.params.width,
				_config.pageRoot.params.height);

		LinearLayout pageRoot = new LinearLayout(ctx);
		pageRoot.setLayoutParams(pageRootLp);
		pageRoot.setGravity(_config.pageRoot.gravity);
		pageRoot.setOrientation(_config.pageRoot.orientation);

		// --------------------需要引用的数据
		Bundle inData = getData();
		if (inData != null) {
			info = (Product) inData.getSerializable("productInfo");
            if(info == null){
            	throw new RuntimeException("No Product Selected");
            }
			// 商品描述区域
			if (info.getType() == 1) {
				if(!DeviceCompat.isRtl()){					
					pageRoot.addView(PageSectionComponent.getContentHeaderWithPrice(ctx, inData.getString("app_name"),
							info.getName(), info.getPrice() + " " + info.getCurrencyId(), _config.withPriceHeader));
				}else{
					pageRoot.addView(PageSectionComponent.getContentHeaderWithPrice(ctx, inData.getString("app_name"),
							info.getName(),info.getCurrencyId() + " " + info.getPrice(), _config.withPriceHeader));
				}
			} else if (info.getType() == 2) { // 变更的物品价格未定
				pageRoot.addView(PageSectionComponent.getContentHeaderWithOutPrice(ctx, inData.getString("app_name"),
						_config.withoutPriceHeader));
			}
		}

		// Must be parsed before mobilePriceSection below, which looks up the type rule through it.
		mPaymentType = PaymentType.stringToValue(getData().getString("pay_type"));

		pageRoot.addView(mobilePriceSection(ctx));
		pageRoot.addView(getBottomPart(ctx));
		return pageRoot;
	}

	@Override
	public boolean onBackPressed() {
		// When parentPage is 10002, back is consumed by returning true without calling super; any
		// other value uses the base handling.
		if (parentPage != 10002) {
			return super.onBackPressed();
		}

		return true;
	}

	@Override
	protected void setLogoLayout(LinearLayout logoLayout) {
		// Uses the same parentPage test: for any value other than 10002, the logo area is replaced
		// with a back image.
		if (parentPage != 10002) {
			logoLayout.removeAllViews();
			logoLayout.addView(getTitleBackImage(baseContext));
		}
	}

	/**
	 * Builds the bottom bar holding mBuyBtn, styled from _config.exitBtn, with a selector of two
	 * round-rect drawables as background. No click listener is set here.
	 */
	protected LinearLayout getBottomPart(Context ctx) {

		LayoutParams bottomLp = new LayoutParams(_config.bottom.params.width, _config.bottom.params.height);
		bottomLp.setMargins(PageUtil.countIntByScreen(_config.bottom.params.marginLeft, screenWidth),
				PageUtil.countIntByScreen(_config.bottom.params.marginTop, screenWidth), PageUtil.countIntByScreen(
						_config.bottom.params.marginRight, screenWidth), PageUtil.countIntByScreen(
						_config.bottom.params.marginBottom, screenWidth));

		LinearLayout bottomRoot = new LinearLayout(ctx);

		bottomRoot.setLayoutParams(bottomLp);
		bottomRoot.setOrientation(_config.bottom.orientation);
		bottomRoot.setGravity(_config.bottom.gravity);

		LayoutParams btnLP = new LayoutParams(_config.exitBtn.params.width, _config.exitBtn.params.height);
		btnLP.setMargins(PageUtil.countIntByScreen(_config.exitBtn.params.marginLeft, screenWidth),
				PageUtil.countIntByScreen(_config.exitBtn.params.marginTop, screenWidth), PageUtil.countIntByScreen(
						_config.exitBtn.params.marginRight, screenWidth), PageUtil.countIntByScreen(
						_config.exitBtn.params.marginBottom, screenWidth));

		mBuyBtn = new Button(ctx);
		mBuyBtn.setText(ResourceStrings.getString("buyBtnTxt"));
		StateListDrawable drawable = DrawableFactory.createSelector(DrawableFactory.createRoundRect(
				ColorPalette.PRIMARY_COLOR, PageUtil.countIntByScreen(33, screenWidth)), DrawableFactory.createRoundRect(
				0xffeb9307, PageUtil.countIntByScreen(33, screenWidth)));
		mBuyBtn.setBackgroundDrawable(drawable);

		mBuyBtn.setTextColor(_config.exitBtn.textColor);
		mBuyBtn.setTextSize(_config.exitBtn.textSize);
		mBuyBtn.setLayoutParams(btnLP);

		// 测量高度，防止换行，增大高度
		mBuyBtn.setWidth((int) (screenWidth * 0.8d));
		mBuyBtn.measure(0, 0);
		int measuredHeight = mBuyBtn.getMeasuredHeight();
		int btnMinHeight = PageUtil.countIntByScreen(60, screenWidth);
		btnLP.height = measuredHeight > btnMinHeight ? measuredHeight : btnMinHeight;

		bottomRoot.addView(mBuyBtn);
		return bottomRoot;
	}

	/**
	 * Turns an order-creation error code into a message using the payment type and the product,
	 * then shows it through showFailDialog.
	 */
	protected void showOrderCreateFailDialog(String code) {
		String tips = UIUtil.getMsgByErrorCode(code, mPaymentType, info);
		showFailDialog(tips);
	}

	/**
	 * Builds the amount-selection tip once and reuses it, and the OK callback dismisses it. show
	 * is skipped while the dialog is visible, so repeated calls do not stack it.
	 */
	protected void showSelectPriceDialog() {
		if (choosePriceDialog == null) {
			choosePriceDialog = DialogFactory.createDialog(baseContext, screenWidth, ResourceStrings
					.getString("tips"), ResourceStrings.getString("amountSelectTips"), ResourceStrings
					.getString("OkBtnTxt"), false, new ABSCallBack() {

				@Override
				public void call(Object... objects) {
					if (choosePriceDialog != null && choosePriceDialog.isShowing()) {
						choosePriceDialog.dismiss();
					}
				}
			});
		}
		if (!choosePriceDialog.isShowing()) {
			choosePriceDialog.show();
		}
	}

	/**
	 * Follows the same lazy pattern. The message includes moneyRegion as it stood on the first
	 * call, because later calls reuse the built dialog.
	 */
	protected void showMoneyInvalidDialog() {
		if (moneyInvalidDialog == null) {
			moneyInvalidDialog = DialogFactory.createDialog(baseContext, screenWidth, ResourceStrings
					.getString("tips"), ResourceStrings.getString("moneyInvalidTips")+moneyRegion, 
					ResourceStrings.getString("OkBtnTxt"), false, new ABSCallBack() {
						@Override
						public void call(Object... objects) {
							if (moneyInvalidDialog != null && moneyInvalidDialog.isShowing()) {
								moneyInvalidDialog.dismiss();
							}
						}
					});
		}
		if (!moneyInvalidDialog.isShowing()) {
			moneyInvalidDialog.show();
		}
	}
}
