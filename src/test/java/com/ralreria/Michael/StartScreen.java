/*
 * Launches each chosen screen class by name, lets started services run, then reads its views and
 * prints one block per activity: its rows, the now-playing line, the visible controls and the
 * banner. print only reads views and never changes them.
 */
package com.ralreria.Michael;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: launches a screen from its launcher intent under Robolectric, as Android would,
 * and prints what it shows. Not part of the test suite; run it as the README says.
 * -Dscreen=Audio361855|Audio361856|Audio361857 picks the screen (all three when unset).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws ClassNotFoundException {
        // When the property is unset, the default makes every name match below; a name outside the
        // three, such as Audio1, matches none and nothing is printed.
        String name = System.getProperty("screen", "");
        Host.remote();
        for (String screen : new String[]{"Audio361855", "Audio361856", "Audio361857"}) {
            if (name.isEmpty() || name.equals(screen)) {
                Activity activity = Host.launch(Class.forName("com.ralreria.Michael." + screen).asSubclass(Activity.class)).get();
                // Services run after launch and before printing, so the printed views come after
                // their work.
                Host.runStartedServices();
                print(activity);
            }
        }
    }

    private static void print(Activity activity) {
        StringBuilder out = new StringBuilder("\n== ").append(activity.getTitle()).append(" (")
                .append(activity.getClass().getSimpleName()).append(") ==\n");
        RecyclerView rows = Host.layout(activity);
        // Only the rows the RecyclerView holds as children are printed, numbered from 1.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.row_title);
            TextView status = rows.getChildAt(i).findViewById(R.id.row_status);
            out.append(String.format("  %d. %s  %s%n", i + 1, title.getText(), status.getText()));
        }
        out.append("  now playing: ").append(text(activity, R.id.track_title)).append("  ")
                .append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total)).append('\n');
        out.append("  controls:");
        // This order sets the printed order; a control that is missing or not VISIBLE is left out.
        int[] ids = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
        for (int id : ids) {
            View control = activity.findViewById(id);
            if (control != null && control.getVisibility() == View.VISIBLE) {
                out.append(" [").append(control.getContentDescription()).append(']');
            }
        }
        // The ad layout must exist and be a ViewGroup; with no children, getChildAt(0) gives null
        // and the banner prints empty.
        TextView ad = (TextView) ((android.view.ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildAt(0);
        out.append("\n  banner: ").append(ad != null ? ad.getText() : "").append('\n');
        System.out.println(out);
    }

    /**
     * Missing views give empty text, so the now-playing line still prints in full.
     */
    private static CharSequence text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view != null ? view.getText() : "";
    }
}
