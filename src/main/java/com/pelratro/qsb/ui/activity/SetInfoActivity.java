/*
 * Shows the signed-in user's profile (username, nick, signature, birthday, sex, city, phone,
 * avatar) and saves each edited field by updating the user through Bmob. Nick, signature, city and
 * phone are edited in child activities started for result. onActivityResult copies their "data"
 * extra into the static user and the matching TextView, then calls updateInfo(). Birthday is saved
 * by a TextWatcher on tv_set_age, and sex through a choice dialog. The avatar goes popup, then
 * camera or gallery, then the crop screen writing temp.jpg, then updateImage, which uploads the
 * file and stores the returned URL as the avatar.
 */
package com.pelratro.qsb.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadBatchListener;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.DateUtil;
import com.pelratro.qsb.tools.ImageLoadOptions;
import com.pelratro.qsb.tools.PhotoUtil;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.fragment.SettingsFragment;
import com.pelratro.qsb.ui.view.BrandTextView;
import com.pelratro.qsb.ui.view.NiftyDialogBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 个人信息界面
 */
@SuppressLint({ "ShowToast", "SimpleDateFormat" })
public class SetInfoActivity extends BaseActivity implements View.OnClickListener {

	// Request code shared by both crop launchers, cropImageUri_ and startPhotoZoom; its result
	// branch decodes the crop output file.
	private static final int PHOTORESOULT = 500;// 结果
	private ArrayList<String> listSelectPath;
	
	// FinalActivity.initInjectedView in onCreate fills each @ViewInject field from its layout id,
	// so these views are null until that call has run.
	@ViewInject(id = R.id.rl_username)
    private RelativeLayout rl_username;
	@ViewInject(id = R.id.layout_all)
    private LinearLayout layout_all;
	@ViewInject(id = R.id.layout_head)
    private RelativeLayout layout_head;
	@ViewInject(id = R.id.ll_nick)
	private LinearLayout llNick;
	@ViewInject(id = R.id.ll_signature)
	private LinearLayout llSignature;
	@ViewInject(id = R.id.ll_age)
	private LinearLayout llAge;
	@ViewInject(id = R.id.ll_sex)
	private LinearLayout llSex;
	@ViewInject(id = R.id.ll_city)
	private LinearLayout llCity;
	@ViewInject(id = R.id.ll_phone)
	private LinearLayout llPhone;
	/*---- userinfo_page ----*/
	@ViewInject(id = R.id.iv_set_avator)
	private ImageView iv_set_avator;
	// Placeholder image; refreshAvatar shows it when the user has no avatar URL and hides it once
	// one is loaded.
	@ViewInject(id = R.id.iv_userinfo_page)
	private ImageView iv_userinfo_page;
	@ViewInject(id = R.id.tv_set_nick)
	private BrandTextView tv_set_nick;
	@ViewInject(id = R.id.tv_set_username)
	private BrandTextView tv_set_username;
	@ViewInject(id = R.id.tv_set_messageinput_signature)
	private BrandTextView tv_set_messageinput_signature;
	@ViewInject(id = R.id.tv_set_age)
	private BrandTextView tv_set_age;
	@ViewInject(id = R.id.tv_set_sex)
	private BrandTextView tv_set_sex;
	@ViewInject(id = R.id.tv_set_city)
	private BrandTextView tv_set_city;
	@ViewInject(id = R.id.tv_set_phone)
	private BrandTextView tv_set_phone;
	
	protected static final String IMAGE_FILE_NAME = "img";// 头像文件
	// A new popup is built on every showAvatarPop call; result paths dismiss it only if it exists
	// and is showing, because it may never have been opened.
	PopupWindow avatorPop;
	protected static final int REQUESTCODE_TAKE = 100;// 相机拍照
	protected static final int REQUESTCODE_PICK = 200;// 相册选取
	private static final int REQUESTCODE_CUTTING = 300;// 图片裁切
	// Shared temp file: the camera and both crops write it, and updateImage uploads it through the
	// "filePath" extra.
	private static final String IMAGE_FILE_LOCATION = Environment.getExternalStorageDirectory() + "/temp.jpg";
	
