/*
 * Exercises MainMenu and the WeChat entry screen under Robolectric. It covers the first-run terms
 * dialog, login text driven by TrainingServer answers, the shutter's Bluetooth status chain, the
 * web buttons and JavaScript bridge, and exit on a double back press. launch() marks MainMenu as
 * the top task and builds it fully. Tests then click views, feed WeChat answers, and shape the
 * shadow Bluetooth and package state. They poll with waitFor wherever an answer comes from the
 * server thread.
 */
package org.renbetor.pt_tools;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.renbetor.pt_tools.wxapi.WXEntryActivity;
import org.robolectric.Robolectric;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ptserver.TrainingServer;

public class MainMenuTest extends AppTestBase {

    /**
     * onTop runs before the build, so the running-tasks query already answers with this screen.
     */
    MainMenu launch() {
        onTop(MainMenu.class);
        return Robolectric.buildActivity(MainMenu.class).setup().get();
    }

    @Test
    public void firstRunTermsAcceptedAreKept() {
        launch();
        // On a first run, with no term flag stored yet, the terms dialog is showing.
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        terms.findViewById(R.id.tv_agree).performClick();
        assertFalse(terms.isShowing());
        assertTrue(app.getSharedPreferences("config", 0).getBoolean("term", false));
        assertFalse(ShadowLog.getLogsForTag("UMConfigure").isEmpty());
        // Once accepted, a second launch opens no new dialog, so the latest dialog is still the
        // first one.
        launch();
        assertSame(terms, ShadowDialog.getLatestDialog());
    }

    @Test
    public void termsPrivacyLinkAndDecline() {
        MainMenu menu = launch();
        Dialog terms = ShadowDialog.getLatestDialog();
        TextView content = terms.findViewById(R.id.tv_content);
        // Adding 1 puts the offset inside the link text, so getSpans finds the span covering it
        // rather than one that only touches its start.
        int link = text(content).indexOf("《隐私政策》") + 1;
        ((Spanned) content.getText()).getSpans(link, link, ClickableSpan.class)[0].onClick(content);
        assertEquals(app.getyszc(), shadowOf(menu).getNextStartedActivity().getStringExtra(HtmlActivity.URL));
        // Declining closes the menu and leaves term_status false.
        terms.findViewById(R.id.tv_cancel).performClick();
        assertTrue(menu.isFinishing());
        assertFalse(app.term_status());
    }

