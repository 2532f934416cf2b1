/*
 * Lets the signed-in user type feedback of up to 500 characters and save it to the Bmob backend.
 * onCreate sets the layout, binds the annotated view fields and then wires the screen. A
 * TextWatcher keeps a live character counter and trims input past the limit. The confirm button
 * builds a FeedBackBean with the current user and saves it asynchronously, closing the screen on
 * success.
 */
package com.pelratro.qsb.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.bmob.v3.listener.SaveListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.FeedBackBean;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.ui.view.BrandTextView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 反馈界面
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Filled by FinalActivity.initInjectedView from the id in each ViewInject annotation, and null
     * until that call runs.
     */
    @ViewInject(id = R.id.et_feedback)
    private EditText et_feedback;
    @ViewInject(id = R.id.btn_sure)
    private Button btn_sure;
    @ViewInject(id = R.id.show_num)
    private BrandTextView show_num;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Injection must come after setContentView, because the annotated ids are looked up in the
        // layout just set; if it throws, the activity is finished.
        try {
            FinalActivity.initInjectedView(this);
        } catch (Throwable e) {

            finish();
        }
        initView();
    }

    private void initView() {
        initTopBarForLeft("反馈", getIntent().getStringExtra("title"), true);
        editChange();
        btn_sure.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sure:
                String str_feedback = et_feedback.getText().toString();
                // Only an empty string is refused, so text made only of spaces still passes and is
                // saved.
                if (str_feedback != null && !str_feedback.equals("")) {
                    showProgressDialog("请稍等");
                    FeedBackBean feedBack = new FeedBackBean();
                    // The feedback is tied to the user object that userManager returns for the
                    // logged-in account.
                    feedBack.setUser(userManager.getCurrentUser(User.class));
                    feedBack.setFeedback_contect(et_feedback.getText().toString());
                    // The save runs asynchronously, and the progress dialog shown above stays
                    // until one of the two callbacks removes it.
                    feedBack.save(activity, new SaveListener() {

                        // A successful save removes the progress dialog and closes the
                        // screen.
                        @Override
                        public void onSuccess() {
                            removeProgressDialog();
                            showToast("反馈成功!感谢您!");
                            finish();
                        }

                        // On failure the error code and message are ignored, and the screen stays
                        // open with the text intact so the user can try again.
                        @Override
                        public void onFailure(int arg0, String arg1) {
                            removeProgressDialog();
                            showToast("反馈失败!");
                        }
                    });

                } else {
                    showToast("内容不能为空!");
                }
                break;
        }
    }

    private void editChange() {
        et_feedback.addTextChangedListener(new TextWatcher() {

            // temp is set in beforeTextChanged and read in afterTextChanged for the length check.
            private CharSequence       temp;
            private int                selectionStart;
            private int                selectionEnd;
            private static final int   MAX_OPINION = 500;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                int number = MAX_OPINION - s.length();// 计算剩余字数
                // number is the count of characters left, so MAX_OPINION minus number is just the
                // current length: 12 characters show as 12/500.
                show_num.setText(new StringBuilder(String.valueOf(MAX_OPINION - number)).append("/").append(MAX_OPINION).toString());
                selectionStart = et_feedback.getSelectionStart();
                selectionEnd = et_feedback.getSelectionEnd();
                // Past the limit, the character before the cursor is deleted: typing a 501st
                // character at the end gives selectionStart 501 and deletes the range 500 to 501.
                // The text is then set back and the cursor moved to the end.
                if (temp.length() > MAX_OPINION) {
                    showToast(activity, "你输入的字数已经超过了限制！");
                    s.delete(selectionStart - 1, selectionEnd);
                    et_feedback.setText(s);
                    et_feedback.setSelection(s.length());
                }
            }
        });
    }
}
