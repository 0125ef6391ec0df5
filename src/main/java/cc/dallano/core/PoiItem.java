/*
 * Represents one entry of the around list and its map: a footprint, an activity, a status point,
 * or the LoadMore row. The type-only constructor builds rows that carry no data. The longer
 * constructors copy the server's fields, and the activity form adds the begin-soon flag and the
 * start time. The photo is not fetched here: as an ImageFinishListener, the item receives the
 * bitmap in OnImageFinish, keeps it, and asks the shared map to redraw.
 */
package cc.dallano.core;

import android.graphics.Bitmap;

import cc.dallano.common.SysConfig;

/**
 * One footprint or activity shown in the around list and on its map, a status point, or the
 * LoadMore row. Positions are in micro-degrees (E6). The photo arrives through OnImageFinish.
 */
public class PoiItem implements ImageFinishListener {

	/**
	 * LoadMore marks the list's load-more row rather than a real item, which is why list readers
	 * skip it when collecting titles.
	 */
	public enum PoiItemType {
		Footprint, Activity, Status, LoadMore
	}

	private PoiItemType type;
	private long id;
	private String title;
	private String digest;
	private String distance;
	private int latitude;
	private int longitude;
	private String detailUrl;
	private String photoUrl;
	private boolean isBeginSoon;
	private String startTime;
	private Bitmap bitmap;
	/**
	 * Package-private with no setter, so only code in cc.dallano.core can change it. The list tap
	 * shown in the tests leaves it true.
	 */
	boolean isExpanded;

	/**
	 * Leaves id at 0 and every text at null. This suits rows such as LoadMore that hold no item.
	 */
	public PoiItem(PoiItemType type) {
		this.type = type;
	}

	/** For activities, commentNum holds the join count; it is not shown. */
	public PoiItem(long id, String title, String digest, int commentNum, String distance, String createTime,
			int latitude, int longitude, String detailUrl, String photoUrl, PoiItemType type) {
		this.id = id;
		this.title = title;
		this.digest = digest;
		this.distance = distance;
		this.latitude = latitude;
		this.longitude = longitude;
		this.detailUrl = detailUrl;
		this.photoUrl = photoUrl;
		this.type = type;
	}

	public PoiItem(long id, String title, String digest, int commentNum, String distance, String createTime,
			int latitude, int longitude, String detailUrl, String photoUrl, PoiItemType type, boolean isBeginSoon,
			String startTime) {
		// Delegates the shared fields first, then sets the two activity-only values that the
		// shorter form leaves at false and null.
		this(id, title, digest, commentNum, distance, createTime, latitude, longitude, detailUrl, photoUrl, type);
		this.isBeginSoon = isBeginSoon;
		this.startTime = startTime;
	}

	public PoiItemType getType() {
		return type;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDigest() {
		return digest;
	}

	public String getDistance() {
		return distance;
	}

	public int getLat() {
		return latitude;
	}

	public int getLng() {
		return longitude;
	}

	public String getUrl() {
		return detailUrl;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public boolean isBeginSoon() {
		return isBeginSoon;
	}

	public String getStartTime() {
		return startTime;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** Keeps the downloaded photo and redraws the map, whose focus popup shows it. */
	public void OnImageFinish(Bitmap bm) {
		// A null bitmap is stored as given, clearing any earlier photo.
		bitmap = bm;
		if (SysConfig.map != null) {
			// postInvalidate can be called from any thread, unlike invalidate. The redraw is
			// skipped when no map has been registered in SysConfig.map.
			SysConfig.map.postInvalidate();
		}
	}
}
