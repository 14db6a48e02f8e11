/*
 * Runs once per process, before any component. It stores the application context first so that
 * getAppContext works from code that has no Context, then sets up the database, the command
 * manager and the reply handler in that order.
 */
package br.com.alritor.tracker;

import android.app.Application;
import android.content.Context;

import br.com.alritor.dao.DB;
import br.com.alritor.trackerlib.CommandManager;
import br.com.alritor.trackerlib.parser.DefaultResponseHandler;

/**
 * Application start: opens the database and sets up the command manager and the handler of the
 * tracker's replies before any screen or receiver runs.
 */
public class TrackerApplication extends Application {

    /**
     * Holds the application context rather than an activity's, and is null until onCreate runs.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        DB.initialize(context);
        CommandManager.initialize(context);
        DefaultResponseHandler.initialize(new NotificationHelper(context));
    }

    public static Context getAppContext() {
        return context;
    }
}
