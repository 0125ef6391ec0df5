/*
 * Supplies per-cell correction offsets from three layers: the in-memory records map, then the
 * SQLite table, then the server. find reads the table once per cell. getCorrectParams fetches a
 * missing cell in the background, and OnNetFinish stores the reply. getParams with wait fetches on
 * the caller's thread instead. Both paths end in store, which writes the table and records
 * together, so later lookups need no request.
 */
package cc.dallano.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cc.dallano.common.SysConfig;
import cc.dallano.http.HttpUtil;
import cc.dallano.http.NetworkObj;
import cc.dallano.network.NetWork;
import cc.dallano.network.NetWorkErrCode;
import cc.dallano.network.NetWorkListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Keeps the coordinate correction parameters: for each cell of 0.1 by 0.1 degrees, the offset
 * from WGS-84 to the map's frame. They come from SysConfig.getCorrectParamUrl and are kept in a
 * SQLite table, so a cell is fetched once.
 */
public class CorrectManager implements NetWorkListener {
	private static final String TABLE = "CORRECT_TABLE";
	/**
	 * Created lazily by getCorrectManager, the only way to get an instance.
	 */
	private static CorrectManager sInstance = null;

	private final Context context;
	private final DatabaseHelper dbHelper;
	/** cell key -> {dLat, dLng} in degrees */
	private final Map<String, double[]> records = new HashMap<String, double[]>();
	/**
	 * Cells already searched in the table. A cell missing from the table is not searched again;
	 * only store can fill it after that.
	 */
	private final Set<String> looked = new HashSet<String>();

	private CorrectManager(Context context) {
		this.context = context;
		dbHelper = new DatabaseHelper(context, "ZOZOU_CORRECT_DB", null, 1);
		// The table is made here because DatabaseHelper.onCreate does nothing.
		dbHelper.getWritableDatabase().execSQL(
				"CREATE TABLE IF NOT EXISTS " + TABLE + " (key TEXT PRIMARY KEY, dLat REAL, dLng REAL)");
	}

	/** A null context returns the instance made earlier, if any. */
	public static CorrectManager getCorrectManager(Context context) {
		if (sInstance == null && context != null) {
			// Keeps the application context, not the one passed in.
			sInstance = new CorrectManager(context.getApplicationContext());
		}
		return sInstance;
	}

	/** Fetches the parameters of the point's cell in the background unless they are known. */
	public void getCorrectParams(Latlng latlng) {
		String key = keyOf(latlng);
		// Each call for an unknown cell starts a request, so repeated calls before the reply
		// arrives fetch the same cell again.
		if (find(key) == null) {
			NetWork network = new NetWork(context);
			network.setListener(this);
			network.startNetWork(SysConfig.getCorrectParamUrl(key), null);
		}
	}

	/** Returns {dLat, dLng} for the point's cell; wait fetches them at once when unknown. */
	synchronized double[] getParams(Latlng latlng, boolean wait) {
		String key = keyOf(latlng);
		double[] params = find(key);
		if (params == null && wait) {
			try {
				// Blocks until the reply arrives or times out. store is also synchronized, but the
				// lock is already held by this thread and is reentrant.
				store(HttpUtil.convertByteToString(HttpUtil.post(SysConfig.getCorrectParamUrl(key), null)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// records is read directly because store puts the reply there under the reply's own
			// key. If that key differs from this cell's, params stays null and the Sync callers
			// fall back to the uncorrected point.
			params = records.get(key);
		}
		return params;
	}

	/** Loads every stored cell into memory and returns how many there are. */
	synchronized int loadRecords() {
		Cursor cursor = dbHelper.getWritableDatabase().rawQuery("SELECT key, dLat, dLng FROM " + TABLE, null);
		while (cursor.moveToNext()) {
			records.put(cursor.getString(0), new double[] { cursor.getDouble(1), cursor.getDouble(2) });
		}
		cursor.close();
		return records.size();
	}

	public void closeDatabase() {
		dbHelper.close();
	}

	public void OnNetStart(int errCode, Object param) {
	}

	public void OnNetFinish(int errCode, Object param) {
		if (errCode == NetWorkErrCode.NETWORK_ERRCODE_NONE) {
			// A successful reply's param is a NetworkObj carrying the body bytes.
			store(HttpUtil.convertByteToString(((NetworkObj) param).getData()));
		}
	}

	/** Looks in the table once per cell; what is stored later also goes to records. */
	private double[] find(String key) {
		// looked.add is false on the second lookup of a key, so a cell absent from the table costs
		// one query, not one per call.
		if (!records.containsKey(key) && looked.add(key)) {
			Cursor cursor = dbHelper.getWritableDatabase().rawQuery(
					"SELECT dLat, dLng FROM " + TABLE + " WHERE key = ?", new String[] { key });
			if (cursor.moveToFirst()) {
				records.put(key, new double[] { cursor.getDouble(0), cursor.getDouble(1) });
			}
			cursor.close();
		}
		return records.get(key);
	}

	/** Stores a reply {"key": ..., "dLat": ..., "dLng": ...}; anything else is ignored. */
	private synchronized void store(String reply) {
		try {
			JSONObject json = new JSONObject(reply);
			String key = json.getString("key");
			double[] params = { json.getDouble("dLat"), json.getDouble("dLng") };
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("dLat", params[0]);
			values.put("dLng", params[1]);
			// replace is SQLite's insert-or-replace on the primary key, so a refetched cell
			// overwrites its row.
			dbHelper.getWritableDatabase().replace(TABLE, null, values);
			records.put(key, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String keyOf(Latlng latlng) {
		// Cells are 0.1 degrees wide. For example, (31.23, 121.47) gives "312_1214". Floor rounds
		// down for negatives, so latitude -45.05 gives -451, not -450.
		return (int) Math.floor(latlng.getLat() * 10) + "_" + (int) Math.floor(latlng.getLng() * 10);
	}
}
