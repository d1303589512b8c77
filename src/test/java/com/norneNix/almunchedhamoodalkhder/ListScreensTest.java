package com.norneNix.almunchedhamoodalkhder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import com.norneNix.almunchedhamoodalkhder.stubs.StubServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The five list screens as the launcher opens them: the podcast's episodes from its feed, saved
 * and loaded again on the next start within a day, and expanded again by refresh.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ListScreensTest {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Podcast14432.class, 2}, {Podcast14434.class, 2}, {Podcast14437.class, 3},
                {Podcast28134.class, 3}, {Podcast28135.class, 2}});
    }

    private final Class<? extends Activity> screen;
    private final int episodes;
    private StubServer server;

    public ListScreensTest(Class<? extends Activity> screen, int episodes) {
        this.screen = screen;
        this.episodes = episodes;
    }

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
        Host.stop(AudioService.class);
        Host.stop(AudioCacheService.class);
    }

    /** The screen started and its services run, as the host does. */
    static ActivityController<? extends Activity> open(Class<? extends Activity> screen) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        Host.runStartedServices();
        return controller;
    }

    /** Title and detail line of each row, as the screen's adapter binds them. */
    static List<String> rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        EpisodeAdapter adapter = (EpisodeAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            EpisodeAdapter.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            rows.add(row.titleText.getText() + " | " + row.detailText.getText());
        }
        return rows;
    }

    @Test
    public void listsItsFeedReloadsItAndRefreshes() throws Exception {
        ActivityController<? extends Activity> first = open(screen);
        String number = screen.getSimpleName().substring(7);
        assertEquals("Podcast " + number, ((Toolbar) first.get().findViewById(R.id.toolbar)).getTitle());
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= episodes; i++) {
            expected.add("Episode " + i + " | Jan " + i + ", 2024, 0:0" + i);
        }
        assertEquals(expected, rows(first.get()));
        first.pause().stop().destroy();

        // the next start within a day loads the saved episodes: no feed is needed
        server.stop();
        ActivityController<? extends Activity> second = open(screen);
        assertEquals(expected, rows(second.get()));

        // refresh expands the feed again
        server = StubServer.start();
        EpisodeAdapter adapter = (EpisodeAdapter) ((RecyclerView) second.get().findViewById(R.id.recycler)).getAdapter();
        AudioItem loaded = adapter.getItem(0);
        shadowOf(second.get()).clickMenuItem(R.id.refresh);
        Host.runStartedServices();
        assertNotSame(loaded, adapter.getItem(0));
        assertEquals(expected, rows(second.get()));
        second.pause().stop().destroy();
    }
}
