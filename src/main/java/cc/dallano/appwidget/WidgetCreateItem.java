/*
 * Lets the user quickly create a footprint record from the widget: title, description, optional
 * photo, access level and current position, sent as one multipart request. onCreate takes the last
 * known location. If that location came from history, it waits for one fresh fix before reverse
 * geocoding; otherwise it geocodes at once. Either way, the address arrives through
 * geocodeHandler. Photos from the camera or gallery come back through onActivityResult into the
 * single photos bitmap. submitCreate sends the form, and the NetWorkListener callbacks show the
 * progress dialog, then finish on success or offer a retry on failure.
 */
package cc.dallano.appwidget;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cc.dallano.R;
import cc.dallano.common.SysConfig;
import cc.dallano.constant.ActivityRequestType;
import cc.dallano.constant.RespCodes;
import cc.dallano.constant.ZzConstants;
import cc.dallano.http.FormFile;
import cc.dallano.http.HttpUtil;
import cc.dallano.http.NetworkObj;
import cc.dallano.http.NetworkResult;
import cc.dallano.map.MyLocationManager;
import cc.dallano.network.NetWork;
import cc.dallano.network.NetWorkErrCode;
import cc.dallano.network.NetWorkListener;
import cc.dallano.util.GeoUtils;
import cc.dallano.util.GeocodingThread;
import cc.dallano.util.ImageUtil;
import cc.dallano.util.Latlng;
import cc.dallano.util.ZzUtil;

import com.google.android.maps.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 小部件快速提交记录
 */
