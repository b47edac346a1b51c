/*
 * Starts TOMainActivity by hand in a Robolectric test and reports what the start/stop page shows.
 * The tab titles, with the current tab in brackets, the date and the clock-in switch state are
 * gathered into one printed block. The whole window is then drawn into a bitmap and written as a
 * PNG.
 */
package com.zenteren.timeorg;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, as a phone's launcher does: TOApplication, then
 * TOMainActivity. It prints the start/stop page and draws the screen to target/TimeOrg.png.
 * Run it with the command in README.md; "mvn test" leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TOMainActivity activity = Robolectric.buildActivity(TOMainActivity.class).setup().get();
        // Running the main looper's queued work first lets posted updates fill the tabs and texts
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        TabHost tabs = activity.findViewById(R.id.menu_tabhost);
        StringBuilder page = new StringBuilder("TimeOrg started: TOMainActivity, start/stop page\ntabs:");
        for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
            TextView title = tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            // Only the current tab is wrapped in brackets, so a line such as " Time [Work]" marks
            // the selected one.
            page.append(i == tabs.getCurrentTab() ? " [" : " ").append(title.getText())
                    .append(i == tabs.getCurrentTab() ? "]" : "");
        }
        TextView date = activity.findViewById(R.id.textDate);
        page.append("\ndate: ").append(date.getText());
        TOSwitchCtrl clockIn = activity.findViewById(R.id.switchwork);
        page.append("\nclock-in switch: ").append(clockIn.isChecked() ? "on" : "off");
        System.out.println(page);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the picture covers the full window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/TimeOrg.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/TimeOrg.png");
    }
}
