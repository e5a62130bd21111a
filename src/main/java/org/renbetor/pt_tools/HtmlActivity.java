/*
 * Shows the URL passed in the launching intent in a WebView, first copying each saved cookie
 * string into the WebView cookie store for it. An AndroidtoJs object built with this activity is
 * registered as androidui for page scripts. uicallback takes a JSON message with an integer code:
 * 200 closes the activity, 201 reloads the page, 300 stores a data string and 301 returns it.
 */
package org.renbetor.pt_tools;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import org.renbetor.pt_tools.network.SaveCookiesInterceptor;
import org.json.JSONException;
import org.json.JSONObject;

public class HtmlActivity extends AppCompatActivity implements JsCallback{
    public static final String URL="url";
    WebView mwebview;
    String htmldata="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_select);
        mwebview =findViewById(R.id.taskwebview);
        WebSettings settings =  mwebview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        mwebview.addJavascriptInterface(new AndroidtoJs(this),"androidui");
        // Any non-empty link loads in this same WebView and true is always returned, so no link
        // goes to an outside browser; an empty URL does nothing.
        mwebview.setWebViewClient(new WebViewClient(){
            //重写shouldOverrideUrlLoading方法，使点击链接后不使用其他的浏览器打开。
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //如果不需要其他对点击链接事件的处理返回true，否则返回false
                if (!url.equals(""))
                    view.loadUrl(url);
                return true;
            }
        });

        // The launching intent must carry extras with the URL key; cookies are set before loadUrl
        // so the first request already has them.
        Bundle v=getIntent().getExtras();
        String url=v.getString(URL);
        for(String cookie: SaveCookiesInterceptor.cookies_data){
            syncCookie(url,cookie);
        }
        mwebview.loadUrl(url);

    }
    /**
     * Returns true when the store holds any cookie for the URL after the set, not only the one
     * just added.
     */
    public boolean syncCookie(String url, String cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, cookies);
        String newCookies = cookieManager.getCookie(url);
        return !TextUtils.isEmpty(newCookies);
    }
    /**
     * Posted to the UI thread so uicallback can request it from whichever thread calls it.
     */
    void activity_finish(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HtmlActivity.this.finish();
            }
        });
    }
    void web_reload(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mwebview.reload();
            }
        });
    }
    /**
     * Malformed JSON returns null; a missing code reads as 0 and falls through to null.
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

            // The data string (empty if absent) stays in htmldata until a later 301 message
            // returns it.
            case 300:
                htmldata=json.optString("data");
                break;
            case 301:
                return htmldata;
        }
        return null;
    }
}
