/*
 * Application-wide state for the app: the bound open/device identity, counter totals, sound and
 * terms flags, and Bluetooth and login status, all kept on one instance. onCreate restores saved
 * settings, builds the Server with a listener and arms a self-repeating ten-second idle check.
 * Server callbacks set user_status or Counter fields and then refresh whichever registered
 * activity is in front. Activities call the start/stop helpers, which post messages to one
 * Handler; the Handler routes them back to the static activity references or to the Bluetooth
 * check chain, and each failed chain step reschedules itself.
 */
package org.renbetor.pt_tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;
import java.util.Set;

import org.renbetor.pt_tools.network.Server;
import org.renbetor.pt_tools.network.ServerListener;

public class App extends Application {


    /**
     * Matched exactly (compareTo == 0) against bonded and connected device names here, and against
     * key-event device names in CounterActivity.
     */
    public static final String BT_DEVICE_NAME ="AB Shutter3";
    //BT 状态
    static final int BT_STATUS_DISABLE  = 0;
    static final int BT_STATUS_ENABLE  = 1;
    static final int BT_STATUS_FIND  = 2;
    static final int BT_STATUS_CONNECT  = 3;
    //网络状态
    static final int USER_STATUS_NETWORK_ERROR  = 0;
    static final int USER_STATUS_UNLOGIN  = 1;
    static final int USER_STATUS_UNAUTH  = 2;
    static final int USER_STATUS_AUTH  = 3;


    //定期同步task
    static final int EVENT_LOGIN_SERVER	 = 0;
    /**
     * Message codes handled by MainMenuHandler.handleMessage; a code with no case there is
     * received and ignored.
     */
    static final int EVENT_COUNT_TASK	 		 = 1;
    static final int EVENT_COUNT_WAIT_STOP		 = 2;
    static final int EVENT_COUNT_HOLD_START	 		 = 3;

    static final int EVENT_BT_CHECK	 		 = 10;
    static final int EVENT_BT_CHECK_PHONE	 = 11;
    static final int EVENT_BT_CHECK_DEVICE	 = 12;
    static final int EVENT_BT_CHECK_CONNECT	 = 13;
    static final int EVENT_COUNT_START	 = 14;
    static final int EVENT_CHECK_COUNT_STATUS	 = 15;

    //数据
    public Server server;

    /**
     * Bound identity, restored from and written to the "config" preferences; check_user needs both
     * to be non-empty.
     */
    private String open = "";
    private String device = "";

    public CounterData Counter;

    boolean connect_status;

    /**
     * Set by the Bluetooth check chain; it moves DISABLE, ENABLE, FIND, CONNECT as each step
     * succeeds, and falls back when a step fails.
     */
    public  int bt_status = BT_STATUS_DISABLE;
    public int user_status = USER_STATUS_NETWORK_ERROR;

    MainMenuHandler mainHandler;

    public boolean sound_on = true;
    public boolean term_check = false; // 是否已经使用过
    ServerListener serverlistener;

    /**
     * counteractivity is assigned in CounterActivity.onCreate; the handler and update_activity
     * reach the screens only through these static fields.
     */
    public static MainMenu mainmenu;
    public static CounterActivity counteractivity;

    /**
     * Set in onCreate; the static handler reaches App methods through it, so messages that call
     * instance must arrive after onCreate.
     */
    static App instance;


    /**
     * Every page getter appends a file name directly, so the base must end with a slash, for
     * example base + "report.php".
     */
    final String base_url =		System.getProperty("pt_tools.base_url", "https://pt-tools.example/pt_app/");
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    static String wx_customer = "";
    public App(){

        // Created in the constructor, so the handler binds to the looper of the thread that builds
        // the Application.
        mainHandler = new MainMenuHandler();

        // Each callback records the new user_status and then refreshes the foreground screens
        // through update_activity.
        serverlistener = new ServerListener() {
            @Override
            public void networkerror() {
                user_status = USER_STATUS_NETWORK_ERROR;
                update_activity();
            }

            @Override
            public void loginfail() {
                user_status = USER_STATUS_UNLOGIN;
                update_activity();
            }

            @Override
            public void authfail(String name) {
                // The name is kept in the static wx_customer.
                user_status = USER_STATUS_UNAUTH;
                wx_customer = name;
                update_activity();
            }

            @Override
            public void updatecount(int total_times, int total_count, int count_target, int today_count, int ranking) {
                // Counter is created in onCreate, so this callback relies on running after
                // onCreate has finished.
                user_status = USER_STATUS_AUTH;
                Counter.total_times  = total_times;
                Counter.total_counter = total_count;
                Counter.target_num = count_target;
                Counter.ranking = ranking;
                Counter.today_count = today_count;
                update_activity();
            }

            @Override
            public void bindcomplete(String device_id, String open_id, String name) {
                // Ids are stored before saveconfig so they persist, and before server_config
                // because check_user needs both set.
                setDevice(device_id);
                setOpen(open_id);
                saveconfig();
                server_config();
                if(mainmenu != null)
                    mainmenu.login();
            }
        };
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Settings load before the Server exists so that server_config can hand it the restored
        // ids at once.
        loadconfig();
        server = new Server(base_url);
        server.setListener(serverlistener);
        server_config();

        Counter = new CounterData();
        instance  = this;

        mainHandler.sendEmptyMessageDelayed(EVENT_BT_CHECK,50);
        // Arms the idle check; the handler reposts EVENT_CHECK_COUNT_STATUS every ten seconds
        // after each run.
        mainHandler.sendEmptyMessageDelayed(EVENT_CHECK_COUNT_STATUS,10 * 1000);

        mApi = WXAPIFactory.createWXAPI(this, APP_ID, true);
        mApi.registerApp(APP_ID);
    }
    /**
     * Null until onCreate creates and registers it.
     */
    private static IWXAPI mApi;
    public static IWXAPI getApi(){
        return mApi;
    }

