package ru.pelvitra.zvezdatv.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.pelvitra.zvezdatv.Backend;

/** Starts tv.MainActivity (the test class starts the stand-in in @BeforeClass, before the app class reads its host) as the manifest does, in TV UI mode, and opens a page from its side menu. */
final class TvApp {
    private TvApp() {
    }

    static MainActivity start(int page) {
        UiModeManager ui = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (page != 1) activity.menuArray.getChildAt(page).performClick();
        Backend.idleUntil(() -> false, 200);
        return activity;
    }

    /** The list's adapter once it holds at least min items. */
    static RecyclerView list(View root, int id, int min) {
        RecyclerView list = root.findViewById(id);
        assertTrue(Backend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= min, 20000));
        return list;
    }

    /** Focuses the card at this position (scrolling it into view first), as the remote's D-pad does. */
    static View focus(RecyclerView list, int position) {
        list.scrollToPosition(position);
        assertTrue(Backend.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5000));
        View card = list.findViewHolderForAdapterPosition(position).itemView;
        return focus(card.isFocusable() ? card : card.getFocusables(View.FOCUS_FORWARD).get(0));
    }

    /** Focuses the view; Robolectric's Activity.getCurrentFocus only reports what its shadow is told. */
    static View focus(View view) {
        view.requestFocus();
        shadowOf((Activity) view.getContext()).setCurrentFocus(view);
        Backend.idleUntil(() -> false, 100);
        return view;
    }

    static boolean key(MainActivity activity, int code) {
        Backend.idleUntil(() -> false, 100);
        boolean down = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Backend.idleUntil(() -> false, 100);
        return down;
    }
}
