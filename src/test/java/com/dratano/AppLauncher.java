/*
 * Runs the app under Robolectric as a manual check and asserts nothing. It builds and shows
 * Audio70526, lets Host drain the services its start queued, then prints each row of the list that
 * the activity set as its content view.
 */
package com.dratano;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches Audio70526 as Android would, runs the services it starts and prints the
 * track titles that the screen then shows. Run it with mvn -B test -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        Host host = new Host();
        Audio70526 activity = Robolectric.buildActivity(Audio70526.class).setup().get();
        host.runServices();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Audio70526 shows:");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }
}
