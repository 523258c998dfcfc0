/*
 * Resets an account password in two steps. button1 requests a verification code for the account,
 * which must look like a mobile number or an email address. button2 checks that the confirmation
 * matches the new password, then sends the account, the MD5 of the new password and the code
 * through AC.accountMgr().resetPassword. On success, ResetPasswordCallback logs in with the
 * account and the new password as typed, and finishes the activity whether that login succeeds or
 * fails. The callbacks are static nested classes that hold the activity as an explicit field.
 */
package com.teltetec.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACUserInfo;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.utils.Pop;
import com.teltetec.utils.UiUtils;
import com.teltetec.utils.Util;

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
            Pop.popToast(this, getResources().getStringArray(R.array.login_message)[0]);
        } else if (!account.matches("^1(3[0-9]|5[0-35-9]|8[0-9]|4[57])[0-9]{8}$")
                && !account.matches("^\\w\\S*@([a-zA-Z0-9\\-]+\\.)+[a-zA-Z0-9]{2,4}$")) {
            // Reached when the account matches neither pattern. The mobile pattern needs 11 digits
            // starting with 1 and an allowed second and third digit: for example, "13812345678"
            // passes, while "12012345678" and "15412345678" fail. The email pattern needs a final
            // label of 2 to 4 alphanumerics.
            Pop.popToast(this, getResources().getStringArray(R.array.login_message)[0]);
        } else {
            AC.accountMgr().sendVerifyCode(account, 1, new VerifyCodeCallback(this));
        }
    }

    /**
     * 重新设置密码
     */
    private void resetPassword(String account, String password, String verifyCode) {
    	if (account.isEmpty()) {
            Pop.popToast(this, getResources().getStringArray(R.array.login_message)[0]);
        } else if (password.isEmpty()) {
            Pop.popToast(this, getResources().getString(R.string.reset_password_msg2));
        } else if (verifyCode.isEmpty()) {
            Pop.popToast(this, getResources().getString(R.string.reset_password_msg3));
        } else {
	        // Only the password is hashed with MakeMd5. The account and the verification code are
	        // sent exactly as typed.
	        AC.accountMgr().resetPassword(account, Util.MakeMd5(password), verifyCode, new ResetPasswordCallback(this));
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
                    Pop.popToast(this, getResources().getStringArray(R.array.login_message)[0]);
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
                // The match is checked before the empty-field checks, so two empty passwords pass
                // here and are then rejected by the password.isEmpty branch in resetPassword.
                if (!confirmPassword.equals(newPassword)) {
                    Pop.popToast(this, getResources().getString(R.string.profile_msg5));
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
        UiUtils.initActivityContent(this, R.layout.activity_reset_password, R.color.caption_back);
        accountInput = (EditText) findViewById(R.id.editText);
        passwordInput = (EditText) findViewById(R.id.editText2);
        confirmInput = (EditText) findViewById(R.id.editText4);
        verifyCodeInput = (EditText) findViewById(R.id.editText3);
        findViewById(R.id.nav_btn_back).setOnClickListener(this);
        findViewById(R.id.button1).setOnClickListener(this);
        findViewById(R.id.button2).setOnClickListener(this);
    }

    /**
     * 验证码已发送或发送失败
     */
    private static class VerifyCodeCallback extends VoidCallback {
        private final ResetPasswordActivity activity;

        VerifyCodeCallback(ResetPasswordActivity activity) {
            this.activity = activity;
        }

        @Override
        public void success() {
            Pop.popToast(activity, activity.getString(R.string.reset_password_msg1));
        }

        @Override
        public void error(ACException e) {
            // Failures are shown as "<errorCode>--><message>".
            Pop.popToast(activity, e.getErrorCode() + "-->" + e.getMessage());
        }
    }

    /**
     * 密码已重设：用新密码登录后返回
     */
    private static class ResetPasswordCallback extends PayloadCallback<ACUserInfo> {
        private final ResetPasswordActivity activity;

        ResetPasswordCallback(ResetPasswordActivity activity) {
            this.activity = activity;
        }

        @Override
        public void success(ACUserInfo result) {
            Pop.popToast(activity, activity.getString(R.string.reset_password_msg4));
            // Reads the input fields at the time the callback runs, not at the time of the tap,
            // and passes the plain password from the field. The activity finishes in both
            // outcomes, so a failed login still closes the screen.
            AVP.UserLogin(activity.accountInput.getText().toString(), activity.passwordInput.getText().toString(), new AVP.CloudCallback() {
                @Override
                public void success(ACMsg msg) {
                    activity.finish();
                }

                @Override
                public void error(ACException e) {
                    activity.finish();
                }
            });
        }

        @Override
        public void error(ACException e) {
            Pop.popToast(activity, e.getErrorCode() + "-->" + e.getMessage());
        }
    }
}
