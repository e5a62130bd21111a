package org.renbetor.pt_tools;

import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainMenuTest extends AppTestBase {

    @Test
    public void launchShowsTermsThenMenu() throws Exception {
        onTop(MainMenu.class);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        assertSame(app, menu.getApplication());
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        waitFor(() -> "微信登录".contentEquals(menu.train_fun.getText()));
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        System.out.println(menu.bt_connect_desc.getText());
    }
}
