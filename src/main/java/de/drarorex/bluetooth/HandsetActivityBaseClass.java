/*
 * Base activity for a handset screen that pages through a ViewFlipper of control pages, sends
 * touched key codes over a Communication link and redraws LED and status views from feedback
 * packets. onCreate calls the subclass's setupActivity, which must assign flipper and may set
 * flipperMaxPage, btCallback, flipperPageIndicator and messageView; the link, splash page, views
 * and gesture detector are built after it returns. Key presses reach btCom through
 * viewSettingsCallback. Incoming packets reach HsBtCallback.setNewFeedback, which updates the
 * shared ledCode and segCode and posts setLED or setStatus to the UI thread when either changes.
 * The link is closed in onPause and reconnected, or put into demo mode, in onResume.
 */
package de.drarorex.bluetooth;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

@SuppressLint("Override")
public abstract class HandsetActivityBaseClass extends Activity {
	/**
	 * All bits except bit 9 (0x0200); feedback command 11 uses it to keep bit 9 of ledCode from
	 * its previous value while replacing the other bits.
	 */
	public static final int m_nHsLEDcodeMask = ~0x0200;
	protected Communication btCom;
	/**
	 * Current LED bits, changed by setNewFeedback and read by setLED through processLEDcode.
	 */
	protected long ledCode = 0x00000000;
	/**
	 * Status byte, 0 to 255, taken from the optional last byte of feedback command 11 and masked
	 * per view in setStatus.
	 */
	protected int segCode = 255;
	protected TextView messageView = null;

	protected static final int SWIPE_MIN_DISTANCE = 120;
	protected static final int SWIPE_MAX_OFF_PATH = 250;
	protected static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Reference size and aspect ratio handed to ViewSettings.initViews, chosen in onCreate from
	 * the current orientation.
	 */
	protected int refSize;
	protected float ratio;

	protected ViewFlipper flipper;
	protected LinearLayout flipperPageIndicator;
	/**
	 * Index of the last normal page; a splash page, when enabled, is the child after it. Stays -1
	 * until setupActivity sets it or onCreate derives it.
	 */
	protected int flipperMaxPage;
	protected HsBtCallback btCallback;

	public ViewSettingsCallback viewSettingsCallback = new ViewSettingsCallback() {
		@Override
		public void flipToPage(int flipTarget) {
			vibrate(30);
			int currentChild = flipper.getDisplayedChild();
			// Flipping to the page already shown only vibrates.
			if (currentChild != flipTarget) {
				// A target to the right of the current page slides in from the right, otherwise
				// from the left, so the animation follows page order.
				if (currentChild < flipTarget) {
					flipper.setInAnimation(HandsetActivityBaseClass.this,
							R.anim.in_from_right);
					flipper.setOutAnimation(HandsetActivityBaseClass.this,
							R.anim.out_to_left);
				} else {
					flipper.setInAnimation(HandsetActivityBaseClass.this,
							R.anim.in_from_left);
					flipper.setOutAnimation(HandsetActivityBaseClass.this,
							R.anim.out_to_right);
				}
				setFlipperPage(flipTarget);
				// Resets the transmitted key code to 0 after every page change.
				if (btCom != null) {
					btCom.setKeycode(0);
				}
			}
		}

		@Override
		public void addKeycode(int keyCode) {
			if (btCom != null) {
				btCom.addKeycode(keyCode);
			}
			vibrate(30);
		}

		@Override
		public void removeKeycode(int keycode) {
			if (btCom != null) {
				btCom.removeKeycode(keycode);
			}
		}

		@Override
		public void otherButtonTouched(String otherButton, MotionEvent event) {
			HandsetActivityBaseClass.this
					.otherButtonTouched(otherButton, event);
		}

		@Override
		public boolean preTouchEvent(MotionEvent event) {
			// Lets swipes over controls reach the same fling handling as touches on the activity
			// itself.
			return gestureDetector.onTouchEvent(event);
		}
	};

