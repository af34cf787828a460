/*
 * Application subclass that stores itself in a static field during onCreate and then builds the
 * database helper, font holder and settings object that other code reaches through getInstance.
 * MultiDex is installed in attachBaseContext, which the platform calls before onCreate. Until
 * onCreate has run, getFonts and getPreferences return null and getDatabase throws
 * NullPointerException.
 */
package esa.sentinel;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.multidex.MultiDex;

import esa.sentinel.database.SentinelDatabaseHelper;
import esa.sentinel.settings.AppSettings;
import esa.sentinel.ui.models.TimeInterval;
import esa.sentinel.util.Fonts;

import java.util.Calendar;
import java.util.Date;

public class SentinelApplication extends Application {
    /****** Variables ******/
    private boolean ready;
    private AppSettings preferences;
    private Fonts fonts;
    private SentinelDatabaseHelper databaseHelper;

    // Debuggable
    private static boolean debuggable = false;

    /**
     * Calendar months count from zero, so 11 selects the twelfth month. The start is one second
     * past midnight on day 24 and the finish is 23:59:59 on day 31 of that same month and year, in
     * the default time zone. The second half reuses the calendar, changing only day and time of
     * day.
     */
    private TimeInterval buildDefaultTimeInterval() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2017);
        calendar.set(Calendar.MONTH, 11);
        calendar.set(Calendar.DAY_OF_MONTH, 24);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 1);
        calendar.set(Calendar.MILLISECOND, 0);
        Date start = calendar.getTime();
        calendar.set(Calendar.DAY_OF_MONTH, 31);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        Date finish = calendar.getTime();
        return start != null && finish != null ? new TimeInterval(start, finish) : null;
    }

    /****** Singleton Variables ******/
    private static SentinelApplication instance;

    public static SentinelApplication getInstance() { return instance; }

    public static boolean isDebuggable() {
        return debuggable;
    }

    /**
     * The helper opens the writable database; on SQLiteException the trace is printed and null is
     * returned, so callers must handle null.
     */
    public SQLiteDatabase getDatabase() {
        SQLiteDatabase database = null;
        try {
            database = databaseHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } return database;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public Fonts getFonts() {
        return this.fonts;
    }

    public AppSettings getPreferences() {
        return this.preferences;
    }

    /**
     * Returns false both when there is no active network and when one exists but is not connected.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /****** Singleton Getters ******/
    public boolean isReady() {
        return ready;
    }

    /****** Singleton Setters ******/
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /****** Inherited Methods ******/
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the helpers are built, so getInstance already returns this while their
        // constructors run.
        instance = this;
        buildDefaultTimeInterval();
        databaseHelper = new SentinelDatabaseHelper(this);
        fonts = new Fonts(this);
        preferences = new AppSettings();
    }
}
