/*
 * Counting screen: volume-up key presses from the named Bluetooth device add to the count while
 * counting, and each number is shown and spoken. onCreate registers the screen in
 * App.counteractivity, starts App's one-second count_task tick and asks App to call taskstart one
 * second later, so a session begins without a tap. count_task keeps the elapsed time and speaks up
 * to three urges when counting pauses. stop speaks, sets status to idle and uploads the count and
 * seconds. When speech ends, on_speak_stop speaks the latest number if counts arrived meanwhile.
 */
package org.renbetor.pt_tools;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

public class CounterActivity extends AppCompatActivity implements  View.OnClickListener,TTSListener{
    TextView btn_taskselect;
    ImageButton btn_start;
    ImageButton btn_service;
    ImageButton btn_mainmenu;
    ImageButton sound;
    TextView soundtext;

    TextView text_count_time;
    TextView text_count_num;
    TextView text_total_times;
    TextView text_total_number;
    TextView text_count_target;
    TextView text_count_rank;

    SpeechUtils tts;
    /**
     * Reset to zero in wait_stop.
     */
    int stop_count = 0;


    /**
     * Time of the last speech; count_task measures the six-second silence before an urge from it.
     */
    private long  last_count_tts =0;
    App app;

    ConstraintLayout task_select;

    final int EVENT_TASK = 10001;
    final int EVENT_WAIT_STOP = 10002;
    final int EVENT_HOLD_START = 10003;

