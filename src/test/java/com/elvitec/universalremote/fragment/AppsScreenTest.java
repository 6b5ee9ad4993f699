/*
 * Tests the Apps tab of ActivityMain after a webOS TV is paired in the connect wizard, with the
 * standin servers started once for the class. The grid is checked first unpaid, where a tap must
 * be refused, then billing is set to paid, purchases restored and a new main screen started, whose
 * tap must reach the TV. After each test billing is reset to unpaid, so a failed run doesn't leave
 * premium on.
 */
package com.elvitec.universalremote.fragment;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvitec.universalremote.AppHost;
import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.activity.ActivityMain;
import com.elvitec.universalremote.common.CommonService;
import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.StandIns;
import standin.lg.WebOs;

/** The Apps tab (FragmentMainApps) of a webOS TV paired in the wizard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class AppsScreenTest extends ScreenTestBase {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    @After
    public void unpaid() {
        Purchases.setPaidForTests(false);
    }

    /**
     * The TV's apps show with the icons of the icon host; a tap without premium shows the premium
     * prompt and sends nothing; once billing answers paid, a tap opens the app on the TV.
     */
    @Test
    public void theTvsAppsShowWithIconsAndOpenWithPremium() throws Exception {
        ActivityController<? extends Activity> connect = ConnectScreenTest.pairWebOs();
        // Tapping Done in the wizard starts ActivityMain, which next picks up within 5 s.
        tap(connect.get().findViewById(R.id.CONNECT_DONE), connect.get().getString(R.string.connect_done_button));
        Activity main = AppHost.next(connect, Duration.ofSeconds(5)).get();
        RecyclerView grid = appsTab(main);
        // Four tiles, with loaded icons on the first three; the fourth tile's icon is not
        // required.
        waitFor("the TV's apps with their icons", () -> grid.getChildCount() == 4 && icon(grid, 0) && icon(grid, 1) && icon(grid, 2));
        assertTrue(find(grid, "Live TV") != null);

        // Without premium the first tile shows APP_LOCK and sends no CMD_APP intent to the worker.
        grid.getChildAt(0).findViewById(R.id.ITEM_LAYOUT).performClick();
        idle();
        assertTrue(main.findViewById(R.id.APP_LOCK).isShown());
        assertTrue(toWorker(CommonService.CMD_APP).isEmpty());

        Purchases.setPaidForTests(true);
        ((AppTv) app).purchaseRestore();
        idle();
        // A new main screen is started after the restore, and its grid is the one tapped.
        RecyclerView paidGrid = appsTab(start(ActivityMain.class, null));
        waitFor("the apps", () -> paidGrid.getChildCount() == 4);
        paidGrid.getChildAt(0).findViewById(R.id.ITEM_LAYOUT).performClick();
        // Success is judged by the lines the webOS server received.
        waitFor("Netflix opened on the TV", () -> WebOs.tv().received().stream().anyMatch(line -> line.startsWith("launch netflix")));
    }

    private static RecyclerView appsTab(Activity main) {
        tap(main.findViewById(R.id.MAIN_NAVIGATION), main.getString(R.string.nav_apps));
        waitFor("the Apps tab", () -> shown(main, FragmentMainApps.class) != null);
        return shown(main, FragmentMainApps.class).getView().findViewById(R.id.APP_RECYCLER);
    }

    private static boolean icon(RecyclerView grid, int tile) {
        // A tile's icon counts as loaded when ITEM_IMAGE has a drawable and ITEM_TITLE_LOGO is
        // gone.
        View item = grid.getChildAt(tile);
        return ((ImageView) item.findViewById(R.id.ITEM_IMAGE)).getDrawable() != null
                && item.findViewById(R.id.ITEM_TITLE_LOGO).getVisibility() == View.GONE;
    }
}
