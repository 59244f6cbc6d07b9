package com.brivovia.payment.ui.page;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.payment.lib.res.ResourceStrings;
import com.brivovia.payment.lib.ui.style.ColorPalette;
import com.brivovia.payment.lib.ui.style.DrawableFactory;
import com.brivovia.payment.ui.BasePage;
import com.brivovia.payment.ui.config.HeaderConfig;

/**
 * The end of a pay flow: a header, the outcome's message and a back-to-game button that leaves
 * the SDK. Close and back leave it too, without the "payment not finished" question.
 */
abstract class PaymentResultPage extends BasePage {

	private final String titleKey;
	private final String tipsKey;
	private final String iconName;

	/**
	 * The id must match the page's key in PageMaping; both text keys are looked up in
	 * ResourceStrings when used.
	 */
	PaymentResultPage(int id, String tag, String titleKey, String tipsKey, String iconName) {
		pageId = id;
		BASE_TAG = tag;
		this.titleKey = titleKey;
		this.tipsKey = tipsKey;
		this.iconName = iconName;
	}

	@Override
	protected View initLayout(Context ctx) {
		LinearLayout root = new LinearLayout(ctx);
		root.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);

		String title = ResourceStrings.getString(titleKey);
		// A default HeaderConfig; these pages read no JSON layout.
		HeaderConfig header = new HeaderConfig();
		root.addView(iconName == null ? PageSectionComponent.getContentHeaderWithOutPrice(ctx, title, header)
				: PageSectionComponent.getContentHeaderWithIcon(ctx, title, getDrawable(ctx, iconName), header));

		// 30 units of margin around the tips and below the button, 30 px at 720.
		int margin = PageUtil.countIntByScreen(30, screenWidth);
		LinearLayout.LayoutParams tipsParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tipsParams.setMargins(margin, margin, margin, margin);
		TextView tips = new TextView(ctx);
		tips.setLayoutParams(tipsParams);
		tips.setText(ResourceStrings.getString(tipsKey));
		tips.setTextColor(ColorPalette.TITLE);
		tips.setTextSize(16);
		root.addView(tips);

		// Same look as the back-to-game button of the processing page, at least 60 units high.
		int radius = PageUtil.countIntByScreen(33, screenWidth);
		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, PageUtil.countIntByScreen(60, screenWidth));
		btnParams.setMargins(margin, 0, margin, margin);
		Button back = new Button(ctx);
		back.setLayoutParams(btnParams);
		back.setText(ResourceStrings.getString("backToGameBtnTxt"));
		back.setTextColor(0xffffffff);
		back.setTextSize(18);
		back.setBackgroundDrawable(DrawableFactory.createSelector(
				DrawableFactory.createRoundRect(ColorPalette.PRIMARY_COLOR, radius),
				DrawableFactory.createRoundRect(-1338617, radius)));
		// measure(0, 0) asks for the natural size with no limits; the larger of it and 60 units
		// wins, e.g. 60 px at 720 but 72 px needed gives 72.
		back.measure(0, 0);
		// btnParams is already the button's params, so the new height applies at its next layout.
		btnParams.height = Math.max(back.getMeasuredHeight(), btnParams.height);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exitSDK(false);
			}
		});
		root.addView(back);
		return root;
	}

	@Override
	protected void initListener(Context ctx) {
	}

	@Override
	protected void initData(Context ctx) {
	}

	@Override
	protected void setTitleText(TextView pageTitle) {
		pageTitle.setText(ResourceStrings.getString(titleKey));
	}

	@Override
	public void onConfigurationChanged(Context ctx) {
	}

	@Override
	public boolean onCloseBtnClick() {
		// Returns true so the close is taken as handled here.
		exitSDK(false);
		return true;
	}

	@Override
	public boolean onBackPressed() {
		exitSDK(false);
		return true;
	}
}
