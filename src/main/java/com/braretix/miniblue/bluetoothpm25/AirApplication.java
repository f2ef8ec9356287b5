/*
 * Loads five OpenType fonts from the app's assets once, when the process starts, and keeps them in
 * static fields for the activities to apply, along with a static reference to the application
 * instance.
 */
package com.braretix.miniblue.bluetoothpm25;

import android.app.Application;
import android.graphics.Typeface;

public class AirApplication extends Application {

    private static AirApplication _instance;
    
    public static Typeface TheSansLP8ExBld;
    
    public static Typeface TheSansLP3Lig;
    
    public static Typeface TheSansLP6SeBldIT;
    
    public static Typeface TheSansLP7Bld;
    
    public static Typeface TheSansLP5Plain;
    
    @Override
    public void onCreate() {
       super.onCreate();
       _instance = (AirApplication)getApplicationContext();
       
       // Each path must exist under assets; createFromAsset throws if a file cannot be loaded,
       // which would stop the app at start.
       TheSansLP8ExBld = Typeface.createFromAsset(_instance.getAssets(), "fonts/TheSans-LP8ExBld.otf");
       TheSansLP3Lig = Typeface.createFromAsset(_instance.getAssets(), "fonts/TheSans-LP3Lig.otf");
       TheSansLP6SeBldIT = Typeface.createFromAsset(_instance.getAssets(), "fonts/TheSans-LP6SeBldIT.otf");
       TheSansLP7Bld = Typeface.createFromAsset(_instance.getAssets(), "fonts/TheSans-LP7Bld.otf");
       TheSansLP5Plain = Typeface.createFromAsset(_instance.getAssets(), "fonts/TheSans-LP5Plain.otf");
    }

    public static AirApplication getInstace() {
       return _instance;
    }
}
