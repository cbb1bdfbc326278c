/*
 * Application start-up: gives the SMDocument singleton the application context and installs a
 * default Picasso instance as the global one.
 */
package com.dalnevel.refitcam.main;

import android.app.Application;

import com.squareup.picasso.Picasso;

public class RefitCamApplication extends Application {
    private final String TAG = RefitCamApplication.class.getSimpleName();

    // Lifecycle
    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before any activity, so SMDocument's preference methods have a context.
        SMDocument.getDocument().init(this);

        Picasso picasso = new Picasso.Builder(this).build();
        Picasso.setSingletonInstance(picasso);
    }
}