public class WidgetCreateItem extends Activity implements NetWorkListener,
		View.OnClickListener {
	EditText title;
	EditText description;
	Button takePhotoButton;
	Button picPhotoButton;

	/**
	 * The only bitmap held for upload; it is recycled before being replaced and after a successful
	 * create.
	 */
	Bitmap photos;
	ImageView photoReview; // 带上的照片

	TextView addressView; // 当前地址
	/**
	 * submitCreate reads this field, so a submit made before the fresh fix arrives sends the
	 * historical point.
	 */
	GeoPoint position; // 当前位置
	MyLocationManager locationManager;

	private Button submit; // 提交

	private Spinner permissionSpinner;

	Button create;

	/**
	 * The handler is created on the UI thread, so handleMessage runs there and may touch
	 * addressView; msg.obj must be the address String.
	 */
	Handler geocodeHandler = new Handler() {
		public void handleMessage(Message msg) {
			String address = (String) msg.obj;
			addressView.setText(address);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.widget_create);

		// 部分参数需要该参数。这里是一种方便，建议通过getApplicationContext()方式获取context
		if (SysConfig.getGlobalContext() == null) {
			SysConfig.setGlobalContext(getApplicationContext());
		}

		// asserts 对象
		if (SysConfig.assets == null) {
			SysConfig.assets = getAssets();
		}

		addressView = (TextView) findViewById(R.id.widget_address);
		photoReview = (ImageView) findViewById(R.id.widget_photo_review);

		locationManager = MyLocationManager.getLocationManager(
				getApplicationContext(), 0);

		// Relies on getLocation() returning a location here, because a null would throw before the
		// layout is wired.
		position = GeoUtils.getPoint(locationManager.getLocation()
				.getLatitude(), locationManager.getLocation().getLongitude());

		if (locationManager.isFromHistory()) {
			// The class name is the listener key, and the same key is used to unregister.
			locationManager.registerListner(getClass().getName(),
					new LocationListener() {
						@Override
						public void onStatusChanged(String provider,
								int status, Bundle extras) {
						}

						@Override
						public void onProviderEnabled(String provider) {
						}

						@Override
						public void onProviderDisabled(String provider) {
						}

						@Override
						public void onLocationChanged(Location location) {
							position = GeoUtils.getPoint(locationManager
									.getLocation().getLatitude(),
									locationManager.getLocation()
											.getLongitude());
							// Unregistering after the first fix means only one geocoding request
							// is made per activity.
							locationManager
									.unregisterListner(WidgetCreateItem.this
											.getClass().getName());

							addressView
									.setText(getString(R.string.getted_and_query_address));
							GeocodingThread thread = new GeocodingThread(
									WidgetCreateItem.this);
							// The geocoder gets the corrected point, while the raw position is
							// kept for submission.
							thread.startGeocoding(
									GeoUtils.getCorrectedPointSync(position),
									geocodeHandler);
							Log.d("ZOZOU", "Widget Getted Position");
						}
					});
		} else {
			GeocodingThread thread = new GeocodingThread(WidgetCreateItem.this);
			thread.startGeocoding(GeoUtils.getCorrectedPointSync(position),
					geocodeHandler);
		}

		title = (EditText) findViewById(R.id.widget_item_name_submit);
		description = (EditText) findViewById(R.id.widget_item_description_submit);

		takePhotoButton = (Button) findViewById(R.id.widget_create_take_photo);
		picPhotoButton = (Button) findViewById(R.id.widget_create_pic_photo);

		picPhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// 显示所有图片
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, ActivityRequestType.REQCODE_SELECT_PHOTO);
				Log.d("ZOZOU", "get photo from sdcard");
			}
		});

		takePhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				// With EXTRA_OUTPUT the camera writes the image to this fixed file, and
				// onActivityResult reads the same path instead of the returned intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
						.fromFile(new File(Environment
								.getExternalStorageDirectory(),
								"zztemp.jpg")));
				startActivityForResult(intent, ActivityRequestType.REQCODE_TAKE_PHOTO);
				Log.d("ZOZOU", "get photo from camera");
			}
		});

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.footprint_permission_choice,
				android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		permissionSpinner = (Spinner) findViewById(R.id.create_item_permission);
		permissionSpinner.setAdapter(adapter);
		// submitCreate sends the selected index as "access", so the order of the
		// footprint_permission_choice array defines the codes sent.
		permissionSpinner.setSelection(0);
		
		submit = (Button) findViewById(R.id.widget_create);
		submit.setOnClickListener(this);
	}

	protected void onDestroy() {
		// Stops location updates so the manager does not keep running after the activity is gone.
		locationManager.stopUpdateLocation();

		super.onDestroy();
	}

	/**
	 * A cancelled result or an unknown request code leaves the current photo untouched.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		// 拍照返回
		case ActivityRequestType.REQCODE_TAKE_PHOTO:
			if (resultCode == RESULT_OK) {
				if (photos != null) {
					photos.recycle();
					photos = null;
				}
				File imageFile = new File(Environment
						.getExternalStorageDirectory(),
						"zztemp.jpg");

				photos = ImageUtil.getBitmap(imageFile, 0);

				photoReview.setImageBitmap(photos);
				photoReview.setVisibility(View.VISIBLE);
			}
			break;

		// 从图库选择返回
		case ActivityRequestType.REQCODE_SELECT_PHOTO:
			if (resultCode == RESULT_OK) {
				// For gallery picks the content Uri comes from the result intent and is decoded
				// through the ContentResolver.
				Uri uri = data.getData();
				ContentResolver cr = this.getContentResolver();

				if (photos != null) {
					photos.recycle();
					photos = null;
				}

				photos = ImageUtil.getAutoSizeBitmap(cr, uri, 0);

				photoReview.setImageBitmap(photos);
				photoReview.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	@Override
	public void OnNetFinish(int errCode, Object param) {
		// Only a clean network finish is parsed; any other error code skips straight to the retry
		// prompt.
		if (NetWorkErrCode.NETWORK_ERRCODE_NONE == errCode) {
			NetworkObj networkObj = (NetworkObj) param;
			String jsonResult = HttpUtil.convertByteToString(networkObj
					.getData());
			NetworkResult result = HttpUtil.processToNetworkResutlt(jsonResult);

			// If the body cannot be parsed into a result, only the dialog is dismissed and no
			// message is shown.
			if (result != null) {
				int resultCode = result.getResultCode();
				switch (resultCode) {
				// 成功的返回码
				case RespCodes.CREATE_FP_SUC:
					String operationPrompt = getString(R.string.success_create_footprint);
					if (photos != null) {
						photos.recycle();
						photos = null;
					}

					if (operationPrompt != null) {
						Toast.makeText(WidgetCreateItem.this, operationPrompt,
								Toast.LENGTH_SHORT).show();
					}
					// On success the activity closes, so the widget returns the user to the home
					// screen.
					finish();
					break;
				default: {
					ZzUtil.promptNetworkResponseCode(result,
							WidgetCreateItem.this);
				}
					break;
				}
			}

			// dismissDialog throws IllegalArgumentException for a dialog that was never shown, so
			// the error is caught and printed rather than crashing.
			try {
				dismissDialog(ZzConstants.PROGRESS_DIALOG_KEY);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		} else {
			try {
				dismissDialog(ZzConstants.PROGRESS_DIALOG_KEY);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			// Retry calls submitCreate again, which rereads the current fields and photo.
			ZzUtil.promptNetworkRetry(WidgetCreateItem.this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							submitCreate();
						}
					});
		}
	}

	@Override
	public void OnNetStart(int errCode, Object param) {
		// The first showDialog call builds the dialog through onCreateDialog, and later calls
		// reuse it.
		showDialog(ZzConstants.PROGRESS_DIALOG_KEY);
	}

	@Override
	public void onClick(View v) {
		submitCreate();
	}

	public void submitCreate() {
		String value = title.getEditableText().toString().trim();
		// Titles that are empty or only whitespace are rejected with a toast, and no request is
		// made.
		if (value == null || value.length() <= 0) {
			ZzUtil.toastSomthing(this, "名称不能为空");
		} else {
			Map<String, String> params = new HashMap<String, String>();

			params.put("title", value);
			value = description.getEditableText().toString().trim();

			params.put("description", value);

			// Coordinates come from the raw position, not the corrected point used for the
			// address.
			Latlng latLng = GeoUtils.toLatlng(position);
			params.put("itemLat", String.valueOf(latLng.getLat()));
			params.put("itemLon", String.valueOf(latLng.getLng()));
			int selectPosition = permissionSpinner.getSelectedItemPosition();
			params.put("access",
					Integer.toString(selectPosition));

			FormFile formFile = null;
			
			// The photo is compressed to JPEG in memory and sent in the "uploadFile" form field;
			// with no photo, a null file is passed.
			if (photos != null) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				ImageUtil.compress(photos, Bitmap.CompressFormat.JPEG, os);

				formFile = new FormFile("myfile.jpg", os.toByteArray(),
						"uploadFile", "image/jpeg");
			}

			// A new NetWork is created for each submission, with this activity receiving its start
			// and finish callbacks.
			NetWork network = new NetWork(this);
			network.setListener(this);

			network.startNetWork(SysConfig.getCreateFootPrintUrl(), params,
					formFile);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case ZzConstants.PROGRESS_DIALOG_KEY:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.request_please_wait));
			progressDialog.setIndeterminate(true);
			// The dialog cannot be cancelled, so the user waits until OnNetFinish dismisses it.
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		// Unknown ids return null, so showDialog shows nothing for them.
		default:
			break;
		}
		return dialog;
	}
}
