/*
 * Robolectric tests that drive LoginActivity against PositionServer on loopback, fed from a sample
 * data file. The helpers startServer, launch, waitFor and addId are shared with MapActivityTest.
 * Each test starts the server, launches the screen the way the launcher does, adds id codes, and
 * then checks the list rows, the toasts and the intent handed to MapActivity. stopServer frees the
 * port after every test, so the next test can bind it again.
 */
package com.ralrolor.whereiam_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.ralrolor.whereiam_app.server.PositionServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The path is relative to the working directory. The tests below rely on it knowing anna01,
     * bernd2, clara3 and dieter, and not knowing nobody.
     */
    static final Path SAMPLE = Paths.get("stubs/com/ralrolor/whereiam_app/server/people.txt");

    /**
     * Tests that stop the server themselves set this to null, so stopServer skips it.
     */
    HttpServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /** The server stand-in on the port that the app's proxy setting names. */
    static HttpServer startServer(Path data) throws Exception {
        // The port comes from the system property http.proxyPort, so the app's requests reach this
        // server through its proxy setting. If the property is unset, Integer.getInteger gives
        // null and unboxing it throws NullPointerException.
        return PositionServer.start(Integer.getInteger("http.proxyPort"), data);
    }

    /** Starts the app as its launcher does. */
    static ActivityController<LoginActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ralrolor.whereiam_app");
        // Checks that the manifest makes LoginActivity the launcher entry.
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        // setup runs create, start and resume, so the screen's start-up server check has begun
        // once this returns.
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 × 20 ms, about 10 s. Each round idles the main looper so that results
        // the background tasks post to the UI thread get handled.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final check here lets a condition that became true during the last idle still pass.
        assertTrue("timed out", done.getAsBoolean());
    }

    static void addId(LoginActivity activity, String idCode) throws InterruptedException {
        activity.editIdCode.setText(idCode);
        activity.buttonAdd.performClick();
        // The lookup is taken as reported once the screen has cleared readUserTask.
        waitFor(() -> activity.readUserTask == null);
    }

    @Test
    public void startStaysWithServerAndFinishesWithout() throws Exception {
        server = startServer(SAMPLE);
        LoginActivity activity = launch().get();
        assertNotNull(activity.editIdCode);
        assertNotNull(activity.buttonAdd);
        assertNotNull(activity.buttonMap);
        assertTrue(activity.list instanceof ListView);
        assertFalse(activity.isFinishing());

        // With no server running, a fresh launch must show noServer and finish itself.
        server.stop(0);
        server = null;
        activity = launch().get();
        assertEquals(activity.getString(R.string.noServer), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startChecksTheServerWhileALookupStillRetries() throws Exception {
        server = startServer(SAMPLE);
        LoginActivity first = launch().get();
        server.stop(0);
        server = null;
        first.editIdCode.setText("anna01");
        first.buttonAdd.performClick();
        // The second launch's server check must fail and finish the screen within 5 s, even though
        // first's lookup is still retrying against the dead server.
        long start = System.nanoTime();
        assertTrue(launch().get().isFinishing());
        assertTrue(System.nanoTime() - start < 5_000_000_000L);
        // cancel(true) interrupts the lookup thread. post then breaks out of its backoff sleep and
        // gives -1 instead of retrying further.
        first.readUserTask.cancel(true);
    }

    @Test
    public void addIdListsKnownCodesUpToFour() throws Exception {
        server = startServer(SAMPLE);
        LoginActivity activity = launch().get();
        addId(activity, "anna01");
        addId(activity, "bernd2");
        assertEquals(2, activity.adapter.getCount());
        // Rows read "id code : name mit Farbe colour", listed in the order the codes were added.
        assertEquals("anna01 : Anna mit Farbe grün", activity.adapter.getItem(0));
        assertEquals("bernd2 : Bernd mit Farbe blau", activity.adapter.getItem(1));

        // Neither a code the screen rejects as malformed nor a code the server does not know adds
        // a row.
        addId(activity, "abc");
        assertEquals(activity.getString(R.string.wrongIdCode), ShadowToast.getTextOfLatestToast());
        addId(activity, "nobody");
        assertEquals(activity.getString(R.string.noUser), ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.adapter.getCount());

        // clara3 and dieter fill the four slots, so emil55 is refused with noMoreIds; dieter
        // sitting at row 3 shows that the order of adding is kept.
        addId(activity, "clara3");
        addId(activity, "dieter");
        addId(activity, "emil55");
        assertEquals(activity.getString(R.string.noMoreIds), ShadowToast.getTextOfLatestToast());
        assertEquals(4, activity.adapter.getCount());
        assertEquals("dieter : Dieter mit Farbe weiss", activity.adapter.getItem(3));
    }

    @Test
    public void mapButtonNeedsAnIdAndHandsOnTheChosenIds() throws Exception {
        server = startServer(SAMPLE);
        LoginActivity activity = launch().get();
        activity.buttonMap.performClick();
        assertEquals(activity.getString(R.string.noChoosedId), ShadowToast.getTextOfLatestToast());
        // With no id chosen, the map button starts nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        addId(activity, "anna01");
        addId(activity, "clara3");
        activity.buttonMap.performClick();
        Intent map = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(2, map.getIntExtra("numberIds", 0));
        // The arrays always have four cells: unused cells hold null or 0, and numberIds counts the
        // filled ones.
        assertArrayEquals(new String[] {"anna01", "clara3", null, null}, map.getStringArrayExtra("idCodes"));
        assertArrayEquals(new String[] {"Anna", "Clara", null, null}, map.getStringArrayExtra("names"));
        assertArrayEquals(new int[] {0, 1, 0, 0}, map.getIntArrayExtra("figureNumbers"));
        // fileWrite is false because the write menu item was never chosen.
        assertFalse(map.getBooleanExtra("fileWrite", true));
    }

    @Test
    public void quickAddsKeepEachCodeAndFillTheSlotsInOrder() throws Exception {
        server = startServer(SAMPLE);
        LoginActivity activity = launch().get();
        List<Runnable> lookups = new ArrayList<>();
        // From here on, each click's lookup is only collected and not run, so lookups.get(i) is
        // the i-th click's lookup and the test chooses the order in which they run.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        for (String code : new String[] {"anna01", "bernd2", "nobody", "clara3"}) {
            activity.editIdCode.setText(code);
            activity.buttonAdd.performClick();
        }
        // The first two lookups both answer before the screen hears of either; the last one ends
        // before the third.
        lookups.get(0).run();
        lookups.get(1).run();
        // This single idle hands both queued results to the screen together.
        shadowOf(Looper.getMainLooper()).idle();
        // Although clara3's lookup ends before nobody's, the slots still read anna01, bernd2,
        // clara3. So each answer is matched to its own code, and the unknown code takes no slot.
        lookups.get(3).run();
        shadowOf(Looper.getMainLooper()).idle();
        lookups.get(2).run();
        shadowOf(Looper.getMainLooper()).idle();
        activity.buttonMap.performClick();
        Intent map = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(3, map.getIntExtra("numberIds", 0));
        assertArrayEquals(new String[] {"anna01", "bernd2", "clara3", null}, map.getStringArrayExtra("idCodes"));
        assertArrayEquals(new String[] {"Anna", "Bernd", "Clara", null}, map.getStringArrayExtra("names"));
    }

    @Test
    public void writeMenuNeedsStoragePermission() throws Exception {
        server = startServer(SAMPLE);
        LoginActivity activity = launch().get();
        // Without the permission, the write item asks for WRITE_EXTERNAL_STORAGE and leaves
        // filewrite off.
        shadowOf(activity).clickMenuItem(R.id.write);
        assertFalse(activity.filewrite);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Once the permission is granted, write turns filewrite on and nowrite turns it off again.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.write);
        assertTrue(activity.filewrite);
        shadowOf(activity).clickMenuItem(R.id.nowrite);
        assertFalse(activity.filewrite);
    }
}
