/*
 * Base class for the Robolectric screen tests. It holds the application and its Preferences, sets
 * up a test WorkManager before each test, and after each test disconnects the worker if its
 * CommandReceiver is still registered, then cancels queued workers. Helpers find views by their
 * exact text, tap them through click listeners or AdapterView item clicks, and step the main
 * looper. tap and tapInWindows end with idle(), while waitFor advances the looper and the real
 * clock together so background threads get time to finish.
 */
package com.elvitec.universalremote.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.elvitec.universalremote.AppHost;
import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.common.CommonService;
import com.elvitec.universalremote.util.Preferences;
import com.elvitec.universalremote.util.UtilsWorker;
import com.elvitec.universalremote.worker.WorkerUniversalTV;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.function.BooleanSupplier;

/**
 * What the screen tests share: the app as Android starts its activities (AppHost), the worker
 * stopped after each test, and a user's taps found by the text on the screen.
 */
public abstract class ScreenTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * The test application must be an AppTv; otherwise this cast fails while each subclass is
     * being constructed.
     */
    protected final Preferences preferences = ((AppTv) app).getPreferences();

    @Before
    public void initWorkManager() {
        // the worker's search goes to this machine
        System.setProperty("connectsdk.ssdp.address", "127.0.0.1:1900");
        // PRESERVE_EXECUTORS keeps WorkManager's own executors, so work runs off the test thread
        // and its effects have to be awaited with waitFor.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
    }

    @After
    public void stopWorker() {
        // This disconnects only while the receiver is registered; waiting for it to go when it
        // never was would pass at once but do nothing useful.
        if (workerListens()) {
            CommonService.serviceDisconnect(app);
            waitFor("the worker to stop", () -> !workerListens());
        }
        // and none that is still queued starts after the test
        UtilsWorker.cancelWorkers(app);
    }

    /**
     * When given, extra is the name of a boolean extra set to true; for example
     * CommonParam.PARAM_OPEN_PREMIUM becomes PARAM_OPEN_PREMIUM=true. A null extra starts the
     * activity with none.
     */
    protected static <T extends Activity> T start(Class<T> activity, String extra) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity);
        if (extra != null) {
            intent.putExtra(extra, true);
        }
        return activity.cast(AppHost.start(intent).get());
    }

    /**
     * The worker counts as listening while a WorkerUniversalTV.CommandReceiver is among the
     * application's registered receivers.
     */
    protected boolean workerListens() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof WorkerUniversalTV.CommandReceiver) {
                return true;
            }
        }
        return false;
    }

    /** The broadcasts to the worker with this command, in the order sent. */
    protected List<Intent> toWorker(String command) {
        // This matches both the worker action and the COMMAND extra, and keeps the shadow's send
        // order, so the last element is the latest such broadcast.
        return shadowOf(app).getBroadcastIntents().stream().filter(intent -> CommonService.ACTION_WORKER_TV.equals(intent.getAction())
                && command.equals(intent.getStringExtra(CommonService.COMMAND))).collect(Collectors.toList());
    }

    /** Taps what shows this text: the nearest clickable view around it, or its row in a list. */
    protected static void tap(View root, String text) {
        View view = find(root, text);
        assertTrue("nothing shows \"" + text + "\"", view != null);
        // Climbs from the matched view to the first clickable ancestor. A row whose parent is an
        // AdapterView is clicked through the list instead, so the list's item listener fires.
        for (; !view.isClickable(); view = (View) view.getParent()) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                // The position and id come from the list and its adapter, the values a real item
                // tap passes.
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        view.performClick();
        idle();
    }

    /** Taps this text in the topmost window that shows it: a dialog, a popup or the screen. */
    protected static void tapInWindows(String text) {
        // Window roots come in the order they were added, so walking from the end tries the newest
        // first, for example a dropdown popup over a dialog over the activity.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            if (find(windows.get(i), text) != null) {
                tap(windows.get(i), text);
                return;
            }
        }
        throw new AssertionError("no window shows \"" + text + "\"");
    }

    protected static View find(View view, String text) {
        // An INVISIBLE or GONE view stops the search, so nothing below it can match even if its
        // children are VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the whole text, so a partial label or one in another case does
        // not match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The search is depth-first with children in index order; when a text appears more than
        // once, the first in that order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static <T extends Fragment> T shown(Activity activity, Class<T> fragment) {
        return shown(((FragmentActivity) activity).getSupportFragmentManager(), fragment);
    }

    private static <T extends Fragment> T shown(FragmentManager manager, Class<T> fragment) {
        for (Fragment f : manager.getFragments()) {
            // The fragment must be resumed and its view actually shown, so a fragment that is
            // created but hidden or not yet resumed does not count.
            if (fragment.isInstance(f) && f.isResumed() && f.getView() != null && f.getView().isShown()) {
                return fragment.cast(f);
            }
            // Each fragment's child manager is searched too, depth first, so pages hosted inside
            // another fragment are found.
            T child = shown(f.getChildFragmentManager(), fragment);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    protected static void idle() {
        // This runs only the tasks already due on the main looper; it does not move the looper
        // clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper in step with the clock until the condition holds (20 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Each round moves the looper clock 20 ms forward and sleeps 20 ms of real time, with t
        // counting elapsed ms. The assertion fails on the check after 1000 rounds, when t reaches
        // 20000.
        for (long t = 0; !condition.getAsBoolean(); t += 20) {
            assertTrue("timed out waiting for " + what, t < 20000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted sleep becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
