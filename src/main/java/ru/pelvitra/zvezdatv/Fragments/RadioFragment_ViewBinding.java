/*
 * Wires RadioFragment's annotated view fields to the inflated layout when constructed, and clears
 * them again on unbind. Each lookup is required and typed, so a missing id or a view of another
 * class fails at bind time, not later when the fragment uses it.
 */
package ru.pelvitra.zvezdatv.Fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.devbrackets.android.exomedia.ui.widget.VideoView;

import ru.pelvitra.zvezdatv.R;

public class RadioFragment_ViewBinding implements Unbinder {
  private RadioFragment target;

  public RadioFragment_ViewBinding(RadioFragment target, View source) {
    this.target = target;

    target.liveButton = Utils.findRequiredViewAsType(source, R.id.liveButton, "field 'liveButton'", LinearLayout.class);
    target.liveButtonText = Utils.findRequiredViewAsType(source, R.id.live_button_text, "field 'liveButtonText'", TextView.class);
    target.liveButtonIcon = Utils.findRequiredViewAsType(source, R.id.live_button_icon, "field 'liveButtonIcon'", ImageView.class);
    target.liveTitle = Utils.findRequiredViewAsType(source, R.id.liveTitle, "field 'liveTitle'", TextView.class);
    target.liveView = Utils.findRequiredViewAsType(source, R.id.liveView, "field 'liveView'", VideoView.class);
  }

  @Override
  public void unbind() {
    RadioFragment target = this.target;
    // Unbinding twice is an error, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the fragment's references to the old view hierarchy.
    target.liveButton = null;
    target.liveButtonText = null;
    target.liveButtonIcon = null;
    target.liveTitle = null;
    target.liveView = null;
  }
}