	public static final String imageCameraPath = "mnt/sdcard/DCIM/Camera/";//图片默认路径
	// Rows of the avatar popup, looked up again each time showAvatarPop inflates its layout.
	RelativeLayout layout_choose;
	RelativeLayout layout_photo;
	RelativeLayout layout_esc;
	
	Bitmap newBitmap;
	String path;
	// The sex dialog's "which" index is stored directly as the sex value: item 0 (sex_woman)
	// matches SEX_MOWEN and item 1 (sex_man) matches SEX_MAN.
	private static final int SEX_MOWEN = 0;
	private static final int SEX_MAN = 1;
	
	
	// Loaded by setInfo and shared by the listeners and onActivityResult; each edit changes this
	// object, then update() sends it.
	private static User user;
	// Swallows the first birthday text change, which setInfo causes when it fills tv_set_age, so
	// loading the screen does not trigger a save.
	private boolean isFirst = true;
	// Crop output target, also handed to startPhotoZoom as the camera photo to crop; it points at
	// the same file as IMAGE_FILE_LOCATION.
	private Uri imageUri = Uri.fromFile(new File(IMAGE_FILE_LOCATION)); //传递路径
	protected static final int PHOTOHRAPH = 400;//拍照
	protected static final int PHOTOZOOM = 600;//相册
	// Read once when the activity is built; the popup's camera and gallery handlers compare this
	// stored value against MEDIA_MOUNTED.
	String SDState = Environment.getExternalStorageState();
	boolean isFromCamera = true;
	int degree = 0;
	
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_set_info);
		   // SYSTEM_UI_FLAG_HIDE_NAVIGATION exists from API 14, so the navigation bar is only
		   // hidden on those versions.
		   if (Build.VERSION.SDK_INT >= 14) {
		        getWindow().getDecorView().setSystemUiVisibility(
		                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		    }
		   // If view injection throws, the activity closes rather than running initView against
		   // null views.
		   try {
	            FinalActivity.initInjectedView(this);
	        } catch (Throwable e) {
	            finish();
	        }
		initView();
	}
	
	public void initView() {
		// The subtitle comes from the launching intent's "title" extra.
		initTopBarForLeft("个人信息设置", getIntent().getStringExtra("title"), true);
		imageUri = Uri.fromFile(new File(IMAGE_FILE_LOCATION));
		dialogBuilder = NiftyDialogBuilder.getInstance(activity);
		
		llSignature.setOnClickListener(this);
		llNick.setOnClickListener(this);
		llPhone.setOnClickListener(this);
		llAge.setOnClickListener(this);
		/*生日文字改变后*/
		tv_set_age.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every birthday change after the first, such as a date picked in the wheel
				// dialog, is written into user and saved at once.
				if (!isFirst) {
					user.setUser_birthday(s.toString());
					updateInfo();
				}
				isFirst = false;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		// Runs after the watcher is registered, so its birthday setText is the first change that
		// isFirst skips.
		setInfo();
	}
	/*赋值*/
	private void setInfo(){
		// Empty or null fields are shown as "" through the getString(String) helper. An empty
		// signature is replaced by the individuality_signature_empty text.
		user = userManager.getCurrentUser(User.class);
		String individuality = user.getUser_individuality_signature();
		if(StringUtils.isEmpty(individuality)){
			individuality = getResources().getString(R.string.individuality_signature_empty);
		}
		tv_set_messageinput_signature.setText(individuality);
		tv_set_username.setText(getString(user.getUsername()));
		tv_set_nick.setText(getString(user.getNick()));
		tv_set_phone.setText(getString(user.getUser_phone()));
		// Any sex value other than SEX_MOWEN, for example 1, is shown as the man string.
		tv_set_sex.setText(user.getUser_sex() == SEX_MOWEN ? getString(R.string.sex_woman): getString(R.string.sex_man));
		tv_set_city.setText(getString(user.getUser_city()));
		tv_set_age.setText(getString(user.getUser_birthday()));
		
		llCity.setOnClickListener(this);
		llSex.setOnClickListener(this);
		layout_head.setOnClickListener(this);
		refreshAvatar(getString(user.getAvatar()));
	}
	
	// Overload taking a String, unlike Context.getString(int): it returns "" for a null or empty
	// value and the value itself otherwise.
	private String getString(String string) {
		return StringUtils.isEmpty(string)?"":string;
	}
	
	/*刷新头像*/
	private void refreshAvatar(String avatar){
		// A null or empty URL shows the placeholder. A URL clears the view's background, loads the
		// image into iv_set_avator and hides the placeholder.
		if(avatar!=null&& !avatar.equals("")){
			iv_set_avator.setBackgroundResource(0);
			ImageLoader.getInstance().displayImage(avatar, iv_set_avator, ImageLoadOptions.getOptions());
			iv_userinfo_page.setVisibility(View.GONE);
		}else{
			iv_userinfo_page.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The local user is re-read from userManager and gates the switch. The static field gates
		// the login redirect: if it is null, the code shows a toast, opens LoginActivity and
		// finishes.
		User user = userManager.getCurrentUser(User.class);
		if(SetInfoActivity.user==null){
			showToast("您的账号已在其他设备上登录!");
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
		Intent intent = new Intent();
		if(user!=null){
			switch (v.getId()) {
				case R.id.layout_head:// 设置头像
					showAvatarPop();	
					break;
				case R.id.ll_nick:// 昵称
					intent.setClass(this, SetNicknameActivity.class);
					// The current nick is passed only when set, so the child screen starts empty
					// otherwise.
					if(user.getNick()!=null){
						intent.putExtra("nick", user.getNick());
					}
					startActivityForResult(intent, BmobConstants.NICKNAME);
					break;
					
				case R.id.ll_signature:// 个性签名
					intent.setClass(this, SetSignatureActivity.class);
					if(user.getUser_individuality_signature()!=null){
						intent.putExtra("signature", user.getUser_individuality_signature());
					}
					startActivityForResult(intent, BmobConstants.SIGNATURE);
					break;
				case R.id.ll_sex:// 性别
					// Item 0 is checked initially; the tapped index (0 or 1) goes to
					// updateInfo(int), which saves it as the sex value.
					new AlertDialog.Builder(this).setTitle("请选择")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setSingleChoiceItems(new String[] { getString(R.string.sex_woman), getString(R.string.sex_man)
									}, 0, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									updateInfo(which);
									dialog.dismiss();
								}
							}).setNegativeButton("取消", null)
							.show();
					break;
				case R.id.ll_age:
					/*生日改变弹窗*/
					final View mTimeView1 = mInflater.inflate(R.layout.wheel_choose_three, null);
					String birthday = SetInfoActivity.user.getUser_birthday();
					if(!StringUtils.isEmpty(birthday)){
						initWheelDate(mTimeView1,tv_set_age,DateUtil.getDateByFormat(birthday, DateUtil.dateFormatYMD));//设置时间
					}else{
						initWheelDate(mTimeView1,tv_set_age,new Date());//设置时间
					}
					showDialog(1, mTimeView1, 5);
					break;
				case R.id.ll_city://所在地
					intent.setClass(this, SetLocationActivity.class);
					startActivityForResult(intent, BmobConstants.LOCATION);
					break;
				case R.id.ll_phone://绑定手机
					intent.setClass(this, SetPhoneActivity.class);
					if(user.getUser_phone()!=null){
						intent.putExtra("phone", user.getUser_phone());
					}
					startActivityForResult(intent, BmobConstants.PHONE);
					break;	
				default:
					break;
			}
		}
	}
	/*更新性别*/
	private void updateInfo(final int which){
		// Writes the chosen index as the sex, then updates the user. On success the label is
		// re-derived from the saved value and SettingsFragment.InfoUpate is raised.
		dialog.show();
		user.setUser_sex(which);
		user.update(this,new UpdateListener() {
			@Override
			public void onSuccess() {
				tv_set_sex.setText(SetInfoActivity.user.getUser_sex()==SEX_MAN ? getString(R.string.sex_man) : getString(R.string.sex_woman));
				// Static flag, apparently read elsewhere to notice that profile data changed.
				SettingsFragment.InfoUpate = true;
				dialog.dismiss();
			}
			@Override
			public void onFailure(int code, String msg) {
				showToast("onFailure:" + msg);
				dialog.dismiss();
			}
		});
	}
	/*更新一般数据*/
	private void updateInfo() {
		// Sends the whole static user, so any fields changed before this call are saved together.
		// The nick, signature, city and phone results, the birthday watcher and a finished avatar
		// upload all save through it.
		dialog.setTitle("正在修改");
		dialog.show();
		user.update(this, new UpdateListener() {
			@Override
			public void onSuccess() {
				showToast(getString(R.string.update_success));
				SettingsFragment.InfoUpate = true;
				dialog.dismiss();
			}
			@Override
			public void onFailure(int code, String msg) {
				showToast("onFailure:" + msg);
				dialog.dismiss();	
			}
		});
	}

