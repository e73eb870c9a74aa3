/*
 * Checks the main screen's frame rather than its server jobs: bars, drawer header and tabs, the
 * drawer's share and about items, ad start-up, the Info page and the about screen. Before each
 * test the server data is laid anew, which also draws a new device id, and MainActivity is
 * launched fresh through AppHost.
 */
package com.jallarex.tdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity app;

    @Before
    public void start() throws Exception {
        // server starts the StubServer only on its first call in this JVM; later calls just return
        // its folder.
        AppHost.resetData(AppHost.server(Paths.get("target/test-server-data")));
        app = AppHost.launch(null).get();
    }

    @Test
    public void startShowsBarsDrawerHeaderAndTabs() {
        assertEquals(app.getColor(R.color.colorPrimary), app.getWindow().getStatusBarColor());
        assertEquals("TDown", app.getSupportActionBar().getTitle().toString());
        assertNotNull("drawer toggle", ((androidx.appcompat.widget.Toolbar) app.findViewById(R.id.toolbar)).getNavigationIcon());
        // The drawer header's version line is compared in full.
        assertEquals("Version 1", ((TextView) app.findViewById(R.id.app_version)).getText().toString());
        TabLayout tabs = app.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Download", tabs.getTabAt(0).getText());
        assertEquals("Info", tabs.getTabAt(1).getText());
        assertNotNull(app.findViewById(R.id.urlInput));
    }

    @Test
    public void drawerItemsShareTheStoreLinkOpenAboutAndClose() {
        DrawerLayout drawer = app.findViewById(R.id.drawer_layout);
        NavigationView nav = app.findViewById(R.id.nav_view);

        // Opening without animation makes the drawer open at once; the share item then starts a
        // chooser around a share of the Play Store link.
        drawer.openDrawer(Gravity.START, false);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.jallarex.tdown", share.getStringExtra(Intent.EXTRA_TEXT));
        // Closing is animated, so the wait steps the slide through closed until the drawer is
        // shut.
        assertTrue(AppHost.waitFor(() -> closed(drawer)));

        drawer.openDrawer(Gravity.START, false);
        nav.getMenu().performIdentifierAction(R.id.nav_about, 0);
        assertEquals(developerinfo.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppHost.waitFor(() -> closed(drawer)));
    }

    /** Runs a frame of the drawer's slide, as drawing would on a device. */
    private static boolean closed(DrawerLayout drawer) {
        // Advances the drawer's slide by one step; nothing draws the view here, so without this
        // call the slide never moves.
        drawer.computeScroll();
        return !drawer.isDrawerOpen(Gravity.START);
    }

    @Test
    public void adsAreInitialisedAtStart() {
        // The launch in start must already have logged MobileAds initialized under the Ads tag.
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.equals("MobileAds initialized")));
    }

    @Test
    public void infoTabShowsItsLayout() {
        ViewPager2 pager = app.findViewById(R.id.view_pager);
        ((TabLayout) app.findViewById(R.id.tab_layout)).getTabAt(1).select();
        AppHost.waitFor(() -> app.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof info && f.getView() != null));
        assertEquals(1, pager.getCurrentItem());
        info page = (info) app.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof info).findFirst().get();
        // The page's root view is itself a TextView whose text must mention a TikTok link.
        assertTrue(((TextView) page.getView()).getText().toString().contains("TikTok link"));
    }

    @Test
    public void developerScreenShowsAndIsLeftWithBack() {
        // The about screen is built directly, not from the drawer; the child after back holds the
        // developer line.
        developerinfo screen = Robolectric.buildActivity(developerinfo.class).setup().get();
        android.view.ViewGroup layout = (android.view.ViewGroup) screen.findViewById(R.id.back).getParent();
        assertTrue(((TextView) layout.getChildAt(1)).getText().toString().startsWith("Developed by"));
        screen.findViewById(R.id.back).performClick();
        // The back control finishes the activity.
        assertTrue(screen.isFinishing());
    }
}