    public void setOpen(String open_id){
        open = open_id;
    }

    public void setDevice(String device_id){
        device = device_id;
    }
    public String getOpen(){
        return open;
    }
    public String getDevice(){
        return device;
    }
    /**
     * Returns the first eight characters; a device id shorter than eight, including the empty
     * default, makes substring throw.
     */
    public String getshortDevice(){
        return device.substring(0,8);
    }
    public boolean check_user(){
        if(open.length()>0 && device.length()>0)
            return true;
        return false;
    }
    private void loadconfig(){
        // Mode 0 is MODE_PRIVATE; missing keys fall back to empty ids, sound on and terms not
        // accepted.
        SharedPreferences user_settings = getSharedPreferences("config", 0);
        open = user_settings.getString("open", "");
        device = user_settings.getString("device", "");
        sound_on = user_settings.getBoolean("soundon", true);
        term_check = user_settings.getBoolean("term", false);
    }

    public void saveconfig(){
        SharedPreferences user_settings = getSharedPreferences("config", 0);
        SharedPreferences.Editor ed = user_settings.edit();
        ed.putString("open",open);
        ed.putString("device",device);
        ed.putBoolean("soundon",sound_on);
        ed.putBoolean("term",term_check);
        // commit writes synchronously, so the values are on disk when this returns.
        ed.commit();
    }
    public void start_count_task(){
        // Starts a one-second chain; each call adds another chain, and stop_count_task removes
        // every pending EVENT_COUNT_TASK, ending all of them.
        mainHandler.sendEmptyMessage(EVENT_COUNT_TASK);
    }
    public void start_count_task_delay(){
        // After one second the handler calls count_start, which starts counting on the registered
        // counter screen.
        mainHandler.sendEmptyMessageDelayed(EVENT_COUNT_START,1000);
    }
    public void stop_count_task(){
        mainHandler.removeMessages(EVENT_COUNT_TASK);
    }
    public void stop_wait(){
        // After two seconds the counter screen's wait_stop runs.
        mainHandler.sendEmptyMessageDelayed(EVENT_COUNT_WAIT_STOP,2000);
    }

    public void start_hold(){
        mainHandler.sendEmptyMessageDelayed(EVENT_COUNT_HOLD_START,1000);
    }
    private void server_config(){
        // The server gets the ids only when both are set; otherwise it keeps its earlier setting.
        if(check_user()){
            server.setDevice(getOpen(),getDevice());
        }
    }

    public boolean term_status(){
        return term_check;
    }
    public void set_term(){
        term_check = true;
        saveconfig();
    }

    public void login(){server.login();}

    /**
     * Only screens currently on top are refreshed, so a hidden screen shows old data until it
     * refreshes itself.
     */
    private void update_activity(){
        if(isForeground(mainmenu)){
            mainmenu.updatedata();
        }
        if(isForeground(counteractivity)){
            counteractivity.updatedata();
        }
    }

    /**
     * 判断某个界面是否在前台
     *
     * @param context
     * @return 是否在前台显示
     */
    public static boolean isForeground(Activity context) {
        if(context == null)
            return false;
        return isForeground(context, context.getClass().getName());
    }

