package com.teltetec.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.teltetec.net.AppState;
import com.teltetec.net.Request;
import com.teltetec.aswear.R;
import com.teltetec.util.ThemeHelper;
import com.teltetec.util.ToastUtil;

public class ResetPasswordActivity extends Activity implements
        View.OnClickListener {
    private EditText accountInput;
    private EditText passwordInput;
    private EditText confirmInput;
    private EditText verifyCodeInput;

    /**
     * 请求找回码
     */
    private void requestVerifyCode(String account) {
        if (account.isEmpty()) {
            ToastUtil.show(getResources().getStringArray(R.array.login_message)[0]);
        } else if (!account.matches("^1(3[0-9]|5[0-35-9]|8[0-9]|14[57])[0-9]{8}$")
                && !account.matches("^\\w\\S*@([a-zA-Z0-9\\-]+\\.)+[a-zA-Z0-9]{2,4}$")) {
            ToastUtil.show(getResources().getStringArray(R.array.login_message)[0]);
        } else {
            Request req = new Request("getVerifyCode");
            req.put("Account", account);
            AppState.send(req, new VerifyCodeCallback(this));
        }
    }

    /**
     * 重新设置密码
     */
    private void resetPassword(String account, String password, String verifyCode) {
    	if (account.isEmpty()) {
            ToastUtil.show(getResources().getStringArray(R.array.login_message)[0]);
        } else if (password.isEmpty()) {
            ToastUtil.show(getResources().getString(R.string.reset_password_msg2));
        } else if (verifyCode.isEmpty()) {
            ToastUtil.show(getResources().getString(R.string.reset_password_msg3));
        } else {
	        Request req = new Request("updatePasswordByVerifyCode");
	        req.put("Account", account);
	        req.put("NewPassword", ThemeHelper.encrypt(password));
	        req.put("VerifyCode", verifyCode);
	        AppState.send(req, new ResetPasswordCallback(this));
        }
    }

    /**
     * 按钮点击
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_btn_back:
                this.finish();
                break;
            case R.id.button1:
                String account = accountInput.getText().toString();
                if (account.isEmpty()) {
                    ToastUtil.show(getResources().getStringArray(R.array.login_message)[0]);
                    return;
                }
                requestVerifyCode(account);
                break;
            case R.id.button2: {
                // 重设密码
                String account2 = accountInput.getText().toString();
                String newPassword = passwordInput.getText().toString();
                String confirmPassword = confirmInput.getText().toString();
                String verifyCode = verifyCodeInput.getText().toString();
                if (!confirmPassword.equals(newPassword)) {
                    ToastUtil.show(getResources().getString(R.string.profile_msg5));
                    return;
                }
                resetPassword(account2, newPassword, verifyCode);
                break;
            }
        }
    }

    /**
     * 初始化
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.apply(this, R.layout.activity_reset_password, R.color.caption_back);
        accountInput = (EditText) findViewById(R.id.editText);
        passwordInput = (EditText) findViewById(R.id.editText2);
        confirmInput = (EditText) findViewById(R.id.editText4);
        verifyCodeInput = (EditText) findViewById(R.id.editText3);
        findViewById(R.id.nav_btn_back).setOnClickListener(this);
        findViewById(R.id.button1).setOnClickListener(this);
        findViewById(R.id.button2).setOnClickListener(this);
    }
}
