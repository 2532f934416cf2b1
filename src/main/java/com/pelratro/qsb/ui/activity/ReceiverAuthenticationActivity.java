/*
 * Lets the current user submit an ID-card front photo and an ID number for review, kept as a Bmob
 * Authentication record tied to that user. On create it loads the user's record, and the record's
 * state decides which controls stay editable. Tapping the photo opens a popup that picks an image
 * through a picker activity or the gallery. The image then goes through the system crop action
 * into a temp file on external storage, which is uploaded as a BmobFile whose URL is stored on the
 * record. Submitting checks the network and the input, asks for confirmation, then either updates
 * a rejected record back to in-review or saves a new one and sends a push message. The
 * authentication field links all these steps and stays null until the load query succeeds.
 */
package com.pelratro.qsb.ui.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadFileListener;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.Authentication;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.GsonUtils;
import com.pelratro.qsb.tools.ImageLoadOptions;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.PhotoUtil;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.fragment.MyOrderFragment;
import com.pelratro.qsb.ui.view.BrandTextView;
import com.pelratro.qsb.ui.view.NiftyDialogBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * The activity is its own click listener, so one onClick serves both the photo view and the submit
 * button, told apart by view id.
 */
public class ReceiverAuthenticationActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * These injected views are filled by FinalActivity.initInjectedView in onCreate and stay null
	 * before that call.
	 */
	@ViewInject(id = R.id.iv_id_card_positive)
	private ImageView iv_id_card_positive;

	@ViewInject(id = R.id.btn_sure)
	private Button btn_sure;

	@ViewInject(id = R.id.et_id_card_number)
	private EditText et_id_card_number;

	@ViewInject(id = R.id.ll_need_authentication)
	private LinearLayout ll_need_authentication;

	@ViewInject(id = R.id.tv_error)
	private BrandTextView tv_error;

	@ViewInject(id = R.id.layout_all)
	private LinearLayout layout_all;

	/**
	 * A new popup is built on every photo tap; result branches that end without an image dismiss
	 * whichever popup is still showing.
	 */
	PopupWindow avatorPop;
	RelativeLayout layout_choose;
	RelativeLayout layout_photo;
	RelativeLayout layout_esc;
	/**
	 * Each request code must differ, because onActivityResult routes purely by code; the picker
	 * activity uses the literal code 2 instead of a constant.
	 */
	protected static final int PHOTOHRAPH = 400;// 拍照
	private static final int PHOTORESOULT = 500;// 结果
	/**
	 * Every crop writes its output to this one fixed path through imageUri, the crop-result branch
	 * reads it back, and updateImage uploads the file at this path, so each new crop overwrites
	 * the previous image.
	 */
	private static final String IMAGE_FILE_LOCATION = Environment
			.getExternalStorageDirectory() + "/temp.jpg";
	private Uri imageUri = Uri.fromFile(new File(IMAGE_FILE_LOCATION));

	/**
	 * Read once when the activity object is constructed; the popup's storage checks compare
	 * against this stored value.
	 */
	String SDState = Environment.getExternalStorageState();
	protected static final int PHOTOZOOM = 600;// 请求识别码
	private static final int REQUESTCODE_CUTTING = 300;// 图片裁切标记

	private ConnectivityManager cwjManager;

	/**
	 * Set by checkEt and read by both the update and save paths, so checkEt must run before
	 * updateOrSaveAuthentication.
	 */
	String str_id_card_number;

	/**
	 * Null until getData succeeds; it then holds either the user's stored record or a new empty
	 * one. updateImage fills in its photo URL and submitting writes it to the server.
	 */
	private Authentication authentication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receiver_authentication);
		try {
			// Injection must come before initview, which attaches listeners to the injected views.
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		dialogBuilder = NiftyDialogBuilder.getInstance(activity);
		cwjManager = (ConnectivityManager) (this
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		// 取消通知
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(11);
		initview();
	}

	/**
	 * Queries Authentication rows whose user column equals the current user's object id and uses
	 * only the first match; the loading dialog shown here is closed in both callbacks.
	 */
	private void getData() {
		dialog.show();
		BmobQuery<Authentication> bmobQuery = new BmobQuery<Authentication>();
		bmobQuery.addWhereEqualTo("user", userManager.getCurrentUserObjectId());
		bmobQuery.findObjects(activity, new FindListener<Authentication>() {
			@Override
			public void onSuccess(List<Authentication> arg0) {
				if (arg0.size() > 0) {
					authentication = arg0.get(0);
					CustomApplication.authentication = authentication;
					// In-review state locks the photo, masks the number and disables the button.
					// Success also hides the button and raises MyOrderFragment.UPDATE. Rejected
					// state only shows the reason and leaves every control editable, so the user
					// can resubmit.
					if (authentication.getAuthentication_state() == BmobConstants.AUTHENTICATION_ING) {
						ImageLoader.getInstance().displayImage(
								authentication.getId_card_positive(),
								iv_id_card_positive, ImageLoadOptions.getOptions());
						iv_id_card_positive.setEnabled(false);
						// A fixed mask is shown instead of the stored number.
						et_id_card_number.setText("******************");
						et_id_card_number.setEnabled(false);
						et_id_card_number.setFocusable(false);
						btn_sure.setText("正在审核，无法操作");
						btn_sure.setEnabled(false);
					} else if (authentication.getAuthentication_state() == BmobConstants.AUTHENTICATION_SUCCESS) {
						ImageLoaderUtil.displayImage(
								authentication.getId_card_positive(),
								iv_id_card_positive);
						iv_id_card_positive.setEnabled(false);
						et_id_card_number.setText("******************");
						et_id_card_number.setEnabled(false);
						et_id_card_number.setFocusable(false);
						tv_error.setText("恭喜您，审核已经通过");
						tv_error.setVisibility(View.VISIBLE);
						btn_sure.setVisibility(View.GONE);
						MyOrderFragment.UPDATE = true;
					} else if (authentication.getAuthentication_state() == BmobConstants.AUTHENTICATION_ERROR) {
						ImageLoaderUtil.displayImage(
								authentication.getId_card_positive(),
								iv_id_card_positive);
						tv_error.setText("审核未通过，原因是:"
								+ authentication.getFailure_Reason());
						tv_error.setVisibility(View.VISIBLE);
					}
				} else {
					// With no stored row, an empty record is created so later steps have an
					// object; its state stays null, which sends updateOrSaveAuthentication down
					// the save path.
					authentication = new Authentication();
				}
				// The callback can arrive after the screen has closed, so the dialog is dismissed
				// only while the activity is still alive.
				if (null != activity && !activity.isFinishing()) {
					dialog.dismiss();
				}
			}

			@Override
			public void onError(int arg0, String arg1) {
				showToast("加载失败");
				if (null != activity && !activity.isFinishing()) {
					dialog.dismiss();
				}
			}
		});
	}

	private void initview() {
		initTopBarForLeft("身份验证", "", false);
		// The load starts before the listeners are attached, so a tap that arrives before it
		// finishes reaches the null check in onClick.
		getData();
		iv_id_card_positive.setOnClickListener(this);
		btn_sure.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Until the record has loaded, a tap loads it again instead of starting a second record.
		if (authentication == null) {
			getData();
			return;
		}
		switch (v.getId()) {
		case R.id.iv_id_card_positive:
			showAvatarPop();
			break;
		case R.id.btn_sure:
			try {
				// getActiveNetworkInfo returns null when there is no active network; the resulting
				// NullPointerException is caught below and shown as the network toast. An
				// unavailable network does nothing.
				if (cwjManager.getActiveNetworkInfo().isAvailable()) {
					if (checkEt()) {
						updateOrSaveAuthentication();
					}
				}
			} catch (Exception e) {
				showToast("请检查网络");
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Chooses between two server calls after confirmation. A record loaded in rejected state is
	 * updated in place; a new record, whose state is null, is saved. A record in review never gets
	 * here, because its button is disabled.
	 */
	private void updateOrSaveAuthentication() {
		showDialog2("提交身份审核", "确认信息无误吗?", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();
				// The state is checked for null first because comparing it to the constant would
				// otherwise unbox null and throw.
				if (authentication.getAuthentication_state() != null
						&& authentication.getAuthentication_state() == BmobConstants.AUTHENTICATION_ERROR) {
					authentication.setId_card_number(str_id_card_number);
					// Clearing the old reason keeps the previous rejection message off the
					// resubmitted record.
					authentication.setFailure_Reason(null);
					authentication.setAuthentication_state(BmobConstants.AUTHENTICATION_ING);
					authentication.update(activity, new UpdateListener() {

						@Override
						public void onSuccess() {
							dialog.dismiss();
							CustomApplication.authentication = authentication;
							showToast("保存成功,请耐心等待审核");
							tv_error.setVisibility(View.GONE);
							iv_id_card_positive.setEnabled(false);
							btn_sure.setText("正在重新审核，无法操作");
							btn_sure.setEnabled(false);
							et_id_card_number.setText("");
							dialogBuilder.dismiss();
						}

						@Override
						public void onFailure(int arg0, String arg1) {
							showToast("保存失败11" + arg1);
							// Still rejected, so a second try updates this record again.
							authentication.setAuthentication_state(BmobConstants.AUTHENTICATION_ERROR);
							dialog.dismiss();
							dialogBuilder.dismiss();
						}
					});
				} else {
					dialogBuilder.dismiss();
					submitAuthentication();
				}
			}
		}, activity);

	}

	/**
	 * Copies the typed number into str_id_card_number even when the input is invalid. Validation
	 * only checks that the number is non-empty and that a photo URL exists, which is set only
	 * after an upload succeeds.
	 */
	private boolean checkEt() {
		boolean valid = false;
		str_id_card_number = et_id_card_number.getText().toString();
		if (StringUtils.isEmpty(str_id_card_number)) {
			showToast("请填写正确的身份证号码");
		} else if (StringUtils.isEmpty(authentication.getId_card_positive())) {
			showToast("请上传身份证正面照片");
		} else {
			valid = true;
		}
		return valid;
	}

	private void showAvatarPop() {
		// Inflated fresh on every call, so the three row views and their listeners are rebound
		// each time.
		View view = LayoutInflater.from(this).inflate(
				R.layout.pop_showavator, null);
		layout_choose = (RelativeLayout) view.findViewById(R.id.layout_choose);

		layout_photo = (RelativeLayout) view.findViewById(R.id.layout_photo);

		layout_esc = (RelativeLayout) view.findViewById(R.id.layout_esc);

		layout_esc.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (avatorPop != null && avatorPop.isShowing()) {
					avatorPop.dismiss();
				}
			}
		});
		layout_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SDState.equals(Environment.MEDIA_MOUNTED)) {
					// 打开选图页面
					Intent cameraIntent = new Intent(
							activity, SelectPicActivity.class);
					// The picker is started with request code 2 and must return the chosen path in
					// the filePath extra.
					cameraIntent.putExtra("page", 1);
					startActivityForResult(cameraIntent, 2);

				} else {
					showToast("SD卡不存在");
					if (avatorPop != null && avatorPop.isShowing()) {
						avatorPop.dismiss();
					}
				}
			}
		});

		layout_choose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SDState.equals(Environment.MEDIA_MOUNTED)) {
					Intent intent = new Intent(Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// A gallery pick comes back under PHOTOZOOM as a content URI that still has to
					// be resolved to a file path.
					startActivityForResult(intent, PHOTOZOOM);
				} else {
					showToast("SD卡不存在");
					if (avatorPop != null && avatorPop.isShowing()) {
						avatorPop.dismiss();
					}
				}
			}
		});
		// The width and height passed here are replaced by the setWidth and setHeight calls below.
		avatorPop = new PopupWindow(view, mScreenWidth, 600);
		avatorPop.setTouchInterceptor(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches outside the popup close it and are consumed; all other touches pass
				// through to the popup's rows.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					if (avatorPop != null && avatorPop.isShowing()) {
						avatorPop.dismiss();
					}
					return true;
				}
				return false;
			}
		});
		avatorPop.setWidth(LayoutParams.MATCH_PARENT);
		avatorPop.setHeight(LayoutParams.WRAP_CONTENT);
		avatorPop.setTouchable(true);
		avatorPop.setFocusable(true);
		avatorPop.setOutsideTouchable(true);
		avatorPop.setBackgroundDrawable(new BitmapDrawable());
		avatorPop.setAnimationStyle(R.style.Animations_GrowFromBottom);
		avatorPop.showAtLocation(layout_all, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * The picker path uses code 2 and the gallery path uses PHOTOZOOM; both turn the chosen image
	 * into a file URI and send it to cropImageUri_. The crop returns under PHOTORESOULT, whose
	 * branch decodes the temp file and calls updateImage.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 2:
			// Null data means the picker closed without a choice, so only the popup is dismissed.
			if (data != null) {
				String path = data.getStringExtra("filePath");
				Uri imageUri_from = Uri.fromFile(new File(path));
				cropImageUri_(imageUri_from);
			} else {
				if (avatorPop != null && avatorPop.isShowing()) {
					avatorPop.dismiss();
				}
			}
			break;
		case PHOTOZOOM:
			if (data != null) {
				Uri selectedImage = data.getData();
				// The DATA column maps the content URI to a file path. A null cursor, a missing
				// column or an empty result leaves picturePath null, which ends in the failure
				// toast.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				String picturePath = null;
				if (cursor != null) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if (columnIndex != -1 && cursor.moveToFirst()) {
						picturePath = cursor.getString(columnIndex);
					}
					cursor.close();
				}
				if (picturePath != null) {
					Uri imageUri_from = Uri.fromFile(new File(picturePath));
					cropImageUri_(imageUri_from);
				} else {
					showToast("图片获取失败");
					if (avatorPop != null && avatorPop.isShowing()) {
						avatorPop.dismiss();
					}
				}
			} else {
				if (avatorPop != null && avatorPop.isShowing()) {
					avatorPop.dismiss();
				}
			}
			break;
		case PHOTOHRAPH:
			// 设置文件保存路径这里放在跟目录下
			startPhotoZoom(imageUri);
			break;
		case PHOTORESOULT:
			// A cancelled crop returns early, so super.onActivityResult is not reached for this
			// case.
			if (resultCode != RESULT_OK) {
				if (avatorPop != null && avatorPop.isShowing()) {
					avatorPop.dismiss();
				}
				return;
			}
			// The activity's own launch intent is reused to carry the file path and decoded bitmap
			// into updateImage.
			Intent bmpIntent = getIntent();
			bmpIntent.putExtra("filePath", IMAGE_FILE_LOCATION);
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			bfOptions.inDither = false;
			bfOptions.inPurgeable = true;
			// The decoder gets a 12 * 1024 = 12288 byte scratch buffer.
			bfOptions.inTempStorage = new byte[12 * 1024];
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/temp.jpg");
			FileInputStream fs = null;
			try {
				fs = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			Bitmap bmp = null;
			if (fs != null) {
				try {
					bmp = BitmapFactory.decodeFileDescriptor(fs.getFD(), null,
							bfOptions);
				} catch (IOException e) {
					showToast("图片读取异常");
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					showToast("图片过大，图片造成内存溢出，上传图片失败");
					e.printStackTrace();
					System.gc();
				} finally {
					if (fs != null) {
						try {
							fs.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// The bitmap is used only for the on-screen preview; the upload sends the temp file
			// itself.
			if (bmp != null) {
				bmpIntent.putExtra("bitmap", bmp);
				updateImage(bmpIntent);
			} else {
				showToast("图片获取失败");
			}
			break;
		case REQUESTCODE_CUTTING:
			if (data == null) {
				if (avatorPop != null && avatorPop.isShowing()) {
					avatorPop.dismiss();
				}
				break;
			}
			Intent bmpIntent2 = getIntent();
			bmpIntent2.putExtra("filePath", IMAGE_FILE_LOCATION);
			Bitmap bitmap = null;
			BitmapFactory.Options bfOptions2 = new BitmapFactory.Options();
			bfOptions2.inDither = false;
			bfOptions2.inPurgeable = true;
			bfOptions2.inTempStorage = new byte[12 * 1024];
			File file2 = new File(Environment.getExternalStorageDirectory()
					+ "/temp.jpg");
			// This stream is opened only to confirm the temp file exists; the bitmap is decoded
			// from the URI returned in data.
			FileInputStream fs2 = null;
			try {
				fs2 = new FileInputStream(file2);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (fs2 != null) {
				try {
					bitmap = PhotoUtil.decodeUriAsBitmap(data.getData(), null,
							bfOptions2, activity);
				} catch (OutOfMemoryError e) {
					showToast("图片过大，图片造成内存溢出，上传图片失败");
					System.gc();
					e.printStackTrace();
				} finally {
					if (fs2 != null) {
						try {
							fs2.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			if (bitmap != null) {
				bmpIntent2.putExtra("bitmap", bitmap);
				updateImage(bmpIntent2);
			} else {
				showToast("图片获取失败");
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends the source image to the system crop action with output going to the temp file, and
	 * return-data false so the result is read from that file under PHOTORESOULT rather than from
	 * the returned intent.
	 */
	private void cropImageUri_(Uri uriFrom) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uriFrom, "image/*");
		// 设置裁剪
		// 主要看这里 使用MediaStore.EXTRA_OUTPUT这种方式相当于高清模式
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		// 若为false则表示不返回数据
		intent.putExtra("return-data", false);
		// 若为false或没有这句则没人脸识别
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.PNG.toString());
		startActivityForResult(intent, PHOTORESOULT);
	}

	/**
	 * Crops in place: the same URI is both the input and the output, and the result also arrives
	 * under PHOTORESOULT.
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, PHOTORESOULT);
	}

	/**
	 * 更新身份证正面照片
	 */
	private void updateImage(Intent data) {
		// The loading dialog opens first and every exit path closes it. The file named in filePath
		// is uploaded with uploadblock, and on success the preview is set and the file URL is
		// stored on the record, which checkEt requires before submitting.
		dialog.show();
		if (data != null) {
			final File file = new File(data.getStringExtra("filePath"));
			final Bitmap bitmap = (Bitmap) data.getParcelableExtra("bitmap");
			if(bitmap == null){
				dialog.dismiss();
			}else{
				if (avatorPop != null && avatorPop.isShowing()) {
					avatorPop.dismiss();
				}
				final BmobFile bmobFile = new BmobFile(file);
				bmobFile.uploadblock(activity, new UploadFileListener() {
					@Override
					public void onSuccess() {
						String url = bmobFile.getFileUrl(activity);
						iv_id_card_positive.setImageBitmap(bitmap);
						// The record is non-null here because onClick reloads instead of opening
						// the popup while it is still null.
						authentication.setId_card_positive(url);
						dialog.dismiss();
					}
					@Override
					public void onProgress(Integer arg0) {
					}
					@Override
					public void onFailure(int arg0, String arg1) {
						Toast.makeText(activity, "上传文件失败", 100).show();
						dialog.dismiss();
					}
				});
			}
			
		}
	}

	/**
	 * 提交审核信息
	 */
	private void submitAuthentication() {
		// Fills in the number, owner and in-review state, then saves a new record. The controls
		// are locked only after the follow-up push succeeds; if the push fails, only the dialog
		// closes, although the record is already saved.
		authentication.setId_card_number(str_id_card_number);
		authentication.setUser(userManager.getCurrentUser(User.class));
		authentication.setAuthentication_state(BmobConstants.AUTHENTICATION_ING);
		authentication.save(activity, new SaveListener() {
			@Override
			public void onSuccess() {
				CustomApplication.authentication = authentication;
				/**
				 * 发送推送消息，告知有人提交了审核信息
				 */
				Map<String, Object> orders_user = new HashMap<String, Object>();
				List<User> users = new ArrayList<User>();
				users.add(userManager.getCurrentUser(User.class));
				orders_user.put("authentication_user", users);
				String gsonStr = GsonUtils.parseObject2Gson(orders_user);
				manager.sendJsonMessage(gsonStr, "QNgyF323", new PushListener() {
					@Override
					public void onSuccess() {
						dialog.dismiss();
						showToast("保存成功,请耐心等待审核");
						iv_id_card_positive.setEnabled(false);
						btn_sure.setText("正在审核，无法操作");
						btn_sure.setEnabled(false);
						CustomApplication.authentication = authentication;
						et_id_card_number.setText("******************");
						et_id_card_number.setEnabled(false);
						et_id_card_number.setFocusable(false);
					}
					@Override
					public void onFailure(int arg0, String arg1) {
						dialog.dismiss();
					}
				});
			}
			@Override
			public void onFailure(int arg0, String arg1) {
				// The local copy keeps the in-review state set above, so another submit takes the
				// save path again.
				dialog.dismiss();
				showToast("保存失败" + arg1);
			}
		});
	}
}
