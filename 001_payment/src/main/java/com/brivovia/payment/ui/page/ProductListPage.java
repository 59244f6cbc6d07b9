/*
 * Shows the shared product list as a scrolling list of rows and opens the next payment page when a
 * row is tapped. Each row is built in code from sizes, colours and gravities in a JSON config,
 * with sizes scaled to the screen width. initLayout must run before initData, because it parses
 * the config and creates the ListView that initData fills and resizes. initListener then hooks row
 * taps; the chosen Product travels to the next page in the shared Bundle, along with this page's
 * id.
 */
package com.brivovia.payment.ui.page;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivovia.payment.lib.logger.Logs;
import com.brivovia.payment.lib.ui.style.DeviceCompat;
import com.brivovia.payment.lib.ui.style.DrawableFactory;
import com.brivovia.payment.lib.ui.style.LayoutMetrics;
import com.brivovia.payment.lib.global.GlobalConfig;
import com.brivovia.payment.lib.res.ResourceStrings;
import com.brivovia.payment.sdk.Product;
import com.brivovia.payment.sdk.order.PayMethodShowType;
import com.brivovia.payment.sdk.notify.ShareVars;
import com.brivovia.payment.sdk.entity.PaymentType;
import com.brivovia.payment.ui.BasePage;
import com.brivovia.payment.ui.config.BaseWidgetCtrl;
import com.brivovia.payment.ui.config.ProductListPageConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProductListPage extends BasePage {
	private ProductListPageConfig _config;
	/**
	 * Fixed ids given to the name and price views of each row, so getView can find them again with
	 * findViewById on a freshly built row.
	 */
	private int productNameCmpId = 10007001;
	private int productPriceCmpId = 10007002;
	private String TAG = "ProductListPage";
	
	/**
	 * Row height before screen scaling; initLayout replaces it with the config value, and both the
	 * rows and the total list height scale it through PageUtil.countIntByScreen.
	 */
	private int listViewItemHeight = 80;
	private String config_file = "ProductListPage.json";

	public ProductListPage() { 
		BASE_TAG = TAG;
		// pageId is passed to startPage as the origin page when a row is tapped.
		pageId = 10001; 
	}

	List<Product> listData;
	ListView productListView;

	/**
	 * Returns true as soon as any entry of the sorted pay methods matches the SMS or
	 * carrier-billing name, ignoring case; an empty array returns false. It reads
	 * ShareVars.authResponse, which must already be set.
	 */
	private boolean haveSMSPayType(){
		String[] payMethods = ShareVars.authResponse.getRsp_data()
				.getSortedPayMethods();
		for (String payMethod : payMethods) {
			if (payMethod.equalsIgnoreCase(PaymentType.SMS.getName())) {
				return true;
			} else if (payMethod.equalsIgnoreCase(PaymentType.CARRIER_BILLING
					.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps a row's two text views in its tag, so a recycled row is refilled without searching its
	 * children.
	 */
	class ProductViewHolder {
		TextView nameView;
		TextView priceView;
	}

	/**
	 * Builds one row: an outer layout sized for the list, holding an inner layout with the
	 * list-item background that contains the name, the price and an arrow. Every margin and the
	 * arrow size are scaled by screen width. In RTL the child order is reversed, so the name stays
	 * on the reading-start side.
	 */
	public LinearLayout getProductItem(Context con) {
		AbsListView.LayoutParams listViewItemParamas = new AbsListView.LayoutParams(
				_config.listViewItem.productItemRoot.params.width,
				_config.listViewItem.productItemRoot.params.height);
		
		LinearLayout listViewItemRoot = new LinearLayout(con);
		listViewItemRoot.setLayoutParams(listViewItemParamas);
		listViewItemRoot
				.setOrientation(_config.listViewItem.productItemRoot.orientation);

		LinearLayout.LayoutParams productItemRootParams = new LinearLayout.LayoutParams(
				_config.listViewItem.productItemLayout.params.width,
				_config.listViewItem.productItemLayout.params.height);
		productItemRootParams.setMargins(
				0,
				PageUtil.countIntByScreen(
						_config.listViewItem.productItemLayout.params.marginTop,
						screenWidth),
				0,
				PageUtil.countIntByScreen(
						_config.listViewItem.productItemLayout.params.marginBottom,
						screenWidth));
		
		LinearLayout listViewItemLayout = new LinearLayout(con);
		listViewItemLayout.setLayoutParams(productItemRootParams);
		listViewItemLayout.setOrientation(_config.listViewItem.productItemLayout.orientation);
		listViewItemLayout.setGravity(_config.listViewItem.productItemLayout.gravity);
		listViewItemLayout.setBackgroundDrawable(DrawableFactory.createListItemBackground());

		// product name
		LinearLayout.LayoutParams productNameParams = new LinearLayout.LayoutParams(
				_config.listViewItem.productName.params.width,
				_config.listViewItem.productName.params.height);
		
		productNameParams.setMargins(
						PageUtil.countIntByScreen(
								_config.listViewItem.productName.params.marginLeft,
								screenWidth),
						PageUtil.countIntByScreen(
								_config.listViewItem.productName.params.marginTop,
								screenWidth),
						PageUtil.countIntByScreen(
								_config.listViewItem.productName.params.marginRight,
								screenWidth),
						PageUtil.countIntByScreen(
								_config.listViewItem.productName.params.marginBottom,
								screenWidth));

		TextView nameView = new TextView(con);
		nameView.setId(productNameCmpId);
		nameView.setLayoutParams(productNameParams);
		nameView.setGravity(_config.listViewItem.productName.gravity);
		nameView.setTextSize(_config.listViewItem.productName.textSize);
		nameView.setTextColor(_config.listViewItem.productName.textColor);

		// product price
		LinearLayout.LayoutParams productPriceParams = new LinearLayout.LayoutParams(
				_config.listViewItem.productPrice.params.width,
				_config.listViewItem.productPrice.params.height);

		productPriceParams.weight = _config.listViewItem.productPrice.params.weight;
		productPriceParams.setMargins(
				PageUtil.countIntByScreen(
						_config.listViewItem.productPrice.params.marginLeft,
						screenWidth),
				PageUtil.countIntByScreen(
						_config.listViewItem.productPrice.params.marginTop,
						screenWidth),
				PageUtil.countIntByScreen(
						_config.listViewItem.productPrice.params.marginRight,
						screenWidth),
				PageUtil.countIntByScreen(
						_config.listViewItem.productPrice.params.marginBottom,
						screenWidth));
		
		TextView priceView = new TextView(con);
		priceView.setId(productPriceCmpId);
		priceView.setLayoutParams(productPriceParams);
		priceView.setGravity(_config.listViewItem.productPrice.gravity);
		priceView.setTextSize(_config.listViewItem.productPrice.textSize);
		priceView.setTextColor(_config.listViewItem.productPrice.textColor);

		// arrow
		LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
				PageUtil.countIntByScreen(
						_config.listViewItem.rightArrow.params.width,
						screenWidth),
				PageUtil.countIntByScreen(
						_config.listViewItem.rightArrow.params.height,
						screenWidth));
		arrowParams.setMargins(
				PageUtil.countIntByScreen(
						_config.listViewItem.rightArrow.params.marginLeft,
						screenWidth),
				PageUtil.countIntByScreen(
						_config.listViewItem.rightArrow.params.marginTop,
						screenWidth),
				PageUtil.countIntByScreen(
						_config.listViewItem.rightArrow.params.marginRight,
						screenWidth),
				PageUtil.countIntByScreen(
						_config.listViewItem.rightArrow.params.marginBottom,
						screenWidth));

		ImageView rightArrow = new ImageView(con);
		rightArrow.setScaleType(ImageView.ScaleType.CENTER_CROP);
		rightArrow.setLayoutParams(arrowParams);
		// In RTL the same arrow image is drawn rotated 180 degrees, so it points the other way.
		if (!DeviceCompat.isRtl())
			rightArrow.setImageDrawable(getDrawable(con,
					"uc.9game.rightarrow.png"));
		else
			rightArrow.setImageDrawable(getDrawable(con,
					"uc.9game.rightarrow.png", 180.0F));

		if (!DeviceCompat.isRtl()) {
			listViewItemLayout.addView(nameView);
			listViewItemLayout.addView(priceView);
			listViewItemLayout.addView(rightArrow);
		} else {
			listViewItemLayout.addView(rightArrow);
			listViewItemLayout.addView(priceView);
			listViewItemLayout.addView(nameView);
		}
		
		// This is the same params object already set on the root, so changing it replaces the
		// config height with the scaled listViewItemHeight.
		listViewItemParamas.height = PageUtil.countIntByScreen(
				listViewItemHeight, screenWidth);
		
		listViewItemRoot.addView(listViewItemLayout);
		
		return listViewItemRoot;
	}

	/**
	 * Reads listData directly, so rows appear in the order initData sorted them into.
	 */
	class ProductListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProductViewHolder holder = null;
			// A null convertView means there is no row to reuse, so a new row is built and its
			// views are cached in the tag.
			if (convertView == null) {
				convertView = getProductItem(baseContext);
				holder = new ProductViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(productNameCmpId);
				holder.priceView = (TextView) convertView
						.findViewById(productPriceCmpId);
				convertView.setTag(holder);
			} else {
				holder = (ProductViewHolder) convertView.getTag();
			}
			Product p = listData.get(position);
			// Type 1 is shown as a priced item with name and price. Any other type hides the name
			// and shows an exchange rate. For example, currency USD, rate 100 and name Gems give
			// "1 USD=100 Gems", or "Gems 100=USD  1" in RTL.
			if (p.getType() == 1){
				holder.nameView.setVisibility(View.VISIBLE);
				holder.priceView.setGravity(_config.listViewItem.productPrice.gravity);
			}else{
				holder.nameView.setVisibility(View.GONE);
				holder.priceView.setGravity(_config.listViewItem.productPrice.gravity2);
			}
			
			
			holder.nameView.setText(p.getName());
			if(listData.get(position).getType() == 1){
				if (!DeviceCompat.isRtl())
					holder.priceView.setText(p.getPrice() + " " + p.getCurrencyId());
				else
					holder.priceView.setText(p.getCurrencyId() + " " + p.getPrice());
			}else{
				if (!DeviceCompat.isRtl())
					holder.priceView.setText("1 " + p.getCurrencyId() + "="
							+ p.getRate() + " " + p.getName());
				else
					holder.priceView.setText(p.getName() + " " + p.getRate() + "="
							+ p.getCurrencyId() + "  1");
			}
			
			return convertView;
		}
	}

	@Override
	protected void setTitleText(TextView t) {
		t.setText(ResourceStrings.getString("productListPageTitleTxt"));
	}

	/***
	 * Step 1 init data
	 */
	@Override
	protected void initData(Context con) {

		// listData is the same list as ShareVars.products, not a copy, so the sort below reorders
		// the shared list in place; null is replaced by an empty list.
		this.listData = ShareVars.products;
		if (listData == null) {
			listData = new ArrayList<Product>();
		}

		// Sorts by ascending type, so type 0 rows come before type 1 and type 2. Collections.sort
		// is stable, so rows of the same type keep their original order.
		Collections.sort(listData, new Comparator<Product>() {
			@Override
			public int compare(Product o1, Product o2) {
				return o1.getType() - o2.getType();
			}
		});

		ListAdapter adapter = new ProductListAdapter();
		// The adapter must be set before the height is computed, because
		// setListViewHeightBasedOnChildren reads it back from the ListView.
		productListView.setAdapter(adapter);
		setListViewHeightBasedOnChildren(productListView);
		productListView.scrollTo(0, 0);
	}

	/***
	 * Step 2 create UI layout
	 */
	@Override
	protected View initLayout(Context con) {
		// The config is parsed only once and kept, so later layout passes reuse it.
		if(_config == null) _config = ProductListPageConfig.parse(BaseWidgetCtrl.readConfigJson(config_file));
		listViewItemHeight = _config.listViewItem.listViewItemHeight;
		
		// main page bg
		RelativeLayout.LayoutParams mainlayoutParams = 
				new RelativeLayout.LayoutParams(_config.pageRoot.params.width, 
						_config.pageRoot.params.height);
		LinearLayout mainlayout = new LinearLayout(con);
		mainlayout.setLayoutParams(mainlayoutParams);
		mainlayout.setOrientation(_config.pageRoot.orientation);

		// The app name comes from the Bundle the page was opened with, falling back to a resource
		// string when absent.
		String appName = getData().getString("app_name");
		if (appName == null)
			appName = ResourceStrings.getString("templeRun");
		
		mainlayout.addView(PageSectionComponent.getContentHeaderWithOutPrice(
				con, appName, _config.withoutPriceHeader));

		// product tips
		LinearLayout.LayoutParams productTipsParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				PageUtil.countIntByScreen(60, screenWidth));
		productTipsParams.setMargins(0,	PageUtil.countIntByScreen(
				(LayoutMetrics.getTopMargin(screenWidth)), screenWidth),
								0, PageUtil.countIntByScreen(5, screenWidth));
		TextView productTipsView = new TextView(con);
		productTipsView.setText(ResourceStrings.getString("chooseItemTxt"));
		productTipsView.setLayoutParams(productTipsParams);
		productTipsView.setTextColor(_config.tipsTxt.textColor);
		productTipsView.setTextSize(_config.tipsTxt.textSize);
		productTipsView.setBackgroundColor(_config.tipsTxt.background);
		productTipsView.setGravity(_config.tipsTxt.gravity);
		productTipsView.setPadding(PageUtil.countIntByScreen(
				_config.tipsTxt.paddingLeft, screenWidth),PageUtil.countIntByScreen(
						_config.tipsTxt.paddingTop, screenWidth),
				PageUtil.countIntByScreen(
						_config.tipsTxt.paddingRight, screenWidth),PageUtil.countIntByScreen(
								_config.tipsTxt.paddingBottom, screenWidth));
		mainlayout.addView(productTipsView);
		// For RTL on the exact OS version string "2.3.5", the tips text is forced to left and
		// vertically centred, overriding the config gravity set above.
		if(DeviceCompat.isRtl() && !TextUtils.isEmpty(GlobalConfig.osVersion)&& GlobalConfig.osVersion.equalsIgnoreCase("2.3.5")){
			productTipsView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		}
		// product list
		LinearLayout.LayoutParams listViewParam = new LinearLayout.LayoutParams(
				_config.productListView.params.width, 
				_config.productListView.params.height);
		// Created here because initData and initListener both use it; they fail if they run before
		// this.
		productListView = new ListView(con);
		productListView.setLayoutParams(listViewParam);
		productListView.setDivider(null);
		mainlayout.addView(productListView);
		return mainlayout;
	}

	/***
	 * Step 3 init UI listener
	 */
	@Override
	protected void initListener(Context con) {
		productListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						// A logging failure is caught only so that navigation below still happens.
						try {
							Logs.event(TAG, "Select Product", "pid="+listData.get(pos).getId());
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The incoming Bundle is reused and forwarded, so the next page receives
						// the earlier extras as well as productInfo.
						Bundle dataBundle = getData();// forward the bundle data
						dataBundle.putSerializable("productInfo",
								listData.get(pos));
						// Goes to page 10000 unless the show type equals the Default ordinal and
						// an SMS or carrier-billing method exists; only then does it go to 10002.
						int targetPageId = 10000;
						if(ShareVars.authResponse.getRsp_data()
												.getPayMethodShowType() == PayMethodShowType.Default.ordinal()){
							if(haveSMSPayType()){
								targetPageId = 10002;
							}
						}
						startPage(targetPageId, dataBundle, pageId);
					}
				});
	}
		
	/**
	 * Sets the height of the ListView from the number of its items.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取listview的adapter
		ListAdapter listAdapter = listView.getAdapter();
		// Without an adapter the list keeps its configured height.
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		// Every row is built and measured, but the total adds the scaled listViewItemHeight per
		// row, not the measured height. For example, 3 rows with a scaled height of 120 give 360,
		// plus two divider heights.
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
			// listAdapter.getCount()返回数据项的数目
			View listViewItem = listAdapter.getView(i, null, listView);

			// 计算单个子项的宽高值
			listViewItem.measure(0, 0);

			// 统计所有子项的总高度
			totalHeight += PageUtil.countIntByScreen(listViewItemHeight,
					screenWidth);
		}

		// Sets an explicit height so the list shows all rows at full length instead of its
		// configured height.
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符的高度
		// params.height设置listview的高度

		listView.setLayoutParams(params);
	}


	/**
	 * Does nothing, so a configuration change does not rebuild or resize this page.
	 */
	@Override
	public void onConfigurationChanged(Context context) {
		
	}
}
