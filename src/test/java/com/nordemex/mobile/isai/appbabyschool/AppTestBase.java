package com.nordemex.mobile.isai.appbabyschool;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nordemex.mobile.isai.appbabyschool.activity.MainActivity;
import com.nordemex.mobile.isai.appbabyschool.vo.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

import standin.Start;
import standin.StandInServer;

/**
 * Each test runs the app on Robolectric against its own stand-in server (stubs/seed.json) on a free
 * loopback port, with a seed user signed in by {@link #signIn}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StandInServer mServer;
    protected Application mApp;

    @Before
    public void startServer() throws Exception {
        mServer = StandInServer.start(0, "stubs/seed.json");
        mApp = RuntimeEnvironment.getApplication();
        // FileProvider keeps its roots in a static cache, but each test gets a new cache dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    protected User signIn(String account) {
        return Start.signIn(mApp, mServer, account);
    }

    /** Runs the main looper until done holds; fails after about five seconds. */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        Start.idle(done, 100);
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Shows a parent review list fragment in MainActivity and taps its first record: the intent that starts the edit screen. */
    protected Intent tapFirstReviewRecord(Class<?> fragment) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(mApp, MainActivity.class)
                .putExtra(MainActivity.EXTRA_NAME_SHOW_CONTENT, fragment.getName())).setup().get();
        ListView lv = main.findViewById(R.id.review_list);
        waitFor(() -> lv.getAdapter() != null);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The stand-in's live record of that id in one of its lists (contactBooks, commBooks, quests ...). */
    protected JsonObject record(String list, String idField, long id) {
        synchronized (mServer.state()) {
            for (JsonElement e : mServer.state().getAsJsonArray(list)) {
                if (e.getAsJsonObject().get(idField).getAsLong() == id) return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no " + list + " " + id);
    }
}
