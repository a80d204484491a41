package com.seltero.facebookat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import api.ApiServer;

/**
 * Starts the app as its host would: the API stand-in on a free port with the data in stubs/api, and
 * MainActivity under Robolectric against it; then prints what the screen shows. Not a test (its name
 * keeps it out of the test run): mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer(new File("stubs/api"), 0);
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.waitFor(() -> !activity.loading);
        System.out.println("Title: " + activity.getTitle());
        for (String thumb : activity.imageThumbs)
            System.out.println("Thumbnail: " + thumb);
        server.stop();
    }
}
