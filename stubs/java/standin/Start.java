package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.nordemex.mobile.isai.appbabyschool.R;
import com.nordemex.mobile.isai.appbabyschool.activity.BaseActivity;
import com.nordemex.mobile.isai.appbabyschool.activity.CommBookEditActivity;
import com.nordemex.mobile.isai.appbabyschool.activity.ContactBookEditActivity;
import com.nordemex.mobile.isai.appbabyschool.activity.MainActivity;
import com.nordemex.mobile.isai.appbabyschool.network.ApiHelper;
import com.nordemex.mobile.isai.appbabyschool.utils.GsonHelper;
import com.nordemex.mobile.isai.appbabyschool.utils.ZyoSharePrefence;
import com.nordemex.mobile.isai.appbabyschool.vo.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.util.function.BooleanSupplier;

/**
 * The start: runs the app here, with Robolectric as its host and StandInServer as its servers.
 * It starts the stand-in, signs a seed user in as the missing sign-in screen would (the User JSON
 * where BaseActivity.getUser reads it), points ApiHelper's settings at the stand-in, starts the
 * screen named by -Dscreen (an activity, or a fragment shown by MainActivity) with the extras of
 * -Dextras ("NAME=value;..."; 12L long, 3 int, true/false, @string/name, else text), lets it load
 * and prints what the screen shows, top to bottom. For an edit screen it fills the static list with
 * the user's records from the stand-in, as the missing class list would. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void show() throws Exception {
        StandInServer server = StandInServer.start(0, "stubs/seed.json");
        try {
            Context context = RuntimeEnvironment.getApplication();
            User user = signIn(context, server, System.getProperty("user", "parent"));
            String screen = System.getProperty("screen", "QuestDetailActivity");
            Intent intent;
            if (screen.endsWith("Fragment")) {
                intent = new Intent(context, MainActivity.class).putExtra(MainActivity.EXTRA_NAME_SHOW_CONTENT,
                        "com.nordemex.mobile.isai.appbabyschool.fragment." + screen);
            } else {
                intent = new Intent(context, Class.forName("com.nordemex.mobile.isai.appbabyschool.activity." + screen));
            }
            for (String pair : System.getProperty("extras", "").split(";")) {
                if (pair.contains("=")) putExtra(context, intent, pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            if (screen.equals("ContactBookEditActivity") && !intent.hasExtra("EXTRA_NAME_CONTACT_BOOK_ID")) {
                ContactBookEditActivity.mContactBookList = ApiHelper.getApiService().getContactBookList(user.userId, user.schoolId, user.apiToken.token).toBlocking().first();
            } else if (screen.equals("CommBookEditActivity") && !intent.hasExtra("EXTRA_NAME_CONTACT_BOOK_ID")) {
                CommBookEditActivity.mCommBookList = ApiHelper.getApiService().getCommBookList(user.userId, user.schoolId, user.apiToken.token).toBlocking().first();
            } else if (screen.equals("QuestResultActivity")) {
                int questId = intent.getIntExtra("EXTRA_QUEST", 0);
                intent.putExtra("EXTRA_QUEST", ApiHelper.getApiService().getQuestDetail(user.userId, user.schoolId, questId, user.apiToken.token).toBlocking().first());
            }
            Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            idle(() -> false, 40);
            StringBuilder out = new StringBuilder("=== " + screen + " (" + user.account + ") ===\n");
            print(activity.getWindow().getDecorView(), out, "");
            if (ShadowToast.getTextOfLatestToast() != null) out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            System.out.print(out);
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void putExtra(Context context, Intent intent, String name, String value) {
        if (value.matches("-?\\d+L")) intent.putExtra(name, Long.parseLong(value.substring(0, value.length() - 1)));
        else if (value.matches("-?\\d+")) intent.putExtra(name, Integer.parseInt(value));
        else if (value.equals("true") || value.equals("false")) intent.putExtra(name, Boolean.parseBoolean(value));
        else if (value.startsWith("@string/")) intent.putExtra(name, context.getResources().getIdentifier(value.substring(8), "string", context.getPackageName()));
        else intent.putExtra(name, (Serializable) value);
    }

    /** Points ApiHelper at the stand-in and stores the seed user of that account as the signed-in one. */
    public static User signIn(Context context, StandInServer server, String account) {
        String base = "http://127.0.0.1:" + server.port() + "/";
        System.setProperty("isai.api.url", base + "api/");
        System.setProperty("isai.file.url", base + "file/");
        synchronized (server.state()) {
            for (com.google.gson.JsonElement user : server.state().getAsJsonArray("users")) {
                if (account.equals(user.getAsJsonObject().get("account").getAsString())) {
                    ZyoSharePrefence.setValue(context, BaseActivity.SP_KEY_USER, user.toString());
                    return GsonHelper.createGson().fromJson(user, User.class);
                }
            }
        }
        throw new IllegalArgumentException("no seed user " + account);
    }

    /** Runs the main looper, where the io threads post their answers, until done or about rounds x 50 ms. */
    public static void idle(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String mark = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            if (text.length() > 0 || mark.length() > 0) out.append(indent).append(mark).append(text.toString().replace("\n", " / ")).append('\n');
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                print(adapter.getView(i, null, (ViewGroup) view), out, indent + "- ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out, indent);
        }
    }
}
