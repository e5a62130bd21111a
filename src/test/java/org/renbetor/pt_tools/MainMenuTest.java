package org.renbetor.pt_tools;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.renbetor.pt_tools.wxapi.WXEntryActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Set;

import ptserver.TrainingServer;

public class MainMenuTest extends AppTestBase {

    MainMenu launch() {
        onTop(MainMenu.class);
        return Robolectric.buildActivity(MainMenu.class).setup().get();
    }

    @Test
    public void firstRunTermsAcceptedAreKept() {
        launch();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        terms.findViewById(R.id.tv_agree).performClick();
        assertFalse(terms.isShowing());
        assertTrue(app.getSharedPreferences("config", 0).getBoolean("term", false));
        assertFalse(ShadowLog.getLogsForTag("UMConfigure").isEmpty());
        launch();
        assertSame(terms, ShadowDialog.getLatestDialog());
    }

    @Test
    public void termsPrivacyLinkAndDecline() {
        MainMenu menu = launch();
        Dialog terms = ShadowDialog.getLatestDialog();
        TextView content = terms.findViewById(R.id.tv_content);
        int link = text(content).indexOf("《隐私政策》") + 1;
        ((Spanned) content.getText()).getSpans(link, link, ClickableSpan.class)[0].onClick(content);
        assertEquals(app.getyszc(), shadowOf(menu).getNextStartedActivity().getStringExtra(HtmlActivity.URL));
        terms.findViewById(R.id.tv_cancel).performClick();
        assertTrue(menu.isFinishing());
        assertFalse(app.term_status());
    }

    @Test
    public void signInStatusFollowsServerAnswer() throws Exception {
        MainMenu menu = launch();
        waitFor(() -> text(menu.train_fun).equals("微信登录"));
        app.server.binduser("o_status", "test");
        waitFor(() -> text(menu.train_desc).contains(TrainingServer.SERVICE_WECHAT));
        assertEquals("用户编号:" + app.getDevice().substring(0, 8), text(menu.train_user_info));
        assertEquals("未获得客服授权", text(menu.bt_connect_desc));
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
        assertEquals(CounterActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        app.server.count(100, 60);
        waitFor(() -> text(menu.train_fun).equals("继续训练"));
        assertEquals("今日目标已完成，可以继续训练", text(menu.train_desc));
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void wechatAnswerBindsAndLogsIn() throws Exception {
        MainMenu menu = launch();
        waitFor(() -> text(menu.train_fun).equals("微信登录"));
        menu.train_fun.performClick();
        assertEquals("您的设备未安装微信客户端", ShadowToast.getTextOfLatestToast());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "granted";
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
        waitFor(() -> text(menu.train_user_info).startsWith("用户编号:"));
        SharedPreferences config = app.getSharedPreferences("config", 0);
        assertEquals(app.getDevice(), config.getString("device", ""));
        assertEquals(app.getOpen(), config.getString("open", ""));
    }

    @Test
    public void refusedWechatAnswerBindsNothing() throws Exception {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        assertTrue(entry.isFinishing());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "refused";
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        entry.onResp(resp);
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertFalse(app.check_user());
    }

    @Test
    public void shutterStatusFollowsBluetoothChain() {
        MainMenu menu = launch();
        ShadowLooper looper = shadowOf(getMainLooper());
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals("手机蓝牙没有打开", text(menu.bt_connect_desc));
        assertEquals(R.drawable.ic_bt_off, shadowOf(menu.bt_connect_status.getDrawable()).getCreatedFromResId());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        looper.idleFor(Duration.ofSeconds(2));
        assertEquals("没有发现握力器", text(menu.bt_connect_desc));
        BluetoothDevice shutter = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(shutter).setName(App.BT_DEVICE_NAME);
        shadowOf(adapter).setBondedDevices(Set.of(shutter));
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        looper.idleFor(Duration.ofSeconds(2));
        assertEquals("握力器未连接", text(menu.bt_connect_desc));
        shadowOf(headset).addConnectedDevice(shutter);
        looper.idleFor(Duration.ofSeconds(2));
        assertEquals("握力器已连接", text(menu.bt_connect_desc));
        assertEquals(R.drawable.ic_bt_on, shadowOf(menu.bt_connect_status.getDrawable()).getCreatedFromResId());
        pressShutter(menu);
        assertEquals(CounterActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
