/*
 * Builds the remote's screen and wires three pairs of image buttons to listeners that show a
 * preview image in blue while pressed and in grey on release or cancel, then pass each event on to
 * the button's ViewSettings. setupActivity picks the layout, the flipper, the scaling reference
 * and the page indicator for the current orientation. Each button's tag must already be a
 * ViewSettings, or the cast in its listener throws on the first touch.
 */
package de.drarorex.vispring.remote;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import de.drarorex.bluetooth.HandsetActivityBaseClass;
import de.drarorex.bluetooth.ViewSettings;

public class MainActivity extends HandsetActivityBaseClass {

	@Override
	public void setupActivity() {
		setContentView(R.layout.activity_main);
		flipper = (ViewFlipper) findViewById(R.id.mainFlipper);
		refSize = 1440; // Referenzauflösung, für die alle Größen angegeben sind
		ratio = 0.5625f; //Anteil des Anzeigebereichs am Display
		flipperMaxPage = 0;
		// A visible "Seating" entry locks the screen to portrait; an absent entry or any other
		// value leaves the orientation unchanged.
		Integer seatVisible = viewSettingsCallback.guiMap.get("Seating");
		if (seatVisible != null && seatVisible.intValue() == View.VISIBLE) {
			flipperMaxPage = 0;
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		Configuration config = getResources().getConfiguration();
		// In landscape no page indicator is kept; in portrait it is looked up from the layout.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			flipperMaxPage = 0;
			flipperPageIndicator = null;
		} else {
			flipperPageIndicator = (LinearLayout) findViewById(R.id.pageIndicatorLayout);
		}
	}
	
		@Override
	    public void onCreate(Bundle savedIntanceState) {
			// The buttons below are looked up after this call, so the content view must be set by
			// then, or findViewById returns null.
			super.onCreate(savedIntanceState);

			// One listener is shared by the back-up and back-down buttons, so both light the same
			// back image.
			OnTouchListener backTouch = new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// The image is looked up on every event rather than cached.
					ImageView backview = (ImageView) findViewById(R.id.back);
					switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
							backview.setImageResource(R.drawable.img_ruecken_blau);
							break;
							
						// A cancelled touch, such as an intercepted gesture, releases the key too.
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							backview.setImageResource(R.drawable.img_ruecken_grau);
							break;
					}
					ViewSettings vSet = (ViewSettings) view.getTag();
					// The result follows ViewSettings: for a clickable ImageButton it is false
					// unless preTouchEvent consumed the event, so the button keeps its own press
					// handling.
					return vSet.onTouch(view, event);
			}};
			ImageButton buttonBackDown = (ImageButton) findViewById(R.id.imageButton_backDown);
			buttonBackDown.setOnTouchListener(backTouch);
			ImageButton buttonBackUp = (ImageButton) findViewById(R.id.imageButton_backUp);
			buttonBackUp.setOnTouchListener(backTouch);

			// Shared by both leg buttons; it mirrors the back listener with the leg images.
			OnTouchListener footTouch = new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					ImageView footview = (ImageView) findViewById(R.id.foot);
					switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
							footview.setImageResource(R.drawable.img_bein_blau);
							break;
							
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							footview.setImageResource(R.drawable.img_bein_grau);
							break;
					}
					ViewSettings vSet = (ViewSettings) view.getTag();
					return vSet.onTouch(view, event);
			}};
			ImageButton FootDown = (ImageButton) findViewById(R.id.imageButton_legsDown);
			FootDown.setOnTouchListener(footTouch);
			ImageButton FootUp = (ImageButton) findViewById(R.id.imageButton_legsUp);
			FootUp.setOnTouchListener(footTouch);

			// Shared by both all-axes buttons; it uses the reset images the same way.
			OnTouchListener allTouch = new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					ImageView allview = (ImageView) findViewById(R.id.all);
					switch(event.getAction()){
						case MotionEvent.ACTION_DOWN:
							allview.setImageResource(R.drawable.img_reset_blau);
							break;
							
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							allview.setImageResource(R.drawable.img_reset_grau);
							break;
					}
					ViewSettings vSet = (ViewSettings) view.getTag();
					// Forwarding every action, cancel included, lets ViewSettings release the key
					// code when the gesture is cancelled.
					return vSet.onTouch(view, event);
			}};
			ImageButton AllDown = (ImageButton) findViewById(R.id.imageButton_allDown);
			AllDown.setOnTouchListener(allTouch);
			ImageButton AllUp = (ImageButton) findViewById(R.id.imageButton_allUp);
			AllUp.setOnTouchListener(allTouch);

		}
}
