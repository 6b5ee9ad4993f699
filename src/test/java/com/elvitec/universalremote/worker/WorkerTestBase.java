/*
 * Base class for the worker tests. StandIns runs the TV servers once per class, and each test gets
 * a test WorkManager and a receiver that records every CommonBroadcast command in events and the
 * UUID of each TV_ADD in added. Subclasses send commands through CommonService, then poll these
 * lists, Preferences or a TV's log with waitFor, which runs the main looper so the worker's
 * broadcasts get delivered. startWorkerAndFind has to come before found or any pairing, because
 * found only waits for device lists the worker fills. tearDown stops a worker that still listens,
 * so the next test starts without one.
 */
package com.elvitec.universalremote.worker;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.connectsdk.str_tv;
import com.elvitec.PreferencesDevices.PrefDevices;
import com.elvitec.universalremote.common.CommonBroadcast;
import com.elvitec.universalremote.common.CommonService;
import com.elvitec.universalremote.util.Preferences;
import com.elvitec.universalremote.util.UtilsWorker;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/**
 * What the worker's tests share: the stand-in TVs running, the broadcasts the worker sends
 * (CommonBroadcast) recorded, and the steps the screens take to start it, find and pair.
 */
public abstract class WorkerTestBase {
    protected Context context;
    protected Preferences preferences;
    /**
     * Commands are kept in arrival order with duplicates, so tests clear events before a step when
     * contains should match only that step.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected final List<String> added = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Started once for the class, so every test in it talks to the same running TV servers.
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        preferences = new Preferences(context);
        // PRESERVE_EXECUTORS keeps WorkManager's real background executors, so the worker runs on
        // its own threads rather than synchronously; tests therefore poll with waitFor instead of
        // checking right after a call.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        // A new receiver is registered for each test on the application context; only
        // ACTION_CONNECT broadcasts from inside the app reach it.
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                events.add(intent.getStringExtra(CommonBroadcast.COMMAND));
                // Only TV_ADD also records its P_UUID, which lets pairing steps wait for one
                // particular TV to be saved.
                if (CommonBroadcast.TV_ADD.equals(intent.getStringExtra(CommonBroadcast.COMMAND))) {
                    added.add(intent.getStringExtra(CommonBroadcast.P_UUID));
                }
            }
        }, new IntentFilter(CommonBroadcast.ACTION_CONNECT), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // Tests that already stopped the worker skip this; otherwise the worker is disconnected
        // and the test waits until its CommandReceiver is unregistered.
        if (workerListens()) {
            CommonService.serviceDisconnect(context);
            waitFor("the worker to stop", () -> !workerListens());
        }
    }

    /** As the wizard does: the worker started, search mode, find. */
    protected void startWorkerAndFind() {
        UtilsWorker.runWorker(context);
        // Commands sent before the worker registers its receiver would reach no receiver, so this
        // wait comes before appOpen and findTv.
        waitFor("the worker's receiver", this::workerListens);
        CommonService.appOpen(context, 1);
        CommonService.findTv(context);
    }

    protected str_tv pairRokuTv() {
        startWorkerAndFind();
        // Picked by name because more than one Roku device can be found; a Roku TV needs no code,
        // so paringStart alone leads to TV_ADD.
        str_tv roku = found(str_tv.DeviceType.TYPE_ROKU, "Living Room Roku TV");
        CommonService.paringStart(context, roku.getUuid());
        waitFor("cmd_added", () -> added.contains(roku.getUuid()));
        // The entry from the found list is returned, so callers that need its saved list id look
        // it up again among the USER devices.
        return roku;
    }

    protected str_tv found(str_tv.DeviceType type, String name) {
        return found(PrefDevices.FOUND, type, name);
    }

    /**
     * Waits until the list holds a TV of that type, with that name unless name is null, and
     * returns the first match in list order; the lambda fills match because it can't assign a
     * local. Fails after 20 s through waitFor.
     */
    protected str_tv found(PrefDevices list, str_tv.DeviceType type, String name) {
        List<str_tv> match = new ArrayList<>();
        waitFor(type + " found", () -> {
            for (str_tv tv : preferences.getDevices(list)) {
                if (tv.getType() == type && (name == null || name.equals(tv.getName()))) {
                    match.add(tv);
                    return true;
                }
            }
            return false;
        });
        return match.get(0);
    }

    /**
     * The worker counts as running while any CommandReceiver of WorkerUniversalTV is registered in
     * the shadow application, whatever WorkManager reports.
     */
    protected boolean workerListens() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof WorkerUniversalTV.CommandReceiver) {
                return true;
            }
        }
        return false;
    }

    protected static boolean received(List<String> received, int from, String command) {
        for (String line : received.subList(from, received.size())) {
            if (line.contains(command)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper, in step with the clock, until the condition holds (20 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // 20_000_000_000 ns is 20 s of real time; a condition already true returns at once without
        // running the looper.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each round moves the main looper's clock 20 ms and sleeps 20 ms of real time, so
            // both posted main-thread tasks and the worker's background threads get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
