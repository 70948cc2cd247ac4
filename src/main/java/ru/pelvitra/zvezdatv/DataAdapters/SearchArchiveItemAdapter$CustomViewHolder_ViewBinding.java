/*
 * Ties a SearchArchiveItemAdapter.CustomViewHolder to the views of one search result card and
 * releases them again. The constructor finds each required child of source by id and casts it to
 * the field's type; the cover field is filled from the view with id img, not one named cover.
 * unbind nulls all seven fields once, and calling it a second time throws IllegalStateException.
 */
package ru.pelvitra.zvezdatv.DataAdapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.joooonho.SelectableRoundedImageView;

import ru.pelvitra.zvezdatv.R;

public class SearchArchiveItemAdapter$CustomViewHolder_ViewBinding implements Unbinder {
  private SearchArchiveItemAdapter.CustomViewHolder target;

  public SearchArchiveItemAdapter$CustomViewHolder_ViewBinding(SearchArchiveItemAdapter.CustomViewHolder target,
      View source) {
    this.target = target;

    // Each lookup is required, so the archive_item_search layout must contain every id used here,
    // or construction fails with a message naming the field.
    target.cover = Utils.findRequiredViewAsType(source, R.id.img, "field 'cover'", SelectableRoundedImageView.class);
    target.focusAnchor = Utils.findRequiredViewAsType(source, R.id.focusAnchor, "field 'focusAnchor'", FrameLayout.class);
    target.playIcon = Utils.findRequiredViewAsType(source, R.id.playIcon, "field 'playIcon'", FrameLayout.class);
    target.playIconImg = Utils.findRequiredViewAsType(source, R.id.playIconImg, "field 'playIconImg'", ImageView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
  }

  @Override
  public void unbind() {
    SearchArchiveItemAdapter.CustomViewHolder target = this.target;
    // A cleared target marks the binding as spent, so a repeat call fails rather than doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cover = null;
    target.focusAnchor = null;
    target.playIcon = null;
    target.playIconImg = null;
    target.container = null;
    target.title = null;
    target.description = null;
  }
}
