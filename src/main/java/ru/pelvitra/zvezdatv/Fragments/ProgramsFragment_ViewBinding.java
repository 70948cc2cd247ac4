/*
 * Binds each annotated view field of ProgramsFragment to its view in the inflated layout, and
 * later clears those fields. The constructor looks up every id in the given root view and casts it
 * to the field's type through ButterKnife's Utils.findRequiredViewAsType, which fails naming the
 * field when a view is missing. unbind nulls all the same fields and the target reference, so it
 * can run only once per binding.
 */
package ru.pelvitra.zvezdatv.Fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.pelvitra.zvezdatv.CustomViews.NonFocusingScrollView;
import ru.pelvitra.zvezdatv.R;

public class ProgramsFragment_ViewBinding implements Unbinder {
  /**
   * The bound fragment. It becomes null after unbind and then serves as the guard against a second
   * call.
   */
  private ProgramsFragment target;

  /**
   * source is the root view inflated by onCreateView, and each id below must exist in that layout
   * with a compatible type. Every field is assigned here, so the fragment can use all its views as
   * soon as this constructor returns.
   */
  public ProgramsFragment_ViewBinding(ProgramsFragment target, View source) {
    this.target = target;

    target.allProgsLayout = Utils.findRequiredViewAsType(source, R.id.allProgsLayout, "field 'allProgsLayout'", RelativeLayout.class);
    target.mainScreenScroll = Utils.findRequiredViewAsType(source, R.id.mainScreenScroll, "field 'mainScreenScroll'", NonFocusingScrollView.class);
    target.mainFragmentScrollLayout = Utils.findRequiredViewAsType(source, R.id.mainFragmentScrollLayout, "field 'mainFragmentScrollLayout'", LinearLayout.class);
    target.currentCarouselName = Utils.findRequiredViewAsType(source, R.id.currentCarouselName, "field 'currentCarouselName'", TextView.class);
    target.currentCarouselIcon = Utils.findRequiredViewAsType(source, R.id.currentCarouselIcon, "field 'currentCarouselIcon'", ImageView.class);
    target.currentArchiveItemCard = Utils.findRequiredViewAsType(source, R.id.currentArchiveItemCard, "field 'currentArchiveItemCard'", RelativeLayout.class);
    target.archiveGenre = Utils.findRequiredViewAsType(source, R.id.archiveGenre, "field 'archiveGenre'", TextView.class);
    target.archiveTitle = Utils.findRequiredViewAsType(source, R.id.archiveTitle, "field 'archiveTitle'", TextView.class);
    target.archiveDescription = Utils.findRequiredViewAsType(source, R.id.archiveDescription, "field 'archiveDescription'", TextView.class);
    target.archiveAgeRating = Utils.findRequiredViewAsType(source, R.id.archiveAgeRating, "field 'archiveAgeRating'", TextView.class);
    target.archiveMovieGenre = Utils.findRequiredViewAsType(source, R.id.archiveMovieGenre, "field 'archiveMovieGenre'", TextView.class);
    target.cardBG = Utils.findRequiredViewAsType(source, R.id.card_bg, "field 'cardBG'", ImageView.class);
    target.archiveDatetime = Utils.findRequiredViewAsType(source, R.id.archiveDatetime, "field 'archiveDatetime'", TextView.class);
    target.singleProgLayout = Utils.findRequiredViewAsType(source, R.id.singleProgLayout, "field 'singleProgLayout'", RelativeLayout.class);
    target.currentCarouselNameProg = Utils.findRequiredViewAsType(source, R.id.currentCarouselNameProg, "field 'currentCarouselNameProg'", TextView.class);
    target.currentCarouselIconProg = Utils.findRequiredViewAsType(source, R.id.currentCarouselIconProg, "field 'currentCarouselIconProg'", ImageView.class);
    target.archiveGenreProg = Utils.findRequiredViewAsType(source, R.id.archiveGenreProg, "field 'archiveGenreProg'", TextView.class);
    target.archiveTitleProg = Utils.findRequiredViewAsType(source, R.id.archiveTitleProg, "field 'archiveTitleProg'", TextView.class);
    target.archiveDescriptionProg = Utils.findRequiredViewAsType(source, R.id.archiveDescriptionProg, "field 'archiveDescriptionProg'", TextView.class);
    target.archiveAgeRatingProg = Utils.findRequiredViewAsType(source, R.id.archiveAgeRatingProg, "field 'archiveAgeRatingProg'", TextView.class);
    target.archiveMovieGenreProg = Utils.findRequiredViewAsType(source, R.id.archiveMovieGenreProg, "field 'archiveMovieGenreProg'", TextView.class);
    target.cardBGProg = Utils.findRequiredViewAsType(source, R.id.card_bgProg, "field 'cardBGProg'", ImageView.class);
    target.archiveDatetimeProg = Utils.findRequiredViewAsType(source, R.id.archiveDatetimeProg, "field 'archiveDatetimeProg'", TextView.class);
    // The id horizontalScroll is bound to episodesRecyclerView; the layout id and the field name
    // differ.
    target.episodesRecyclerView = Utils.findRequiredViewAsType(source, R.id.horizontalScroll, "field 'episodesRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    ProgramsFragment target = this.target;
    // A second call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so the guard holds even while the fields are
    // being reset.
    this.target = null;

    target.allProgsLayout = null;
    target.mainScreenScroll = null;
    target.mainFragmentScrollLayout = null;
    target.currentCarouselName = null;
    target.currentCarouselIcon = null;
    target.currentArchiveItemCard = null;
    target.archiveGenre = null;
    target.archiveTitle = null;
    target.archiveDescription = null;
    target.archiveAgeRating = null;
    target.archiveMovieGenre = null;
    target.cardBG = null;
    target.archiveDatetime = null;
    target.singleProgLayout = null;
    target.currentCarouselNameProg = null;
    target.currentCarouselIconProg = null;
    target.archiveGenreProg = null;
    target.archiveTitleProg = null;
    target.archiveDescriptionProg = null;
    target.archiveAgeRatingProg = null;
    target.archiveMovieGenreProg = null;
    target.cardBGProg = null;
    target.archiveDatetimeProg = null;
    target.episodesRecyclerView = null;
  }
}
