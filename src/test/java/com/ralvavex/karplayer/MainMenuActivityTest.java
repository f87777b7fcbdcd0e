package com.ralvavex.karplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    @Test
    public void splashGivesWayToTheMenuWhoseButtonsOpenTheirScreens() {
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity activity = controller.get();
        // While the splash is up, the content's first child is an image and the menu's play button
        // does not exist yet.
        assertTrue(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
        assertEquals(null, activity.findViewById(R.id.main_menu_play));

        // Runs the main looper through five seconds of its clock, so the splash's delayed switch
        // must be posted for no longer than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        String copyright = ((TextView) activity.findViewById(R.id.main_menu_copyright)).getText().toString();
        // The year is read from the clock when the test runs, so the text must carry the current
        // year.
        assertTrue(copyright, copyright.startsWith("Copyright © Ralvavex, " + Calendar.getInstance().get(Calendar.YEAR)));
        assertTrue(copyright, copyright.contains("Release 1.0, ad-supported version"));
        LinearLayout layout = activity.findViewById(R.id.main_menu_layout);
        assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);

        activity.findViewById(R.id.main_menu_play).performClick();
        // getNextStartedActivity removes the intent it returns, so each check sees only the screen
        // the last click opened.
        assertEquals(FileBrowser.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.main_menu_browse).performClick();
        assertEquals(CollectionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.main_menu_settings).performClick();
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The options menu's settings item opens the same screen as the settings button.
        shadowOf(activity).clickMenuItem(R.id.coll_menu_settings);
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        controller.pause().stop().destroy();
        // the buttons' sliding highlight stops with the menu
        SlidingTextButton play = activity.findViewById(R.id.main_menu_play);
        // The button is itself the Runnable it posts on its handler; once the activity is
        // destroyed, none of those posts may still be queued.
        assertFalse(((Handler) ReflectionHelpers.getField(play, "m_handler")).hasCallbacks(play));
    }

    @Test
    public void theSplashIsSkippedWhenDisabledOrAlreadySeen() {
        ActivityController<MainMenuActivity> controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        // After recreation the play button is there without idling the looper, so the splash is
        // not shown again.
        controller.recreate();
        assertNotNull(controller.get().findViewById(R.id.main_menu_play));
        controller.pause().stop().destroy();

        // commit writes synchronously, so the next activity reads splashDisabled as true when it
        // is created.
        controller.get().getSharedPreferences(Preferences.Filename, 0).edit().putBoolean("splashDisabled", true).commit();
        controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        assertNotNull(controller.get().findViewById(R.id.main_menu_play));
        controller.pause().stop().destroy();
    }

    @Test
    public void aTouchedNoteFliesOffTheScreenWhileTheOthersStay() throws Exception {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));
        Rect screen = new Rect(0, 0, 480, 320);
        AnimatedNote touched = new AnimatedNote(0);
        AnimatedNote other = new AnimatedNote(1);
        touched.draw(canvas);
        other.draw(canvas);
        // Before the touch, the first note is inside the 480x320 screen rect.
        assertTrue(touched.contains(new Rect(screen)));

        touched.setTouched();
        boolean gone = false;
        // Up to 200 frames are drawn; in each frame the untouched note must stay on screen, and
        // the loop ends as soon as the touched one has left.
        for (int frame = 0; frame < 200 && !gone; frame++) {
            touched.draw(canvas);
            other.draw(canvas);
            gone = !touched.contains(new Rect(screen));
            assertTrue(other.contains(new Rect(screen)));
        }
        assertTrue(gone);
    }
}
