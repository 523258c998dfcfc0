/*
 * Shows the account registration form and turns it into an AVP.UserInfo that is sent to the cloud.
 * While the screen opens, a location lookup may fill the province, country and city of that same
 * info object. When the register button is tapped, the fields are checked in a fixed order, and
 * the first failure shows a toast and stops. When all checks pass, the button is disabled and
 * AVP.UserRegister is called. A successful registration logs the user in at once and closes the
 * screen. A failed one shows the error and enables the button again.
 */
package com.teltetec.activity;

import android.app.Activity;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.utils.LocationUtils;
import com.teltetec.utils.Pop;
import com.teltetec.utils.UiUtils;

import java.util.Calendar;

public class RegisterActivity extends Activity implements View.OnClickListener {
    private EditText editId;
    private EditText editName;
    private EditText editAge;
    private EditText editPwd;
    private EditText editRePwd;
    private EditText editHigh;
    private EditText editWeight;
    private RadioButton radioButtonF;
    private RadioButton radioButtonM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.initActivityContent(this,R.layout.activity_register,R.color.caption_back);

        editId = (EditText)findViewById(R.id.register_edit_id);
        editName  = (EditText)findViewById(R.id.register_edit_name);
        editAge   = (EditText)findViewById(R.id.register_edit_age);
        editPwd   = (EditText)findViewById(R.id.register_edit_pwd);
        editRePwd = (EditText)findViewById(R.id.register_edit_repwd);
        editHigh  = (EditText)findViewById(R.id.register_edit_height);
        editWeight= (EditText)findViewById(R.id.register_edit_weight);
        radioButtonF = (RadioButton)findViewById(R.id.radioButtonF);
        radioButtonM = (RadioButton)findViewById(R.id.radioButtonM);


        findViewById(R.id.nav_btn_back).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);

        // The callback runs whenever the lookup finishes and writes into the shared info field. If
        // registration is submitted before it fires, the location fields keep whatever UserInfo
        // already held.
        LocationUtils.getInstance().getLocation(new LocationUtils.LocationCallBack() {
            @Override
            public void onSuccess(Address location) {
                info.Province = location.getAdminArea();
                info.Country = location.getCountryCode();
                info.City = location.getLocality();
            }
        },false);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_btn_back:
                finish();
                break;
            case R.id.register:
                registerUser();
                break;
        }
    }

    /**
     * One UserInfo instance is used by both the location callback and every registration attempt.
     * Values from an earlier failed attempt stay in it and are overwritten by the next one.
     */
    private AVP.UserInfo info = new AVP.UserInfo();
    private void registerUser() {
     try{
            info.UserID = editId.getText().toString();
            if (info.UserID .isEmpty()) {
                Pop.popToast(this,"请输入邮箱/电话");
                return;
            }
            info.UserName = editName.getText().toString();
            info.Pass = editPwd.getText().toString();
            final String rePwd = editRePwd.getText().toString();
            // The empty check runs before the match check, so an empty password with an empty
            // repeat reports a missing password instead of a mismatch.
            if (info.Pass.isEmpty()) {
                Pop.popToast(this,"请输入密码");
                return;
            }
            if (!info.Pass.equals(rePwd)) {
                Pop.popToast(this,"重复密码错误");
                return;
            }

            // The F button is tested first. If neither button is checked, registration stops here.
            if (radioButtonF.isChecked()) {
                info.Gender = "F";
            }  else if (radioButtonM.isChecked()) {
                info.Gender = "M";
            } else {
                Pop.popToast(this,"请选择性别");
                return;
            }

            long age=0;
            // An empty or non-numeric entry makes parseLong throw, which is reported as a missing
            // age. Negative numbers parse fine and are rejected by the range check below.
            try {
                age = Long.parseLong(editAge.getText().toString());
            } catch (Exception e) {
                Pop.popToast(this,"请输入年龄");
                return;
            }
            // The allowed range is 3 to 150 inclusive.
            if (age < 3 || age > 150) {
                Pop.popToast(this,"请输入正确的年龄");
                return;
            }

            Calendar cal = Calendar.getInstance();
            int year = cal.get (Calendar.YEAR);
            // The birth year is derived from the age, so entering 30 stores the current calendar
            // year minus 30.
            info.BirthYear = year-age;

            try {
                info.High = Long.parseLong(editHigh.getText().toString());
            } catch (Exception e) {
                Pop.popToast(this,"请输入身高");
                return;
            }

            // Height must be 50 to 300 inclusive. Like age, it must be a whole number.
            if (info.High < 50 || info.High > 300) {
                Pop.popToast(this,"请输入正确的身高");
                return;
            }

            try {
                info.Weight = Long.parseLong(editWeight.getText().toString());
            } catch (Exception e) {
                Pop.popToast(this,"请输入体重");
                return;
            }

            // Weight must be 5 to 200 inclusive.
            if (info.Weight < 5 || info.Weight > 200) {
                Pop.popToast(this,"请输入正确的体重");
                return;
            }

            // Disabling the button prevents duplicate submissions while the request is in flight.
            // Only the error callback enables it again.
            findViewById(R.id.register).setEnabled(false);


            AVP.UserRegister(info, new AVP.CloudCallback() {
                @Override
                public void success(ACMsg msg) {
                    Pop.popToast(RegisterActivity.this,"注册成功");
                    //直接登录
                    AVP.UserLogin(info.UserID, rePwd, new AVP.CloudCallback() {
                        @Override
                        public void success(ACMsg msg) {
                            finish();
                        }
                        @Override
                        public void error(ACException e) {
                            finish();
                        }
                    });
                }

                @Override
                public void error(ACException e) {
                    // This code gets its own message about the email or phone already being
                    // registered. Every other code shows the code followed by the server message.
                    if (e.getErrorCode() == 3924) {
                        Pop.popToast(RegisterActivity.this,e.getErrorCode()+"-->邮箱/电话已经被注册");
                    }else {
                        Pop.popToast(RegisterActivity.this,e.getErrorCode()+"-->"+e.getMessage());
                    }
                    findViewById(R.id.register).setEnabled(true);
                }
            });
     } catch (Exception e) {
         e.printStackTrace();
     }
    }
}
