package com.brivovia.payment.ui.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivovia.payment.lib.res.ResourceStrings;
import com.brivovia.payment.ui.config.HeaderConfig;

import java.io.InputStream;

/**
 * The header sections pages put on top of their content, and the SDK's images. Header heights
 * and icon sizes are design units scaled against the screen's shorter side; text sizes are sp.
 */
public class PageSectionComponent {

	/**
	 * Leading slash: getResourceAsStream resolves the path from the jar's root, not from this
	 * class's package.
	 */
	private static final String IMAGE_DIR = "/com/brivovia/payment/images/";

	/** Product name and app name on the left, the price text (with its currency) on the right. */
	public static View getContentHeaderWithPrice(Context context, String appName, String productName,
			String price, HeaderConfig config) {
		LinearLayout header = createHeader(context, config);
		LinearLayout names = new LinearLayout(context);
		names.setOrientation(LinearLayout.VERTICAL);
		// Zero width with weight 1: the names take the space the price leaves, keeping the price
		// at the right edge.
		names.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		names.addView(createText(context, productName, config.titleTextColor, config.titleTextSize));
		if (appName != null) {
			// The app name line is three quarters of the title size, e.g. 16 sp gives 12 sp; a
			// null app name leaves it out.
			names.addView(createText(context, appName, config.titleTextColor, config.titleTextSize * 0.75f));
		}
		header.addView(names);
		header.addView(createText(context, price, config.priceTextColor, config.priceTextSize));
		return header;
	}

	/** One title line, for items whose price is not fixed. */
	public static View getContentHeaderWithOutPrice(Context context, String title, HeaderConfig config) {
		LinearLayout header = createHeader(context, config);
		header.addView(createText(context, title, config.titleTextColor, config.titleTextSize));
		return header;
	}

	/** An icon of config.iconSize units before the title. */
	public static View getContentHeaderWithIcon(Context context, String title, Drawable icon, HeaderConfig config) {
		LinearLayout header = createHeader(context, config);
		ImageView iv = new ImageView(context);
		iv.setImageDrawable(icon);
		addBeforeTitle(context, header, iv, config);
		header.addView(createText(context, title, config.titleTextColor, config.titleTextSize));
		return header;
	}

	/** A spinner before the "payment in progress" title, shown while the result is awaited. */
	public static View getProcessingHeader(Context context, HeaderConfig config) {
		LinearLayout header = createHeader(context, config);
		ProgressBar spinner = new ProgressBar(context);
		spinner.setIndeterminate(true);
		addBeforeTitle(context, header, spinner, config);
		header.addView(createText(context, ResourceStrings.getString("payProgressPageTitle"),
				config.titleTextColor, config.titleTextSize));
		return header;
	}

	/**
	 * The named image shipped in the SDK's jar, turned by rotation[0] degrees when given (mirrored
	 * layouts); null when the image is missing or unreadable.
	 */
	public static Drawable getDrawable(Context context, String name, float... rotation) {
		Bitmap bitmap = null;
		InputStream in = PageSectionComponent.class.getResourceAsStream(IMAGE_DIR + name);
		if (in == null) {
			return null;
		}
		// The stream is closed even when decoding throws; a failed close is ignored.
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		if (bitmap == null) {
			return null;
		}
		// No rotation argument, or 0 degrees, keeps the decoded bitmap as it is.
		if (rotation != null && rotation.length > 0 && rotation[0] != 0) {
			Matrix m = new Matrix();
			m.postRotate(rotation[0]);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		}
		// A null context still gives a drawable, built without the app's resources.
		return new BitmapDrawable(context == null ? null : context.getResources(), bitmap);
	}

	/** A full-width row at least config.height units high, content centred vertically. */
	private static LinearLayout createHeader(Context context, HeaderConfig config) {
		// The shorter side keeps a header the same size in portrait and landscape; at 1080x1920,
		// 20 units give 30 px.
		int shortSide = shortSide(context);
		int padding = PageUtil.countIntByScreen(20, shortSide);
		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// A minimum, not a fixed height: larger text can still make the row taller.
		header.setMinimumHeight(PageUtil.countIntByScreen(config.height, shortSide));
		header.setPadding(padding, 0, padding, 0);
		header.setBackgroundColor(config.background);
		return header;
	}

	/** A square of config.iconSize units before the title. */
	private static void addBeforeTitle(Context context, LinearLayout header, View view, HeaderConfig config) {
		int size = PageUtil.countIntByScreen(config.iconSize, shortSide(context));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		// The gap to the title is a quarter of the icon, e.g. 48 units on a 720 pixel side give a
		// 48 px square and a 12 px gap.
		params.setMargins(0, 0, size / 4, 0);
		view.setLayoutParams(params);
		header.addView(view);
	}

	private static TextView createText(Context context, String text, int color, float size) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextColor(color);
		// setTextSize(float) takes sp, so these sizes follow the user's font scale.
		tv.setTextSize(size);
		return tv;
	}

	private static int shortSide(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return Math.min(dm.widthPixels, dm.heightPixels);
	}
}
