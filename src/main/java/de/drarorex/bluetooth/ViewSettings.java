/*
 * Reads each view's layout size, padding and ";"-separated tag settings once, keeps them as
 * reference values, then rescales the view to the display and routes its touches to a callback.
 * initViews walks a view tree recursively. On the first visit it replaces each child's tag with a
 * ViewSettings built from the original tag, and on every visit it calls apply. Because the stored
 * sizes are never overwritten, repeated passes scale from the reference values rather than
 * compounding. Touches become key codes added and removed, page flips or named-button
 * notifications, and views with LED or status masks are collected in the callback's lists.
 */
package de.drarorex.bluetooth;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

public class ViewSettings implements View.OnTouchListener, RadioGroup.OnCheckedChangeListener {
	/**
	 * Holds the layout width as read, which may be a negative MATCH_PARENT or WRAP_CONTENT
	 * constant; apply scales only positive values.
	 */
	public int width;
	public int height;
	public int paddingBottom;
	public int paddingLeft;
	public int paddingRight;
	public int paddingTop;
	public int ledMask;
	public int statusMask;
	public boolean noResize = false;
	/**
	 * -1 means no page flip; any other value makes onTouch flip pages instead of sending key
	 * codes.
	 */
	public int flipTarget = -1;
	public int showTarget = -1;
	public String otherButton = null;
	public String name = null;
	public int keyCode = 0;

	public ViewSettingsCallback callback;
	/**
	 * Stays zero unless a "resizeText" segment is found on a TextView, so only those views get
	 * their text scaled.
	 */
	private float textSize = 0;
	