/*
 * 更换头像
 */
	private void showAvatarPop() {
			// Builds a new bottom popup with three rows: cancel, camera and gallery. Each picture
			// row first checks SDState and, if storage is not mounted, shows a toast and closes
			// the popup.
			View view = LayoutInflater.from(this).inflate(R.layout.pop_showavator, null);
			layout_choose = (RelativeLayout) view.findViewById(R.id.layout_choose);
			layout_photo = (RelativeLayout) view.findViewById(R.id.layout_photo);
			layout_esc = (RelativeLayout) view.findViewById(R.id.layout_esc);
			layout_esc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (avatorPop != null && avatorPop.isShowing())
						avatorPop.dismiss();
				}
			});
			//拍照
			layout_photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(SDState.equals(Environment.MEDIA_MOUNTED)){
						// The camera writes the photo to temp.jpg on external storage, the same
						// file as imageUri; its result arrives as PHOTOHRAPH.
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Environment
										.getExternalStorageDirectory(), "temp.jpg")));
						startActivityForResult(intent, PHOTOHRAPH);
					}else{
						showToast("SD卡不存在");
						if (avatorPop != null && avatorPop.isShowing())
							avatorPop.dismiss();
					}
				}
			});
			//相册
			layout_choose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(SDState.equals(Environment.MEDIA_MOUNTED)){
						// Opens the system image picker on external media; the chosen content URI
						// returns as PHOTOZOOM.
						Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(intent,PHOTOZOOM);
					}else{
						showToast("SD卡不存在");
						if (avatorPop != null && avatorPop.isShowing())
							avatorPop.dismiss();
					}
				}
			});

			// The constructor's 600 px height is replaced by the MATCH_PARENT width and
			// WRAP_CONTENT height set below.
			avatorPop = new PopupWindow(view, mScreenWidth, 600);
			avatorPop.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// A touch outside the popup closes it and is consumed; every other touch
					// passes through to the popup.
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						if (avatorPop != null && avatorPop.isShowing())
							avatorPop.dismiss();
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

