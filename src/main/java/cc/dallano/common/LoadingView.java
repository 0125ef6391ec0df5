/*
 * A status strip with a progress bar, a text line and a retry button that runs a NetWork request
 * and reports its data to a LoadingViewListener. NetWork calls OnNetStart and OnNetFinish back on
 * this view as its listener. mNetworkRunning records whether a request is active, so retry never
 * starts a second one. A response with the expected result code is passed to the listener, whose
 * return value chooses the status shown; every other outcome except a user cancel shows an error
 * and the retry button.
 */
package cc.dallano.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.dallano.constant.RespCodes;
import cc.dallano.http.HttpUtil;
import cc.dallano.http.NetworkObj;
import cc.dallano.http.NetworkResult;
import cc.dallano.network.NetWork;
import cc.dallano.network.NetWorkErrCode;
import cc.dallano.network.NetWorkListener;

public class LoadingView extends LinearLayout implements NetWorkListener {
    private ProgressBar mProgress;
    private TextView mStatus;
    private Button mRetry;
    
    /**
     * Set by startNetwork, retry and OnNetStart; cleared by stopNetwork and at the start of
     * OnNetFinish.
     */
    private boolean mNetworkRunning = false;
    private LoadingViewListener mListener = null;
    private NetWork network;

    
    public NetWork getNetwork() {
		return network;
	}

	/**
	 * Only replaces the field; the listener registered in initView stays on the original NetWork
	 * object.
	 */
	public void setNetwork(NetWork network) {
		this.network = network;
	}

	public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    
    public LoadingView(Context context) {
        super(context);
        initView(context);
    }
    
    private void initView(Context context) {
        setGravity(Gravity.CENTER);
        
        mProgress = new ProgressBar(context);
        
        mStatus = new TextView(context);
        mStatus.setText("Loading...");
        
        mRetry = new Button(context);
        mRetry.setText("重试");
        mRetry.setOnClickListener(mClickRetry);
        
        setMinimumHeight(35);
        setBackgroundColor(Color.GRAY);
        addView(mProgress);
        addView(mStatus);
        addView(mRetry);
        
        // INVISIBLE rather than GONE, so the button keeps its space and the strip does not change
        // size when it appears.
        mRetry.setVisibility(View.INVISIBLE);
        
        network = new NetWork(context);
        network.setListener(this);
    }
    
    public void startNetwork() {
        // A running request is stopped before a new one starts, so only one is ever active.
        if (mNetworkRunning) {
            network.stopNetWork();
        }
        
        network.startNetWork();
        mNetworkRunning = true;
    } 
    
    public void stopNetwork() {
        if (mNetworkRunning) {
            network.stopNetWork();
            mNetworkRunning = false;
        }
    }
    
    public void setListener(LoadingViewListener listener) {
        mListener = listener;
    }
    
    // Network Relative
    public void OnNetFinish(int errCode, Object param)
    {
        mNetworkRunning = false;
        
        if (errCode == NetWorkErrCode.NETWORK_ERRCODE_NONE) {
            NetworkObj networkObj = (NetworkObj) param;
            
            String response = HttpUtil.convertByteToString(networkObj.getData());
            NetworkResult result = HttpUtil.processToNetworkResutlt(response);
            if (result != null && mListener != null) {
                // Only this result code is accepted. A null result, a missing listener or any
                // other code falls through to the error branch even though errCode is NONE, so the
                // text shows the error string for NONE.
                if (result.getResultCode() == RespCodes.GET_RECTANGLE_FP_AND_ACT_LIST_SUC) {
                    int res = mListener.OnLoadingViewData(result.getResultContent(), this);
                    // LoadingSucceeded and LoadingCanceled leave the views unchanged, so the
                    // progress bar stays visible.
                    if (res == LoadingViewListener.LoadingFailed)
                    {
                        mStatus.setText("数据解析错误");
                        mProgress.setVisibility(View.GONE);
                        mRetry.setVisibility(View.VISIBLE);
                    }else if (res == LoadingViewListener.LoadingEmpty) {
						mStatus.setText("暂时没有适合当前范围的足迹或活动\n建议您拖动或放缩地图");
						mProgress.setVisibility(View.GONE);
					}
                    
                    // 更新界面
                    SysConfig.map.postInvalidate();
                    // Returns so that a handled response never reaches the error branch below.
                    return;
                }
            }
        } 
        // A user cancel leaves the display as it is; every other failure shows the error string
        // and offers retry.
        if (errCode != NetWorkErrCode.NETWORK_ERRCODE_USERCANCEL) {
			mStatus.setText("发生错误," + NetWorkErrCode.getErrStr(errCode));
			mProgress.setVisibility(View.GONE);
			mRetry.setVisibility(View.VISIBLE);
        }
    }

    public void OnNetStart(int errCode, Object param)
    {
        // Resets the strip to its loading state, hiding the retry button left by an earlier
        // failure.
        mNetworkRunning = true;
        mStatus.setText("Loading...");
        mProgress.setVisibility(View.VISIBLE);
        mRetry.setVisibility(View.INVISIBLE);
    }
    
    private View.OnClickListener mClickRetry = new View.OnClickListener() {
        public void onClick(View v) {
            // Ignored while a request is active, so repeated taps start at most one request.
            if (!mNetworkRunning) {
                network.startNetWork();
                mNetworkRunning = true;
            }
        }
        
    };
}
