/*
 * Supplies the hooks ViewSettings calls on touch, plus shared state it reads and fills. guiMap has
 * no initializer, so a subclass must set it before apply runs on named views.
 */
package de.drarorex.bluetooth;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Map;

public abstract class ViewSettingsCallback {
	public abstract void flipToPage(int index);
	public abstract boolean preTouchEvent(MotionEvent event);
	public abstract void addKeycode(int keyCode);
	public abstract void removeKeycode(int keyCode);
	public abstract void otherButtonTouched(String otherButton, MotionEvent event);
	public Map<String, Integer> guiMap;
	public ArrayList<View> ledViews = new ArrayList<View>(4);
	public ArrayList<View> statusViews = new ArrayList<View>(4);
}
