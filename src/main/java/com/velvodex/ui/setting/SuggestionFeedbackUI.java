/*
 * Sends the text the user types as feedback to the server and toasts whether it was accepted. The
 * submit click checks for empty text and a network connection, then submitContent posts the user
 * id and text through NetUtils, with SubmitContentDataOperate parsing the reply. The result
 * reaches handler as message post_ok, and the handler also reacts to -1000 by showing a progress
 * dialog and to -1 by closing it.
 */
package com.velvodex.ui.setting;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvodex.MyApplication;
import com.velvodex.R;
import com.velvodex.beans.RequestReturnBean;
import com.velvodex.callback.DataOperate;
import com.velvodex.ui.BaseUI;
import com.velvodex.utils.LogUtil;
import com.velvodex.utils.NetUtils;
import com.velvodex.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SuggestionFeedbackUI extends BaseUI {

    private static final String TAG = "SuggestionFeedbackUI";
    /**
     * Message code for the feedback reply; it only has to differ from -1000 and -1, the other
     * codes this handler reacts to.
     */
    private static final int post_ok = 1;

    private EditText etContent;

    private Utils util;
    private RequestReturnBean returnBean;

    /**
     * The text captured on the last submit click; submitContent reads it from here rather than
     * from the EditText.
     */
    private String content;

    private Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case post_ok:
                    if (util!=null) {
                        util.dismissDialog();
                    }
                    returnBean = (RequestReturnBean) msg.obj;
                    // Status 1 means accepted; any other status shows the failure toast.
                    if (1==returnBean.getStatus()){

                        Toast.makeText(SuggestionFeedbackUI.this, "问题提交成功", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(SuggestionFeedbackUI.this, "问题提交失败", Toast.LENGTH_SHORT).show();
                    }
                    break;

                // -1000 opens the progress dialog and -1 closes it; submitContent opens no dialog
                // itself, so a dialog appears only through these codes.
                case -1000:
                    if (util!=null) {
                        util.showProgressDialog(SuggestionFeedbackUI.this,null);
                    }
                    break;
                case -1:
                    if (util!=null) {
                        util.dismissDialog();
                    }
                    break;


                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_common_header_back: //返回
                this.finish();
                break;
            case R.id.btn_suggertion_feedback_submit:
                content = etContent.getText().toString();
                // Empty text stops here with a toast; whitespace-only text counts as content and
                // is sent.
                if ("".equals(content)||content==null){
                    Toast.makeText(SuggestionFeedbackUI.this, "反馈内容不能为空", Toast.LENGTH_SHORT).show();
                }else {
                    // util is created in prepareData, so this click relies on prepareData having
                    // run.
                    if (!util.isNetworkConnected(SuggestionFeedbackUI.this)) {
                        Toast.makeText(SuggestionFeedbackUI.this, "请检查网络连接是否正常",Toast.LENGTH_SHORT).show();
                    } else {
                       submitContent();
                    }
                }


                break;
            default:
                break;
        }
    }

    @Override
    public void loadViewLayout() {
        setContentView(R.layout.suggertion_feedback);

    }

    @Override
    public void findView_AddListener() {
        ImageView ivBack = (ImageView) findViewById(R.id.iv_common_header_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_common_header_title);
        tvTitle.setText("问题反馈");
        etContent = (EditText) findViewById(R.id.et_suggertion_feedback_content);
        Button btnSubmit = (Button) findViewById(R.id.btn_suggertion_feedback_submit);

        ivBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

    }

    @Override
    public void prepareData() {
        util = new Utils();
        returnBean = new RequestReturnBean();
    }

    /**
     * 提交反馈内容
     */
    private void submitContent(){
        // The URL is the host resource plus the feedback path; the body carries user_id from
        // MyApplication and the captured text as content.
        String url = getResources().getString(R.string.service_host_address)+getString(R.string.feedback_url);
        NetUtils netUtils = new NetUtils();
        Map<String,String> map = new HashMap<String,String>();
        map.put("user_id", ((MyApplication)getApplication()).user_id);
        map.put("content", content);
        netUtils.requestNet(this, 1, 1, post_ok, url, map, new SubmitContentDataOperate(), handler);
    }

    /**
     * 提交反馈的json解析实现类
     */
    private class SubmitContentDataOperate implements DataOperate<RequestReturnBean> {

        @Override
        public RequestReturnBean operate(Object obj, boolean isCache) {
            // Cached replies give null instead of a bean.
            if(isCache) {
                return null;
            }
            else {
                RequestReturnBean requestReturnBean = new RequestReturnBean();
                try {
                    JSONObject jsonObject = new JSONObject((String)obj);
                    int status = jsonObject.getInt("status");
                    requestReturnBean.setStatus(status);
                    String info = jsonObject.getString("info");
                    requestReturnBean.setInfo(info);

                } catch (Exception e) {
                    // A parse error is only logged; the bean goes back with whatever status and
                    // info were set before the failure.
                    LogUtil.e("DataOperate", "解析JSON数据失败");
                }

                return requestReturnBean;
            }
        }
    }
}
