/*
 * Stand-in for the Maps v1 add-on (com.google.android.maps), which the device's system supplies:
 * an overlay of items that keeps the items made by createItem and the focused one.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	public interface OnFocusChangeListener {
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
	}

	private final List<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;
	private Item focus;
	private OnFocusChangeListener focusListener;

	public ItemizedOverlay(Drawable defaultMarker) {
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
		focus = null;
	}

	public final Item getItem(int position) {
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	public void setFocus(Item item) {
		if (item == focus) {
			return;
		}
		focus = item;
		lastFocusedIndex = items.indexOf(item);
		if (focusListener != null) {
			focusListener.onFocusChanged(this, item);
		}
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		this.lastFocusedIndex = lastFocusedIndex;
	}

	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		focusListener = listener;
	}
}
