/*
 * Hosts a WebView that loads the task-selection URL from App. Before loading, it copies the
 * cookies collected by SaveCookiesInterceptor into the WebView, so the page shares the app's
 * network session. Scripts in the page reach an AndroidtoJs bridge, built with this activity as
 * its JsCallback. A message with JSON code 200 closes the activity.
 */
package org.renbetor.pt_tools;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import org.renbetor.pt_tools.network.SaveCookiesInterceptor;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskSelectActivity extends AppCompatActivity implements JsCallback{
    WebView mwebview ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_select);

        mwebview =findViewById(R.id.taskwebview);

        WebSettings settings =   mwebview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Page scripts reach the bridge under the global name androidui.
        mwebview.addJavascriptInterface(new AndroidtoJs(this), "androidui");

        String target_url =((App)getApplication()).gettaskselect() ;


        // Cookies are copied before loadUrl so that the very first page request carries them.
        for(String cookie : SaveCookiesInterceptor.cookies_data) {
            this.syncCookie(target_url, cookie);
        }


        mwebview.loadUrl(target_url);
     }
    /**
     * Returns true when the manager holds any cookie for url afterwards, which may come from
     * earlier calls; onCreate ignores the result.
     */
    public boolean syncCookie(String url, String cookie){
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, cookie);
        String newCookie = cookieManager.getCookie(url);
        return TextUtils.isEmpty(newCookie)?false:true;
    }

    void activity_finish(){

        // Posting to the UI thread lets this be called from any thread, such as the one WebView
        // uses for JavaScript interface calls.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public String uicallback(String message) {

          JSONObject jsonObject ;
          try {

              jsonObject = new JSONObject(message);

          }catch (JSONException e){


              // A message that is not valid JSON is ignored, and both paths return null to the
              // page.
              return  null ;
          }




        // optInt gives 0 when code is missing, so for example a message with code 404, or with no
        // code at all, leaves the activity open.
        if (jsonObject.optInt("code")==200){
            activity_finish();

        }

        return null;
    }
}
