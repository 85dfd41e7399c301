/*
 * Shows the last four known positions of each tracked id on a hybrid Google map and can record the
 * first id's movement as a GPX file. onCreate reads ids, names and figure numbers from the
 * launching intent and starts a background task that polls the database for every id. Each result
 * is parsed into the static lat/lon ring buffers and lastIndex, after which the task checks the
 * switch on the UI thread. The switch listener redraws markers and traces and appends a track
 * point. writeData(true) opens the file and writes its header before any point is written, and
 * writeData(false) writes the tail and closes it.
 */
package com.ralrolor.whereiam_app;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralrolor.whereiam_app.userdatabase.DBController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class MapActivity extends Activity implements OnMapReadyCallback {

    public static final String TAG = "MAPACTIVITY-----";

    GoogleMap map;
    PolylineOptions trace;
    MapFragment mapFragment;
    LatLng currentPosition;
    Button buttonPush, buttonNext;
    Switch coordNew;
    int numberIds;
    /**
     * Replaced in onCreate by the array from the intent, so this four-slot allocation is not the
     * one used.
     */
    String[] idCodes = new String[4];
    /**
     * Single-element out-parameter: readPositions stores its raw result string in dbResult[0].
     */
    String[] dbResult = new String[1];
    private static String[] names = new String[4];
    private static int[] figureNumbers = new int[4];
    /**
     * lastIndex[i] is the slot, 0 to 3, that holds the newest position of id i in its four-slot
     * ring.
     */
    private static int[] lastIndex = new int[4];
    /**
     * lat[i][j] and lon[i][j] hold four positions per id. The background loop writes them while
     * UI-thread listeners read them, and being static they are shared by every instance of the
     * activity.
     */
    private static double[][] lat = new double[4][4];
    private static double[][] lon = new double[4][4];
    DBController controller;
    /**
     * Return value of the last readPositions call, checked once the poll loop ends.
     */
    int status;
    boolean filewrite;
    /**
     * Volatile because the background loop reads it while UI callbacks set it.
     */
    volatile boolean cycle;
    private PowerManager.WakeLock wakeLock;
    volatile AsyncTask<Void, Void, Void> positionTask;
    /**
     * True while polling runs. It starts true because onCreate starts polling, and the push button
     * flips it.
     */
    boolean onStop = true;
    /**
     * Guards every write to fos. hasStorage sets it when the directory is writable, and closing
     * the file clears it.
     */
    boolean isFOSready = false;
    FileOutputStream fos = null;
    int currentPosIndex;
    /**
     * Last point written to the GPX file. Starting at 0,0 means the first point is written unless
     * it lies near 0,0.
     */
    double lastLatPoint = 0, lastLonPoint = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity);

        Intent intent;

        cycle = true;
        currentPosIndex = 0;

        // get if the screen is locked
        KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        // If the device is locked when the screen is created, it hands a result back and exits the
        // process, so nothing below runs.
        if( myKM.inKeyguardRestrictedInputMode()) {
            // it is locked
            Log.e(TAG, "Gerät ausgeschaltet!");
            cycle = false;
            positionTask = null;
            intent = new Intent(this, LoginActivity.class);
            setResult(Activity.RESULT_OK, intent);
            finish();
            System.exit(0);
        }

        // The application object itself is cast, so the app's Application class must be
        // DBController.
        controller = (DBController) getApplicationContext();
        buttonPush = (Button) findViewById(R.id.Pushbutton);
        buttonNext = (Button) findViewById(R.id.Nextbutton);
        coordNew = (Switch) findViewById(R.id.coordSwitch);
        coordNew.setChecked(false);

        // With the default of 0, no id is polled and the Next button always returns to index 0.
        numberIds = getIntent().getIntExtra("numberIds", 0);
        idCodes = getIntent().getStringArrayExtra("idCodes");
        filewrite = getIntent().getBooleanExtra("fileWrite", false);
        names = getIntent().getStringArrayExtra("names");
        figureNumbers = getIntent().getIntArrayExtra("figureNumbers");

        buttonPush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // When stopped, it restarts with a new task, because the earlier loop has already
                // ended. A new file is opened if recording is on.
                if(!onStop) {
                    Toast.makeText(getApplicationContext(), R.string.start, Toast.LENGTH_LONG).show();
                    onStop = true;
                    cycle = true;
                    if (filewrite)
                        writeData(true);
                    getPositions(idCodes);
                }
                else {
                    // Clearing cycle ends the loop only after its current sleep. writeData(false)
                    // writes the tail and closes the file.
                    Toast.makeText(getApplicationContext(), R.string.stop, Toast.LENGTH_LONG).show();
                    onStop = false;
                    cycle = false;
                    if (filewrite)
                        writeData(false);
                }
            }
        });

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Steps through the ids and wraps: with numberIds 3 the index goes 0, 1, 2, 0. The
                // camera jumps to that id's newest slot.
                currentPosIndex = currentPosIndex + 1;
                if (currentPosIndex >= numberIds)
                    currentPosIndex = 0;
                currentPosition = new LatLng(lat[currentPosIndex][lastIndex[currentPosIndex]],
                        lon[currentPosIndex][lastIndex[currentPosIndex]]);
                if (map != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, Config.ZOOMFACTOR));
                }
            }
        });

        coordNew.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The poll task sets the switch after each poll as a signal. This redraw then
                // resets it to false, which calls the listener again with false and does nothing.
                if (isChecked) {
                    // Only id 0's newest point goes into the GPX file.
                    if (filewrite)
                        writeData(lat[0][lastIndex[0]], lon[0][lastIndex[0]]);
                    // map stays null until onMapReady has run; the next poll draws then.
                    if (map != null) {
                        map.clear();
                        // The map is cleared and every id is redrawn, but only the selected id
                        // moves the camera.
                        for (int i = 0; i < numberIds; i++)
                            if (i == currentPosIndex)
                                updateTraces(true, figureNumbers[i], lastIndex[i], lat[i], lon[i]);
                            else
                                updateTraces(false, figureNumbers[i], lastIndex[i], lat[i], lon[i]);
                    }
                    coordNew.setChecked(false);
                }
            }

        });

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady, so map is null until then.
        mapFragment.getMapAsync(this);

        // get first position
        getPositions(idCodes);

        // The poll task posts its switch update to the UI queue, which cannot run before onCreate
        // returns. So the header is written before any track point.
        if (filewrite)
            writeData(true);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        // Only the zoom is set here. The camera target is set by updateTraces or the Next button.
        map.moveCamera(CameraUpdateFactory.zoomTo(Config.ZOOMFACTOR));
    }

    /**
     * Each call starts a new task whose loop reads every id, fills the buffers and signals the UI
     * until cycle is false.
     */
    public void getPositions(String[] idCodes) {

        final String[] id = idCodes;
        final Context context = MapActivity.this;

        positionTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... v) {
                while (cycle) {

                    // Flat copies with four slots per id. Id i, slot j sits at i*4+j, so id 2,
                    // slot 1 is at 9.
                    double[] latAll = new double[4 * 4];
                    double[] lonAll = new double[4 * 4];

                    for (int i = 0; i < numberIds; i++) {

                        // get data into dbResult[0] from the database
                        status = controller.readPositions(context, id[i], dbResult);
                        // Expected shape, for example
                        // ["1","8.1","8.2","8.3","8.4","47.1","47.2","47.3","47.4"]. Stripping
                        // gives lastIndex 1, longitudes 8.1 to 8.4 and latitudes 47.1 to 47.4.
                        String position = dbResult[0];

                        // strip the enclosing brackets and quotation marks; values are comma-separated
                        position = position.substring(1, position.length() - 1).replace("\"", "");
                        position.trim();

                        StringTokenizer tok = new StringTokenizer(position, ",");

                        // The first token is the slot of the newest position.
                        lastIndex[i] = Integer.valueOf(tok.nextToken());

                        // read the 4 longitudes, then the 4 latitudes
                        for (int j = 0; j < 4; j++) {
                            // If there are fewer tokens, the remaining slots keep their values
                            // from the previous poll.
                            if (tok.hasMoreTokens())
                                lon[i][j] = Double.parseDouble(tok.nextToken());
                        }
                        for (int j = 0; j < 4; j++) {
                            if (tok.hasMoreTokens())
                                lat[i][j] = Double.parseDouble(tok.nextToken());
                        }

                        for (int j = 0; j < 4; j++) {
                            latAll[i * 4 + j] = lat[i][j];
                            lonAll[i * 4 + j] = lon[i][j];
                        }
                    }

                    // fill arrays lat[][] and lon[][] with all data from latAll[] and lonAll[]
                    for (int i = 0; i < numberIds; i++)
                        for (int j = 0; j < 4; j++) {
                            lat[i][j] = latAll[i * 4 + j];
                            lon[i][j] = lonAll[i * 4 + j];
                        }

                    // The UI thread does the drawing and file writing through the switch listener.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coordNew.setChecked(true);
                        }
                    });

                    try {
                        // Interval between polls. A stop request is noticed only after this sleep.
                        Thread.sleep(Config.SLEEP_TIME_FOR_GET_POSITION);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Void v) {

                // Runs on the UI thread after the loop ends. status is from the last read, so any
                // other code shows the no-position notice.
                positionTask = null;
                if (status != HttpURLConnection.HTTP_ACCEPTED)
                    Toast.makeText(getApplicationContext(), R.string.nowNoPosition, Toast.LENGTH_LONG).show();
            }
        };

        positionTask.execute(null, null, null);
    }

    /**
     * Needs map to be non-null. It draws the figure's marker at the newest slot, then circles and
     * a line through all four slots from oldest to newest.
     */
    public void updateTraces(boolean isChoosedAvatar, int figureType, int lastIndex,
                             double[] latTrace, double [] lonTrace) {

        int color = 0;

        currentPosition = new LatLng(latTrace[lastIndex], lonTrace[lastIndex]);
        if (isChoosedAvatar)
            map.moveCamera(CameraUpdateFactory.newLatLng(currentPosition));

        // A figureType outside 0 to 3 gets no marker and color 0.
        switch(figureType) {

            case 0:
                map.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.girl1small))
                        .anchor(0.5f, 1f)
                        .flat(true)
                        .position(currentPosition));
                color = Config.COLOR[0];
                break;

            case 1:
                map.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.girl2small))
                        .anchor(0.5f, 1f)
                        .flat(true)
                        .position(currentPosition));
                color = Config.COLOR[1];
                break;

            case 2:
                map.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.mansmall))
                        .anchor(0.5f, 1f)
                        .flat(true)
                        .position(currentPosition));
                color = Config.COLOR[2];
                break;

            case 3:
                map.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.businessmansmall))
                        .anchor(0.5f, 1f)
                        .flat(true)
                        .position(currentPosition));
                color = Config.COLOR[3];
                break;
        }

        trace = new PolylineOptions().geodesic(true).color(color).width(10);
        // The line starts after the newest slot. With lastIndex 1 it visits slots 2, 3, 0 and ends
        // at 1.
        int newIndex = lastIndex;

        // walk the ring buffer of 4 positions, starting after the newest one
        do {

            if (newIndex == 3)
                newIndex = 0;
            else
                newIndex = newIndex + 1;

            LatLng start = new LatLng(latTrace[newIndex], lonTrace[newIndex]);
            Circle circle = map.addCircle(new CircleOptions()
                    .fillColor(color)
                    .strokeColor(Color.YELLOW)
                    .strokeWidth(3f)
                    .center(start));

            // Circle radius is in meters.
            circle.setRadius(5);
            trace.add(start);

            // A polyline is added on each pass, so four overlapping lines are drawn with one to
            // four points each.
            map.addPolyline(trace);

        } while (newIndex != lastIndex);

    }


    /**
     * On API 23 and later, a missing permission is requested and false is returned. Nothing here
     * reacts to the grant, so the file opens on a later start.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Returns the writable Download/datas directory and sets isFOSready, or returns null when
     * storage is unmounted, permission is missing or the directory cannot be created.
     */
    public File hasStorage() {

        String state = Environment.getExternalStorageState();

        File file = null;

        if(Environment.MEDIA_MOUNTED.equals(state) && isStoragePermissionGranted()) {

            String root = Environment.getExternalStorageDirectory().toString();
            root += "/Download/datas";
            File directory = new File(root);

            // Uses an existing directory or creates it with any missing parents.
            if (directory.isDirectory() || directory.mkdirs()) {
                if (directory.canWrite()) {
                    isFOSready = true;
                    file = directory;
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.noStorage, Toast.LENGTH_LONG).show();
                    isFOSready = false;
                }
            }
        }

        return file;
    }

    /**
     * true opens a new GPX file and writes its header, and false writes the tail and closes it.
     */
    protected void writeData (boolean startstop) {

        if(startstop) {
            File fileDirectory = hasStorage();
            if (fileDirectory != null) {

                SimpleDateFormat sdf = new SimpleDateFormat("MMdd_HHmmss");
                String currentDateandTime = sdf.format(new Date());
                // The name is the first id's name plus month-day and hour-minute-second. A new
                // file is made on each start unless starts fall within the same second.
                String fileName = "/" + names[0] + "_" + currentDateandTime + ".gpx";

                try {
                    String filename = fileDirectory.getAbsolutePath() + fileName;
                    File currentFile = new File(filename);
                    Log.e(TAG, "Directory in writeData: " + currentFile.toString() + " for startStop: " + startstop);
                    fos = new FileOutputStream(currentFile);

                    String gpxName = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>" +
                            "<gpx version=\"1.1\" creator=\"WhereAreYou\">\n<trk><name>";
                    gpxName += names[0] + "</name>\n<trkseg>\n";
                    // Always true here, because hasStorage returned a directory.
                    if (isFOSready) {
                        fos.write(gpxName.getBytes());
                        fos.flush();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {

            String gpxTail = "</trkseg>\n</trk>\n</gpx>";
            // A closed or never-opened stream is skipped, and isFOSready is cleared after closing,
            // so a repeated stop does nothing.
            if (isFOSready) {
                try {
                    fos.write(gpxTail.getBytes());
                    fos.flush();
                    fos.close();
                    isFOSready = false;
                    Log.e(TAG, "File closed");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Appends one track point with the current time, unless it moved too little from the last
     * written point.
     */
    protected void writeData (double latPoint, double lonPoint) {

        double diffLat = Math.abs(latPoint - lastLatPoint);
        double diffLon = Math.abs(lonPoint - lastLonPoint);

        // skip points that barely moved from the last written one
        if(diffLat < Config.WAYPOINTDIFF && diffLon < Config.WAYPOINTDIFF) {
            return;
        }

        lastLatPoint = latPoint;
        lastLonPoint = lonPoint;

        try {
            // Time with a numeric zone offset, for example 2000-01-01T12:00:00+0100.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            String trkPoint = "<trkpt lat=\"" + latPoint + "\" lon=\"" +
                    lonPoint + "\"><time>" + df.format(new Date()) +
                    "</time></trkpt>\n";
            // Points arriving before a file is open, or after it is closed, are dropped but still
            // become the new reference point.
            if (isFOSready) {
                fos.write(trkPoint.getBytes());
                fos.flush();
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Stops the poll loop and closes the file before returning to the login screen.
        cycle = false;
        if(filewrite)
            writeData(false);
        Intent intent = new Intent(this, LoginActivity.class);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        acquireWakeLock(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseWakeLock();
    }

    public void acquireWakeLock(Context context) {
        // Releases any previous lock so that only one is held.
        if (wakeLock != null)
            wakeLock.release();

        PowerManager wakeMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Keeps the screen bright while the activity is resumed, turns it on when acquired and
        // leaves it on briefly after release.
        wakeLock = wakeMgr.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE, "WakeLock");
        wakeLock.acquire();
    }

    public void releaseWakeLock() {
        if (wakeLock != null) wakeLock.release();
        wakeLock = null;
    }

    @Override
    protected void onDestroy() {
        // Ends the poll loop also when the screen is rebuilt without the back button. The GPX
        // file stays open while the screen is only stopped; its tail is written whenever the
        // stream is ready, even if filewrite is false.
        cycle = false;
        writeData(false);
        super.onDestroy();
    }
}
