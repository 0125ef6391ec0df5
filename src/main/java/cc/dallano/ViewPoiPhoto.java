/*
 * Shows one photo full screen from the "url" extra. onCreate shows a loading image and a progress
 * dialog, then asks ImageManager for the bitmap. mOnImageFinish puts the bitmap on screen and
 * dismisses the dialog. onDestroy detaches and recycles the bitmap.
 */
package cc.dallano;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cc.dallano.constant.ZzConstants;
import cc.dallano.core.ImageFinishListener;
import cc.dallano.core.ImageManager;

public class ViewPoiPhoto extends Activity {
	
	/**
	 * Kept so onDestroy can recycle it.
	 */
	private Bitmap poiPhoto = null;
	
	ImageFinishListener mOnImageFinish = new ImageFinishListener() {
        public void OnImageFinish(Bitmap bmp) {
            // The callback stores the bitmap, shows it on a black background and closes the wait
            // dialog.
            poiPhoto = bmp;
            ImageView poiPhotoView = (ImageView)ViewPoiPhoto.this.findViewById(R.id.oripoiphoto);
            poiPhotoView.setBackgroundColor(ViewPoiPhoto.this.getResources().getColor(R.color.black));
            poiPhotoView.setImageBitmap(poiPhoto);
            try {
            	dismissDialog(ZzConstants.PROGRESS_DIALOG_KEY);
            }catch (IllegalArgumentException exp) {
            	exp.printStackTrace();
            	// Don't care about it.
            }
        }
 
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.photo);
		final String url = this.getIntent().getExtras().getString("url");
		// Shown before the request starts so the callback always has a dialog to dismiss.
		showDialog(ZzConstants.PROGRESS_DIALOG_KEY);
		ImageView poiPhotoView = (ImageView)ViewPoiPhoto.this.findViewById(R.id.oripoiphoto);
		poiPhotoView.setImageDrawable(getResources().getDrawable(R.drawable.loading));
		ImageManager.getImgManager(this).GetBitmap(mOnImageFinish, url);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageView poiPhotoView = (ImageView)ViewPoiPhoto.this.findViewById(R.id.oripoiphoto);
		// The view is cleared before the bitmap is recycled, so it no longer points at a recycled
		// bitmap.
		if (poiPhotoView != null)
			poiPhotoView.setImageDrawable(null);
		if (poiPhoto != null) {
			if (!poiPhoto.isRecycled())
				poiPhoto.recycle();
			poiPhoto = null;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ZzConstants.PROGRESS_DIALOG_KEY:
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.request_please_wait));
			((ProgressDialog)dialog).setIndeterminate(true);
			// Cancelable, so the user can dismiss the wait; the callback still shows the photo if
			// it arrives later.
			dialog.setCancelable(true);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
}
