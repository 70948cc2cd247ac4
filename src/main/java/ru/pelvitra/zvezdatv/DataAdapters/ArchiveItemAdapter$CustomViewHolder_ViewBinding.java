/*
 * Looks up the five views of one archive item layout by id and stores them in the matching fields
 * of an ArchiveItemAdapter.CustomViewHolder. The constructor binds them, and unbind clears the
 * holder's fields and the stored holder.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.joooonho.SelectableRoundedImageView;

import ru.pelvitra.zvezdatv.R;

/**
 * Each lookup fails when the id is missing or the view is not of the given class; the quoted field
 * name is used to identify that field in such a failure.
 */
public class ArchiveItemAdapter$CustomViewHolder_ViewBinding implements Unbinder {
  private ArchiveItemAdapter.CustomViewHolder target;

  public ArchiveItemAdapter$CustomViewHolder_ViewBinding(ArchiveItemAdapter.CustomViewHolder target,
      View source) {
    this.target = target;

    target.cover = Utils.findRequiredViewAsType(source, R.id.img, "field 'cover'", SelectableRoundedImageView.class);
    target.focusAnchor = Utils.findRequiredViewAsType(source, R.id.focusAnchor, "field 'focusAnchor'", FrameLayout.class);
    target.playIcon = Utils.findRequiredViewAsType(source, R.id.playIcon, "field 'playIcon'", FrameLayout.class);
    target.playIconImg = Utils.findRequiredViewAsType(source, R.id.playIconImg, "field 'playIconImg'", ImageView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
  }

  /**
   * Only one unbind is allowed: the target reference is cleared first, so a second call finds null
   * and throws.
   */
  @Override
  public void unbind() {
    ArchiveItemAdapter.CustomViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cover = null;
    target.focusAnchor = null;
    target.playIcon = null;
    target.playIconImg = null;
    target.container = null;
  }
}
