/*
 * Starts the main activity through AppDriver and checks its first screen: the ViewPager on page 0,
 * a TabHost with four tabs, the switchwork view and a TimeOrg.db database file already created. It
 * then selects the chronicle, setting and start-stop items of the BottomNavigationView in turn,
 * calling AppDriver.idle() before each check, and expects the pager to follow as pages 1, 2 and 0,
 * with the history and settings views findable once their pages are shown.
 */
package com.zenteren.timeorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TOMainActivityTest {

    @Test
    public void startShowsStartStopPageAndNavigationMovesThePager() {
        TOMainActivity activity = AppDriver.start();

        ViewPager pager = activity.findViewById(R.id.content);
        assertEquals(0, pager.getCurrentItem());
        TabHost tabs = activity.findViewById(R.id.menu_tabhost);
        assertEquals(4, tabs.getTabWidget().getChildCount());
        assertNotNull(activity.findViewById(R.id.switchwork));
        assertTrue(activity.getDatabasePath("TimeOrg.db").exists());

        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_chronicle);
        AppDriver.idle();
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(activity.findViewById(R.id.historyview));
        navigation.setSelectedItemId(R.id.navigation_setting);
        AppDriver.idle();
        assertEquals(2, pager.getCurrentItem());
        assertNotNull(activity.findViewById(R.id.settingscontent));
        navigation.setSelectedItemId(R.id.navigation_startstop);
        AppDriver.idle();
        assertEquals(0, pager.getCurrentItem());
    }
}
