/*
 * Bridge exposing two methods to WebView JavaScript: result logs args, then returns the
 * JsCallback's reply, or "error" without a callback.
 */
package org.renbetor.pt_tools;

import android.util.Log;
import android.webkit.JavascriptInterface;

public class AndroidtoJs  {
	private JsCallback uicb = null;
	public AndroidtoJs(JsCallback cb){
		uicb = cb;
	}
	@JavascriptInterface
	public String result(String args) {
		Log.i("JSCB", args);
		if(uicb != null)
			return uicb.uicallback(args);
		else
			return "error";
	}
	@JavascriptInterface
	public String hello(String args) {
		return "this is test";
	}
}
