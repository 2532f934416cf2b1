/*
 * Shows the about screen. Once the layout is set, it injects the three TextViews by id and fills
 * them with text parsed by Html.fromHtml for the website, blog and phone entries. It also makes
 * the phone entry start a call to a fixed number when tapped.
 */
package com.pelratro.qsb.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 关于我们
 */
public class AboutContactActivity extends BaseActivity {
	@ViewInject(id = R.id.tv_official_website)
	private TextView tv_official_website;

	@ViewInject(id = R.id.tv_official_blog)
	private TextView tv_official_blog;
	@ViewInject(id = R.id.about_my_phone)
	private TextView tv_about_my_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity_contact);
		// Injection finds the annotated views by id in the current layout, so it has to follow
		// setContentView.
		FinalActivity.initInjectedView(this);
		initview();
	}

	private void initview() {
		initTopBarForLeft("关于牵手邦");
		String web="官方网址 (正在更改中,我们会尽快处理)";
		CharSequence webtext = Html.fromHtml(web);;
		tv_official_website.setText(webtext);
		// LinkMovementMethod lets any anchor spans that Html.fromHtml produced respond to taps
		// inside the TextView.
		tv_official_website.setMovementMethod(LinkMovementMethod.getInstance());
        
		String blog="官方微博 (正在更改中,我们会尽快处理)";
	    CharSequence blogtext = Html.fromHtml(blog);
		tv_official_blog.setText(blogtext);
		tv_official_blog.setMovementMethod(LinkMovementMethod.getInstance());
        
		String my_phone=" <a href =>012-34567890</a>";
		CharSequence my_phone_text = Html.fromHtml(my_phone);
		tv_about_my_phone.setText(my_phone_text);
		// Taps on the phone entry go through this listener rather than through a link span.
		tv_about_my_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call directly instead of opening the dialer, which
				// Android allows only with the CALL_PHONE permission.
				Intent phone=new Intent("android.intent.action.CALL",Uri.parse("tel:012-34567890"));	
				startActivity(phone);
			}
		});	
	}
}
