/*
 * Shows the app's contact details: the website and blog labels are set from HTML with link
 * handling on, and tapping the phone label places a call to a fixed number.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.ui.view.BrandTextView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class AboutContactActivity extends BaseActivity {

    @ViewInject(id = R.id.tv_official_blog)
    private BrandTextView tv_official_blog;

    @ViewInject(id = R.id.tv_official_website)
    private BrandTextView tv_official_website;

    @ViewInject(id = R.id.about_my_phone)
    private BrandTextView tv_about_my_phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity_contact);
        // Fills the @ViewInject fields from the layout just set, so it must follow setContentView
        // and come before initview uses those views.
        FinalActivity.initInjectedView(this);
        initview();
    }

    private void initview() {

        initTopBarForLeft("关于牵手邦", getIntent().getStringExtra("title"), false);


        String web = "官方网址 (正在更改中,我们会尽快处理)";
        CharSequence charSequence = Html.fromHtml(web);
        tv_official_website.setText(charSequence);
        // LinkMovementMethod makes any anchors in the label respond to taps.
        tv_official_website.setMovementMethod(LinkMovementMethod.getInstance());

        String blog = "官方微博 (正在更改中,我们会尽快处理)";
        CharSequence charSequence2 = Html.fromHtml(blog);
        tv_official_blog.setText(charSequence2);
        tv_official_blog.setMovementMethod(LinkMovementMethod.getInstance());
        // The anchor has no target, so the call is started by the click listener below, not by the
        // link.
        String my_phone = " <a href =>010-55501234</a>";
        CharSequence charSequence3 = Html.fromHtml(my_phone);
        tv_about_my_phone.setText(charSequence3);
        tv_about_my_phone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_CALL dials at once rather than opening the dialer, and needs the
                // CALL_PHONE permission granted, or startActivity throws a SecurityException.
                Intent phone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:010-55501234"));
                startActivity(phone);
            }
        });
    }
}
