/*
 * Drives CounterActivity on Robolectric's main looper. open() marks the screen as the top task,
 * builds it and idles one second so the session has begun. Tests then press the shutter key,
 * advance virtual time, and read the view fields, the text given to the latest TextToSpeech and
 * the app's Counter fields. Tests that upload sign in first and wait on the real clock for the
 * server's answer, while the screen's own timers run only as the looper is idled.
 */
package org.renbetor.pt_tools;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

public class CounterActivityTest extends AppTestBase {
    /**
     * Idling this looper advances Robolectric's clock, so idleFor fires every timer due in that
     * span without real waiting.
     */
    ShadowLooper looper = shadowOf(getMainLooper());

    /** Opens the counter screen and lets its session start (after 1 s). */
    CounterActivity open() {
        onTop(CounterActivity.class);
        CounterActivity counter = Robolectric.buildActivity(CounterActivity.class).setup().get();
        looper.idleFor(Duration.ofSeconds(1));
        return counter;
    }

    static List<String> spoken() {
        // Lists, in order, what the most recently created TextToSpeech instance was asked to
        // speak.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    @Test
    public void sessionCountsSpeaksAndUploads() throws Exception {
        signIn("o_session");
        CounterActivity counter = open();
        // The first spoken line is the start phrase, and the count reads 0 until the shutter is
        // pressed.
        assertEquals("开始训练", spoken().get(0));
        assertEquals("0", text(counter.text_count_num));
        pressShutter(counter);
        pressShutter(counter);
        assertEquals("2", text(counter.text_count_num));
        // Each press speaks the new count, so the last spoken entry is the count as text.
        assertEquals("2", spoken().get(spoken().size() - 1));
        assertEquals("今日目标100次，已做2次", text(counter.text_count_target));
        // 65 seconds of looper time show as minutes and seconds, 01:05.
        looper.idleFor(Duration.ofSeconds(65));
        assertEquals("01:05", text(counter.text_count_time));
        counter.btn_start.performClick();
        assertEquals("本次训练结束", spoken().get(spoken().size() - 1));
        // Kept locally before the server answers: one session of two counts.
        assertEquals(1, app.Counter.total_times);
        assertEquals(2, app.Counter.total_counter);
        // The condition already holds here, so waitFor skips its polling and mainly idles once
        // more to let the posted UI update run.
        waitFor(() -> app.Counter.total_times == 1);
        assertEquals("1", text(counter.text_total_times));
        assertEquals("2", text(counter.text_total_number));
        assertEquals("全国排名第" + app.Counter.ranking + "名", text(counter.text_count_rank));
        // The rank text is built from whatever positive ranking the server returned.
        assertTrue(app.Counter.ranking > 0);
        // After stop, a press counts nothing and back ends nothing twice.
        pressShutter(counter);
        assertEquals("2", text(counter.text_count_num));
        counter.onBackPressed();
        assertEquals(1, Collections.frequency(spoken(), "本次训练结束"));
    }

    @Test
    public void threeIdleMinutesEndTheSession() {
        CounterActivity counter = open();
        pressShutter(counter);
        // One press followed by 170 s of silence leaves the screen open. 20 s more brings the
        // silence past 180 s (three minutes), so the screen finishes and Counter.status is back to
        // 0.
        looper.idleFor(Duration.ofSeconds(170));
        assertFalse(counter.isFinishing());
        looper.idleFor(Duration.ofSeconds(20));
        assertTrue(counter.isFinishing());
        assertEquals(0, app.Counter.status);
    }

    @Test
    public void urgedAfterSixSilentSecondsAtMostThreeTimes() {
        CounterActivity counter = open();
        // Timeline from the session start: at 5 s there is no urge, and by 8 s there is one, so
        // the first urge comes after six silent seconds.
        looper.idleFor(Duration.ofSeconds(5));
        assertEquals(0, Collections.frequency(spoken(), "加油"));
        looper.idleFor(Duration.ofSeconds(3));
        assertEquals(1, Collections.frequency(spoken(), "加油"));
        // A further 60 s adds only two more urges, so they stop at three per silent stretch.
        looper.idleFor(Duration.ofSeconds(60));
        assertEquals(3, Collections.frequency(spoken(), "加油"));
        // A press starts a new silent stretch, and eight seconds later a fourth urge comes, so the
        // limit resets with each count.
        pressShutter(counter);
        looper.idleFor(Duration.ofSeconds(8));
        assertEquals(4, Collections.frequency(spoken(), "加油"));
    }

    @Test
    public void todayTargetText() {
        CounterActivity counter = open();
        // target_num and today_count are set directly, then updatecount() redraws the text. Being
        // below the target, exactly at it (100 of 100) and past it (101) each give a different
        // text.
        app.Counter.target_num = 100;
        app.Counter.today_count = 0;
        counter.updatecount();
        assertEquals("今日目标为100次，加油", text(counter.text_count_target));
        app.Counter.today_count = 100;
        counter.updatecount();
        assertEquals("今日目标100次，已做100次", text(counter.text_count_target));
        app.Counter.today_count = 101;
        counter.updatecount();
        assertEquals("今日目标已完成，已做101次", text(counter.text_count_target));
    }

    @Test
    public void soundSwitchIsKept() {
        CounterActivity counter = open();
        // Turning sound off is stored as soundon=false in the config preferences and silences the
        // spoken counts. A freshly opened screen reads the setting back.
        counter.sound.performClick();
        assertEquals("声音关", text(counter.soundtext));
        assertFalse(app.getSharedPreferences("config", 0).getBoolean("soundon", true));
        int said = spoken().size();
        pressShutter(counter);
        assertEquals(said, spoken().size());
        assertEquals("声音关", text(open().soundtext));
    }

    @Test
    public void leavingStopsAndUploadsTheSession() throws Exception {
        signIn("o_leave");
        // Session 1 leaves through the main-menu button and session 2 through back. Both must
        // finish, speak the end phrase and upload one press, so total_counter reaches 1 and then
        // 2.
        for (int session = 1; session <= 2; session++) {
            CounterActivity counter = open();
            pressShutter(counter);
            if (session == 1) counter.btn_mainmenu.performClick();
            else counter.onBackPressed();
            assertTrue(counter.isFinishing());
            assertEquals("本次训练结束", spoken().get(spoken().size() - 1));
            // Copied into an effectively final local so the lambda can capture the loop variable.
            int uploaded = session;
            waitFor(() -> app.Counter.total_counter == uploaded);
        }
    }

    @Test
    public void counterWebButtons() {
        CounterActivity counter = open();
        // Each button starts HtmlActivity with App's page address in the URL extra.
        counter.btn_service.performClick();
        assertEquals(app.getcustomer(), shadowOf(counter).getNextStartedActivity().getStringExtra(HtmlActivity.URL));
        counter.task_select.performClick();
        assertEquals(app.gettaskselect(), shadowOf(counter).getNextStartedActivity().getStringExtra(HtmlActivity.URL));
    }
}
