/*
 * Receives WeChat's answers through the handler that App.getApi() returns. A successful SendAuth
 * answer passes its code to the app's server to bind the user, and the activity then finishes.
 */
package org.renbetor.pt_tools.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.renbetor.pt_tools.App;

/**
 * WeChat hands its answer to this activity; a granted login's code goes to the server to bind.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent hands the intent to onReq or onResp. If it cannot handle the intent, the
        // activity closes at once, so nothing stays on screen.
        if (!App.getApi().handleIntent(getIntent(), this))
            finish();
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Denied or cancelled logins, and other kinds of answer, bind nothing.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            ((App) getApplication()).server.bindwxuser(((SendAuth.Resp) resp).code);
        }
        finish();
    }
}
