/*
 * Posts a new shout with text and the images whose paths arrived in "listSelectPath". send
 * validates the input, then either saves the shout directly or uploads all images in one batch. It
 * inserts one AttachItem per returned url, and only after that insert does saveWeibo save the
 * shout with a relation to those items. The progress dialog opened in send is removed in every
 * final callback, and the screen finishes only when the shout itself is saved.
 */
package com.pelratro.qsb.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UploadBatchListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.AttachItem;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.bean.WeiboListItem;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.ui.view.BrandButtonText;
import com.pelratro.qsb.ui.view.BrandCheckBox;
import com.pelratro.qsb.ui.view.BrandEditText;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 发吆喊界面：文字（可带表情）和所选图片；图片上传后存为 AttachItem，与吆喊以 attachItem 关联
 */
public class SendWeiboActivity extends BaseActivity {

	@ViewInject(id = R.id.et_weibo_content)
	private BrandEditText et_weibo_content;
	@ViewInject(id = R.id.ll_weibo_pics)
	private LinearLayout ll_weibo_pics;
	@ViewInject(id = R.id.cb_hide_info)
	private BrandCheckBox cb_hide_info;
	@ViewInject(id = R.id.btn_send_weibo)
	private BrandButtonText btn_send_weibo;
	private ArrayList<String> listSelectPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_weibo);
		FinalActivity.initInjectedView(this);
		initTopBarForLeft("发吆喊", getIntent().getStringExtra("title"), true);
		// A missing extra becomes an empty list, so send can test isEmpty without null checks.
		listSelectPath = getIntent().getStringArrayListExtra("listSelectPath");
		if (listSelectPath == null) {
			listSelectPath = new ArrayList<String>();
		}
		for (String path : listSelectPath) {
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Thumbnails are squares a quarter of the screen width, for example 270 px on a 1080
			// px screen.
			iv.setLayoutParams(new LinearLayout.LayoutParams(mScreenWidth / 4, mScreenWidth / 4));
			iv.setPadding(4, 4, 4, 4);
			ImageLoaderUtil.displayImage("file://" + path, iv);
			ll_weibo_pics.addView(iv);
		}
		btn_send_weibo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private void send() {
		final String content = et_weibo_content.getText().toString().trim();
		// Text or at least one image is enough, so empty text with images still posts.
		if (content.length() == 0 && listSelectPath.isEmpty()) {
			showToast("请输入吆喊内容");
			return;
		}
		showProgressDialog("正在发送...");
		if (listSelectPath.isEmpty()) {
			saveWeibo(content, new ArrayList<BmobObject>());
			return;
		}
		Bmob.uploadBatch(activity, listSelectPath.toArray(new String[listSelectPath.size()]), new UploadBatchListener() {

			@Override
			public void onSuccess(List<BmobFile> files, List<String> urls) {
				// One AttachItem per url, in the order the upload reported them.
				final List<BmobObject> attachItems = new ArrayList<BmobObject>();
				for (String url : urls) {
					AttachItem attachItem = new AttachItem();
					attachItem.setAttach_url(url);
					attachItems.add(attachItem);
				}
				// The shout is saved only from this insert's success callback, and a failed insert
				// stops the post with a toast.
				new BmobObject().insertBatch(activity, attachItems, new SaveListener() {

					@Override
					public void onSuccess() {
						saveWeibo(content, attachItems);
					}

					@Override
					public void onFailure(int code, String msg) {
						removeProgressDialog();
						showToast("图片保存失败");
					}
				});
			}

			// Progress is not shown, and the dialog text stays fixed.
			@Override
			public void onProgress(int curIndex, int curPercent, int total, int totalPercent) {
			}

			@Override
			public void onError(int code, String msg) {
				removeProgressDialog();
				showToast("图片上传失败");
			}
		});
	}

	/**
	 * 保存吆喊：发送人、是否匿名、手机型号、位置，total 为图片数
	 */
	private void saveWeibo(String content, List<BmobObject> attachItems) {
		WeiboListItem weibo = new WeiboListItem();
		weibo.setUser(userManager.getCurrentUser(User.class));
		weibo.setContent(content);
		weibo.setSuccess(true);
		// hide_info makes ShoutDetailedActivity show "匿名" in place of the user's nick.
		weibo.setHide_info(cb_hide_info.isChecked());
		weibo.setBuild_model(Build.MODEL);
		// The location may be null when no point has been stored; unlike the order forms, sending
		// does not wait for it.
		weibo.setLocation(CustomApplication.lastPoint);
		// ShoutDetailedActivity checks total before it queries the attachItem relation.
		weibo.setTotal(attachItems.size());
		BmobRelation relation = new BmobRelation();
		for (BmobObject attachItem : attachItems) {
			relation.add(attachItem);
		}
		weibo.setAttachItem(relation);
		weibo.save(activity, new SaveListener() {

			@Override
			public void onSuccess() {
				removeProgressDialog();
				showToast("发送成功");
				finish();
			}

			@Override
			public void onFailure(int code, String msg) {
				removeProgressDialog();
				showToast("发送失败");
			}
		});
	}
}