@Override
protected void onResume() {
	super.onResume();
}
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	Intent intent;
	// For the four text fields, a non-null result intent is applied and saved. The picture codes
	// chain into one another: PHOTOHRAPH or PHOTOZOOM, then a crop, then PHOTORESOULT, then
	// updateImage.
	switch (requestCode) {
	case BmobConstants.PHONE:// 绑定手机
		String phone = null;
		if (data != null) {
			phone = data.getStringExtra("data");
			tv_set_phone.setText(phone);
			user.setUser_phone(phone);
			updateInfo();
		}
		break;
	case BmobConstants.LOCATION://所在地
		String location = null;
		if (data != null) {
			location = data.getStringExtra("data");
			// A missing location or the literal "false" leaves the city unchanged and unsaved.
			if(location != null && !location.equals("false")){
				tv_set_city.setText(location);
				user.setUser_city(location);
				updateInfo();
			}
		}
		break;
	case BmobConstants.NICKNAME: // 昵称
		String nick = null;
		if (data != null) {
			nick = data.getStringExtra("data");
			// An empty nick shows a toast and returns early, so super.onActivityResult is not
			// reached on this path.
			if(StringUtils.isEmpty(nick)){
				showToast("昵称不能为空");
				return;
			}else{
				tv_set_nick.setText(nick);
				user.setNick(nick);
				updateInfo();
			}
		}
		break;
	case BmobConstants.SIGNATURE:// 个性说明
		String signature = null;
		if (data != null) {
			signature = data.getStringExtra("data");
			tv_set_messageinput_signature.setText(signature);
			user.setUser_individuality_signature(signature);
			updateInfo();
		}
		break;
	
	case REQUESTCODE_CUTTING:// 图片裁切
		if (data != null) {
			// The activity's own intent carries the extras for updateImage: "filePath" names
			// temp.jpg for the upload and "bitmap" holds the decoded image.
			Intent intentcut = this.getIntent();
			intentcut.putExtra("filePath", IMAGE_FILE_LOCATION);
			Bitmap bitmapcut = null;
			BitmapFactory.Options optionscut = new BitmapFactory.Options();
			optionscut.inDither = false;
			optionscut.inPurgeable = true;
			// Gives the decoder a 12 KB scratch buffer.
			optionscut.inTempStorage = new byte[12 * 1024];
			File filecut = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
			FileInputStream fscut = null;
			try {
				// temp.jpg is opened only to check that it exists; the bitmap itself is decoded
				// from the URI returned in data.
				fscut = new FileInputStream(filecut);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if (fscut != null) {
				try {
					bitmapcut = PhotoUtil.decodeUriAsBitmap(data.getData(), null, optionscut, activity);
				} catch (OutOfMemoryError e) {
					System.gc();
					showToast("图片过大，图片造成内存溢出，上传图片失败");
					e.printStackTrace();
				} finally {
					try {
						fscut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (bitmapcut != null) {
				intentcut.putExtra("bitmap", bitmapcut);
				updateImage(intentcut);
			} else {
				showToast("图片获取失败");
			}
		} else {
			if (avatorPop != null && avatorPop.isShowing())
				avatorPop.dismiss();
		}
		break;
	case PHOTOHRAPH:
		// The camera photo saved in temp.jpg goes to the crop screen, whose result arrives as
		// PHOTORESOULT.
		startPhotoZoom(imageUri);
		break;
	case PHOTORESOULT:
		// A cancelled or failed crop closes the popup and returns before super.onActivityResult.
		if(resultCode != RESULT_OK){
			if (avatorPop != null && avatorPop.isShowing())
				avatorPop.dismiss();
			return;
		}
		Intent intentphoto = this.getIntent();
		intentphoto.putExtra("filePath", IMAGE_FILE_LOCATION);
		BitmapFactory.Options optionsphoto = new BitmapFactory.Options();
		optionsphoto.inDither = false;
		optionsphoto.inPurgeable = true;
		optionsphoto.inTempStorage = new byte[12 * 1024];
		File filephoto = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(filephoto);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		Bitmap bitmap = null;
		if (fs != null) {
			try {
				// The cropped temp.jpg is decoded through its file descriptor with the same
				// options as the cutting branch. A read error or lack of memory shows a toast and
				// leaves bitmap null.
				bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(), null,optionsphoto);
			}catch(IOException e){
				showToast("图片读取异常");
				e.printStackTrace();
			}
			catch (OutOfMemoryError e) {
				System.gc();
				showToast("图片过大，图片造成内存溢出，上传图片失败");
				e.printStackTrace();
			} finally {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (bitmap != null) {
			intentphoto.putExtra("bitmap", bitmap);
			updateImage(intentphoto);
		} else {
			showToast("图片获取失败");
		}
		break;
	case PHOTOZOOM:
		if (data != null) {
			// The gallery URI is resolved to a file path through the MediaStore DATA column. A
			// null cursor, a missing column (index -1) or an empty result leaves picturePath null.
			Uri uri = data.getData();
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
			String picturePath = null;
			if (cursor != null) {
				int column_index = cursor.getColumnIndex(proj[0]);
				if (column_index != -1 && cursor.moveToFirst()) {
					picturePath = cursor.getString(column_index);
				}
				cursor.close();
			}
			if (picturePath != null) {
				// The resolved path is wrapped as a file URI so the crop screen can read it.
				Uri uritemp = Uri.fromFile(new File(picturePath));
				cropImageUri_( uritemp);
			} else {
				showToast("图片获取失败");
				if (avatorPop != null && avatorPop.isShowing())
					avatorPop.dismiss();
			}
		} else {
			if (avatorPop != null && avatorPop.isShowing())
				avatorPop.dismiss();
		}
		break;
	case 1000:
		// This branch expects a byte array extra "bitmap" and a "filePath" extra in the result,
		// and decodes the bytes into a bitmap for updateImage.
		if(resultCode != RESULT_OK){
			if (avatorPop != null && avatorPop.isShowing())
				avatorPop.dismiss();
			return;
		}
		byte[] bis = data.getByteArrayExtra("bitmap");  
		Bitmap bitmapqq = BitmapFactory.decodeByteArray(bis, 0, bis.length);
		intent = this.getIntent();
		intent.putExtra("filePath", data.getStringExtra("filePath"));
		if (bitmapqq != null) {
			intent.putExtra("bitmap", bitmapqq);
			updateImage(intent);
		} else {
			showToast("图片获取失败");
		}
		break;

	default:
		break;
	}
	// Reached on every path except the nick, PHOTORESOULT and 1000 early returns.
	super.onActivityResult(requestCode, resultCode, data);
}

// Requests a square crop (aspect 1:1) scaled to 380×380, written to imageUri as PNG. "return-data"
// is false, so the image arrives in the file rather than in the result intent; PHOTORESOULT then
// reads it.
private void cropImageUri_(Uri uri) {
	Intent intent = new Intent("com.android.camera.action.CROP");
	intent.setDataAndType(uri, "image/*");
	intent.putExtra("crop", "true");
	intent.putExtra("aspectX", 1);
	intent.putExtra("aspectY", 1);
	intent.putExtra("outputX", 380);
	intent.putExtra("outputY", 380);
	intent.putExtra("scale", true);
	intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	intent.putExtra("return-data", false);
	intent.putExtra("noFaceDetection", true); // no face detection
	intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
	startActivityForResult(intent, PHOTORESOULT);
}

	// Decodes the stream the ContentResolver opens for the URI; if the URI cannot be opened, the
	// method logs the error and returns null.
	private Bitmap decodeUriAsBitmap(Uri uri){
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}


	//裁剪；这里缩放图片
	private void startPhotoZoom(Uri uri) {

		// Same 1:1, 380×380 crop request as cropImageUri_, but asks for JPEG output. Used for
		// camera photos, whose result also comes back as PHOTORESOULT.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 380);
		intent.putExtra("outputY", 380);
		intent.putExtra("scale", true);

		
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, PHOTORESOULT);
	}

	/**
	 * @descriptions 更新头像
	 */
	private void updateImage(final Intent data) {
		// Shows a non-cancelable progress dialog and reads the "bitmap" extra. A null bitmap ends
		// with a failure toast.
		dialog.setTitle("更新图片");
		dialog.setCancelable(false);
		dialog.show();
		final Bitmap bitmap = data.getParcelableExtra("bitmap");
		if (bitmap == null) {
			showToast("头像更新失败");
			dialog.dismiss();
			if (avatorPop != null && avatorPop.isShowing())
				avatorPop.dismiss();
		} else {
			// Closes the popup before uploading so the chooser is not left over the progress
			// dialog.
			if (avatorPop != null && avatorPop.isShowing())
				avatorPop.dismiss();
            // A single-element path array, so the upload callback's URL list holds this file's URL
            // at index 0.
            String[] filePaths=new String[]{data.getStringExtra("filePath")};
            Bmob.uploadBatch(this, filePaths, new UploadBatchListener() {
				@Override
				public void onSuccess(List<BmobFile> files,List<String> urls) {
					// The decoded bitmap is shown right away. The returned URL becomes the avatar,
					// and updateInfo saves the user with it.
					iv_set_avator.setImageBitmap(bitmap);
					user.setAvatar(urls.get(0));
					updateInfo();
					dialog.dismiss();
				}
				@Override
				public void onProgress(int curIndex, int curPercent, int total, int totalPercent) {
				}
				@Override
				public void onError(int statuscode, String errormsg) {
					// An upload error shows the status code and message, and the avatar is left
					// unchanged.
					showToast("错误码"+statuscode +",错误描述："+errormsg);
					dialog.dismiss();
				}
			});
		}
	}	

}
