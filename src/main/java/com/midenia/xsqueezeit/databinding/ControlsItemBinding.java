/*
 * Holds typed references to the views of the controls_item layout: a ConstraintLayout root with
 * scrolling title and artist text, elapsed and duration text, previous and next buttons, a
 * thumbnail with an icon button, and a playing bar view. inflate turns the layout into views and
 * hands the root to bind. bind searches for each required child by id in a fixed order and either
 * builds the binding or throws, naming the first id it missed. PlaylistFragmentBinding also calls
 * bind directly on an included view, so nested controls get the same checks.
 */
package com.midenia.xsqueezeit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.midenia.xsqueezeit.R;

public final class ControlsItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final HorizontalScrollView artistScroll;

  /**
   * Same object as rootView: bind fills it by casting the root, not by a lookup.
   */
  @NonNull
  public final ConstraintLayout controlsPanel;

  @NonNull
  public final TextView durationControl;

  @NonNull
  public final TextView elapsedControl;

  @NonNull
  public final AppCompatTextView itemArtistControl;

  @NonNull
  public final ConstraintLayout itemControlSection;

  @NonNull
  public final ConstraintLayout itemInfoSectionControl;

  @NonNull
  public final AppCompatTextView itemTitleControl;

  @NonNull
  public final ConstraintLayout itemWindowControl;

  @NonNull
  public final ImageButton nextButton;

  @NonNull
  public final View playingBarControl;

  @NonNull
  public final ImageButton previousButton;

  @NonNull
  public final TextView slashControl;

  @NonNull
  public final ImageView thumbnailControl;

  @NonNull
  public final ImageButton thumbnailIconControl;

  @NonNull
  public final HorizontalScrollView titleScroll;

  /**
   * Private, so the only way to get an instance is through bind, which passes views it has already
   * checked to be non-null.
   */
  private ControlsItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull HorizontalScrollView artistScroll, @NonNull ConstraintLayout controlsPanel,
      @NonNull TextView durationControl, @NonNull TextView elapsedControl,
      @NonNull AppCompatTextView itemArtistControl,
      @NonNull ConstraintLayout itemControlSection,
      @NonNull ConstraintLayout itemInfoSectionControl,
      @NonNull AppCompatTextView itemTitleControl, @NonNull ConstraintLayout itemWindowControl,
      @NonNull ImageButton nextButton, @NonNull View playingBarControl,
      @NonNull ImageButton previousButton, @NonNull TextView slashControl,
      @NonNull ImageView thumbnailControl, @NonNull ImageButton thumbnailIconControl,
      @NonNull HorizontalScrollView titleScroll) {
    this.rootView = rootView;
    this.artistScroll = artistScroll;
    this.controlsPanel = controlsPanel;
    this.durationControl = durationControl;
    this.elapsedControl = elapsedControl;
    this.itemArtistControl = itemArtistControl;
    this.itemControlSection = itemControlSection;
    this.itemInfoSectionControl = itemInfoSectionControl;
    this.itemTitleControl = itemTitleControl;
    this.itemWindowControl = itemWindowControl;
    this.nextButton = nextButton;
    this.playingBarControl = playingBarControl;
    this.previousButton = previousButton;
    this.slashControl = slashControl;
    this.thumbnailControl = thumbnailControl;
    this.thumbnailIconControl = thumbnailIconControl;
    this.titleScroll = titleScroll;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ControlsItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout_ attributes are not turned into layout params during
    // inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ControlsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and added to parent by hand afterwards, so bind always
    // receives this layout's root; attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.controls_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ControlsItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing required view.
    int id;
    // The lookups run in alphabetical order of field name, and each one stores its id in id first,
    // so a null result breaks out with id holding exactly that view's id. For example, if
    // durationControl and nextButton are both absent, the break happens at durationControl and
    // only that id is named.
    missingId: {
      id = R.id.artistScroll;
      HorizontalScrollView artistScroll = rootView.findViewById(id);
      if (artistScroll == null) {
        break missingId;
      }

      // The root is reused as controlsPanel without a lookup; a root that is not a
      // ConstraintLayout throws ClassCastException here, before the remaining ids are checked.
      ConstraintLayout controlsPanel = (ConstraintLayout) rootView;

      id = R.id.durationControl;
      TextView durationControl = rootView.findViewById(id);
      if (durationControl == null) {
        break missingId;
      }

      id = R.id.elapsedControl;
      TextView elapsedControl = rootView.findViewById(id);
      if (elapsedControl == null) {
        break missingId;
      }

      id = R.id.itemArtistControl;
      // The generic return type of findViewById is inferred from the variable, so a found view of
      // another class throws ClassCastException at this assignment instead of a missing-view
      // error.
      AppCompatTextView itemArtistControl = rootView.findViewById(id);
      if (itemArtistControl == null) {
        break missingId;
      }

      id = R.id.itemControlSection;
      ConstraintLayout itemControlSection = rootView.findViewById(id);
      if (itemControlSection == null) {
        break missingId;
      }

      id = R.id.itemInfoSectionControl;
      ConstraintLayout itemInfoSectionControl = rootView.findViewById(id);
      if (itemInfoSectionControl == null) {
        break missingId;
      }

      id = R.id.itemTitleControl;
      AppCompatTextView itemTitleControl = rootView.findViewById(id);
      if (itemTitleControl == null) {
        break missingId;
      }

      id = R.id.itemWindowControl;
      ConstraintLayout itemWindowControl = rootView.findViewById(id);
      if (itemWindowControl == null) {
        break missingId;
      }

      id = R.id.nextButton;
      ImageButton nextButton = rootView.findViewById(id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.playingBarControl;
      View playingBarControl = rootView.findViewById(id);
      if (playingBarControl == null) {
        break missingId;
      }

      id = R.id.previousButton;
      ImageButton previousButton = rootView.findViewById(id);
      if (previousButton == null) {
        break missingId;
      }

      id = R.id.slashControl;
      TextView slashControl = rootView.findViewById(id);
      if (slashControl == null) {
        break missingId;
      }

      id = R.id.thumbnailControl;
      ImageView thumbnailControl = rootView.findViewById(id);
      if (thumbnailControl == null) {
        break missingId;
      }

      id = R.id.thumbnailIconControl;
      ImageButton thumbnailIconControl = rootView.findViewById(id);
      if (thumbnailIconControl == null) {
        break missingId;
      }

      id = R.id.titleScroll;
      HorizontalScrollView titleScroll = rootView.findViewById(id);
      if (titleScroll == null) {
        break missingId;
      }

      return new ControlsItemBinding((ConstraintLayout) rootView, artistScroll, controlsPanel,
          durationControl, elapsedControl, itemArtistControl, itemControlSection,
          itemInfoSectionControl, itemTitleControl, itemWindowControl, nextButton, playingBarControl,
          previousButton, slashControl, thumbnailControl, thumbnailIconControl, titleScroll);
    }
    // getResourceName turns the numeric id into its package:type/entry name so the message is
    // readable; NullPointerException is the type callers see for any missing required view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
