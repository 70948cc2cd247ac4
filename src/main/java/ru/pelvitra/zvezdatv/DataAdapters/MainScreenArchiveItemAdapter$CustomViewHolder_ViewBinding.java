/*
 * Binds the four view fields of an archive item view holder. The constructor looks up each
 * required view by id in the source view and casts it to the expected type, failing if a view is
 * missing. unbind clears those fields again. Each instance serves one holder and can be unbound
 * only once.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.joooonho.SelectableRoundedImageView;

import ru.pelvitra.zvezdatv.R;

public class MainScreenArchiveItemAdapter$CustomViewHolder_ViewBinding implements Unbinder {
  private MainScreenArchiveItemAdapter.CustomViewHolder target;

  public MainScreenArchiveItemAdapter$CustomViewHolder_ViewBinding(
      MainScreenArchiveItemAdapter.CustomViewHolder target, View source) {
    this.target = target;

    target.cover = Utils.findRequiredViewAsType(source, R.id.img, "field 'cover'", SelectableRoundedImageView.class);
    target.focusAnchor = Utils.findRequiredViewAsType(source, R.id.focusAnchor, "field 'focusAnchor'", FrameLayout.class);
    target.playIcon = Utils.findRequiredViewAsType(source, R.id.playIcon, "field 'playIcon'", FrameLayout.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    MainScreenArchiveItemAdapter.CustomViewHolder target = this.target;
    // A second unbind finds target already null and throws, so the holder's fields are released
    // exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cover = null;
    target.focusAnchor = null;
    target.playIcon = null;
    target.container = null;
  }
}
