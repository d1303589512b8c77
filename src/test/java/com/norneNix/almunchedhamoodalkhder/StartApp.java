package com.norneNix.almunchedhamoodalkhder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import com.norneNix.almunchedhamoodalkhder.stubs.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app (not a test; Surefire runs it by name, see README): the stand-in feed server,
 * then the first list screen of activity_000_classes that the build holds, as the launcher opens
 * it, with the host's part done by Host. Prints the screen's title and its episode rows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Activity screen = Robolectric.buildActivity(firstScreen()).setup().get();
            Host.runStartedServices();
            System.out.println("== " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            RecyclerView.Adapter<RecyclerView.ViewHolder> rows = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
            for (int i = 0; rows != null && i < rows.getItemCount(); i++) {
                RecyclerView.ViewHolder row = rows.createViewHolder(list, rows.getItemViewType(i));
                rows.bindViewHolder(row, i);
                System.out.println("  " + ((TextView) row.itemView.findViewById(R.id.title_text)).getText()
                        + "  |  " + ((TextView) row.itemView.findViewById(R.id.detail_text)).getText());
            }
        } finally {
            server.stop();
        }
    }

    private static Class<? extends Activity> firstScreen() {
        for (String name : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes)) {
            try {
                return Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException notBuiltYet) {
                System.out.println("(" + name + " is not built yet)");
            }
        }
        throw new IllegalStateException("no list screen is built");
    }
}
