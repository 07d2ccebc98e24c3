package com.mivorio.dev137436.app216071;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the launcher activity, prints the texts on screen and saves target/screen-0.png; with
 * -Dtap="title" it taps that home entry and does the same for the screen that opens (or prints
 * the Intent that was started outside the app). As the system would, it binds the app's bound
 * services and runs the services a screen starts. Not a *Test class: LaunchMain runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchRunner
{
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Done before the launch activity is set up, so services it binds during onCreate already
        // have answers.
        hostServices();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent, so renaming the launcher needs no
        // change here.
        Activity home = show(Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get(), 0);
        String tap = System.getProperty("tap");
        if (tap == null || tap.isEmpty())
        {
            return;
        }
        // Assumes the home screen holds a ListView with the android list id; otherwise this is
        // null and the loop throws.
        ListView list = home.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // Titles match the adapter item's string form exactly, case included.
            if (tap.equals(String.valueOf(list.getAdapter().getItem(i))))
            {
                // getChildAt counts laid-out rows only, so a row off screen gives a null view; the
                // click still goes by position.
                list.performItemClick(list.getChildAt(i), i, i);
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next == null)
                {
                    System.out.println("tapped \"" + tap + "\": nothing was started");
                }
                else if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName()))
                {
                    Activity screen = Robolectric.buildActivity(
                            (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
                    // Run after setup, so services started in onCreate, onStart or onResume are
                    // already queued.
                    runStartedServices(app);
                    show(screen, 1);
                }
                else
                {
                    System.out.println("tapped \"" + tap + "\": started " + next + " data=" + next.getData());
                }
                return;
            }
        }
        throw new AssertionError("no home entry titled \"" + tap + "\"");
    }

    private static final Map<String, Service> BOUND = new HashMap<>();

    /**
     * Bound services answer bindService with their binder, as the system's would: the cache
     * service its plain Intent, the audio service every other one.
     */
    private static void hostServices()
    {
        BOUND.put(AudioService.class.getName(), Stations.bindAudioService());
        BOUND.put(AudioCacheService.class.getName(), Stations.bindAudioCacheService());
    }

    /** Runs the services the screen started, and those they start in turn. */
    @SuppressWarnings("unchecked")
    private static void runStartedServices(Application app) throws Exception
    {
        Intent intent;
        // At most 100 starts, so services that keep starting one another cannot loop forever; i
        // doubles as the startId.
        for (int i = 0; i < 100 && (intent = shadowOf(app).getNextStartedService()) != null; i++)
        {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (BOUND.containsKey(cls.getName()))
            {
                // Robolectric records bindService's intents too; a plain bind intent is no start.
                if (intent.getAction() == null)
                {
                    continue;
                }
                // The held bound instance gets the start too, so starting and binding reach one
                // service object, as on a device.
                BOUND.get(cls.getName()).onStartCommand(intent, 0, i);
            }
            else if (IntentService.class.isAssignableFrom(cls))
            {
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
            }
            else
            {
                Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, i);
            }
            // Idling the main looper runs posted work, so any services it starts are queued before
            // the next poll.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The target directory must exist, or FileOutputStream throws; index picks the file, 0 for
     * home and 1 for the tapped screen.
     */
    private static Activity show(Activity activity, int index) throws Exception
    {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printTexts(root);
        // Uses the laid-out size; a zero width or height makes createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screen-" + index + ".png");
        try (FileOutputStream stream = new FileOutputStream(out))
        {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
        return activity;
    }

    private static void printTexts(View view)
    {
        // INVISIBLE and GONE views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