	/**
	 * v must already have layout params, because their width and height are read without a null
	 * check.
	 */
	public ViewSettings(View v, ViewSettingsCallback cb) {
		callback = cb;
		
			ViewGroup.LayoutParams layout = v.getLayoutParams();
			width = layout.width;
			height = layout.height;

			paddingBottom = v.getPaddingBottom();
			paddingLeft = v.getPaddingLeft();
			paddingRight = v.getPaddingRight();
			paddingTop = v.getPaddingTop();

			// An image view without an image yet keeps its layout size, like any other view.
			if (ImageView.class.isInstance(v) && ((ImageView) v).getDrawable() != null) {
				ImageView iv = (ImageView) v;
				Drawable d = iv.getDrawable();
				if (BitmapDrawable.class.isInstance(d)) {
					BitmapDrawable bd = (BitmapDrawable) d;
					bd.setAntiAlias(true);
					bd.setFilterBitmap(true);
				}
				d.setFilterBitmap(true);
				// WRAP_CONTENT becomes a concrete size so that apply can scale it, e.g. a 200 px
				// wide image with 10 px padding on each side gives 220.
				if (width == ViewGroup.LayoutParams.WRAP_CONTENT) width = d.getIntrinsicWidth() + paddingLeft + paddingRight;
				if (height == ViewGroup.LayoutParams.WRAP_CONTENT) height = d.getIntrinsicHeight() + paddingTop + paddingBottom;
			}

			// The tag holds ";"-separated settings such as "key0x..", "flip1" or "noResize"
			Object tag = v.getTag();
			if (tag != null) {
				// Each segment is checked against every prefix independently, so one segment may
				// match more than one branch.
				String[] settings = tag.toString().split(";");
				for (int x=0; x<settings.length; x++) {
					if (settings[x].startsWith("key")) {
						// Long.decode accepts "0x" hex, and going through long lets values up to
						// 0xFFFFFFFF parse, which Integer.decode would reject; 0xFFFFFFFF casts to
						// -1. A malformed number throws out of the constructor.
						long keyCodeLong = Long.decode(settings[x].substring(3));
						keyCode = (int) keyCodeLong;
						v.setOnTouchListener(this);
					}
					if (settings[x].startsWith("flip")) {
						flipTarget = Integer.decode(settings[x].substring(4));
						v.setOnTouchListener(this);
					}
					if (settings[x].startsWith("show")) {
						showTarget = Integer.decode(settings[x].substring(4));
						v.setOnTouchListener(this);
					}
					if (settings[x].startsWith("ledMask")) {
						long ledCodeLong = Long.decode(settings[x].substring(7));
						ledMask = (int) ledCodeLong;
						// The view is added once for each ledMask segment each time this
						// constructor runs for it.
						callback.ledViews.add(v);
					}
					if (settings[x].startsWith("statusMask")) {
						statusMask = Integer.decode(settings[x].substring(10));
						callback.statusViews.add(v);
					}
					if (settings[x].startsWith("noResize")) {
						noResize = true;
					}
					if (settings[x].startsWith("other")) {
						otherButton = settings[x].substring(5);
						v.setOnTouchListener(this);
					}
					if (settings[x].startsWith("resizeText") && TextView.class.isInstance(v)) {
						// Records the current pixel size as the reference that apply scales from.
						textSize = ((TextView) v).getTextSize();
					}
					if (settings[x].startsWith("name")) {
						name = settings[x].substring(4);
					}
				}
			}
	}

	
	/**
	 * Sizes scale by size/refSize in integer arithmetic, truncating; e.g. width 300 with refSize
	 * 1440 and size 1080 gives 300*1080/1440 = 225. refSize must be nonzero, and guiMap must be
	 * set when name is non-null.
	 */
	public void apply(View v, int size, int refSize) {
		if (name != null) {
			Integer visible = callback.guiMap.get(name);
			if (visible != null) {
				int v2 = visible.intValue();
				// Only the three visibility constants are applied; any other mapped value is
				// logged and the visibility is left unchanged.
				if (v2 == View.INVISIBLE || v2 == View.VISIBLE || v2 == View.GONE) {
					v.setVisibility(v2);
				} else {
					Helper.myLogger("unknown value: " + v2);
				}
			}
		}
		if (!noResize) {
			// Sets the size in pixels to match the unit that getTextSize returned.
			if (textSize != 0 && TextView.class.isInstance(v))
				((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * size / refSize);
			ViewGroup.LayoutParams layout = v.getLayoutParams();
			if (width > 0)
				layout.width = width * size / refSize;
			if (height > 0)
				layout.height = height * size / refSize;
			// Padding is always rescaled from the stored originals, even for views whose size is
			// not positive.
			v.setPadding(paddingLeft * size / refSize, paddingTop * size / refSize, paddingRight * size / refSize, paddingBottom * size / refSize);
			// Setting the mutated params back requests a new layout with the scaled sizes.
			v.setLayoutParams(layout);
		}
	}
	
	/**
	 * If preTouchEvent returns true, the event is consumed and no flip or key code is sent.
	 * Otherwise a key code is added on down and removed on up or cancel, so it stays active while
	 * the finger is held.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (callback.preTouchEvent(event) == true) return true;
		if (flipTarget != -1) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
			  // Flips only on ACTION_DOWN, so one press flips once however many move events
			  // follow.
			  callback.flipToPage(flipTarget);
			}
		} else {
			if (otherButton != null) {
				// The named button receives every event, not only down and up.
				callback.otherButtonTouched(otherButton, event);
			}
			if (MotionEvent.ACTION_DOWN == event.getAction()) {
			  callback.addKeycode(keyCode);
			}
			if ((MotionEvent.ACTION_UP == event.getAction()) ||
			(MotionEvent.ACTION_CANCEL == event.getAction())){
				callback.removeKeycode(keyCode);
			}
		}
		// Not consumed by a clickable view, so it still runs its own touch handling. Any other
		// view consumes it, or the release of a key would never reach it.
		return !v.isClickable();
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
	}
	
	/**
	 * The width used for scaling is capped at heightPixels*ratio, rounded. At 1080x2400 with ratio
	 * 0.5625 the cap is 1350, so 1080 stays. At 2400x1080 the cap is 607.5, which rounds to 608.
	 */
	public static void initViews(ViewGroup vGroup, int refSize, float ratio, ViewSettingsCallback cb) {
		DisplayMetrics packageMetrics = vGroup.getContext().getResources().getDisplayMetrics();
		int displayWidth = packageMetrics.widthPixels;
		float displayHeight = packageMetrics.heightPixels;
		displayHeight *= ratio;
		if (displayWidth > Math.round(displayHeight)) {
			displayWidth = Math.round(displayHeight);
		}
		int vCount = vGroup.getChildCount();
		for (int i=0; i<vCount; i++) {
			try {
				View v = vGroup.getChildAt(i);
				if (ViewGroup.class.isInstance(v)) {
					// Nested children are processed before the group itself is given its settings.
					initViews((ViewGroup) v, refSize, ratio, cb);
				}
				Object tag = v.getTag();
				if (!ViewSettings.class.isInstance(tag)) {
					tag = new ViewSettings(v, cb);
					v.setTag(tag);
				}
				ViewSettings vSet = (ViewSettings) tag;
				vSet.apply(v, displayWidth, refSize);
			} catch (Exception e) {
				Log.e("initViews", "get settings", e);
			}
		}
	}
}
