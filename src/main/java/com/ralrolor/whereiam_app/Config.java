package com.ralrolor.whereiam_app;

public interface Config {
    
    // Datenbank
    public static final int LENGTHIDCODE = 6;
    
    // Grenze um Waypoint in Grad
    public static final double WAYPOINTDIFF = 0.0004;
    
    // Faktor für die Hineinzoomen auf die Karte
    public static final int ZOOMFACTOR = 16; 
    // Die Farben grün. rot, blau, weiß
    public static final int[] COLOR = new int[] {0xff00ff00,0xffff0000,0xff0000ff,0xffffffff};
    /**
     * Same order as COLOR, so one index gives both the color and its name. Length 4 sets the size
     * of the per-id arrays in LoginActivity.
     */
    public static final String[] COLORTEXT = new String[] {"grün","rot","blau","weiss"};
    // Request Code für den Aufruf einer Activity mit Resultat
    public static final int REQUEST_CODE_0 = 0;
    // Pause in ms bis nach dem Starten der GPS Recorder das erste Mal auf die Values in DB zugegriffen wird
    public static final int SLEEP_TIME_FOR_GET_POSITION = 10000;
}
