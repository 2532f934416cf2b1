/*
 * Collects free-text feedback of up to 500 characters, with a live character count. On confirm,
 * non-empty text and the current user are stored in a FeedBackBean and saved through the Bmob
 * SaveListener callback. A progress dialog covers the save. Success closes the screen, while
 * failure shows the message and keeps the text so it can be sent again.
 */
package com.pelratro.qsb.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.bmob.v3.listener.SaveListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.FeedBackBean;
import com.pelratro.qsb.bean.User;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 功能描述：意见反馈
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(id = R.id.et_feedback)
    private EditText et_feedback;
    @ViewInject(id = R.id.btn_sure)
    private Button btn_sure;
    @ViewInject(id = R.id.show_num)
    private TextView show_num;//字数统计

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        try {
            // Injects the annotated views from the layout, and must follow setContentView.
            FinalActivity.initInjectedView(this);
        } catch (Throwable e) {
            finish();
        }
        initView();
    }

    private void initView() {
        initTopBarForLeft("反馈");
        editChange();
        // The activity itself is the click listener, and onClick picks the action by view id.
        btn_sure.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sure:
                String str_feedback = et_feedback.getText().toString();
                // Only the exact empty string is rejected. The text is not trimmed here, so input
                // of only spaces passes and gets saved.
                if (str_feedback != null && !str_feedback.equals("")) {
                    showProgressDialog("请稍等");
                    final FeedBackBean feedBack = new FeedBackBean();
                    // The saved record carries the user that userManager returns, together with
                    // the text read again from the field.
                    feedBack.setUser(userManager.getCurrentUser(User.class));
                    feedBack.setFeedback_contect(et_feedback.getText().toString());
                    // The dialog is removed in both callbacks; the screen is closed only in onSuccess.
                    // onFailure passes the code and message to insertErrorMsg and leaves the screen open.
                    feedBack.save(activity, new SaveListener() {//保存反馈信息

                        @Override
                        public void onSuccess() {
                            removeProgressDialog();
                            showToast("反馈成功!感谢您!");
                            FeedBackActivity.this.finish();
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                            removeProgressDialog();
                            showToast("反馈失败! " + msg);
                            CustomApplication.getInstance().insertErrorMsg(code, msg);
                        }
                    });

                } else {
                    showToast("内容不能为空!");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 字数统计
     */
    private void editChange() {
        et_feedback.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;//监听前的文本
            private int selectionStart;
            private int selectionEnd;
            // Limit for the feedback text, which also appears as the denominator of the counter,
            // such as "120/500".
            private static final int MAX_OPINION = 500;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                int number = MAX_OPINION - s.length();
                // Shows the current length out of the limit: 500 minus the room left equals
                // s.length().
                show_num.setText(MAX_OPINION - number + "/" + MAX_OPINION);
                selectionStart = et_feedback.getSelectionStart();
                selectionEnd = et_feedback.getSelectionEnd();
                // The check uses temp, the sequence captured in beforeTextChanged, not s.
                if (temp.length() > MAX_OPINION) {
                    showToast(activity, "你输入的字数已经超过了限制！");
                    //删除多出来的字符
                    s.delete(selectionStart - 1, selectionEnd);
                    et_feedback.setText(s);
                    et_feedback.setSelection(s.length());//光标移到最后
                }
            }
        });
    }
}
