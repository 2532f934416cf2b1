/*
 * Shows a screen for rating a finished order using the dialog_comment_finish_order layout. It
 * binds views for both parties' names, avatars and sex icons, a confirm button, high-praise and
 * bad-review icons, and an evaluation text field. View injection must run before any of these
 * fields are read, because the annotated fields stay unset until initInjectedView fills them.
 */
package com.pelratro.qsb.ui.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class CommentFinishOrderActivitiy extends BaseActivity {

	@ViewInject(id = R.id.order_tv_fadan_name)
	private TextView order_tv_fadan_name;
	@ViewInject(id = R.id.order_iv_fadan_sex)
	private ImageView order_iv_fadan_sex;
	@ViewInject(id = R.id.order_iv_headimg_fadan)
	private ImageView order_iv_headimg_fadan;
	@ViewInject(id = R.id.order_iv_headimg_jiedan)
	private ImageView order_iv_headimg_jiedan;
	@ViewInject(id = R.id.order_iv_jiedan_sex)
	private ImageView order_iv_jiedan_sex;
	@ViewInject(id = R.id.order_tv_jiedan_name)
	private TextView order_tv_jiedan_name;
	@ViewInject(id = R.id.orderfinish_confirm)
	private ImageButton iv_confirm;
	@ViewInject(id = R.id.orderfinish_iv_highpraise)
	private ImageView iv_Highpraise;
	@ViewInject(id = R.id.orderfinish_iv_badreview)
	private ImageView iv_Badreview;
	@ViewInject(id = R.id.evaluation)
	private EditText evaluation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_comment_finish_order);
		try {
			// If injection throws, the activity finishes instead of running with unbound fields;
			// finish only schedules the close, so initView still runs afterwards.
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			this.finish();
		}

		initView();

	}

	private void initView() {

	}
}
