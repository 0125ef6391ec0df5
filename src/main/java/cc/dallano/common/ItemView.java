/*
 * A row view that inflates footprint_item, or special_item when beginSoon is true, and keeps
 * references to its image and text children. The detail text starts hidden; setExpanded, toggle
 * and setHilite always change isExpanded and the detail's visibility together. A click on the
 * detail while the row is expanded asks the overlay at index 1 of SysConfig.map to show the detail
 * for the stored position, so setPosition must be called first.
 */
package cc.dallano.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.dallano.R;
import cc.dallano.core.PoiOverlay;

public class ItemView extends LinearLayout {

	/**
	 * Always kept equal to whether itemDetail is VISIBLE rather than GONE.
	 */
	boolean isExpanded = false;// 是否已经展开

	ImageView itemImg;
	TextView itemName;
	TextView itemPeopleNum;
	TextView itemParticipant;
	TextView itemDetail;
	/**
	 * Set only by the beginSoon constructor, because only special_item has this child; otherwise
	 * it stays null.
	 */
	TextView startTime;

	public ImageView getItemImg() {
		return itemImg;
	}

	LayoutInflater myInflater;

	/**
	 * Index passed to PoiOverlay.ViewDetail on click; it is 0 until setPosition is called.
	 */
	int position;

	boolean isBeginSoon = false;

	public boolean isBeginSoon() {
		return isBeginSoon;
	}

	public void setBeginSoon(boolean beginSoon) {
		this.isBeginSoon = beginSoon;
	}

	public ItemView(Context context) {
		super(context);
		myInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout's root parameters are dropped, and the row is
		// added below with fill-parent sizes.
		View v = myInflater.inflate(R.layout.footprint_item, null);

		itemImg = (ImageView) v.findViewById(R.id.footprint_item_image);
		itemName = (TextView) v.findViewById(R.id.item_name);
		itemPeopleNum = (TextView) v.findViewById(R.id.item_peoplenum);
		itemParticipant = (TextView) v.findViewById(R.id.item_participant);
		itemDetail = (TextView) v.findViewById(R.id.footprint_item_detail);

		// isExpanded is still false here, so the detail always starts GONE.
		itemDetail.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

		addView(v, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		itemDetail.setOnClickListener(mClickItem);
	}

	/**
	 * When beginSoon is false, this builds the same view as the one-argument constructor and
	 * isBeginSoon stays false.
	 */
	public ItemView(Context context, boolean beginSoon) {
		super(context);
		myInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = null;
		if (beginSoon) {
			isBeginSoon = beginSoon;
			v = myInflater.inflate(R.layout.special_item, null);
			startTime = (TextView) v.findViewById(R.id.start_time);
		} else
			v = myInflater.inflate(R.layout.footprint_item, null);

		itemImg = (ImageView) v.findViewById(R.id.footprint_item_image);
		itemName = (TextView) v.findViewById(R.id.item_name);
		itemPeopleNum = (TextView) v.findViewById(R.id.item_peoplenum);
		itemParticipant = (TextView) v.findViewById(R.id.item_participant);
		itemDetail = (TextView) v.findViewById(R.id.footprint_item_detail);

		itemDetail.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

		addView(v, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		itemDetail.setOnClickListener(mClickItem);

	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean expanded) {
		this.isExpanded = expanded;
		itemDetail.setVisibility(expanded ? View.VISIBLE : View.GONE);
	}

	public void setName(String name) {
		itemName.setText(name);
	}

	public void setParticipant(String participant) {
		itemParticipant.setText(participant);
	}

	public void setDetail(String detail) {
		itemDetail.setText(detail);
	}

	public void setImage(Drawable icon) {
		itemImg.setImageDrawable(icon);
	}

	public void setPosition(int pos) {
		position = pos;
	}

	/**
	 * Requires a view built with beginSoon true, because startTime exists only then; a null string
	 * leaves the current text in place.
	 */
	public void setStartTime(String s) {
		if (s != null)
			startTime.setText(s);
	}

	/**
	 * Expands or hides the item's details.
	 */
	public void toggle() {
		isExpanded = !isExpanded;
		itemDetail.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
	}

	/**
	 * Expands only; it never collapses, and it does nothing when the row is already expanded.
	 */
	public void setHilite() {
		if (!isExpanded) {
			isExpanded = true;
			itemDetail.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
		}
	}

	private View.OnClickListener mClickItem = new View.OnClickListener() {
		public void onClick(View v) {
			if (ItemView.this.isExpanded()) {
				// Relies on the overlay at index 1 of the shared map being a PoiOverlay; clicks
				// while collapsed are ignored.
				PoiOverlay pois = (PoiOverlay) SysConfig.map.getOverlays()
						.get(1);
				pois.ViewDetail(position);
			}
		}
	};
}
