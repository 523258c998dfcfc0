/*
 * Lets the user view and edit their profile, replace the avatar, change the password and log out.
 * The edit button toggles a view mode and an edit mode. A second press reads the name and pickers,
 * sends a "UserUpdate" message built mostly from AVP.userInfo, and copies the new values into
 * userInfo and saves them only when the server reports success. The avatar flow goes through
 * gallery or camera, then a 64x64 crop returned as bitmap data, and saves the result to the face
 * image file keyed by user ID. The password dialog checks its input locally, then sends the old
 * and new passwords through Util.MakeMd5.
 */
package com.teltetec.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.teltetec.aswear.AVP;
import com.teltetec.aswear.R;
import com.teltetec.utils.Pop;
import com.teltetec.utils.UiUtils;
import com.teltetec.utils.Util;
import com.teltetec.view.PickerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class ProfileActivity extends Activity implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UiUtils.initActivityContent(this, R.layout.activity_profile, R.color.caption_back);

		findViewById(R.id.nav_btn_back).setOnClickListener(this);
		findViewById(R.id.user_image).setOnClickListener(this);
		findViewById(R.id.changeUserInfo).setOnClickListener(this);
		findViewById(R.id.changePassword).setOnClickListener(this);
		findViewById(R.id.logout).setOnClickListener(this);
		EditText userID = (EditText) findViewById(R.id.register_edit_id);
		userID.setText(AVP.userInfo.UserID);
		userImage = (ImageView) findViewById(R.id.user_image);
		userName = (EditText) findViewById(R.id.register_edit_name);

		changeUserInfo = (TextView) findViewById(R.id.changeUserInfo);
		pickerSex = (PickerView) findViewById(R.id.register_edit_sex);
		pickerBirthYear = (PickerView) findViewById(R.id.register_edit_age);
		pickerHeight = (PickerView) findViewById(R.id.register_edit_height);
		pickerWeight = (PickerView) findViewById(R.id.register_edit_weight);

		// fileFaceTemp receives the camera's full image before cropping; fileFaceImage is the
		// stored avatar that MenuActivity also loads.
		fileFaceTemp = new File(AVP.getFaceImageDir(), "face.jpg");
		fileFaceImage = new File(AVP.getFaceImageDir(), AVP.userInfo.UserID);
		if (fileFaceImage.exists())
		{
			userImage.setImageURI(Uri.fromFile(fileFaceImage));
		}
		// Needs all four picker fields assigned first, since it sets their enabled state; the init
		// calls after it only fill their data.
		setEnableChangeUserInfo(false);
		initPickerSex();
		initPickerBirthYear();
		initPickerHeight();
		initPickerWeight();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.nav_btn_back:
		{
			finish();
		}
		break;
		case R.id.logout:
		{
			this.finish();
			MainActivity.logout();
		}
		break;
		case R.id.user_image:
		{
			final String[] items = new String[] { "选择本地图片", "拍照" };
			new AlertDialog.Builder(this).setTitle("设置头像").setItems(items, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The which index follows the items array: 0 is the gallery, 1 is the camera.
					switch (which)
					{
					// 从图库选择
					case 0:
					{
						Intent intentFromGallery = new Intent();
						intentFromGallery.setType("image/*"); // 设置文件类型
						intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
					}
					break;
					// 拍照
					case 1:
					{
						Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes its picture to fileFaceTemp, and onActivityResult
						// crops from that same file.
						intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fileFaceTemp));
						startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
					}
					break;
					}
				}
			}).show();
		}
		break;
		case R.id.changeUserInfo:
		{
			// The first press only enters edit mode; the press in edit mode submits.
			if (!enableChangeUserInfo)
			{
				setEnableChangeUserInfo(true);
			} else
			{
				// The button stays disabled while the request is pending, so no second submit goes
				// out; both callbacks enable it again.
				changeUserInfo.setEnabled(false);
				UserName = userName.getText().toString();
				
				// Picker entries are the decimal strings built by the init methods, so "1990"
				// parses to 1990.
				BirthYear =Integer.parseInt(pickerBirthYear.getSelectedText());
				Height = Integer.parseInt(pickerHeight.getSelectedText());
				Weight = Integer.parseInt(pickerWeight.getSelectedText());

				AVP.UserInfo userInfo = AVP.userInfo;
				ACMsg req = new ACMsg();
				req.setName("UserUpdate");
				req.put("UserID", AVP.userInfo.UserID);
				req.put("UserName", UserName);
				// Birth year goes under the key "Age" as a long, and height under "High" as a
				// double.
				req.put("Age", (long)BirthYear);
				// Fields not edited here are resent with their current userInfo values so the
				// update carries the full record.
				req.put("Gender", userInfo.Gender);
				req.put("Email", userInfo.Email);
				req.put("Mobile", userInfo.Mobile);
				req.put("DeviceID", userInfo.DeviceID);
				req.put("VV", userInfo.VV);
				req.put("Country", userInfo.Country);
				req.put("City", userInfo.City);
				req.put("High", (double)Height);
				req.put("Weight", (double)Weight);
				AVP.sendMsg(AVP.commonService, req, new AVP.CloudCallback()
				{

					@Override
					public void success(ACMsg userData)
					{
						Pop.popToast(ProfileActivity.this, "资料修改成功");
						// Local state changes only after the server accepts; on error userInfo is
						// untouched and the screen stays in edit mode.
						AVP.userInfo.UserName = UserName;
						AVP.userInfo.BirthYear = BirthYear;
						AVP.userInfo.Weight = Weight;
						AVP.userInfo.High = Height;
						AVP.userInfo.save();
						setEnableChangeUserInfo(false);
						changeUserInfo.setEnabled(true);
					}

					@Override
					public void error(ACException error)
					{
						Pop.popToast(ProfileActivity.this, error.getErrorCode() + "-->" + error.getMessage());
						changeUserInfo.setEnabled(true);
					}
				});
			}

		}
		break;
		case R.id.changePassword:
		{
			View layout = LayoutInflater.from(this).inflate(R.layout.dialog_change_password, null);
			final Dialog alertDialog = Pop.showDialog(this, layout, false);
			final EditText editPwd = (EditText) layout.findViewById(R.id.register_edit_pwd);
			final EditText editNewPwd = (EditText) layout.findViewById(R.id.register_edit_newpwd);
			final EditText editRePwd = (EditText) layout.findViewById(R.id.register_edit_repwd);
			final TextView buttonOk = (TextView) layout.findViewById(R.id.ok);
			buttonOk.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final String strPwd = editPwd.getText().toString();
					final String strNewPwd = editNewPwd.getText().toString();
					String strRePwd = editRePwd.getText().toString();
					// The new password is checked for emptiness first, then against the repeat;
					// the old password is not checked locally.
					if (strNewPwd.isEmpty())
					{
						Pop.popToast(ProfileActivity.this, "密码不允许为空");
					} else if (!strNewPwd.equals(strRePwd))
					{
						Pop.popToast(ProfileActivity.this, "两次新密码输入不一致");
					} else
					{
						buttonOk.setEnabled(false);
						ACMsg req = new ACMsg();
						req.setName("ChangePassWord");
						req.put("UserID", AVP.userInfo.UserID);
						req.put("Pass", Util.MakeMd5(strPwd));
						req.put("NewPass", Util.MakeMd5(strNewPwd));
						AVP.sendMsg(AVP.commonService, req, new AVP.CloudCallback()
						{

							@Override
							public void success(ACMsg userData)
							{
								Pop.popToast(ProfileActivity.this, "密码修改成功");
								AVP.userInfo.Pass = strNewPwd;
								AVP.userInfo.save();
								// The dialog closes only on success; on error it stays open with
								// OK enabled for another try.
								alertDialog.dismiss();
							}

							@Override
							public void error(ACException error)
							{
								Pop.popToast(ProfileActivity.this, error.getErrorCode() + "-->" + error.getMessage());
								buttonOk.setEnabled(true);
							}
						});
					}
				}
			});
			layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					alertDialog.dismiss();
				}
			});

		}
		break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 结果码不等于取消时候
		switch (requestCode)
		{
		case IMAGE_REQUEST_CODE:
			if (resultCode != RESULT_CANCELED)
			{
				// The gallery returns a content URI, which goes straight to the crop step.
				Uri uri = data.getData();
				startPhotoZoom(uri);
			}
			break;
		case CAMERA_REQUEST_CODE:
			if (resultCode != RESULT_CANCELED)
			{
				startPhotoZoom(Uri.fromFile(fileFaceTemp));
			}
			break;
		case RESULT_REQUEST_CODE:
			// Because the crop intent sets return-data, the cropped image arrives as a Bitmap
			// under the extras key "data".
			if (resultCode != RESULT_CANCELED && data != null)
			{
				Bundle extras = data.getExtras();
				if (extras != null)
				{
					// 获取到裁剪后的图像
					Bitmap photo = extras.getParcelable("data");
					UiUtils.saveBitmap(photo, fileFaceImage);
					userImage.setImageBitmap(photo);
				}
			}
			// The temp file is removed after every crop result, whether the crop was saved or
			// cancelled.
			fileFaceTemp.delete();
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private ImageView userImage;
	private EditText userName;
	private TextView changeUserInfo;
	private boolean enableChangeUserInfo = false;
	private File fileFaceTemp;
	private File fileFaceImage;

	private String UserName = "";
	private String Gender = "M";
	private int BirthYear = 20;
	private int Height = 170;
	private int Weight = 60;
	private PickerView pickerSex;
	private PickerView pickerBirthYear;
	private PickerView pickerHeight;
	private PickerView pickerWeight;

	/**
	 * Tell the three results apart in onActivityResult: gallery pick, camera shot, and crop.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;

	private void startPhotoZoom(Uri uri)
	{
		// Crop request with a 1:1 aspect ratio and a 64x64 output.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 64);
		intent.putExtra("outputY", 64);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	/**
	 * In view mode an empty stored name hides the field; otherwise it shows the stored name
	 * read-only.
	 */
	private void setEnableChangeUserInfo(boolean b)
	{
		enableChangeUserInfo = b;
		if (enableChangeUserInfo)
		{
			changeUserInfo.setText("完成");
			userName.setVisibility(View.VISIBLE);
			userName.setEnabled(true);
			userName.requestFocus();
		} else
		{
			changeUserInfo.setText("编辑资料");
			if(AVP.userInfo.UserName.isEmpty())
			{
				userName.setVisibility(View.INVISIBLE);
			}
			else
			{
				userName.setText(AVP.userInfo.UserName);
				userName.setEnabled(false);
			}
			
		}
		// The sex picker stays disabled in both modes; only birth year, height and weight follow
		// b.
		pickerSex.setEnabled(false);
		pickerBirthYear.setEnabled(b);
		pickerHeight.setEnabled(b);
		pickerWeight.setEnabled(b);
	}

	private void initPickerSex()
	{
		ArrayList<String> list = new ArrayList<String>();
		list.add("男");
		list.add("女");
		pickerSex.setData(list);
		// index 0 is male, index 1 is female
		if (AVP.userInfo.Gender.equals("F"))
		{
			pickerSex.setSelected(1);
		} else
			pickerSex.setSelected(0);
	}

	private void initPickerBirthYear()
	{

		ArrayList<String> list = new ArrayList<String>();
		int sel = 0;
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// 151 entries, from 150 years ago through the current year. A stored year 30 years back
		// lands at index 120; a year outside the range leaves sel at 0, the oldest year.
		for (int i = year - 150; i <= year; i++)
		{
			list.add(String.valueOf(i));
			if (i == AVP.userInfo.BirthYear)
			{
				sel = list.size() - 1;
			}
		}
		pickerBirthYear.setData(list);
		pickerBirthYear.setSelected(sel);
	}
	
	private void initPickerHeight()
	{

		ArrayList<String> list = new ArrayList<String>();
		int sel = 0;
		// 251 entries from 50 to 300; a stored height of 170 selects index 120, and a value
		// outside the range selects 50.
		for (int i = 50; i <= 300; i++)
		{
			list.add(String.valueOf(i));
			if (i == AVP.userInfo.High)
			{
				sel = list.size() - 1;
			}
		}
		pickerHeight.setData(list);
		pickerHeight.setSelected(sel);
	}

	private void initPickerWeight()
	{

		ArrayList<String> list = new ArrayList<String>();
		int sel = 0;
		// 198 entries from 3 to 200; a stored weight of 60 selects index 57, and a value outside
		// the range selects 3.
		for (int i = 3; i <= 200; i++)
		{
			list.add(String.valueOf(i));
			if (i == AVP.userInfo.Weight)
			{
				sel = list.size() - 1;
			}
		}
		pickerWeight.setData(list);
		pickerWeight.setSelected(sel);
	}

}
