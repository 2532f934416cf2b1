/*
 * Lets the user edit a remark, capped at 24 characters with a live count. The field starts with
 * the text from the Intent extra "nick". On confirm, the trimmed text goes back to the caller
 * under "data" with result code 1, and the screen closes.
 */
package com.pelratro.qsb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ta.utdid2.android.utils.StringUtils;
import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 设置备注
 */
public class EditRemarksActivity extends BaseActivity {
    @ViewInject(id = R.id.et_remarks)
    private EditText et_remarks;
    @ViewInject(id = R.id.btn_remarks_sure)
    private Button btn_remarks_sure;
    @ViewInject(id = R.id.show_num)
    private TextView showNum;//字数统计


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_remarks);
        try {
            // Fills the @ViewInject fields from the layout just set, so initview can use them.
            FinalActivity.initInjectedView(this);
        } catch (Throwable e) {
            finish();
        }

        initview();
    }

    private void initview() {
        initTopBarForLeft("设置备注");
        String nick = getIntent().getStringExtra("nick");
        // When StringUtils.isEmpty reports the extra as empty, the field keeps its layout content.
        // The watcher is added after this prefill, so the counter does not count the prefilled
        // text until the next edit.
        if (!StringUtils.isEmpty(nick)) {
            et_remarks.setText(nick);
        }

        editChange();
        btn_remarks_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                // Trimming drops leading and trailing spaces, so "  Tom " comes back as "Tom".
                i.putExtra("data", et_remarks.getText().toString().trim());
                // The result code is the literal 1, not RESULT_OK, so the caller has to test for
                // 1.
                setResult(1, i);
                finish();
            }
        });
    }

    private void editChange() {
        et_remarks.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;//监听前的文本
            private int selectionStart;
            private int selectionEnd;
            private static final int MAX_OPINION = 24;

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
                // number is the room left, so the counter shows MAX_OPINION minus number, which is
                // the current length: 10 characters shows "10/24".
                int number = MAX_OPINION - s.length();
                showNum.setText(MAX_OPINION - number + "/" + MAX_OPINION);
                selectionStart = et_remarks.getSelectionStart();
                selectionEnd = et_remarks.getSelectionEnd();
                // When over the limit, all excess characters before the cursor are removed.
                if (s.length() > MAX_OPINION) {
                    showToast(activity, "你输入的字数已经超过了限制！");
                    //删除多出来的字符
                    int excess = s.length() - MAX_OPINION;
                    // The deleted span ends at the cursor, or at excess if the cursor is nearer
                    // the start. Example: 27 characters with the cursor at 27 gives excess 3 and
                    // end 27, so it deletes 24 to 27. With the cursor at 2 and excess 5, end is 5,
                    // so it deletes 0 to 5.
                    int end = Math.min(Math.max(selectionEnd, excess), s.length());
                    s.delete(end - excess, end);
                    //光标停在被删除字符的位置
                    int tempSelection = end - excess;
                    et_remarks.setText(s);
                    // Puts the cursor where the deleted span began, which is 24 or 0 in the
                    // examples above.
                    et_remarks.setSelection(tempSelection);
                }
            }
        });
    }
}