    public CounterActivity() {
    }
    TaskSelect select_dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counter);
        //保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tts = new SpeechUtils(this);
        tts.tts_listener = this;
        app = (App)getApplication();

        btn_start = findViewById(R.id.play_and_stop);
        btn_start.setOnClickListener(this);
        btn_service = findViewById(R.id.custom_help);
        btn_service.setOnClickListener(this);
        btn_mainmenu = findViewById(R.id.mainmenu);
        btn_mainmenu.setOnClickListener(this);
        sound = findViewById(R.id.soundctrl);
        soundtext = findViewById(R.id.soundstatus);
        sound.setOnClickListener(this);
        soundtext.setOnClickListener(this);
        btn_taskselect = findViewById(R.id.task_select_desc);
        btn_taskselect.setOnClickListener(this);
        text_count_time = findViewById(R.id.count_time);
        text_count_num = findViewById(R.id.count_num);
        text_total_times = findViewById(R.id.data_times_count);
        text_total_number = findViewById(R.id.data_number_count);
        text_count_target = findViewById(R.id.today_target);
        text_count_rank = findViewById(R.id.ranking);
        task_select = findViewById(R.id.task_select);
        task_select.setOnClickListener(this);


        // Speech state comes from the saved sound setting before sound_set draws the matching
        // icon.
        tts.active = app.sound_on;
        sound_set();
        // Registered before the tick starts, since each tick calls count_task through this static
        // reference.
        app.counteractivity = this;
        app.start_count_task();
        updatebyserver();
        //延时1s 
        app.start_count_task_delay();

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void on_speak_start() {
    }

    /**
     * Catches up only to the newest number: spoke 3, counted 4 and 5 during speech, so it speaks 5
     * and skips 4.
     */
    @Override
    public void on_speak_stop() {
        if(app.Counter.speak_num <app.Counter.current_num){
            app.Counter.speak_num = app.Counter.current_num;
            last_count_tts = System.currentTimeMillis();
            String count = String.format("%d", app.Counter.current_num);
            tts.speakText(count);
        }
    }

    @Override
    public void onClick(View view) {
        if(view == btn_start){
            // One button toggles the session by status: idle starts it, anything else stops it.
            if(app.Counter.status == CounterData.STATUS_IDLE){
                start();
            }else{
                stop();
            }
        }else if (view == btn_service){
            Intent intent=new Intent(this,HtmlActivity.class);
            Bundle bundle=new Bundle();
            bundle.putString("url",app.getcustomer());
            intent.putExtras(bundle);
            startActivity(intent);
        }else if(view == sound || view == soundtext){
            sound_change();
        }else if(view == btn_mainmenu){
            stop();
            finish();
        }else if(view== btn_taskselect || view == task_select){
            Intent intent=new Intent(this,HtmlActivity.class);
            Bundle bundle=new Bundle();
            bundle.putString("url",app.gettaskselect());
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
    public void start(){
        // Urges are re-armed for the new session.
        urge_number = 0;
        app.Counter.start();
        last_count_tts = System.currentTimeMillis();
        btn_start.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop));
        //播报一个 开始训练
        tts.speakText("开始训练");
        text_count_num.setText("0");
        // Status becomes COUNTING only here, so count ignores key presses until start has run.
        app.Counter.status = CounterData.STATUS_COUNTING;
        ui_status(false);
    }
    public void ui_status(boolean use_value){
    }

    public void taskstart(){
        // Posts to the UI thread so calls from off the main thread can touch views; on the UI
        // thread it runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CounterActivity.this.start();
            }
        });
    }
    public void taskfinish(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CounterActivity.this.stop();
                CounterActivity.this.finish();
            }
        });
    }

    public void stop(){
        // Already stopped: back or the main-menu button after stop neither speaks nor uploads again.
        if(app.Counter.status == CounterData.STATUS_IDLE)
            return;
        //播报一个训练结束
        tts.speakText("本次训练结束");
        app.Counter.status = CounterData.STATUS_IDLE;
        app.Counter.stop();


        // Uploads only a nonzero count; Counter.time comes from count_task, so it is in whole
        // seconds as of the last tick.
        if(app.Counter.current_num>0){
            //上传数据
            app.server.count(app.Counter.current_num, app.Counter.time);
        }
    }

    public void count(){
        // Key presses outside a session are dropped.
        if (app.Counter.status != CounterData.STATUS_COUNTING) {
            return;
        }
        app.Counter.count(); //加1个
        String count = String.format("%d", app.Counter.current_num);

        text_count_num.setText(count);
        updatecount();

        // While speech is playing the number is not spoken now; on_speak_stop speaks the latest
        // one afterwards.
        if(!tts.speaking){
            last_count_tts = app.Counter.last_count_time;
            app.Counter.speak_num = app.Counter.current_num;
            tts.speakText(count);
            // A count re-arms all three urges.
            urge_number = 0;
        }
    }
    int urge_number = 0;
    public void count_task(){
        //每六秒播放一次加油
        if(app.Counter.status != CounterData.STATUS_COUNTING){
            return;
        }
            // Urges need a gap above 6000 ms and stop after three. Last speech at 0 s: ticks at 7
            // s and 14 s each speak, and 13 s does not.
            if(System.currentTimeMillis() - last_count_tts > 1000 * 6 && urge_number < 3){
                last_count_tts = System.currentTimeMillis();
                tts.speakText("加油");
                urge_number++;
            }
        // Whole seconds since start, shown as mm:ss; 125 s gives min 2 and 5 s, shown "02:05".
        long time  = (System.currentTimeMillis() - app.Counter.start_time) / 1000;
        app.Counter.time = (int)time;
        long min = time /60;
        time %=60;
        String count_time = String.format("%02d:%02d", min,time);
        text_count_time.setText(count_time);
    }

    /**
     * Toggles speech, redraws the icon and saves the setting so later screens start with it.
     */
    void sound_change(){
        tts.active = !tts.active;
        sound_set();
        app.sound_on = tts.active;
        app.saveconfig();
    }

    void sound_set(){
        if(tts.active){
            sound.setImageDrawable(getResources().getDrawable(R.drawable.ic_soundon));
            soundtext.setText("声音开");
        }else{
            sound.setImageDrawable(getResources().getDrawable(R.drawable.ic_soundoff));
            soundtext.setText("声音关");
        }
    }

    void updatecount(){
            text_total_times.setText("" +app.Counter.total_times);
            text_total_number.setText("" + app.Counter.total_counter );

            // Three cases: nothing done today shows the target; more than the target turns the
            // text green; otherwise progress, so today 10 with target 10 still shows progress.
            if(app.Counter.today_count ==0)
                text_count_target.setText("今日目标为" + app.Counter.target_num + "次，加油");
            else {
                if(app.Counter.today_count > app.Counter.target_num){
                    text_count_target.setTextColor(Color.rgb(0,114,65));
                    text_count_target.setText("今日目标已完成，已做" + app.Counter.today_count + "次");
                }else{
                    text_count_target.setText("今日目标" + app.Counter.target_num + "次，已做" + app.Counter.today_count + "次");
                }

            }

    }
    /**
     * Runs on the UI thread so server callbacks on other threads can use it.
     */
    void updatebyserver(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    updatecount();
                    text_count_rank.setText("全国排名第" + app.Counter.ranking + "名");
                }
            });
    }

    public void updatedata(){
        updatebyserver();
    }

    public void wait_stop(){
        // Warns only during a session and moves last_count_tts, so no urge follows right after the
        // warning.
        if(app.Counter.status == CounterData.STATUS_COUNTING) {
            last_count_tts = System.currentTimeMillis();
            tts.speakText("结束训练需要按两次按键");
        }
        stop_count = 0;
    }
    public void hold_start_over(){
        btn_start.setVisibility(View.VISIBLE);
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN counts as pressed; ACTION_UP and other actions leave down false.
        boolean down = false;
        switch (event.getAction()){
            case KeyEvent.ACTION_DOWN:
                down = true;
                break;
            case KeyEvent.ACTION_UP:
                down = false;
                break;
        }
        int kc = event.getKeyCode();

        // Events from other devices go to normal handling; every event from the named device is
        // consumed, counted or not.
        if(event.getDevice() == null || event.getDevice().getName().compareTo(App.BT_DEVICE_NAME)!=0)
             return super.dispatchKeyEvent(event);
        if(down == true){ //  按键按下
            // Key auto-repeat also delivers ACTION_DOWN, so each repeat while held is counted as
            // well.
            if(kc == KeyEvent.KEYCODE_VOLUME_UP ){ //默认为音量加
                count();
                return true;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back ends the session, speaking and uploading as stop does, before closing the screen.
        stop();
        finish();
    }

}
