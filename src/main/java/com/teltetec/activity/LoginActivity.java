/*
 * Login screen: it fills in the last account id, checks that the typed id and password are not
 * empty, calls AVP.UserLogin and opens MainActivity on success. openMain finishes this activity,
 * so pressing Back from the main screen does not return here.
 */
package com.teltetec.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.utils.Pop;
import com.teltetec.utils.UiUtils;

/**
 * 登录界面（启动界面）：登录后进入主界面；注册、找回密码成功后会自动登录，返回时直接进入主界面。
 */
public class LoginActivity extends Activity implements View.OnClickListener {
    private EditText editTel;
    private EditText editPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.initActivityContent(this, R.layout.activity_login, R.color.caption_back);

        editTel = (EditText) findViewById(R.id.login_edit_tel);
        editPwd = (EditText) findViewById(R.id.login_edit_pwd);
        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);
        findViewById(R.id.forgetPwd).setOnClickListener(this);

        /*上次登录的帐号*/
        editTel.setText(AVP.userInfo.UserID);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so an account signed in by RegisterActivity or
        // ResetPasswordActivity goes straight on to the main screen.
        if (AVP.isLogin()) {
            openMain();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login:
                login();
                break;
            case R.id.register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.forgetPwd:
                startActivity(new Intent(this, ResetPasswordActivity.class));
                break;
        }
    }

    private void login() {
        // Only the id is trimmed; the password is sent as typed, so leading or trailing spaces are
        // part of it.
        String id = editTel.getText().toString().trim();
        String pwd = editPwd.getText().toString();
        if (id.isEmpty()) {
            Pop.popToast(this, "请输入邮箱/电话");
            return;
        }
        if (pwd.isEmpty()) {
            Pop.popToast(this, "请输入密码");
            return;
        }

        // Disabling the button keeps repeat taps from sending more login requests while one is
        // still pending. Only the error path enables it again, because success leaves this screen.
        findViewById(R.id.login).setEnabled(false);
        AVP.UserLogin(id, pwd, new AVP.CloudCallback() {
            @Override
            public void success(ACMsg msg) {
                openMain();
            }

            @Override
            public void error(ACException e) {
                // Shows the error code before the message, for example 1002-->message for
                // ACException.NO_LOGIN.
                Pop.popToast(LoginActivity.this, e.getErrorCode() + "-->" + e.getMessage());
                findViewById(R.id.login).setEnabled(true);
            }
        });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
