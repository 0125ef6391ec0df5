/*
 * List adapter that draws the shared PoiManager's items as rows. The constructor registers an
 * inner observer with the manager, so every change or invalidation the manager reports is
 * forwarded as this adapter's own notification. getView picks a row for each item type: footprint
 * and activity items use ItemView with different icons, a load-more item uses the view supplied to
 * addLoadingItem, and any other type shows a no-data text. Data for the load-more row is parsed by
 * the manager through OnLoadingViewData.
 */
package cc.dallano;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cc.dallano.common.ItemView;
import cc.dallano.common.LoadingView;
import cc.dallano.common.LoadingViewListener;
import cc.dallano.core.PoiItem;
import cc.dallano.core.PoiManager;

public class PoiListAdapter extends BaseAdapter implements LoadingViewListener  {
	
	private PoiManager poiManager;	
	/**
	 * Loading row set by addLoadingItem. It is null until then, and in that case getView inflates
	 * list_loading instead.
	 */
	private View mLoadMoreView = null;
	
	public void setPoiManager(PoiManager poiManager) {
		this.poiManager = poiManager;
	}

	public PoiManager getPoiManager() {
		return poiManager;
	}

	/** Remember our context so we can use it when constructing views. */
    private Context mContext;
    private MyDataSetObserver mObserver;
    
    LayoutInflater inflater;
  
    private Drawable bitmapFootprint;
    private Drawable bitmapActivity;
	
	public PoiListAdapter(Context c) {
		poiManager = PoiManager.getInstance(c);
        mContext = c;
        mObserver = new MyDataSetObserver();
        poiManager.addObserver(mObserver);
        
        inflater =(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        
        //获取资源图片
        bitmapFootprint = mContext.getResources().getDrawable(R.drawable.map_blue_small);
        // Footprint rows use map_blue_small and activity rows use flag_small.
        bitmapActivity = mContext.getResources().getDrawable(R.drawable.flag_small);     
    }
	
	/**
	 * 清空所有列表项
	 */
	public void clearAllItem() {
		poiManager.clear();
	}
	
	/**
	 * 添加加载项
	 * @param loadingView
	 */
	public void addLoadingItem(View loadingView) {
		mLoadMoreView = loadingView;
		poiManager.addLoadMoreItem();
	}
	
	public int getCount() {
        return poiManager.size();
    }

	public Object getItem(int position) {
        return poiManager.get(position);
    }

	public long getItemId(int position) {
		PoiItem s = poiManager.get(position);
		// A position with no item gives the id -1.
		return s != null ? s.getId() : -1;
    }
    
	// 创建一个View，用来显示在position位置的数据
	// 当某个列表项被单击时，它的position参数将会传递给onItemClick
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		PoiItem s = poiManager.get(position);
		
		if (s == null) {
			// getView returns null when the manager has no item at this position.
			return null;
    	} else if (s.getType() == PoiItem.PoiItemType.Footprint) {
    		ItemView temp;
    		//为了使用方便布局，需要判断当前需要创建View的类型是否与转换类型一致
    		if(convertView == null || !(convertView instanceof ItemView))//不是ItemView
    		{
    			temp = new ItemView(mContext, s.isBeginSoon());
    		}
    		else
    		{
    			ItemView history = (ItemView)convertView;//可复用的视图
    			//判断当前时间是否变动，布局变动，此时不可进行复用
    			if(history.isBeginSoon() != s.isBeginSoon())
    			{
    				temp = new ItemView(mContext, s.isBeginSoon());
    			}
    			else
    			{
    				temp = (ItemView) convertView;
    			}
    		}
			
			//设置名称	
			temp.setName(s.getTitle()); 
			//设置人数
			temp.setParticipant(s.getDistance());	        
			//设置描述
			temp.setDetail(s.getDigest());
			//修改图标
			temp.setImage(bitmapFootprint);
			//设置ItemView的Position，便于直接定位获取这获取信息
			temp.setPosition(position);
			//设置扩展效果
			temp.setExpanded(s.isExpanded());
			
			v = temp;
			
    	} else if (s.getType() == PoiItem.PoiItemType.Activity) {
    		ItemView temp;
    		
    		if(convertView == null || !(convertView instanceof ItemView))//不是ItemView
    		{
    			temp = new ItemView(mContext, s.isBeginSoon());
    		}
    		else
    		{
    			ItemView history = (ItemView)convertView;//可复用的视图
    			if( history.isBeginSoon() != s.isBeginSoon()) {
    				temp = new ItemView(mContext, s.isBeginSoon());
    			} else {
    				temp = (ItemView) convertView;
    			}
    		}
			
			//设置名称	
			temp.setName(s.getTitle()); 
			//设置参与人数
			temp.setParticipant(s.getDistance());	        
			//设置描述
			temp.setDetail(s.getDigest());
			//修改图标
			temp.setImage(bitmapActivity);
			//设置ItemView的Position，便于直接定位获取这获取信息
			temp.setPosition(position);
			//设置扩展效果
			temp.setExpanded(s.isExpanded());
			//设置开始时间
			if(temp.isBeginSoon()) {
				// The start time is set only for the begin-soon layout; other activity rows show
				// none.
				temp.setStartTime(s.getStartTime());
			}
			
			v = temp;

        } else if (s.getType() == PoiItem.PoiItemType.LoadMore) {//loadMoreItem
        	//如果不存在mMoreView，则重新加载一个
        	if(mLoadMoreView != null) {
        		// The same view object is returned for the load-more row every time it is drawn.
        		v = mLoadMoreView;
        	}
        	else {
        		//不用添加到ViewGroup中，则root设为null
        		 v = inflater.inflate(R.layout.list_loading, null);
        	}     	
        }
		else{
			//其他类型显示无数据提示
			TextView tx = new TextView(mContext);
			tx.setText("没有数据！");
            v = tx;
		}
		
		
		return v;	
    }

	
	private class MyDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // The adapter just notifies about dataset changed 
            // the dataset itself isn't changed here
            PoiListAdapter.this.notifyDataSetChanged();
        }

        @Override 
        public void onInvalidated() {
            PoiListAdapter.this.notifyDataSetInvalidated();
        }
    }

	/**
	 * Only data from the registered loading view is handed to the manager, and the manager's
	 * result is returned. Any other loading view gets -1.
	 */
	public int OnLoadingViewData(String jsonResult, LoadingView loadingView) {
		//根据jsonResult，具体分析加载到的数据
		if(mLoadMoreView.equals(loadingView))
		{
			return poiManager.OnLoadingViewData(jsonResult);
		}
		
		return -1;
	}

}