	/**
	 * Indicator children map to pages 0..flipperMaxPage. Only the target's dot is selected; when
	 * the target lies beyond flipperMaxPage (the splash page) every dot is disabled and none is
	 * selected.
	 */
	protected void setFlipperPage(int flipTarget) {
		flipper.setDisplayedChild(flipTarget);
		if (flipperPageIndicator != null && flipperMaxPage > 0) {
			for (int i = 0; i <= flipperMaxPage; i++) {
				View p = flipperPageIndicator.getChildAt(i);
				p.setEnabled(flipTarget <= flipperMaxPage);
				p.setSelected(i == flipTarget);
			}
		}
	}

	/**
	 * Subclasses can override this to derive the displayed code; here ledCode is returned
	 * unchanged.
	 */
	public long processLEDcode() {
		return ledCode;
	}

	public void setLED() {
		long _ledCode = processLEDcode();
		for (int i = 0; i < viewSettingsCallback.ledViews.size(); i++) {
			View v = viewSettingsCallback.ledViews.get(i);
			ViewSettings vs = (ViewSettings) v.getTag();
			// Only the low 32 bits count. E.g. code 0x0180 with ledMask 0x0080 gives level 0x0080
			// and selects the view; ledMask 0x0001 gives 0 and deselects it.
			int level = ((int) _ledCode) & vs.ledMask;
			Drawable bg = v.getBackground();
			if (bg != null){
				bg.setLevel(level);
			}
			v.setSelected(level != 0);
			if (ImageButton.class.isInstance(v)) {
				ImageButton iv = (ImageButton) v;
				Drawable img = iv.getDrawable();
				if (LevelListDrawable.class.isInstance(img)) {
					img.setLevel(level);
				}
				// state_checked is added or removed so the checked look follows whether the level
				// is nonzero; nothing changes when it already matches.
				if (StateListDrawable.class.isInstance(img)){
					int[] state = img.getState();
					boolean checked = false;
					for(int s : state){
						if (s == android.R.attr.state_checked){
							checked = true;
							break;
						}
					}
					if (checked && level == 0){
						int[] newState = new int[state.length-1];
						int newIndex=0;
						for(int s : state){
							if (s != android.R.attr.state_checked){
								newState[newIndex++] = s;
							}
						}
						img.setState(newState);
					}
					if (!checked && level != 0){
						int[] newState = new int[state.length + 1];
						System.arraycopy(state, 0, newState, 0, state.length);
						newState[state.length] = android.R.attr.state_checked;
						img.setState(newState);
					}
				}
			} else if (ImageView.class.isInstance(v)) {
				ImageView iv = (ImageView) v;
				Drawable img = iv.getDrawable();
				img.setLevel(level);
			}
		}
	}

	/**
	 * Same scheme as setLED for status views, with segCode ANDed with each view's statusMask as
	 * level; e.g. segCode 0x35 with mask 0x0F gives level 5.
	 */
	public void setStatus() {
		for (int i = 0; i < viewSettingsCallback.statusViews.size(); i++) {
			View v = viewSettingsCallback.statusViews.get(i);
			ViewSettings vs = (ViewSettings) v.getTag();
			int level = segCode & vs.statusMask;
			Drawable bg = v.getBackground();
			if (bg != null){
				bg.setLevel(level);
			}
			if (ImageView.class.isInstance(v)) {
				ImageView iv = (ImageView) v;
				Drawable img = iv.getDrawable();
				if (img != null){
					img.setLevel(level);
				}
			}
		}
	}

	protected Vibrator vibra;

	public void vibrate(int time) {
		// Needs the vibration setting on and a vibrator service found in onCreate.
		if (Settings.getVibrationEnabled(this) && vibra != null){
			vibra.vibrate(time);
		}
	}

