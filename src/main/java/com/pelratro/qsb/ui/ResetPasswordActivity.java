/*
 * A password-reset screen whose phone, verification code, password and confirm fields are injected
 * from the layout. Tapping the reset button checks them in a fixed order and shows a toast for the
 * first check that fails.
 */
package com.pelratro.qsb.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.tools.StringUtils;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

@SuppressLint("WrongViewCast")
public class ResetPasswordActivity extends BaseActivity {
	
	// 手机号
	@ViewInject(id=R.id.et_reset_phone)
	private EditText regist_phone;
	// 验证码
	@ViewInject(id=R.id.tv_reset_auth_code)
	private EditText auth_code;
	// 注册密码
	@ViewInject(id=R.id.et_reset_register_password)
	private EditText register_password;
	// 重复密码
	@ViewInject(id=R.id.et_reset_confirm_password)
	private EditText confirm_password;
	// 重置密码按钮
	@ViewInject(id=R.id.reset_password)
	private Button reset_password;
	
	private StringUtils stringutils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		try{
			// Injection fills the @ViewInject fields from the views of the layout set just above,
			// so it must run after setContentView.
			FinalActivity.initInjectedView(this);
		}catch(Throwable e){
			finish();
		}
		reset_password.setOnClickListener(new View.OnClickListener() {
			
			boolean flag = false;
			@Override
			public void onClick(View v) {
				// 依次校验手机号、验证码、密码和重复密码，失败时提示对应信息
				if(!StringUtils.isEmpty(regist_phone.getText().toString())
						&& StringUtils.isMobileNo(regist_phone.getText().toString())
						&& StringUtils.isNumber(regist_phone.getText().toString())){
					if(!StringUtils.isEmpty(auth_code.getText().toString())){
						if(!StringUtils.isEmpty(register_password.getText().toString())){
							if(!StringUtils.isEmpty(confirm_password.getText().toString())){
								// The two passwords must match as exact strings, so case and
								// spaces count.
								if(!register_password.getText().toString().equals(confirm_password.getText().toString())){
									showToast("重复密码必须一样！");
									flag = false;
								}else{
									flag = true;
								}
							}else{
								showToast("重复密码不能为空！");
								flag = false;
							}
						}else{
							showToast("密码不能为空！");
							flag = false;
						}
					}else{
						showToast("验证码不能为空！");
						flag = false;
					}
				}else{
					// This toast also appears when the number is not empty but fails the
					// mobile-format or digits-only check.
					showToast("手机号码不能为空！");
					flag = false;
				}
			}
		});
	}

	
}
