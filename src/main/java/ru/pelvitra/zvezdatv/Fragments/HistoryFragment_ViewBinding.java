/*
 * Binds HistoryFragment's view fields to views found by id in an inflated layout, and clears them
 * again on unbind. The constructor looks up each view under the given source view and stores it
 * straight into a field of the fragment. unbind() then nulls the same fields, so the fragment no
 * longer holds the view tree. The two methods must stay in step: every field assigned in the
 * constructor is also cleared in unbind(), and unbind() can run only once per instance.
 */
package ru.pelvitra.zvezdatv.Fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.pelvitra.zvezdatv.CustomViews.NonFocusingScrollView;
import ru.pelvitra.zvezdatv.R;

public class HistoryFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled. The constructor sets it and unbind() resets it to null,
   * which is how a second unbind() is detected.
   */
  private HistoryFragment target;

  public HistoryFragment_ViewBinding(HistoryFragment target, View source) {
    this.target = target;

    // Each lookup is required. ButterKnife's Utils throws IllegalStateException, naming the field
    // in the message, when the id is absent under source or the view is not of the given class. A
    // layout missing any of these ids therefore fails at bind time rather than later.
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
    target.archiveDatetime = Utils.findRequiredViewAsType(source, R.id.archiveDatetime, "field 'archiveDatetime'", TextView.class);
    target.historyBlock = Utils.findRequiredViewAsType(source, R.id.historyBlock, "field 'historyBlock'", RelativeLayout.class);
    // Untyped lookup, so thumbCurrent is held as a plain View.
    target.thumbCurrent = Utils.findRequiredView(source, R.id.thumbCurrent, "field 'thumbCurrent'");
    target.currentTime = Utils.findRequiredViewAsType(source, R.id.currentTime, "field 'currentTime'", TextView.class);
    target.startTime = Utils.findRequiredViewAsType(source, R.id.startTime, "field 'startTime'", TextView.class);
    target.endTime = Utils.findRequiredViewAsType(source, R.id.endTime, "field 'endTime'", TextView.class);
    // Field and id names differ here and below: id duration fills bar, horizontalScroll fills
    // historyList, no_history fills noHistory and allProgsLayout fills allProgrsLayout.
    target.bar = Utils.findRequiredViewAsType(source, R.id.duration, "field 'bar'", FrameLayout.class);
    target.progress = Utils.findRequiredView(source, R.id.progress, "field 'progress'");
    target.historyList = Utils.findRequiredViewAsType(source, R.id.horizontalScroll, "field 'historyList'", RecyclerView.class);
    target.noHistory = Utils.findRequiredViewAsType(source, R.id.no_history, "field 'noHistory'", TextView.class);
    target.allProgrsLayout = Utils.findRequiredViewAsType(source, R.id.allProgsLayout, "field 'allProgrsLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    HistoryFragment target = this.target;
    // Guards against a double unbind. The target field is cleared before the views, so a repeat
    // call fails fast instead of nulling everything again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Keep this list matched with the constructor: every binding added there needs a line here so
    // the fragment keeps no reference to that view.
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
    target.archiveDatetime = null;
    target.historyBlock = null;
    target.thumbCurrent = null;
    target.currentTime = null;
    target.startTime = null;
    target.endTime = null;
    target.bar = null;
    target.progress = null;
    target.historyList = null;
    target.noHistory = null;
    target.allProgrsLayout = null;
  }
}
