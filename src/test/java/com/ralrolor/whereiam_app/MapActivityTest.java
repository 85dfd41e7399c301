/*
 * Robolectric tests of MapActivity, which polls the server for each chosen id and draws the
 * results. Each test writes Anna and Bernd into a temporary data file, serves it with
 * PositionServer, and goes through the login screen to get the real map intent. It then reads back
 * the markers, circles, lines, camera and GPX file the poll loop produced. Background tasks run on
 * threads of their own, so the poll loop really runs alongside the test. A test ends the loop by
 * clearing cycle and interrupting the threads, and tearDown joins them before the server stops.
 */
package com.ralrolor.whereiam_app;

import static com.ralrolor.whereiam_app.LoginActivityTest.addId;
import static com.ralrolor.whereiam_app.LoginActivityTest.launch;
import static com.ralrolor.whereiam_app.LoginActivityTest.startServer;
import static com.ralrolor.whereiam_app.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    /**
     * The fields are: id code, id, name, figure number, newest slot, four longitudes, four
     * latitudes. Anna's newest slot is 2, so her current position is lon 13.4057, lat 52.5207;
     * Bernd's newest slot is 0, giving 13.3777, 52.5163.
     */
    static final String ANNA = "anna01,1,Anna,0,2,13.4050,13.4053,13.4057,13.4010,52.5200,52.5203,52.5207,52.5190\n";
    static final String BERND = "bernd2,2,Bernd,2,0,13.3777,13.3760,13.3765,13.3770,52.5163,52.5150,52.5155,52.5160\n";

    /** Runs each background task on a thread of its own, so that a test can wake or end the poll loop. */
    final List<Thread> threads = new ArrayList<>();
    /**
     * Every thread is recorded, so wake and tearDown also reach the finished lookup threads;
     * interrupting those does nothing.
     */
    final Executor executor = command -> {
        Thread thread = new Thread(command);
        threads.add(thread);
        thread.start();
    };
    Path data;
    HttpServer server;
    ActivityController<MapActivity> controller;
    MapActivity activity;

    @Before
    public void setUp() throws Exception {
        // This is installed before anything runs, so the login lookups and the poll loop both use
        // it.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        data = Files.createTempFile("people", ".txt");
        Files.writeString(data, ANNA + BERND);
        server = startServer(data);
    }

    @After
    public void tearDown() throws Exception {
        // With cycle off, the woken loop ends instead of polling again. Each join waits at most 15
        // s, and only then is the server stopped.
        if (activity != null)
            activity.cycle = false;
        wake();
        for (Thread thread : threads)
            thread.join(15000);
        server.stop(0);
    }

    /** Ends the poll loop's wait, so it reads the positions again now. */
    void wake() {
        for (Thread thread : threads)
            thread.interrupt();
    }

    /** Wakes the poll loop, whose cycle flag is off, and waits until it has ended and reported. */
    void awaitLoopEnd() throws InterruptedException {
        wake();
        // The last thread started is the poll loop, because openMap starts it after the login
        // lookups.
        threads.get(threads.size() - 1).join();
        // Idling runs the loop's end-of-run report on the UI thread, which is the toast and the
        // cleared positionTask the tests check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map screen, started with the intent that the login screen's map button makes. */
    void openMap(boolean write) throws Exception {
        if (write) {
            // The permission and mounted storage must both be in place before the write menu item
            // is clicked, or the file is not written.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        }
        LoginActivity login = launch().get();
        if (write)
            shadowOf(login).clickMenuItem(R.id.write);
        addId(login, "anna01");
        addId(login, "bernd2");
        login.buttonMap.performClick();
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        activity = controller.get();
        // The first poll's result has been drawn once any marker is present.
        waitFor(() -> !activity.map.getMarkers().isEmpty());
    }

    void assertAt(LatLng position, double lat, double lon) {
        // A tolerance of 1e-9 compares the parsed coordinates without depending on their last bit.
        assertEquals(lat, position.latitude, 1e-9);
        assertEquals(lon, position.longitude, 1e-9);
    }

    /** Moves Anna's newest position in the data file and waits until the map shows it. */
    void moveAnna(double lat, String others) throws Exception {
        // Only Anna's newest latitude, slot 2, is replaced. others takes the place of Bernd's
        // line, so "" drops Bernd from the file; String.valueOf(52.5220) writes "52.522".
        Files.writeString(data, ANNA.replace("52.5207", String.valueOf(lat)) + others);
        wake();
        // Exact equality holds because the app parses the same text into the same double.
        waitFor(() -> activity.map.getMarkers().get(0).getPosition().latitude == lat);
    }

    File gpxFile() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "Download/datas").listFiles();
        assertEquals(1, files.length);
        // The name is Anna, an underscore, 4 digits, an underscore, 6 digits and .gpx, so only the
        // first id is recorded.
        assertTrue(files[0].getName().matches("Anna_\\d{4}_\\d{6}\\.gpx"));
        return files[0];
    }

    @Test
    public void pollDrawsEachIdAndHoldsWakeLockWhileResumed() throws Exception {
        openMap(false);
        GoogleMap map = activity.map;
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertEquals(16, map.getZoom(), 0);
        assertEquals(2, map.getMarkers().size());
        // Icons follow the figure number: Anna's 0 gives girl1small and Bernd's 2 gives mansmall.
        assertEquals(R.drawable.girl1small, map.getMarkers().get(0).getIcon());
        assertAt(map.getMarkers().get(0).getPosition(), 52.5207, 13.4057);
        assertEquals(R.drawable.mansmall, map.getMarkers().get(1).getIcon());
        assertAt(map.getMarkers().get(1).getPosition(), 52.5163, 13.3777);
        // The camera starts on the first id's newest position.
        assertAt(map.getCameraTarget(), 52.5207, 13.4057);

        // There are four positions for each of two ids. The first circle is Anna's oldest, slot
        // (2+1) mod 4 = 3, at 52.5190, 13.4010, filled with COLOR of her figure number 0.
        assertEquals(8, map.getCircles().size());
        Circle oldest = map.getCircles().get(0);
        assertAt(oldest.getCenter(), 52.5190, 13.4010);
        assertEquals(Config.COLOR[0], oldest.getFillColor());
        Polyline anna = map.getPolylines().get(3);
        assertEquals(4, anna.getPoints().size());
        assertAt(anna.getPoints().get(3), 52.5207, 13.4057);
        // Bernd's line takes COLOR of his figure number, 2.
        assertEquals(Config.COLOR[2], map.getPolylines().get(7).getColor());

        // The wake lock is held while the screen is resumed and released on pause.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void nextMovesCameraToEachIdInTurn() throws Exception {
        openMap(false);
        // Next moves to the following id and wraps back to the first, keeping zoom 16.
        activity.buttonNext.performClick();
        assertAt(activity.map.getCameraTarget(), 52.5163, 13.3777);
        assertEquals(16, activity.map.getZoom(), 0);
        activity.buttonNext.performClick();
        assertAt(activity.map.getCameraTarget(), 52.5207, 13.4057);
    }

    @Test
    public void pollBeforeTheMapArrivesIsDrawnByTheNextPoll() throws Exception {
        openMap(false);
        GoogleMap map = activity.map;
        // With no map, this recreates a poll result that arrives before the map does. Setting
        // coordNew is what such a poll does on the UI thread.
        activity.map = null;
        // what a poll does on the UI thread, here before the map has come
        activity.coordNew.setChecked(true);
        // Handing the map over late must not lose the pending drawing: moveAnna shows that the
        // next poll still reaches the map.
        activity.onMapReady(map);
        moveAnna(52.5300, BERND);
    }

    @Test
    public void recreatedScreenEndsItsOldPollAndPollsAgain() throws Exception {
        openMap(false);
        Thread oldPoll = threads.get(threads.size() - 1);
        // recreate destroys the old screen. Its poll thread must end once woken, and the new
        // screen must start and draw from a poll of its own.
        controller.recreate();
        activity = controller.get();
        wake();
        oldPoll.join(5000);
        assertFalse(oldPoll.isAlive());
        waitFor(() -> !activity.map.getMarkers().isEmpty());
    }

    @Test
    public void pushStopsAndStartsPolling() throws Exception {
        openMap(false);
        activity.buttonPush.performClick();
        assertEquals(activity.getString(R.string.stop), ShadowToast.getTextOfLatestToast());
        // The first push stops the loop, which then ends and clears positionTask; the second push
        // starts a new loop that draws again.
        awaitLoopEnd();
        assertNull(activity.positionTask);

        activity.buttonPush.performClick();
        assertEquals(activity.getString(R.string.start), ShadowToast.getTextOfLatestToast());
        moveAnna(52.5300, BERND);
    }

    @Test
    public void lastFailedReadShowsNoPosition() throws Exception {
        openMap(false);
        // Bernd's line is removed, so his read now fails. Because his read is the last one of the
        // cycle, the loop ends reporting nowNoPosition.
        moveAnna(52.5300, "");
        activity.cycle = false;
        awaitLoopEnd();
        assertEquals(activity.getString(R.string.nowNoPosition), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpxTrackGetsMovedPointsOnlyAndIsClosedByBack() throws Exception {
        openMap(true);
        File gpx = gpxFile();
        // Anna moves from 52.5207 to 52.5209, then to 52.522.
        moveAnna(52.5209, BERND);
        // home and back while the track is recorded
        controller.pause().stop().saveInstanceState(new Bundle()).restart().resume();
        moveAnna(52.5220, BERND);
        String track = Files.readString(gpx.toPath());
        // Splitting on n occurrences gives n + 1 parts, so this counts 2 track points: 52.5207 and
        // 52.522, while 52.5209 was left out.
        assertEquals(2, track.split("<trkpt ").length - 1);
        assertTrue(track.contains("<trkpt lat=\"52.5207\" lon=\"13.4057\">"));
        assertTrue(track.contains("<trkpt lat=\"52.522\" lon=\"13.4057\">"));

        // Back stops the loop, finishes the screen with RESULT_OK and completes the GPX file,
        // which must then parse as XML whose first name element is Anna.
        activity.onBackPressed();
        assertFalse(activity.cycle);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Anna", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpx)
                .getElementsByTagName("name").item(0).getTextContent());
    }
}
