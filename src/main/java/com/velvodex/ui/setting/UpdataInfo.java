/*
 * An Android screen for editing the signed-in user's profile, whose current values live in
 * MyApplication. setValue fills the views from MyApplication, so findView_AddListener must have
 * bound the views before prepareData runs. Tapping the picture opens a camera-or-gallery dialog;
 * either choice goes through a crop activity, and the cropped bitmap is saved as top.png under
 * path and marks isYes. Submit copies the fields into the instance fields nick through desc,
 * checks the network and posts them through NetUtils. handler then copies that same snapshot back
 * into MyApplication when the server answers with status 1.
 */
package com.velvodex.ui.setting;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.beans.RequestReturnBean;
import com.velvodex.callback.DataOperate;
import com.velvodex.ui.BaseUI;
import com.velvodex.ui.activities.TimeUI;
import com.velvodex.utils.LogUtil;
import com.velvodex.utils.NetUtils;
import com.velvodex.utils.Utils;
import com.velvodex.views.RemoteImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdataInfo extends BaseUI {
    private static final String TAG = "UpdataInfo";

    /**
     * Used as the Message.what for the server reply; it equals PHOTOHRAPH, but the two never meet
     * because one is a handler code and the other a request code.
     */
    private static final int post_ok = 1;
    /**
     * 0 is the value of Activity.RESULT_CANCELED, so onActivityResult treats any cancelled picker
     * as nothing to do.
     */
    private static final int NONE = 0;
    private static final int PHOTOHRAPH = 1;// 拍照
    private static final int PHOTOZOOM = 2; // 缩放
    private static final int PHOTORESOULT = 3;// 结果
    private static final String IMAGE_UNSPECIFIED = "image/*";

    private static final int DATA_DIALOG_TIME = 0;
    private String nick;
    private String phone;
    private String email;
    private String birthday;
    private String job;
    private String school;
    private String desc;
    
    /**
     * Filled only by onDateSet and read by onCreateDialog; mMonth holds the month plus one, so
     * picker month 0 is stored as 1.
     */
    private int mYear,mMonth,mDay;
    private EditText etNick, etEmail, etPhone, etJob, etShcool, etJianJie;
    private TextView tvBirthday;
    private RemoteImageView ivPic;
    private Dialog mDialog;

    private Bitmap photo;

    private Utils util;
    private RequestReturnBean returnBean;
    private String user_pic; // 头像地址
    private String path; // 本地头像路径
    /**
     * Once set it stays true for the rest of the activity, so every later submit also uploads
     * top.png.
     */
    private boolean isYes = false; // 是否已选择新头像
    private File filePic;

    /**
     * Created with the activity, so it runs on the main thread: -1 hides and -1000 shows the
     * progress dialog, and post_ok carries the parsed RequestReturnBean in msg.obj.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case -1: // 取消显示Dialog
                if (util != null) {
                    util.dismissDialog();
                }
                break;

            case -1000: // 显示Dialog
                if (util != null) {
                    util.showProgressDialog(UpdataInfo.this, null);
                }
                break;

            case post_ok:
                if (util != null) {
                    util.dismissDialog();
                }
                returnBean = (RequestReturnBean) msg.obj;
                // Status 1 means the server accepted the change; only then are the values captured
                // at submit copied into MyApplication, the picture only when one was sent. The server's
                // info text is shown either way.
                if (1 == returnBean.getStatus()) {

                    MyApplication application = (MyApplication) getApplication();
                    // 将用户信息放入内存中
                    application.phone_num = phone;
                    application.nick = nick;
                    application.email = email;
                    application.birthday = birthday;
                    application.job = job;
                    application.school = school;
                    application.desc = desc;
                    if (isYes) {
                        application.user_pic = user_pic;
                        application.user_top_pic = photo;
                    }

                }
                Toast.makeText(UpdataInfo.this, returnBean.getInfo(), Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
            }
        }
    };
    /**
     * Builds the birthday text without zero padding, for example year 2000, monthOfYear 4 and day
     * 9 give "2000-5-9".
     */
    private DatePickerDialog.OnDateSetListener dataListener=new DatePickerDialog.OnDateSetListener() {
        
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mYear=year;
            mMonth=monthOfYear+1;
            mDay=dayOfMonth;
            birthday =  new StringBuilder().append(mYear).append("-").append(mMonth).append("-").append(mDay).toString();
            tvBirthday.setText(birthday);
        }
    };
    
    
    
    
    
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_common_header_back:
            finish();
            break;
        case R.id.tv_updata_info_birthday:
        	// TimeUI receives the current birthday text, and its answer comes back in
        	// onActivityResult under request code 200 as the "time" extra.
        	Intent time = new Intent(UpdataInfo.this,TimeUI.class);
    		time.putExtra("isHs", false);
    		time.putExtra("time", birthday);
    		startActivityForResult(time, 200);
            break;
        case R.id.btn_updata_info_submit:
            // These fields are the snapshot that handler later writes into MyApplication, so edits
            // made after pressing submit are not stored. They are captured even when the network
            // check below fails.
            nick = etNick.getText().toString();
            phone = etPhone.getText().toString();
            email = etEmail.getText().toString();
            birthday = tvBirthday.getText().toString();
            job = etJob.getText().toString();
            school = etShcool.getText().toString();
            desc = etJianJie.getText().toString();
            if (!util.isNetworkConnected(UpdataInfo.this)) {
                Toast.makeText(this, "请检查网络连接是否正常", Toast.LENGTH_SHORT).show();
                return;
            }

            updataInfo();
            break;
        case R.id.iv_updata_info_pic:
            // 更换头像
            showSelectDialog();

            break;
        case R.id.iv_upload_dialog_xj: // 相机按钮
            // These three ids exist only in the view built by showSelectDialog, so mDialog has
            // already been created when they are clicked.
            mDialog.dismiss();
            openXiangJi();
            break;
        case R.id.iv_upload_dialog_bd: // 相册按钮
            mDialog.dismiss();
            openPic();
            break;
        case R.id.btn_upload_dialog_cancle: // 对话框中的取消按钮
            if (mDialog != null) {
                mDialog.dismiss();
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void loadViewLayout() {
        setContentView(R.layout.updata_info);

    }

    @Override
    public void findView_AddListener() {
        ImageView ivBack = (ImageView) this.findViewById(R.id.iv_common_header_back);
        TextView tvHeadTitle = (TextView) this.findViewById(R.id.tv_common_header_title);
        tvHeadTitle.setText("更改个人信息");

        ivPic = (RemoteImageView) findViewById(R.id.iv_updata_info_pic);
        etNick = (EditText) findViewById(R.id.et_updata_info_nick);
        etPhone = (EditText) findViewById(R.id.et_updata_info_phone);
        etEmail = (EditText) findViewById(R.id.et_updata_info_email);
        tvBirthday  = (TextView) findViewById(R.id.tv_updata_info_birthday);
        etJob = (EditText) findViewById(R.id.et_updata_info_job);
        etShcool = (EditText) findViewById(R.id.et_updata_info_shcool);
        etJianJie = (EditText) findViewById(R.id.et_updata_info_jianjie);
        Button btnSubmit = (Button) findViewById(R.id.btn_updata_info_submit);

        // The camera, gallery and cancel buttons are not bound here because they belong to the
        // dialog view, which showSelectDialog wires up each time it opens.
        ivBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        ivPic.setOnClickListener(this);
        tvBirthday.setOnClickListener(this);
    }

    @Override
    public void prepareData() {
        util = new Utils();
        returnBean = new RequestReturnBean();

        // SaveBitmap writes top.png into this directory, and updataInfo reads the same file name
        // from it.
        path = "/mnt/sdcard/Android/data/com.velvodex/files/image/";

        setValue();
    }

    /**
     * 提交更改的个人信息
     */
    private void updataInfo() {
        String url = getResources().getString(R.string.service_host_address)
                .concat(getString(R.string.updata_user_info_url));

        NetUtils netUtils = new NetUtils();
        // user_pic is replaced with the local file path even when no new picture was chosen.
        // handler copies it into MyApplication only when isYes is true.
        filePic = new File(path+"top.png");
        user_pic = filePic.getAbsolutePath();

        Map<String, String> map = new HashMap<String, String>();
        MyApplication application = (MyApplication) getApplication();
        map.put("user_id", application.user_id); // 用户ID
        map.put("nick", nick); // 昵称
        map.put("phone_num", phone); // 手机号
        map.put("email", email); // 邮箱
        map.put("birthday", birthday); // 生日
        map.put("job", job); // 职业
        map.put("school", school);
        map.put("desc", desc); // 个人描述

        // 文件路径
        Map<String, File> file = new HashMap<String, File>();

        // With a new picture the text fields and top.png go out together through requestNetFile
        // under the "user_pic" key. Otherwise only the text map is sent.
        if (isYes) {
            file.put("user_pic", filePic);
            netUtils.requestNetFile(UpdataInfo.this, post_ok, url, map, file, new UpdataInfoDataOperate(), handler);

        } else {
            netUtils.requestNet(UpdataInfo.this, 1, 1, post_ok, url, map,
                    new UpdataInfoDataOperate(), handler);

        }

    }

    /**
     * 设置编辑框的值
     */
    private void setValue() {
        MyApplication application = (MyApplication) getApplication();
        user_pic = application.user_pic;
        // There are three cases: no address shows the default drawable, an address without a
        // cached bitmap loads the remote image, and a cached bitmap is shown directly.
        if (null == user_pic || "".equals(user_pic)) {
            ivPic.setDefaultImage(R.drawable.photo_default);
        } else if (null == application.user_top_pic) {
            ivPic.setBg(true);
            ivPic.setImageUrl(user_pic);
        } else {
            ivPic.setImageBitmap(application.user_top_pic);
        }

        // An admin cannot edit the nick, but its text is still read and sent on submit.
        if (application.isAdmin) {
            etNick.setEnabled(false);
        } else {
            etNick.setEnabled(true);
        }

        etNick.setText(application.nick);
        etPhone.setText(application.phone_num);
        etEmail.setText(application.email);
        tvBirthday.setText(application.birthday);
        etJob.setText(application.job);
        etShcool.setText(application.school);
        etJianJie.setText(application.desc);
        // Seeding birthday here lets TimeUI start from the stored date even before the user picks
        // one.
        birthday = application.birthday;
    }

    /**
     * 操作服务器返回的JSON数据
     */
    private class UpdataInfoDataOperate implements DataOperate<RequestReturnBean> {
        @Override
        public RequestReturnBean operate(Object obj, boolean isNull) {
            RequestReturnBean data = null;
            if (!isNull) {
                data = new RequestReturnBean();
                try {
                    JSONObject jsonObject = new JSONObject((String) obj);

                    int status = jsonObject.getInt("status");

                    data.setStatus(status);
                    data.setInfo(jsonObject.getString("info"));
                } catch (Exception e) {
                    LogUtil.e("DataOperate", "解析JSON数据失败");
                }
            }

            return data;
        }

    }

    /**
     * 提示用户选择图片
     */
    private void showSelectDialog() {
        mDialog = new Dialog(this, R.style.custom_dialog_style);
        View view = View.inflate(this, R.layout.upload_dialog, null);
        Button btnCancle = (Button) view.findViewById(R.id.btn_upload_dialog_cancle);
        ImageView ivXj = (ImageView) view.findViewById(R.id.iv_upload_dialog_xj);
        ImageView ivBd = (ImageView) view.findViewById(R.id.iv_upload_dialog_bd);

        ivXj.setOnClickListener(UpdataInfo.this);
        ivBd.setOnClickListener(UpdataInfo.this);
        btnCancle.setOnClickListener(UpdataInfo.this);

        mDialog.setContentView(view);
        mDialog.show();

        int width = getWindowManager().getDefaultDisplay().getWidth();
        // The dialog width is nine tenths of the screen width, for example 720 gives 648.
        int dialogWidth = width - width / 10;
        Utils.setDialogAttributes(mDialog.getWindow(), dialogWidth);
    }

    /**
     * 打开相机
     */
    private void openXiangJi() {
        // The camera writes the full image to temp.jpg in the external storage root, and the
        // PHOTOHRAPH branch of onActivityResult reads that same path.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                "temp.jpg")));
        startActivityForResult(intent, PHOTOHRAPH);
    }

    /**
     * 打开图库
     */
    private void openPic() {
        Intent intent = new Intent();
        // The picked image's Uri comes back as data.getData() under PHOTOZOOM and is passed on to
        // the crop step.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(IMAGE_UNSPECIFIED);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, PHOTOZOOM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == NONE)
            return;
        // 拍照
        if (requestCode == PHOTOHRAPH) {
            // 拍照文件保存在外部存储根目录下
            File picture = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
            // This branch comes before the null check on data because the photo is read from
            // temp.jpg, not from the returned Intent.
            startPhotoZoom(Uri.fromFile(picture));
        }

        if (data == null)
            return;

        // Both paths end in startPhotoZoom, so the bitmap is finally handled under PHOTORESOULT.
        if (requestCode == PHOTOZOOM) {
            startPhotoZoom(data.getData());
        }
        if (requestCode == PHOTORESOULT) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                // The bitmap arrives in the "data" extra because startPhotoZoom asks for
                // return-data.
                photo = extras.getParcelable("data");
                ivPic.setImageBitmap(photo);
                try {
                    SaveBitmap(photo);
                    // isYes is set only after top.png is written. If saving throws, the preview
                    // still shows the new bitmap but submit sends no picture.
                    isYes = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // 选择生日返回
        if (requestCode==200) {
        	String time =data.getStringExtra("time");
    		tvBirthday.setText(time);
    		birthday = time;
		}
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 裁剪图片方法实现
     * 
     * @param uri
     */
    public void startPhotoZoom(Uri uri) {

        // Asks for a square crop of 60 by 60 pixels, returned as a bitmap in the result extras
        // under request code PHOTORESOULT.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 60);
        intent.putExtra("outputY", 60);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTORESOULT);
    }

    /**
     * 把bitmap转成文件保存到Sd卡上
     * 
     * @param mBitmap
     * @throws IOException
     */
    private void SaveBitmap(Bitmap mBitmap) throws IOException {
        FileOutputStream fOut = null;
        try {
        	// The directory is created first so that opening top.png inside it can succeed.
        	File file = new File(path);
        	if(!file.exists()){
        		file.mkdirs();
        	}
            fOut = new FileOutputStream(path + "top.png"); // 压缩并写入文件里面
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        // fOut is null only when the file could not be opened, and then nothing is written.
        if (fOut == null) {
            throw new IOException("cannot open top.png");
        }
        
        // For PNG the quality argument of 100 is ignored, because the format is lossless.
        boolean saved = mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        try {
            // A failed compress, flush or close reaches the caller as an IOException.
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
        }
        // close is attempted even after a failed flush, so the stream is not left open.
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
            saved = false;
        }
        if (!saved) {
            throw new IOException("cannot write top.png");
        }

    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATA_DIALOG_TIME:
			// Builds a date picker seeded from mYear, mMonth and mDay that reports to
			// dataListener. Any other id gets null.
			dialog = new DatePickerDialog(this, dataListener, mYear, mMonth, mDay);
			break;

		default:
			break;
		}
		return dialog;
	}
}
