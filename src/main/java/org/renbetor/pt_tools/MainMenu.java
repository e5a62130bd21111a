/*
 * Main screen: it stores itself in the App object, starts App's login and Bluetooth checks, and
 * redraws buttons and status text each time updatedata() runs on the UI thread. The login status
 * decides which function object the train and report buttons run (WeChat login, the counter screen
 * or the report page), so a click follows whatever updatedata last assigned. A terms dialog shown
 * while app.term_status() is false must be accepted before Umeng analytics start. Key events from
 * the device named App.BT_DEVICE_NAME are consumed here, and its volume-up press marks it
 * connected and opens the counter.
 */
package org.renbetor.pt_tools;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMenu extends AppCompatActivity implements View.OnClickListener, JsCallback {

    Button btn_train;
    Button btn_report;
    Button train_fun;
    Button report_fun;
    Button wx_fun;
    Button service_fun;
    TextView report_wx;
    TextView train_user_info;
    TextView train_desc;
    TextView bt_connect_desc;
    /**
     * Action for the train button; it stays null until set_train_status assigns one, which onClick
     * checks for.
     */
    function train_function = null;
    function report_function = null;
    WebView linkweb = null;
    ConstraintLayout report_comp=null;
    TextView yszc;
    ImageButton bt_connect_status;
    private static final int REQUEST_READ_PHONE_STATE = 100;
    /**
     * Flipped on each SetBtStatus call while not connected, so repeated calls alternate the status
     * text between two greys.
     */
    boolean bt_flash = false;
    /**
     * True until start_count first runs; lets set_train_status open the counter by itself once,
     * when an authorised user is already connected.
     */
    boolean is_first = true;
    App app;
    boolean umeng_status=false;
    ProgressDialog progressDialog;

    /**
     * These three objects are the actions the login status can assign to train_function and
     * report_function.
     */
    function wx_login = new function() {
        @Override
        public void run() {
            wx_login();
        }
    };

    function train = new function() {
        @Override
        public void run() {
            start_count();
        }
    };

    function report = new function() {
        @Override
        public void run() {
            loadreport();
        }
    };
    /**
     * Time of the last back press that showed the exit hint; see onBackPressed.
     */
    private long clickTime = 0;
    Toast toast = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        app = (App) getApplication();
        // Keeps a reference to this screen in App so code there can reach it.
        app.mainmenu = this;

        // btn_train and train_fun come from the same view id, as do btn_report and report_fun, so
        // both names refer to one button each; onClick compares against btn_train and btn_report.
        btn_train = findViewById(R.id.train_fun);
        btn_report= findViewById(R.id.report_fun);
        btn_train.setOnClickListener(this);
        btn_report.setOnClickListener(this);
        report_fun=findViewById(R.id.report_fun);
        report_fun.setOnClickListener(this);
        wx_fun=findViewById(R.id.wx_fun);
        wx_fun.setOnClickListener(this);
        service_fun=findViewById(R.id.service_fun);
        service_fun.setOnClickListener(this);
        bt_connect_status = findViewById(R.id.connect_status);
        bt_connect_desc = findViewById(R.id.connect_desc);
        train_fun = findViewById(R.id.train_fun);
        train_desc = findViewById(R.id.train_desc);
        train_user_info = findViewById(R.id.train_user_info);
        yszc=findViewById(R.id.yszc);
        yszc.setOnClickListener(this);
        report_comp=findViewById(R.id.report_bk);
        // The report area starts hidden and is shown only when set_report_status picks mode 1 or
        // 2.
        report_comp.setVisibility(View.GONE);
        app.login();
        app.start_check_bt();

        linkweb = findViewById(R.id.linkweb);
        WebSettings settings =  linkweb.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        linkweb.setScrollContainer(true);
        linkweb.setHorizontalScrollBarEnabled(true);
        linkweb.setVerticalScrollBarEnabled(true);
        linkweb.addJavascriptInterface(new AndroidtoJs(this),"androidui");
        // Keeps every non-empty link inside linkweb, as HtmlActivity does.
        linkweb.setWebViewClient(new WebViewClient(){
            //重写shouldOverrideUrlLoading方法，使点击链接后不使用其他的浏览器打开。
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //如果不需要其他对点击链接事件的处理返回true，否则返回false
                if (!url.equals(""))
                    view.loadUrl(url);
                return true;
            }
        });
        linkweb.loadUrl(app.getlinkweb());

        // startDialog returns at once if the terms were already accepted; start_umeng likewise
        // returns early until they are.
        startDialog();
        start_umeng();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                break;
        }
    }

    /**
     * An unauthorised user gets only a white message and no icon; otherwise every state except
     * connected shows the off icon with text alternating grey on each call, and connected shows
     * the on icon with light text.
     */
    void SetBtStatus() {
        boolean isset = false;
        if(app.user_status==App.USER_STATUS_UNAUTH){
            bt_connect_desc.setText("未获得客服授权");
            bt_connect_desc.setTextColor(0xffffffff);
            bt_connect_status.setVisibility(View.GONE);
            return;
        }

        switch (app.bt_status) {
            case App.BT_STATUS_DISABLE:
                bt_connect_desc.setText("手机蓝牙没有打开");
                isset = true;
                break;
            case App.BT_STATUS_ENABLE:
                bt_connect_desc.setText("没有发现握力器");
                isset = true;
                break;
            // The message depends on whether the train button is currently visible.
            case App.BT_STATUS_FIND:
                if (train_fun.getVisibility() == View.VISIBLE)
                    bt_connect_desc.setText("握力器未连接");
                else
                    bt_connect_desc.setText("打开握力器开关，如已打开，握一次连接");
                isset = true;
                break;
            case App.BT_STATUS_CONNECT:
                bt_connect_desc.setText("握力器已连接");
                isset = false;
                break;
            default:
                isset = true;
                break;
        }
        if (isset) {
            if (bt_flash) {
                bt_connect_desc.setTextColor(0xff606060);
            } else {
                bt_connect_desc.setTextColor(0xff808080);
            }
            bt_flash = !bt_flash;
            bt_connect_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_bt_off));
            bt_connect_status.setVisibility(View.VISIBLE);
        } else {
            bt_connect_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_bt_on));
            bt_connect_desc.setTextColor(0xfff0f0f0);
            bt_connect_status.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mode 0 asks for WeChat login, 1 is logged in but unauthorised with the button hidden, 2 is
     * authorised below the daily target and 3 is target reached; 2 and 3 show the train button
     * only while the device is connected, and open the counter at once if it has not been opened
     * yet.
     */
    void set_train_status(int mode) {
        switch (mode) {
            case 0:
                train_fun.setText("微信登录");
                train_user_info.setText("微信未登录");
                train_desc.setText("使用前需要使用微信进行登录，请先点击微信登录，如果没有授权，请联系客服免费开通");
                train_user_info.setVisibility(View.VISIBLE);
                train_function = wx_login;
                break;
            case 1:
                train_fun.setVisibility(View.INVISIBLE);
                train_user_info.setText("用户编号:" + app.getshortDevice());
                train_fun.setVisibility(View.INVISIBLE);
                train_desc.setText("训练功能未开通，请联系客服（微信：" + app.wx_customer + " )或淘宝客服免费开通");
                break;
            case 2:
                train_fun.setText("开始锻炼");
                train_user_info.setText("用户编号:" + app.getshortDevice());
                train_desc.setText("今日目标100个,还未完成，加油");
                train_function = train;
                if (app.bt_status == App.BT_STATUS_CONNECT) {
                    train_fun.setVisibility(View.VISIBLE);
                    if (is_first) {
                        start_count();
                    }
                } else
                    train_fun.setVisibility(View.INVISIBLE);
                break;
            case 3:
                train_fun.setText("继续训练");
                train_user_info.setText("用户编号:" + app.getshortDevice());
                train_desc.setText("今日目标已完成，可以继续训练");
                train_function = train;
                if (app.bt_status == App.BT_STATUS_CONNECT) {
                    train_fun.setVisibility(View.VISIBLE);
                    if (is_first) {
                        start_count();
                    }
                } else
                    train_fun.setVisibility(View.INVISIBLE);
                break;
        }
    }

    void set_report_status(int mode) {
        switch (mode) {
            case 0:
                report_fun.setText("微信登录");
                report_function = wx_login;
                report_comp.setVisibility(View.INVISIBLE);
                break;
            case 1:
                report_fun.setText("训练记录（关联用户）");
                report_function = report;
                report_comp.setVisibility(View.VISIBLE);
                break;
            case 2:
                report_fun.setText("训练记录（本人）");
                report_function = report;
                report_comp.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Clearing is_first before starting stops set_train_status from opening the counter again on
     * later updates.
     */
    void start_count() {
        is_first = false;
        Intent it = new Intent(MainMenu.this, CounterActivity.class);
        startActivity(it);
    }

    /**
     * Maps App.user_status to button modes, then redraws the Bluetooth status. Example: an
     * authorised user with today_count 40 and target_num 100 gets train mode 2; with today_count
     * 100 the strict less-than fails and gives mode 3. Posting to the UI thread lets any thread
     * call this.
     */
    public void updatedata() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (app.user_status) {
                    case App.USER_STATUS_NETWORK_ERROR:
                        set_train_status(0);
                        set_report_status(0);
                        break;
                    case App.USER_STATUS_UNLOGIN:
                        set_train_status(0);
                        set_report_status(0);
                        break;
                    case App.USER_STATUS_UNAUTH:
                        set_train_status(1);
                        set_report_status(1);
                        break;
                    case App.USER_STATUS_AUTH:
                        // online
                        if(app.Counter.today_count<app.Counter.target_num) {
                            set_train_status(2);
                        }else{
                            set_train_status(3);
                        }
                        set_report_status(2);
                        break;
                }
                SetBtStatus();
            }

        });
    }
    /**
     * Lets other threads start login; the call is posted to the UI thread.
     */
    public void login(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.login();
            }
        });
    }

    /**
     * Shows the terms dialog only while app.term_status() is false; it cannot be dismissed, so the
     * user either agrees, which records acceptance and starts analytics, or cancels, which closes
     * this screen.
     */
    private void startDialog() {

        if (app.term_status()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);
        AlertDialog dialog = builder.create();
        dialog.show();
        // Blocks dismissal by back press or by touching outside the dialog.
        dialog.setCancelable(false);

        // The custom layout is set after show(), because AlertDialog fills its window's content
        // when shown and would replace an earlier one.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.termlayout);
            window.setGravity(Gravity.CENTER);
            final TextView content = window.findViewById(R.id.tv_content);
            final TextView cancel = window.findViewById(R.id.tv_cancel);
            final TextView agree = window.findViewById(R.id.tv_agree);
            SpannableStringBuilder spannedString = new SpannableStringBuilder();
            spannedString.append("    感谢您对本公司的支持!本公司非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《隐私政策》内的所有条款，尤其是:\n " +
                    "1.我们对您的个人信息的收集/保存/使用/对外提供/保护等规则条款，以及您的用户权利等条款;\n " +
                    "2. 约定我们的限制责任、免责条款;\n " +
                    "3.其他以颜色或加粗进行标识的重要条款。\n" +
                    "如您对以上协议有任何疑问，可通过人工客服与我们联系。您点击“同意并继续”的行为即表示您已阅读完毕并同意以上协议的全部内容。如您同意以上协议内容，请点击“同意”，开始使用我们的产品和服务!");

            // Makes characters 66 to 72 of the text clickable, opening app.getyszc() in
            // HtmlActivity; updateDrawState paints the span in term_blue with no underline.
            spannedString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {

                    Intent it = new Intent(MainMenu.this, HtmlActivity.class);
                    it.putExtra(HtmlActivity.URL, app.getyszc());
                    startActivity(it);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.term_blue));
                    ds.setUnderlineText(false);
                }

            }, 66, 72, 0);

            // Same span range, opening app.getyhxy() in HtmlActivity instead.
            spannedString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {

                    Intent it = new Intent(MainMenu.this, HtmlActivity.class);
                    it.putExtra(HtmlActivity.URL, app.getyhxy());
                    startActivity(it);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.term_blue));
                    ds.setUnderlineText(false);
                }

            }, 66, 72, 0);


            // 设置点击事件

            content.setMovementMethod(LinkMovementMethod.getInstance());
            // The LinkMovementMethod set above routes taps to the spans, and the SPANNABLE buffer
            // type keeps them attached to the text.
            content.setText(spannedString, TextView.BufferType.SPANNABLE);


            // Declining closes both the dialog and this activity, so the screen cannot be used
            // without accepting.
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    MainMenu.this.finish();
                }
            });
            //确定按钮点击事件
            agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // set_term comes first because start_umeng returns early unless term_status()
                    // is true.
                    app.set_term();
                    start_umeng();
                    dialog.cancel();
                }
            });
        }
    }

    /**
     * Matches the view by identity: train and report run whatever action updatedata last assigned,
     * and the other buttons open HtmlActivity on a URL from App.
     */
    @Override
    public void onClick(View v) {
        if (v == btn_train) {
            // Nothing to do until the login status has set the button's function.
            if (train_function != null)
                train_function.run();
            return;
        }
        if (v == btn_report) {
            report_function.run();
            return;
        }
        if (v == report_wx) {

            Intent it = new Intent(MainMenu.this, HtmlActivity.class);
            it.putExtra(HtmlActivity.URL, app.getwxbind());
            startActivity(it);
            return;
        }
        if (v == wx_fun) {

            Intent it = new Intent(MainMenu.this, HtmlActivity.class);
            it.putExtra(HtmlActivity.URL, app.getwxbind());
            startActivity(it);
            return;
        }
        if (v == service_fun) {

            Intent it = new Intent(MainMenu.this, HtmlActivity.class);
            it.putExtra(HtmlActivity.URL, app.getcustomer());
            startActivity(it);
            return;
        }
        if (v == yszc) {
            Intent it = new Intent(MainMenu.this, HtmlActivity.class);
            it.putExtra(HtmlActivity.URL, app.getyszc());
            startActivity(it);
        }
    }
    private void initProgressDialog() {
        //初始化一个进度条对话框
        progressDialog=new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("loading...");
        //禁止back键取消对话框
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setGravity(Gravity.BOTTOM);
        progressDialog.show();
    }
    private void loadreport(){

        Intent it = new Intent(MainMenu.this, HtmlActivity.class);
        it.putExtra(HtmlActivity.URL, app.getreport());
        startActivity(it);
    }
    /**
     * Shows a toast if the WeChat client is missing; otherwise sends a SendAuth request with the
     * snsapi_userinfo scope and shows a toast only if sendReq returns false. The login result does
     * not come back through this method.
     */
    public void wx_login() {
        if (!App.getApi().isWXAppInstalled()) {
            Toast toast = Toast.makeText(this, "您的设备未安装微信客户端",
                    Toast.LENGTH_SHORT);
            toast.show();
        } else {
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            boolean ret = App.getApi().sendReq(req);
            if (!ret) {
                Toast toast = Toast.makeText(this, "软件登录错误",
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Events from any other device, or with no device (read as an empty name), go to the default
     * dispatch. Every event from the named device is consumed, so its keys never reach the system
     * volume; a volume-up key-down marks it connected, refreshes the screen and opens the counter.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean down = (event.getAction() == event.ACTION_DOWN);
        int keyCode = event.getKeyCode();

        String devname = event.getDevice() == null ? "" : event.getDevice().getName();
        if (devname.compareTo(App.BT_DEVICE_NAME) != 0) {
            return super.dispatchKeyEvent(event);
        }
        if (down && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            app.bt_status = App.BT_STATUS_CONNECT;
            updatedata();
            start_count();
        }
        return true;
    }

    /**
     * Two back presses within 1500 ms exit: the first shows a hint and records the time, and a
     * quicker second one cancels the hint and ends the process. For example, presses at 0 and 1200
     * ms exit, while presses at 0 and 2000 ms only show the hint again.
     */
    @Override
    public void onBackPressed() {
        if (System.currentTimeMillis() - clickTime > 1500) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setText("再按一次后退键退出程序");
            toast.show();
            clickTime = System.currentTimeMillis();
        } else {

            Log.i("opt system", "exit");
            if (toast != null) {
                toast.cancel();
            }
            System.exit(0);

        }
    }

    /**
     * Same codes as HtmlActivity.uicallback, plus 100, which opens the message's url in a new
     * HtmlActivity; here 200 finishes this main screen and 201 reloads linkweb.
     */
    @Override
    public String uicallback(String jsdata) {
        JSONObject json=null;
        try {
            json=new JSONObject(jsdata);
        }catch (JSONException e){
            return null;
        }
        int code=json.optInt("code");
        switch(code){

            case 200:
                activity_finish();
                break;

            case 201:
                web_reload();
                break;

            case 100:
                goto_url(json.optString("url"));
                break;

            case 300:
                htmldata=json.optString("data");
                break;
            case 301:
                return htmldata;
        }
        return null;
    }
    /**
     * Data string stored by a 300 message until a 301 message reads it; starts empty.
     */
    String htmldata="";
    void goto_url(String url){
        Intent it = new Intent(MainMenu.this, HtmlActivity.class);
        it.putExtra(HtmlActivity.URL, url);
        startActivity(it);
    }
    /**
     * Posted to the UI thread so uicallback can request it from any thread.
     */
    void activity_finish(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainMenu.this.finish();
            }
        });
    }
    void web_reload(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                linkweb.reload();
            }
        });
    }

    /**
     * Returns early until the terms are accepted; after that it sets up Umeng with automatic page
     * collection and process events.
     */
    public void start_umeng(){
        //umeng public cfg
        if (!app.term_status()) {
            return;
        }
        if(umeng_status)
            return;

        UMConfigure.init(this, "YOUR_UMENG_APPKEY", "Umeng", UMConfigure.DEVICE_TYPE_PHONE, "");
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        UMConfigure.setProcessEvent(true);
    }
}
