/*
 * Loads images by URL, first from a database cache and otherwise over the network, and delivers
 * them to an ImageView or an ImageFinishListener. GetBitmap checks the cache and either answers at
 * once or hands an Image request to MakeNetReq, which groups requests by URL in fetchArray and
 * starts one download per URL. When a download ends, OnNetFinish stores the bytes in the cache,
 * decodes them once and hands the bitmap to each waiter, and the entry for that URL is dropped. A
 * single shared instance holds both the cache connection and the pending map.
 */
package cc.dallano.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import cc.dallano.R;
import cc.dallano.http.NetworkObj;
import cc.dallano.network.NetWork;
import cc.dallano.network.NetWorkErrCode;
import cc.dallano.network.NetWorkListener;
import cc.dallano.util.ImageDBConnectionProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImageManager implements NetWorkListener
{
    public static final int CACHE_SIZE=100;
    /**
     * Created by the first getImgManager call; later calls return it and ignore their context
     * argument.
     */
    static ImageManager sInstance = null;
    
    private Context mContext;
    ImageDBConnectionProvider dbConnection = null;
    
    /**
     * Maps a URL to every caller waiting on its download; the entry is removed once its download
     * has finished, delivered or not.
     */
    private Map<String, ArrayList<Image>> fetchArray = null;
    
    private ImageManager(Context context)
    {
        mContext = context;
        fetchArray = new HashMap<String, ArrayList<Image>>();
        dbConnection = new ImageDBConnectionProvider(mContext);
        dbConnection.createTable();
    }
    
    public static ImageManager getImgManager(Context context)
    {
        if (sInstance == null)
            sInstance = new ImageManager(context);
        return sInstance;
    }
    
    /**
     * A cache hit reaches the listener before this method returns, a miss is answered later from
     * OnNetFinish, and a null URL gets null at once. A null listener is skipped on a hit or a null
     * URL.
     */
    public void GetBitmap(ImageFinishListener listener, String bmpUrl)
    {
        if (bmpUrl != null) {
            Bitmap bmp = dbConnection.queryTable(bmpUrl);

            if (bmp == null) {
                MakeNetReq(new Image(listener, bmpUrl));
            } else {
                if (listener != null)
                    listener.OnImageFinish(bmp);
            }
        } else {
            if (listener != null)
                listener.OnImageFinish(null);
        }
    }

    /**
     * Same flow as the listener form, but the bitmap is set on the view. On a hit the view must
     * not be null, and a null URL shows the no_photo drawable when a context is held.
     */
    public void GetBitmap(ImageView view, String bmpUrl)
    {
        if (bmpUrl != null) {
            Bitmap bmp = dbConnection.queryTable(bmpUrl);

            if (bmp == null) {
                MakeNetReq(new Image(view, bmpUrl));
            } else {
                view.setImageBitmap(bmp);
            }
        } else {
            if (mContext != null)
                view.setImageDrawable(mContext.getResources()
                        .getDrawable(R.drawable.no_photo));

        }
    }
    public long getImageDBSize(){
    	return dbConnection.getImageDBSize();
    }
    
    public void clearImageDB(){
    	dbConnection.clearImageDB();
    }
    
    public void closeDatabase(){
    	dbConnection.closeConnection();
    }
    
    // Requests for the same URL are queued; only the first one starts a download
    private void MakeNetReq(Image param)
    {
        ArrayList<Image> imglist = fetchArray.get(param.mBmpUrl);
        if (imglist != null) {
            imglist.add(param);
        } else {
            imglist = new ArrayList<Image>();
            imglist.add(param);
            fetchArray.put(param.mBmpUrl, imglist);

            // Captured for the listener below, so the finish handler removes the entry under the
            // URL that was requested.
            final String url = param.mBmpUrl;
            // Each new URL gets its own NetWork object, and its callbacks go to the anonymous
            // listener rather than to this manager directly.
            NetWork network = new NetWork(mContext);
            network.setListener(new NetWorkListener() {
                public void OnNetStart(int errCode, Object data) {
                }

                // A failed download has no URL to tell its waiters by, so they are dropped here
                // and the next request for the URL downloads again.
                public void OnNetFinish(int errCode, Object data) {
                    ImageManager.this.OnNetFinish(errCode, data);
                    fetchArray.remove(url);
                }
            });
            network.startNetWork(param.mBmpUrl, null);
        }
    }

    /**
     * Acts only on NETWORK_ERRCODE_NONE with a non-null reply whose URL and bytes are both
     * present. Otherwise nothing is delivered, and the finish handler in MakeNetReq drops the
     * waiters.
     */
    @Override
    public void OnNetFinish(int errCode, Object param)
    {
        if (errCode == NetWorkErrCode.NETWORK_ERRCODE_NONE) {
            NetworkObj networkObj = (NetworkObj)param;
            if(networkObj!=null){
                String imgUrl= networkObj.getUrl();
                byte[] data= networkObj.getData();
                if(imgUrl == null || data == null)
                	return;
                // Called before insertTable, so any trimming the provider does happens before the
                // new row is added.
                dbConnection.removeImgIfNeeded();
                dbConnection.insertTable(imgUrl, data);
                Bitmap bitmap = null;
                
                try {
                	// Decodes once and shares the result with every waiter; an OutOfMemoryError
                	// leaves the bitmap null, and null is what gets delivered. It is recycled only
                	// when its sole waiter has no view or listener to take it.
                	bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (OutOfMemoryError e) {
				}
                
                // Example: two views asked for the same URL, so this list holds two entries and
                // both receive the same decoded bitmap.
                ArrayList<Image> imageList = fetchArray.get(imgUrl);
                Image image;

                for (int i = 0; i < imageList.size(); i++) {
                    image = imageList.get(i);
                    if(image == null) {
                        continue;
                    }
                    if (image.mType == Image.TYPE_VIEW) {
                        if(image.mView != null)
                            image.mView.setImageBitmap(bitmap);
                        else if(bitmap != null && imageList.size() == 1)
                        {
                        	bitmap.recycle();
                    		bitmap = null;
                        }
                    } else {
                        if(image.mListener != null)
                            image.mListener.OnImageFinish(bitmap);
                        else if(bitmap != null && imageList.size() == 1)
                        {
                        	bitmap.recycle();
                    		bitmap = null;
                        }
                    }                   
                }
                // The finish handler removes the same key again, which does nothing once it is
                // gone.
                fetchArray.remove(imgUrl);
            }     
        }
    }

    @Override
    public void OnNetStart(int errCode, Object param)
    {

    }

    /**
     * One pending request: the constructor used sets exactly one of mView or mListener, and mType
     * records which.
     */
    private class Image
    {
        private ImageView mView;
        private ImageFinishListener mListener;
        private static final int TYPE_VIEW = 0;
        private static final int TYPE_LISTENER = 1;
        private String mBmpUrl;
        private int mType;

        public Image(ImageView view, String url)
        {
            mView = view;
            mBmpUrl = url;
            mType = TYPE_VIEW;
        }

        public Image(ImageFinishListener listener, String url)
        {
            mListener = listener;
            mBmpUrl = url;
            mType = TYPE_LISTENER;
        }
    }
}
