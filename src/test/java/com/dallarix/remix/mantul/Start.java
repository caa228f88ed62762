package com.dallarix.remix.mantul;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import trackserver.TrackServer;

/**
 * The app's start, not a test (mvn test -Dtest=Start runs it): launches the launcher activity from
 * the manifest in Robolectric, as Android does, with the track server running, and prints what
 * the screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        HttpServer server = TrackServer.start();
        try {
            Host host = new Host();
            host.service(AudioCacheService.class);
            Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            final ViewGroup grid = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            host.runUntil(() -> grid.getChildCount() > 0);
            System.out.println(activity.getTitle() + ": " + grid.getChildCount() + " tracks");
            for (int i = 0; i < grid.getChildCount(); i++) {
                System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
            }
        } finally {
            server.stop(0);
        }
    }
}
