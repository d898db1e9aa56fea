/*
 * Drives the app's activities under Robolectric for tests that walk through screens. start and
 * follow keep a stack of activity controllers, with the top last, and a second list of those
 * stopped because another activity was launched over them. Each pass of follow runs the main
 * looper, launches the next in-app intent the shadow application recorded, destroys the activities
 * that called finish and resumes a stopped top again. visibleTexts and screenshot read a resulting
 * screen and share no state with the stack.
 */
package com.galmenix.agenda;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part under Robolectric: starts the activities that the app asks for, finishes
 * the ones their flags clear, and lets the main looper and the AsyncTasks run.
 */
public class Host {

    /**
     * Controllers of every live activity in launch order; the last one is the top, and follow
     * removes an entry only after destroying it.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Controllers in stack that were paused and stopped when another activity covered them. follow
     * uses this membership to decide whether a finishing one still needs pause and stop, and
     * whether the top must be restarted.
     */
    private final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();

    public Host() {
        // AsyncTasks run their background work as soon as they are executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public <T extends Activity> T start(Class<T> activity, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), activity);
        // Drops intents recorded by earlier steps, so the follow below launches only what this
        // activity itself asks for.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The returned activity may already be destroyed if it finished itself during setup or
        // during the loop below.
        T started = activity.cast(launch(intent));
        follow();
        return started;
    }

    /**
     * Runs what is queued, starts every activity that was asked for, closes the finished ones and
     * resumes the one left on top, until nothing is left to do. Returns the screen on top.
     */
    public Activity follow() {
        boolean again;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent that is not launched still counts as work, so the loop runs again for any
            // further recorded intent; intents with no component or for another package are
            // consumed and dropped.
            again = next != null;
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                launch(next);
            }
            // Iterates over a copy because finished controllers are removed from stack inside the
            // loop.
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    // remove both tests and clears membership: a still-resumed activity is paused
                    // and stopped first, while an already stopped one goes straight to destroy.
                    if (!stopped.remove(c)) {
                        c.pause().stop();
                    }
                    c.destroy();
                    stack.remove(c);
                    again = true;
                }
            }
            // Example: A launches B and B finishes; this pass destroys B and then restarts and
            // resumes A.
            if (!stack.isEmpty() && stopped.remove(top())) {
                top().restart().resume();
                again = true;
            }
        } while (again);
        return stack.isEmpty() ? null : top().get();
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    /**
     * Precondition: the intent names a component, else this throws NullPointerException. Cleared
     * activities are only marked finishing here; the caller's follow loop destroys them.
     */
    private Activity launch(Intent intent) {
        String name = intent.getComponent().getClassName();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            stack.forEach(c -> c.get().finish());
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            boolean clear = false;
            for (ActivityController<? extends Activity> c : stack) {
                // clear stays true once set, so the first activity of the named class and every
                // one above it finish, the match included: stack A, B, C with CLEAR_TOP for B
                // finishes B and C, and a new B is built.
                clear |= c.get().getClass().getName().equals(name);
                if (clear) {
                    c.get().finish();
                }
            }
        }
        // A finishing top is skipped so that follow can pause and stop it before destroying it.
        if (!stack.isEmpty() && !stopped.contains(top()) && !top().get().isFinishing()) {
            top().pause().stop();
            stopped.add(top());
        }
        try {
            Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
            // setup takes the new activity through create, start and resume and makes it visible.
            ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, intent).setup();
            stack.add(started);
            return started.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts a person sees: the screen's, then those of the dialog on top, if any. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        // Only the most recently created dialog is checked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /**
     * Depth-first, parents before children; a view that is not shown, itself or through a hidden
     * ancestor, is skipped with its whole subtree, and empty texts are left out.
     */
    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static void screenshot(Activity activity, String path) throws IOException {
        View view = activity.getWindow().getDecorView();
        // Uses the decor view's current size, so a width or height of zero makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