	protected void otherButtonTouched(String command, MotionEvent event) {
		// Reacts only on ACTION_DOWN; the Settings command opens the Settings activity and other
		// commands do nothing here.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (command.equals("Settings")) {
				Intent i = new Intent(this, Settings.class);
				startActivity(i);
			}
		}
	}

	/**
	 * A fling changes page when it moves over 120 px horizontally at over 200 px/s with at most
	 * 250 px vertical drift; e.g. x from 500 to 300 moves one page right.
	 */
	class MyGestureDetector extends SimpleOnGestureListener {
		@SuppressLint("Override")
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				int currentPage = flipper.getDisplayedChild();
				// No swiping away from the splash page.
				if (currentPage > flipperMaxPage){
					return false;
				}
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (currentPage < flipperMaxPage){
						flipper.setInAnimation(HandsetActivityBaseClass.this,
								R.anim.in_from_right);
						flipper.setOutAnimation(HandsetActivityBaseClass.this,
								R.anim.out_to_left);
						setFlipperPage(currentPage + 1);
					}
					return false;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (currentPage > 0){
						flipper.setInAnimation(HandsetActivityBaseClass.this,
								R.anim.in_from_left);
						flipper.setOutAnimation(HandsetActivityBaseClass.this,
								R.anim.out_to_right);
						setFlipperPage(currentPage - 1);
					}
					return false;
				}
			} catch (Exception e) {
			}
			// Flings are never reported as handled.
			return false;
		}
	}

	public void switchToFirstView(){
		setFlipperPage(0);
	}

	protected GestureDetector gestureDetector;
	protected View.OnTouchListener gestureListener;
	protected boolean splashScreenEnabled;

	/**
	 * Reads length bytes big-endian as an unsigned value: bytes 0x01, 0x80 give 0x0180. With more
	 * than 8 bytes the earliest ones are shifted out.
	 */
	public long getLongFromBytes(byte[] data, int start, int length) {
		long value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | (data[start + i] & 0xffL);
		}
		return value;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		refSize = 600;
		ratio = 0.55f;
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			refSize = 1024;
			ratio = 1.86f;
		}
		// -1 lets the check after setupActivity see whether the subclass chose a page count.
		flipperMaxPage = -1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ActionBar ab = getActionBar();
			if (ab != null) {
				ab.setHomeButtonEnabled(true);
			}
		}
		// Cleared before setupActivity so the null checks below can tell whether the subclass
		// installed its own callback or indicator.
		btCallback = null;
		flipperPageIndicator = null;

		viewSettingsCallback.guiMap = GuiSelector.getGuiSettings(this);
		// Must assign flipper, which every step below uses.
		setupActivity();
		if (flipperMaxPage == -1) {
			// E.g. 5 children with a splash page give pages 0..3, so flipperMaxPage is 3.
			flipperMaxPage = flipper.getChildCount() - 1;
			// The splash page is not a normal page. splashScreenEnabled is only read from the
			// resource further down, so the resource itself is asked here.
			if (getResources().getBoolean(R.bool.splashScreen)) {
				flipperMaxPage--;
			}
		}

		if (btCallback == null) {
			btCallback = new HsBtCallback();
		}
		btCallback.context = this;
		// The connection itself starts in onResume.
		btCom = new Communication(btCallback);

		orientation = getResources().getInteger(R.integer.orientation);
		// Resource value 1 (ORIENTATION_PORTRAIT) forces portrait and 2 (ORIENTATION_LANDSCAPE)
		// forces landscape. Any other value leaves the orientation unchanged.
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}

		splashScreenEnabled = getResources().getBoolean(R.bool.splashScreen);
		// The splash page is the last child; after 3600 ms the view fades to page 0.
		if (splashScreenEnabled) {
			flipper.setOutAnimation(this, android.R.anim.fade_out);
			flipper.setInAnimation(this, android.R.anim.fade_in);
			setFlipperPage(flipper.getChildCount() - 1);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					switchToFirstView();
				}
			}, 3600);
		} else {
			switchToFirstView();
		}
		ViewSettings.initViews(flipper, refSize, ratio, viewSettingsCallback);
		// With one page or fewer the indicator is hidden instead of set up.
		if (flipperPageIndicator != null) {
			if (flipperMaxPage > 0) {
				ViewSettings.initViews(flipperPageIndicator, refSize, ratio,
						viewSettingsCallback);
			} else {
				flipperPageIndicator.setVisibility(View.INVISIBLE);
			}
		}

		vibra = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
	}

	public abstract void setupActivity();

	@Override
	public void onBackPressed() {
		// Pages 2 and 5 return to page 1, pages 3 and 4 to page 2; any other page closes the
		// connection and finishes the activity.
		switch (flipper.getDisplayedChild()) {
		case 2:
		case 5:
			viewSettingsCallback.flipToPage(1);
			break;
		case 3:
		case 4:
			viewSettingsCallback.flipToPage(2);
			break;
		default:
			super.onBackPressed();
			Helper.myLogger("back");
			btCom.shutdownBtConnection();
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Helper.myLogger("onPause");
		// Closed whenever the activity leaves the foreground; onResume reconnects.
		btCom.shutdownBtConnection();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Helper.myLogger("onStop");
	}

	@Override
	protected void onResume() {
		if (messageView != null) {
			messageView.setVisibility(View.GONE);
		}
		super.onResume();
		Helper.myLogger("onResume");
		// A launch intent with this extra set to true switches to demo mode instead of connecting.
		if (getIntent().getBooleanExtra("de.drarorex.bluetooth.MainActivity.demoMode", false)) {
			btCom.setDemoMode(true);
		}
		else {
			btCom.connect();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * View updates go through runOnUiThread, so these callbacks may arrive on any thread.
	 */
	protected class HsBtCallback extends Communication.BtCallback {
		@Override
		public void toast(int id) {
			showMessage(id, 2000);
		}

		@Override
		public void setNewFeedback(byte[] data) {
			Helper.myLogger("setNewFeedback: " + Helper.bytesToHex(data));
			if (data == null || data.length < 4) {
				return;
			}
			int pos;
			int length;
			int command;
			if (btCom.protocolRevision != 0) {
				pos = 2;
				length = data[0];
				command = data[1];
			}
			else{
				pos = 3;
				length = (data[0] & 0xf) - 1;
				command = data[2];
			}
			// Drops packets shorter than their declared payload.
			if (data.length < length + pos) {
				return;
			}
			// Saved so views are redrawn only when a value actually changed.
			final long lastLedCode = ledCode;
			final int lastSegCode = segCode;
			switch (command) {
			// Commands 6 set, 7 and 9 clear, and 8 toggles the given LED bits; command 8 with a
			// 6-byte payload is ignored.
			case 6:
				ledCode |= getLongFromBytes(data, pos, length);
				break;
			case 7:
				ledCode &= ~getLongFromBytes(data, pos, length);
				break;
			case 8:
				if (length != 6) {
					ledCode ^= getLongFromBytes(data, pos, length);
				}
				break;
			case 9:
				ledCode &= ~getLongFromBytes(data, pos, length);
				break;
			case 11:
				// first half: LED states, second half: mask, optional trailing status byte
				int ledLength = length >> 1;
				long leds = getLongFromBytes(data, pos, ledLength);
				long mask = getLongFromBytes(data, pos+ledLength, ledLength);
				// Bits outside the mask become 0, except bit 9, which always keeps its old value.
				ledCode = (leds & mask & m_nHsLEDcodeMask) | (ledCode & ~m_nHsLEDcodeMask);
				if ((length & 1) != 0){
					segCode = data[pos+length-1] & 0x00ff;
				}
				break;
			default:
				break;
			}
			if (lastLedCode != ledCode) {
				runOnUiThread(new Runnable() {
					public void run() {
						setLED();
					}
				});
			}
			if (lastSegCode != segCode){
				runOnUiThread(new Runnable() {
					public void run() {
						setStatus();
					}
				});
			}
		}
	}

	void showMessage(final int id, final int duration) {
		// Posted to the UI thread so link callbacks can call this.
		runOnUiThread(new Runnable() {
			public void run() {
				if (messageView == null) {
					// Without a message view the text becomes a long toast, and the empty string
					// id shows nothing.
					if (id != R.string.emptySting) {
						Toast.makeText(HandsetActivityBaseClass.this,
								getResources().getString(id), Toast.LENGTH_LONG)
								.show();
					}
				} else {
					messageView.setText(id);
					// Shown only on pages up to flipperMaxPage, not on the splash page. A duration
					// of 0 keeps it visible until it is hidden elsewhere.
					if (flipper.getDisplayedChild() <= flipperMaxPage && id != R.string.emptySting) {
						messageView.setVisibility(View.VISIBLE);
						if (duration != 0) {
							messageView.postDelayed(new Runnable() {
								public void run() {
									messageView.setVisibility(View.GONE);
								}
							}, duration);
						}
					} else {
						messageView.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}

}