    @Test
    public void signInStatusFollowsServerAnswer() throws Exception {
        onTop(MainMenu.class);
        // Only create(), without setup(): the menu is neither started nor resumed, yet the login
        // status still arrives.
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).create().get();
        menu.train_fun.performClick(); // before the login status: nothing to run yet
        waitFor(() -> text(menu.train_fun).equals("微信登录"));
        // The user is bound but not yet authorized, so the description names the WeChat service
        // and the shutter line shows the not-authorized text.
        app.server.binduser("o_status", "test");
        waitFor(() -> text(menu.train_desc).contains(TrainingServer.SERVICE_WECHAT));
        // The user info shows the first 8 characters of the device id.
        assertEquals("用户编号:" + app.getDevice().substring(0, 8), text(menu.train_user_info));
        assertEquals("未获得客服授权", text(menu.bt_connect_desc));
        // Authorizing and logging in again moves the button to the training state, with today's
        // target text.
        TrainingServer.authorize("o_status");
        app.login();
        waitFor(() -> text(menu.train_fun).equals("开始锻炼"));
        assertEquals("今日目标100个,还未完成，加油", text(menu.train_desc));
    }

    @Test
    public void authorizedMenuOpensTrainingOnceThenShowsTargetMet() throws Exception {
        MainMenu menu = launch();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.bt_status = App.BT_STATUS_CONNECT;
        signIn("o_first");
        // The authorized login, with the shutter marked connected, started CounterActivity.
        assertEquals(CounterActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // Uploading 100 counts meets the target of 100, which changes the button text.
        app.server.count(100, 60);
        waitFor(() -> text(menu.train_fun).equals("继续训练"));
        assertEquals("今日目标已完成，可以继续训练", text(menu.train_desc));
        // getNextStartedActivity removes what it returns, so null here means nothing else was
        // started after the first CounterActivity.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void wechatAnswerBindsAndLogsIn() throws Exception {
        MainMenu menu = launch();
        waitFor(() -> text(menu.train_fun).equals("微信登录"));
        // With no WeChat package installed, the click shows the toast instead of sending a
        // request.
        menu.train_fun.performClick();
        assertEquals("您的设备未安装微信客户端", ShadowToast.getTextOfLatestToast());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "granted";
        // The answer goes straight to onResp. errCode is left at its default, which this test
        // relies on matching ERR_OK.
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
        waitFor(() -> text(menu.train_user_info).startsWith("用户编号:"));
        SharedPreferences config = app.getSharedPreferences("config", 0);
        // The device and open ids from bindcomplete end up in the config preferences.
        assertEquals(app.getDevice(), config.getString("device", ""));
        assertEquals(app.getOpen(), config.getString("open", ""));
    }

    @Test
    public void wechatInstalledLoginSendsRequest() throws Exception {
        // The SDK compares the installed package's signature with the constant it holds, so
        // reading that private field by reflection makes the fake WeChat package match.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        shadowOf(app.getPackageManager()).installPackage(wechat);
        MainMenu menu = launch();
        menu.wx_login();
        // No toast appears, and the activity started from the application context belongs to the
        // WeChat package.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("com.tencent.mm", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void refusedWechatAnswerBindsNothing() throws Exception {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // Built without a WeChat intent, handleIntent fails, so the screen finishes during setup.
        assertTrue(entry.isFinishing());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "refused";
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        entry.onResp(resp);
        // A real sleep followed by an idle gives any server call the chance to answer before
        // check_user is asserted false.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertFalse(app.check_user());
    }

    @Test
    public void shutterStatusFollowsBluetoothChain() {
        MainMenu menu = launch();
        ShadowLooper looper = shadowOf(getMainLooper());
        looper.idleFor(Duration.ofSeconds(1));
        // The shadow adapter starts disabled, which gives the lowest status in the chain.
        assertEquals("手机蓝牙没有打开", text(menu.bt_connect_desc));
        assertEquals(R.drawable.ic_bt_off, shadowOf(menu.bt_connect_status.getDrawable()).getCreatedFromResId());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Each change shows only after the looper advances two seconds, not at once.
        looper.idleFor(Duration.ofSeconds(2));
        assertEquals("没有发现握力器", text(menu.bt_connect_desc));
        BluetoothDevice shutter = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(shutter).setName(App.BT_DEVICE_NAME);
        // A bonded device carrying the shutter's name, but not connected, gives the not-connected
        // text.
        shadowOf(adapter).setBondedDevices(Set.of(shutter));
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        looper.idleFor(Duration.ofSeconds(2));
        assertEquals("握力器未连接", text(menu.bt_connect_desc));
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET)); // each pass closes its own
        // The proxy is registered again because the earlier pass closed it, as the check above
        // shows.
        shadowOf(headset).addConnectedDevice(shutter);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        looper.idleFor(Duration.ofSeconds(2));
        assertEquals("握力器已连接", text(menu.bt_connect_desc));
        assertEquals(R.drawable.ic_bt_on, shadowOf(menu.bt_connect_status.getDrawable()).getCreatedFromResId());
        // With the shutter connected, its key on the menu starts CounterActivity.
        pressShutter(menu);
        assertEquals(CounterActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webScreensOpenWithSessionCookies() throws Exception {
        signIn("o_web");
        MainMenu menu = launch();
        assertEquals(app.getlinkweb(), shadowOf(menu.linkweb).getLastLoadedUrl());
        // Polls until report_function is set before any button is clicked.
        waitFor(() -> menu.report_function != null);
        List<String> urls = new ArrayList<>();
        // Each click records one started HtmlActivity, and the URL extras must match App's page
        // addresses in the same order.
        for (View button : new View[]{menu.report_fun, menu.wx_fun, menu.service_fun, menu.yszc}) {
            button.performClick();
            urls.add(shadowOf(menu).getNextStartedActivity().getStringExtra(HtmlActivity.URL));
        }
        assertEquals(List.of(app.getreport(), app.getwxbind(), app.getcustomer(), app.getyszc()), urls);
        Intent report = new Intent(app, HtmlActivity.class).putExtra(HtmlActivity.URL, app.getreport());
        HtmlActivity page = Robolectric.buildActivity(HtmlActivity.class, report).setup().get();
        assertEquals(app.getreport(), shadowOf(page.mwebview).getLastLoadedUrl());
        // The session cookie from the sign-in reaches WebView's CookieManager for the report
        // address.
        assertTrue(CookieManager.getInstance().getCookie(app.getreport()).startsWith("PHPSESSID="));
    }

    @Test
    public void pageBridgeCodes() {
        MainMenu menu = launch();
        AndroidtoJs bridge = (AndroidtoJs) shadowOf(menu.linkweb).getJavascriptInterface("androidui");
        // Sequence of bridge codes: 300 stores data and returns null, 301 returns what was stored,
        // non-JSON gives null, 100 opens the given url, 201 reloads once and 200 finishes the
        // screen.
        assertNull(bridge.result("{\"code\":300,\"data\":\"kept\"}"));
        assertEquals("kept", bridge.result("{\"code\":301}"));
        assertNull(bridge.result("not json"));
        bridge.result("{\"code\":100,\"url\":\"" + app.getreport() + "\"}");
        assertEquals(app.getreport(), shadowOf(menu).getNextStartedActivity().getStringExtra(HtmlActivity.URL));
        bridge.result("{\"code\":201}");
        assertEquals(1, shadowOf(menu.linkweb).getReloadInvocations());
        bridge.result("{\"code\":200}");
        assertTrue(menu.isFinishing());
        // A bridge built with no activity answers 301 with "error".
        assertEquals("error", new AndroidtoJs(null).result("{\"code\":301}"));
    }

    @Test
    public void backTwiceWithinOneAndAHalfSecondsExits() {
        MainMenu menu = launch();
        // The first back press only shows a toast.
        menu.onBackPressed();
        assertEquals("再按一次后退键退出程序", ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After 2 s, past the 1.5 s window, this press shows a toast again instead of exiting,
        // making two toasts. The next press comes at once and exits.
        menu.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        // System.exit becomes a SecurityException so the test JVM keeps running, and the manager
        // is removed in finally.
        System.setSecurityManager(new NoExit());
        try {
            menu.onBackPressed();
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** Turns System.exit into an exception that the test can see. */
    @DoNotInstrument
    static class NoExit extends SecurityManager {
        /**
         * Every other permission is allowed, so installing and removing this manager still works.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // The status goes into the message so the test can assert "exit 0".
            throw new SecurityException("exit " + status);
        }
    }
}
