/*
 * Binds the nine view fields of a LiveActivity to views looked up by resource id, and clears them
 * again on unbind. The constructor fills every field at once; unbind nulls the stored target
 * first, so a binding can be unbound only once.
 */
package ru.pelvitra.zvezdatv;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.devbrackets.android.exomedia.ui.widget.VideoView;

public class LiveActivity_ViewBinding implements Unbinder {
  private LiveActivity target;

  /**
   * Uses the activity window's decor view as the search root, so each id is looked up across the
   * whole window.
   */
  public LiveActivity_ViewBinding(LiveActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Every lookup is required: Butterknife's Utils throws when an id is absent or, for the typed
   * variants, when the view has another class, and the quoted field name goes into that error
   * message.
   */
  public LiveActivity_ViewBinding(LiveActivity target, View source) {
    this.target = target;

    target.liveView = Utils.findRequiredViewAsType(source, R.id.liveView, "field 'liveView'", VideoView.class);
    target.current_title = Utils.findRequiredViewAsType(source, R.id.current_title, "field 'current_title'", TextView.class);
    target.bottom_osd = Utils.findRequiredViewAsType(source, R.id.bottom_osd, "field 'bottom_osd'", RelativeLayout.class);
    target.pause_play = Utils.findRequiredViewAsType(source, R.id.pause_play, "field 'pause_play'", ImageView.class);
    target.go_back = Utils.findRequiredViewAsType(source, R.id.go_back, "field 'go_back'", LinearLayout.class);
    target.bar_container = Utils.findRequiredViewAsType(source, R.id.bar_container, "field 'bar_container'", FrameLayout.class);
    // progress_current and thumb are bound as plain View, so no class check is made for them.
    target.progress_current = Utils.findRequiredView(source, R.id.progress_current, "field 'progress_current'");
    target.thumb = Utils.findRequiredView(source, R.id.thumb, "field 'thumb'");
    target.currentPosition = Utils.findRequiredViewAsType(source, R.id.current_position, "field 'currentPosition'", TextView.class);
  }

  @Override
  public void unbind() {
    // Reading the target into a local and nulling the field before clearing the views makes a
    // second unbind fail at once instead of touching the activity again.
    LiveActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.liveView = null;
    target.current_title = null;
    target.bottom_osd = null;
    target.pause_play = null;
    target.go_back = null;
    target.bar_container = null;
    target.progress_current = null;
    target.thumb = null;
    target.currentPosition = null;
  }
}
