/*
 * Starts the real MainActivity and walks its five tabs. For each tab it checks the title, that
 * selecting the tab moves the pager to that page, and that the fragment there has the expected
 * class and a view.
 */
package com.alvenex.loratester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.alvenex.loratester.ui.AtFragment;
import com.alvenex.loratester.ui.ChatFragment;
import com.alvenex.loratester.ui.MapFragment;
import com.alvenex.loratester.ui.SettingsFragment;
import com.alvenex.loratester.ui.StatsFragment;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensFiveTabsInPagerOrderAndEachFragmentShowsItsView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.getApplication() instanceof LoraApp);

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        // Titles and fragment classes are listed in pager order, so index i pairs a title with its
        // page.
        String[] titles = {"Карта", "Статистика", "AT", "Чат", "Настройки"};
        Class<?>[] fragments = {MapFragment.class, StatsFragment.class, AtFragment.class,
                ChatFragment.class, SettingsFragment.class};
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            tabs.getTabAt(i).select();
            // Idling the main looper lets the pager switch pages and create the fragment before
            // the checks run.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            // Each page's fragment is looked up by the tag "f" followed by its position.
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag("f" + i);
            assertNotNull("fragment " + i, f);
            assertEquals(fragments[i], f.getClass());
            assertNotNull("view of " + fragments[i].getSimpleName(), f.getView());
        }
        // Pause, stop and destroy take the activity through its full shutdown.
        controller.pause().stop().destroy();
    }
}
