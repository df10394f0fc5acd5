package cn.ixvilia.awareness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** Finds and presses the views of the app's screens and dialogs by their visible text. */
final class Screens {
    /**
     * The first shown view with the given text, or null; a text that ends with … matches any text
     * that starts with what comes before it.
     */
    static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView label && (text.endsWith("…")
                ? label.getText().toString().startsWith(text.substring(0, text.length() - 1))
                : label.getText().toString().equals(text))) return label;
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                TextView found = find(group.getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static TextView inDialog(String text) {
        return find(dialog().getWindow().getDecorView(), text);
    }

    static void click(TextView view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, String text) {
        click(find(activity, text));
    }
}
