/*
 * Keeps the process-wide list of map items, footprints and activities, and notifies registered
 * DataSetObservers whenever it changes. OnLoadingViewData parses a JSON response through parse and
 * parsePoiItems into a fresh vector. parse then posts a task to mHandler that clears the loading
 * flag and swaps that vector in through setPois. A LoadMore placeholder may sit at index 0:
 * setPois adds it when the new list is empty, and clearLoadMoreItem and addLoadMoreItem check only
 * that slot. Observers are held weakly and dropped once collected.
 */
package cc.dallano.core;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.Log;

import cc.dallano.common.SysConfig;
import cc.dallano.constant.ZzItemType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiManager {

    //POI数据管理类，管理地图上显示的活动或者足迹
    private static PoiManager sInstance = null;

    private boolean mLoading;

    /**
     * Bound to the Looper of the thread that first calls getInstance, so posted list swaps run on
     * that thread.
     */
    private Handler mHandler = new Handler();

    private Context mContext;

    /**
     * Both start at SysConfig.defultZoomLevel and are overwritten by each response that parse
     * reads successfully.
     */
    private int maxZL = SysConfig.defultZoomLevel;
    private int minZL = SysConfig.defultZoomLevel;
	
    /**
     * Weak references let an observer be collected without an explicit remove; notifyObservers
     * prunes the cleared ones.
     */
    private ArrayList<WeakReference<DataSetObserver>> mObservers = new ArrayList<WeakReference<DataSetObserver>>();

    private Vector<PoiItem> pois = new Vector<PoiItem>();

    private PoiManager (Context c) {
        mContext = c;
    }
    
    public void setMinZL(int ZL) {
        minZL = ZL;
    }

    public int getMinZL() {
        return minZL ;
    }   

    public void setMaxZL(int ZL) {
        maxZL = ZL;
    }

    public int getMaxZL() {
        return maxZL;
    }
    
    /**
     * Returns the live vector, not a copy, and setPois later replaces it, so a held reference can
     * go stale.
     */
    public Vector<PoiItem> getPois() {
        return pois;
    }
    
    //得到管理器实例
    public static PoiManager getInstance(Context c) {
        if(sInstance == null) {
            // Stores the application context rather than the caller's, so the singleton does not
            // keep the caller alive.
            sInstance = new PoiManager(c.getApplicationContext());
        }
        return sInstance;
    }
    
    //判断是否在读数据中
    public boolean isLoading() {
        return mLoading;
    }

    public void setLoading(boolean isLoading) {
        mLoading = isLoading;
    }

    //添加新的POI
    private void add(PoiItem poi) {
        // Appends and notifies at once, whereas the parse path replaces the whole list.
        pois.add(poi);
        notifyObservers();
    }

    //设置POI列表
    private synchronized void  setPois(Vector<PoiItem> poi) {

        // Drops bitmaps held by the incoming items; the outgoing vector's items are only removed
        // from it, and their bitmaps are not cleared here.
        for(int i = 0; i < poi.size(); i++) {
            PoiItem item = poi.get(i);
            if (item.getBitmap() != null) {
            	item.setBitmap(null);
            }
        }
        if (pois != null ) {
	        pois.clear();
	        pois = null ;
        }
        pois = poi;
        // An empty result still shows one row, the LoadMore placeholder. addLoadMoreItem notifies
        // too, so observers hear about this change twice.
        if (pois.isEmpty()) {
            addLoadMoreItem();
        }
        notifyObservers();
    }

    //获得POI数量
    public int size() {
        return pois != null ? pois.size() : 0;
    }

    //获得某个POI
    public PoiItem get(int position) {
        // Out-of-range positions, including any index on an empty list, return null rather than
        // throwing.
        return (position >= 0 && position < pois.size()) ? pois.get(position) : null;
    }

    //清理所有POI数据
    public void clear() {
        // Bitmaps are released before the items leave the list.
        for(int i = 0; i < pois.size(); i++) {
            PoiItem item = pois.get(i);
            if (item.getBitmap() != null) {
            	item.setBitmap(null);
            }
        }    	
        pois.clear();
        notifyObservers();
    }

    //POI列表是否为空
    public boolean isEmpty() {
        return pois.isEmpty();
    }

    public void addObserver(DataSetObserver observer) {
        WeakReference<DataSetObserver> obs = new WeakReference<DataSetObserver>(observer);
        mObservers.add(obs);
    }

    public void clearLoadMoreItem() {
        // The placeholder is only ever looked for at index 0.
        if (pois != null && !pois.isEmpty()) {
            PoiItem item =  pois.get(0);
            if (item.getType() == PoiItem.PoiItemType.LoadMore) {
                pois.remove(0);
                notifyObservers();
            }
        }
    }

    public boolean addLoadMoreItem() {
        if (pois != null) {
            // Inserts only when index 0 is not already a placeholder, so repeated calls keep at
            // most one at the head. Observers are notified either way, and the result is always
            // true.
            if (pois.isEmpty() || pois.get(0).getType() != PoiItem.PoiItemType.LoadMore) {
                PoiItem item = new PoiItem(PoiItem.PoiItemType.LoadMore);
                pois.add(0, item);
            }
            notifyObservers();
        }
        return true;
    }
    
    private void notifyObservers() {
      ArrayList<WeakReference<DataSetObserver>> observers = mObservers;
        // Walks backward so that removing a cleared reference at i does not shift entries not yet
        // visited.
        for (int i  = observers.size()-1; i >= 0; i-- ) {
            WeakReference<DataSetObserver> weak = observers.get(i);
            DataSetObserver obs = weak.get();
            if (obs != null) {
                obs.onChanged();
            }else {
                observers.remove(i);
            }
        }        
    }

    /**
     * Appends each recognised item to newpois and returns how many it added.
     */
    private int parsePoiItems(JSONArray jsonArray,Vector<PoiItem> newpois) {
        int subcount = jsonArray.length();
        int res = 0;
        for(int j = 0; j < subcount; j++) {
            try{
                JSONObject json = jsonArray.getJSONObject(j);
                int getType = json.getInt("itemType");
                // Items whose itemType is neither ZzItemType.FP nor ZzItemType.ACT are skipped and
                // not counted.
                if (getType == ZzItemType.FP) {//足迹
                    long id = json.getLong("id");
                    String title = json.getString("title");
                    PoiItem.PoiItemType type = PoiItem.PoiItemType.Footprint;
                    int commentNum = json.getInt("commentNum");
                    String imgurl = json.getString("photoUrl");
                    String detailurl = json.getString("detailUrl");
                    String digest  = json.getString("digest");
                    String distance = json.getString("distance");
                    String createtime = json.getString("createTime");
                    int latitude = json.getInt("latitude");
                    int longtitude = json.getInt("longitude");
                    PoiItem item = new PoiItem(id,title,digest,commentNum,distance,createtime,latitude,
                        longtitude,detailurl,imgurl,type);
                    newpois.add(item);
                    res++;
                }else if (getType == ZzItemType.ACT){//活动
                    long id = json.getLong("id");
                    String title = json.getString("title");
                    PoiItem.PoiItemType type = PoiItem.PoiItemType.Activity;
                    // Activities put joinNum in the slot where footprints put commentNum.
                    int commentNum = json.getInt("joinNum");
                    String imgurl = json.getString("photoUrl");
                    String detailurl = json.getString("detailUrl");
                    String digest  = json.getString("digest");
                    String distance = json.getString("distance");
                    String createtime = json.getString("createTime");
                    int latitude = json.getInt("latitude");
                    int longtitude = json.getInt("longitude");
                    boolean isBegin = json.getBoolean("isBeginSoon");
                    String startTime = json.getString("startTime");
                    PoiItem item = new PoiItem(id,title,digest,commentNum,distance,createtime,latitude,
                        longtitude,detailurl,imgurl,type,isBegin,startTime);
                    newpois.add(item);
                    res++;
                }
            }catch(Exception ex){
                Log.e("ZOZOU",ex.toString());
                break;
            }
        }
        
        return res;
    }
      
    /**
     * Returns the item count; any failure is logged rather than thrown.
     */
    private int parse(JSONObject jsonResult) {
        int res = 0;  
        final Vector<PoiItem> newpois = new Vector<PoiItem>();
        try {
            JSONArray jsonArray = jsonResult.getJSONArray("itemList");
            int subcount = parsePoiItems(jsonArray,newpois);
            res += subcount;

            // Read after the items, so a response without itemList leaves both values unchanged,
            // and a missing minZL also skips maxZL.
            setMinZL(jsonResult.getInt("minZL"));
            setMaxZL(jsonResult.getInt("maxZL"));
        }catch(Exception ex){
            Log.e("ZOZOU",ex.toString());
        }
        // Posted even when parsing failed, so the list is always replaced, possibly by an empty
        // vector that setPois turns into the lone placeholder. The swap happens later on the
        // handler's thread, after parse has returned.
        mHandler.post(new Runnable() {		
            @Override
            public void run() {
                sInstance.mLoading = false;
                sInstance.setPois(newpois);
            }
        });
        return res;
    }
    
    /**
     * Returns 1 when at least one item parsed, 2 when none did, and 0 when the string is not valid
     * JSON. In the 0 case nothing is posted and the loading flag stays as it was.
     */
    public int OnLoadingViewData(String jsonResult) {
        try {
            JSONObject jsonResultObject = new JSONObject(jsonResult);        
            int res = parse(jsonResultObject);
            if (res > 0) {
                // Acts on the list currently held, because the replacement posted by parse has not
                // been applied yet.
                clearLoadMoreItem();
                return 1;
            }else {
                return 2;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
