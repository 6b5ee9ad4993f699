/*
 * Holds the views of the fragment_main_more layout, whose root is a SwipeDismissFrameLayout from
 * the Wear library holding a ScrollView and six MaterialButtons. inflate builds the tree and
 * passes it to bind. bind finds each button and the scroll view by ID in order and throws on the
 * first absent one. The root itself fills both rootView and MAINCONTENT.
 */
package com.elvitec.universalremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.wear.widget.SwipeDismissFrameLayout;

import com.google.android.material.button.MaterialButton;
import com.elvitec.universalremote.R;

public final class FragmentMainMoreBinding implements ViewBinding {
  @NonNull
  private final SwipeDismissFrameLayout rootView;

  @NonNull
  public final MaterialButton DIALOGBLUE;

  @NonNull
  public final MaterialButton DIALOGGREEN;

  @NonNull
  public final MaterialButton DIALOGGUIDE;

  @NonNull
  public final MaterialButton DIALOGMIC;

  @NonNull
  public final MaterialButton DIALOGRED;

  @NonNull
  public final MaterialButton DIALOGYELLOW;

  /**
   * The root view rather than a looked-up child, so it is the same object getRoot returns.
   */
  @NonNull
  public final SwipeDismissFrameLayout MAINCONTENT;

  /**
   * Here the scroll view is a child found by R.id.MAIN_SCROLL, not the root as in fragment_main.
   */
  @NonNull
  public final ScrollView MAINSCROLL;

  private FragmentMainMoreBinding(@NonNull SwipeDismissFrameLayout rootView,
      @NonNull MaterialButton DIALOGBLUE, @NonNull MaterialButton DIALOGGREEN,
      @NonNull MaterialButton DIALOGGUIDE, @NonNull MaterialButton DIALOGMIC,
      @NonNull MaterialButton DIALOGRED, @NonNull MaterialButton DIALOGYELLOW,
      @NonNull SwipeDismissFrameLayout MAINCONTENT, @NonNull ScrollView MAINSCROLL) {
    this.rootView = rootView;
    this.DIALOGBLUE = DIALOGBLUE;
    this.DIALOGGREEN = DIALOGGREEN;
    this.DIALOGGUIDE = DIALOGGUIDE;
    this.DIALOGMIC = DIALOGMIC;
    this.DIALOGRED = DIALOGRED;
    this.DIALOGYELLOW = DIALOGYELLOW;
    this.MAINCONTENT = MAINCONTENT;
    this.MAINSCROLL = MAINSCROLL;
  }

  @Override
  @NonNull
  public SwipeDismissFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMainMoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the layout root; parent only supplies
    // layout parameters and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_main_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainMoreBinding bind(@NonNull View rootView) {
    // Each missing child breaks out of the block with its id for the error message.
    int id;
    // For example, if DIALOG_MIC is missing, id holds R.id.DIALOG_MIC at the break and the lookups
    // from DIALOG_RED onward never run.
    missingId: {
      id = R.id.DIALOG_BLUE;
      MaterialButton DIALOGBLUE = ViewBindings.findChildViewById(rootView, id);
      if (DIALOGBLUE == null) {
        break missingId;
      }

      id = R.id.DIALOG_GREEN;
      MaterialButton DIALOGGREEN = ViewBindings.findChildViewById(rootView, id);
      if (DIALOGGREEN == null) {
        break missingId;
      }

      id = R.id.DIALOG_GUIDE;
      MaterialButton DIALOGGUIDE = ViewBindings.findChildViewById(rootView, id);
      if (DIALOGGUIDE == null) {
        break missingId;
      }

      id = R.id.DIALOG_MIC;
      MaterialButton DIALOGMIC = ViewBindings.findChildViewById(rootView, id);
      if (DIALOGMIC == null) {
        break missingId;
      }

      id = R.id.DIALOG_RED;
      MaterialButton DIALOGRED = ViewBindings.findChildViewById(rootView, id);
      if (DIALOGRED == null) {
        break missingId;
      }

      id = R.id.DIALOG_YELLOW;
      MaterialButton DIALOGYELLOW = ViewBindings.findChildViewById(rootView, id);
      if (DIALOGYELLOW == null) {
        break missingId;
      }

      // The root is cast rather than looked up, throwing ClassCastException if the bound view is
      // not a SwipeDismissFrameLayout; id still holds R.id.DIALOG_YELLOW here.
      SwipeDismissFrameLayout MAINCONTENT = (SwipeDismissFrameLayout) rootView;

      id = R.id.MAIN_SCROLL;
      ScrollView MAINSCROLL = ViewBindings.findChildViewById(rootView, id);
      if (MAINSCROLL == null) {
        break missingId;
      }

      // Built only when all seven lookups succeeded; rootView and MAINCONTENT receive the same
      // object.
      return new FragmentMainMoreBinding((SwipeDismissFrameLayout) rootView, DIALOGBLUE, DIALOGGREEN,
          DIALOGGUIDE, DIALOGMIC, DIALOGRED, DIALOGYELLOW, MAINCONTENT, MAINSCROLL);
    }
    // Converts the failed ID into its resource name so the message shows something like
    // package:id/MAIN_SCROLL instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