    /**
     * 判断某个界面是否在前台
     *
     * @param context
     * @return 是否在前台显示
     */
    public static boolean isForeground(Activity context, String className) {
        if (context == null || TextUtils.isEmpty(className)) {
            return false;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Reads just the top task and compares the class name of its top activity; any other task
        // or activity gives false.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ComponentName cpn = list.get(0).topActivity;
            if (className.equals(cpn.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Entry to the Bluetooth chain: phone adapter on, then bonded device by name, then connected
     * headset device.
     */
    public  void start_check_bt(){
        mainHandler.sendEmptyMessageDelayed(EVENT_BT_CHECK_PHONE,500); //500毫秒后发信号给handler 扫描 Phone 的蓝牙
    }


    /**
     * Routes delayed messages back to App and the counter screen; every case reads the static
     * fields when it runs, not when it was posted.
     */
    static class MainMenuHandler extends  android.os.Handler{
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case EVENT_COUNT_TASK:
                    // Reposted before the work, so the one-second tick continues even while
                    // counteractivity is null.
                    sendEmptyMessageDelayed(EVENT_COUNT_TASK,1000);
                    if(counteractivity != null)
                        counteractivity.count_task();
                    break;
                case EVENT_COUNT_START:
                    instance.count_start();
                    break;
                case EVENT_COUNT_HOLD_START:
                    if(counteractivity != null)
                        counteractivity.hold_start_over();
                    break;
                case EVENT_COUNT_WAIT_STOP:
                    if(counteractivity != null)
                        counteractivity.wait_stop();
                    break;
                case EVENT_BT_CHECK_PHONE: //扫描蓝牙开关
                    instance.checkphone();
                    break;
                case EVENT_BT_CHECK_DEVICE : //查询有没有对应设备
                    instance.check_pair_device();
                    break;
                case EVENT_BT_CHECK_CONNECT : //查询有没有连接成功
                    instance.checkconnect();
                    break;
                case EVENT_CHECK_COUNT_STATUS:
                    instance.check_count_status();  // 10秒检查一次
                    sendEmptyMessageDelayed(EVENT_CHECK_COUNT_STATUS,10 * 1000);
            }

        }
    }
    /**
     * On success the chain moves on at once to the bonded-device check; otherwise it retries this
     * step every two seconds.
     */
    private boolean checkphone(){
        //手机蓝牙打开
            if(checkbluetooth()){
                bt_status = BT_STATUS_ENABLE;
                mainHandler.sendEmptyMessage(EVENT_BT_CHECK_DEVICE);
            }else{
                bt_status = BT_STATUS_DISABLE;
                mainHandler.sendEmptyMessageDelayed(EVENT_BT_CHECK_PHONE,2000);
                update_activity();
                return false;
            }
            return true;
    }
    private boolean checkbluetooth(){
        BluetoothAdapter mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter==null){
            return false;
        }else if(!mBluetoothAdapter.isEnabled()){
            return false;
        }
        return true;
    }
    BluetoothDevice bt_device =null;
    public boolean check_pair_device(){
        // Cleared first so a device found on an earlier pass is not reused after it is unpaired.
        bt_device = null;
        BluetoothManager bluetoothManager = (BluetoothManager) mainmenu.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        try {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                if (device.getName().compareTo(BT_DEVICE_NAME) == 0) {
                    bt_device = device;
                    break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        // No match sends the chain back to the phone check after two seconds, not to this step.
        if(bt_device == null){
            bt_status = BT_STATUS_ENABLE;
            mainHandler.sendEmptyMessageDelayed(EVENT_BT_CHECK_PHONE,2000);
            update_activity();
            return false;
        }

        bt_status = BT_STATUS_FIND;
        mainHandler.sendEmptyMessage(EVENT_BT_CHECK_CONNECT);
        return true;
    }
    void checkconnect(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The proxy arrives asynchronously; the result is handled in onServiceConnected, not
        // before getProfileProxy returns.
        bluetoothAdapter.getProfileProxy(mainmenu, new BluetoothProfile.ServiceListener() {
            boolean find = false;
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                find =false;
                List<BluetoothDevice> mDevices = proxy.getConnectedDevices();
                for (BluetoothDevice device : mDevices){
                    if(device.getName().compareTo(BT_DEVICE_NAME)==0){
                        find = true;
                        bt_status = BT_STATUS_CONNECT;
                        update_activity();
                    }
                }
                // Each pass gets its own proxy; the next pass asks for a new one.
                bluetoothAdapter.closeProfileProxy(profile, proxy);
                // On a match no further message is posted, so the chain stops while connected;
                // otherwise it rechecks bonding after two seconds.
                if(find == false){
                    //没发现
                    bt_status = BT_STATUS_FIND;
                    update_activity();
                    mainHandler.sendEmptyMessageDelayed(EVENT_BT_CHECK_DEVICE,2000);
                }
            }
            @Override
            public void onServiceDisconnected(int profile) {
            }
        },BluetoothProfile.HEADSET);
    }

    public void count_start(){
        if(counteractivity != null)
            counteractivity.taskstart();
    }
    /**
     * Does nothing while idle; otherwise finishes the counter screen once the last count is over
     * 180000 ms old. With checks every ten seconds, a last count at t ends the session at the
     * first check after t + 180000, up to ten seconds late.
     */
    public void check_count_status(){//三分钟没有操作，结束
        if(Counter.status == CounterData.STATUS_IDLE)
            return;
        if(System.currentTimeMillis() - Counter.last_count_time > 1000 * 60 * 3){
            if(counteractivity != null)
                counteractivity.taskfinish();
        }
    }
    private void check_bt(){
    }

    public String getcustomer(){
        return (base_url+"customer.php");
    }
    public String getlinkweb(){
        return (base_url+"webapp.html");
    }
    public String getreport(){return (base_url + "report.php");}
    public String getwxbind(){return (base_url + "wx_bind.php");}
    public String gettaskselect(){return (base_url+"taskselect.php");}

    /**
     * Fixed document pages, independent of base_url.
     */
    final String yszc_url =		"https://pt-tools.example/doc/yszc.html";
    final String yhxy_url =		"https://pt-tools.example/doc/yhxy.html";
    public String getyszc(){
        return yszc_url;
    }
    public String getyhxy(){
        return yhxy_url;
    }
}
