/*
 * Runs one Robolectric test per podcast, each podcast name paired with its episode count. Each run
 * starts the stub server and has Feeds expand and save that podcast's playlist, as the list screen
 * does before it opens an episode. It then builds the podcast's episode screen by reflection on
 * the last index and checks the title and the track counter. Finally it tears down both services
 * and the server.
 */
package com.norneNix.almunchedhamoodalkhder;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import com.norneNix.almunchedhamoodalkhder.stubs.StubServer;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Each of the 14 episode screens opens on the episode its list screen taps. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeScreensTest {
    @Parameters(name = "{0}")
    public static List<Object[]> podcasts() {
        // The count is the last episode's number: "Podcast14431" with 3 gives TRACK_INDEX 2 and
        // expects "Episode 3" and "3 of 3".
        return Arrays.asList(new Object[][] {{"Podcast14430", 2}, {"Podcast14431", 3}, {"Podcast14432", 2},
                {"Podcast14433", 3}, {"Podcast14434", 2}, {"Podcast14435", 3}, {"Podcast14436", 2}, {"Podcast14437", 3},
                {"Podcast14438", 2}, {"Podcast14439", 3}, {"Podcast21658", 2}, {"Podcast28134", 3}, {"Podcast28135", 2},
                {"Podcast28871", 3}});
    }

    @Parameter(0)
    public String podcast;
    @Parameter(1)
    public int episodes;

    @Test
    public void opensOnTheLastEpisodeOfItsPodcast() throws Exception {
        StubServer server = StubServer.start();
        try {
            // as the list screen's onItemClick: the manager holds the playlist, the intent the index
            new Feeds(podcast).expand();
            // The screen class is found only by this name, so each podcast needs a class named
            // package + "." + podcast + "_Episode", or Class.forName throws.
            String episode = getClass().getPackage().getName() + "." + podcast + "_Episode";
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(episode).asSubclass(Activity.class),
                    new Intent().setClassName(getClass().getPackage().getName(), episode).putExtra("TRACK_INDEX", episodes - 1)).setup();
            // Delivers the service starts queued while the screen was set up, so the text views
            // show the episode before they are read.
            Host.runStartedServices();
            assertEquals("Episode " + episodes, ((TextView) controller.get().findViewById(R.id.title_text)).getText().toString());
            assertEquals(episodes + " of " + episodes, ((TextView) controller.get().findViewById(R.id.track_text)).getText().toString());
            controller.pause().stop().destroy();
        } finally {
            // Done in finally so that a failed assertion still destroys and forgets the services,
            // and the next parameter's run builds new instances.
            Host.stop(AudioService.class);
            Host.stop(AudioCacheService.class);
            server.stop();
        }
    }
}
