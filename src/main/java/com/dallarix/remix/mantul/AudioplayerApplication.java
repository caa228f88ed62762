package com.dallarix.remix.mantul;

import android.app.Application;

/**
 * The app's application: hands its context to NetworkUtils before any component starts.
 */
public class AudioplayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
    }
}
