/*
 * Lets the user take a photo or pick one from the gallery, and returns its local file path in the
 * "filePath" extra with RESULT_OK. onClick starts the camera or the picker under TAKE_PHOTO or
 * PICK_PHOTO, and onActivityResult turns the reply into a path. photoFile links the two steps for
 * the camera case. It is kept in the saved state because Android may recreate this activity while
 * the camera app is in front.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.ui.view.BrandButtonText;

import java.io.File;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 选图界面：拍一张照片或从相册选一张，以 filePath 返回本地文件路径
 */
public class SelectPicActivity extends BaseActivity implements View.OnClickListener {

	private static final int TAKE_PHOTO = 1;
	private static final int PICK_PHOTO = 2;
	@ViewInject(id = R.id.btn_take_photo)
	private BrandButtonText btn_take_photo;
	@ViewInject(id = R.id.btn_pick_photo)
	private BrandButtonText btn_pick_photo;
	@ViewInject(id = R.id.btn_cancel)
	private BrandButtonText btn_cancel;
	/** 拍照时照片写入的文件 */
	private File photoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored before anything else, so a camera reply delivered to a recreated activity still
		// finds its file.
		if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
			photoFile = new File(savedInstanceState.getString("photoFile"));
		}
		setContentView(R.layout.activity_select_pic);
		FinalActivity.initInjectedView(this);
		btn_take_photo.setOnClickListener(this);
		btn_pick_photo.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (photoFile != null) {
			outState.putString("photoFile", photoFile.getAbsolutePath());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo:
			// The current-millis name gives each capture a new file in the SD cache dir.
			photoFile = new File(CustomApplication.getSDCacheDir(), System.currentTimeMillis() + ".jpg");
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera write the image to this file, so onActivityResult
			// takes the path from photoFile rather than from the reply intent.
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			startActivityForResult(camera, TAKE_PHOTO);
			break;
		case R.id.btn_pick_photo:
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
					PICK_PHOTO);
			break;
		case R.id.btn_cancel:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel or failure leaves this screen open with no result set.
		if (resultCode != RESULT_OK) {
			return;
		}
		String path = null;
		if (requestCode == TAKE_PHOTO) {
			path = photoFile.getAbsolutePath();
		} else if (requestCode == PICK_PHOTO && data != null && data.getData() != null) {
			path = getPath(data.getData());
		}
		// A null path, for example when the picker returned no uri or the cursor had no row, also
		// leaves the screen open.
		if (path != null) {
			Intent result = new Intent();
			result.putExtra("filePath", path);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	/**
	 * 相册返回的 content 地址换成文件路径（MediaStore 的 DATA 列）；file 地址直接取路径
	 */
	private String getPath(Uri uri) {
		// A cursor with no rows gives null, and a null cursor falls back to the uri's own path.
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null,
				null);
		if (cursor == null) {
			return uri.getPath();
		}
		String path = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return path;
	}
}
