/*
 * Connects NewsFragment's view fields to views in its inflated layout and later releases them. The
 * constructor looks up each id in the given root view and assigns the typed result to the matching
 * field, and unbind sets the same 13 fields back to null. The layout must contain every id listed,
 * and unbind may run only once per instance.
 */
package ru.pelvitra.zvezdatv.Fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.pelvitra.zvezdatv.CustomViews.NonFocusingScrollView;
import ru.pelvitra.zvezdatv.R;

public class NewsFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; a null value marks the bindings as already cleared.
   */
  private NewsFragment target;

  @UiThread
  public NewsFragment_ViewBinding(NewsFragment target, View source) {
    this.target = target;

    // Each lookup fails with an exception whose message carries the quoted field description when
    // the id is absent or the view has another type.
    target.mainScreenScroll = Utils.findRequiredViewAsType(source, R.id.mainScreenScroll, "field 'mainScreenScroll'", NonFocusingScrollView.class);
    target.currentArchiveItemCard = Utils.findRequiredViewAsType(source, R.id.currentArchiveItemCard, "field 'currentArchiveItemCard'", RelativeLayout.class);
    target.currentCarouselLayout = Utils.findRequiredViewAsType(source, R.id.currentCarouselLayout, "field 'currentCarouselLayout'", LinearLayout.class);
    target.currentCarouselIcon = Utils.findRequiredViewAsType(source, R.id.currentCarouselIcon, "field 'currentCarouselIcon'", ImageView.class);
    target.currentCarouselName = Utils.findRequiredViewAsType(source, R.id.currentCarouselName, "field 'currentCarouselName'", TextView.class);
    target.archiveGenre = Utils.findRequiredViewAsType(source, R.id.archiveGenre, "field 'archiveGenre'", TextView.class);
    target.archiveTitle = Utils.findRequiredViewAsType(source, R.id.archiveTitle, "field 'archiveTitle'", TextView.class);
    target.archiveDescription = Utils.findRequiredViewAsType(source, R.id.archiveDescription, "field 'archiveDescription'", TextView.class);
    target.archiveAgeRating = Utils.findRequiredViewAsType(source, R.id.archiveAgeRating, "field 'archiveAgeRating'", TextView.class);
    target.archiveMovieGenre = Utils.findRequiredViewAsType(source, R.id.archiveMovieGenre, "field 'archiveMovieGenre'", TextView.class);
    target.cardBG = Utils.findRequiredViewAsType(source, R.id.card_bg, "field 'cardBG'", ImageView.class);
    // The id horizontalScroll lands in newsRecyclerView and card_bg in cardBG above, so ids and
    // field names differ in these two cases.
    target.newsRecyclerView = Utils.findRequiredViewAsType(source, R.id.horizontalScroll, "field 'newsRecyclerView'", RecyclerView.class);
    target.archiveDatetime = Utils.findRequiredViewAsType(source, R.id.archiveDatetime, "field 'archiveDatetime'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewsFragment target = this.target;
    // A second unbind call throws instead of silently nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so any later unbind call sees null and throws.
    this.target = null;

    // Drops the fragment's references to the views; after this, fillArchiveCard or any other use
    // of these fields would hit null.
    target.mainScreenScroll = null;
    target.currentArchiveItemCard = null;
    target.currentCarouselLayout = null;
    target.currentCarouselIcon = null;
    target.currentCarouselName = null;
    target.archiveGenre = null;
    target.archiveTitle = null;
    target.archiveDescription = null;
    target.archiveAgeRating = null;
    target.archiveMovieGenre = null;
    target.cardBG = null;
    target.newsRecyclerView = null;
    target.archiveDatetime = null;
  }
}
