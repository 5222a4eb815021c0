/*
 * Application subclass whose onCreate only runs the default startup.
 */
package ru.mivera.lama.warehouseoperations;

import android.app.Application;

public class WHOperations extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

    }
}
