/*
 * Holds the three TextViews of the straight_time_text layout under a ConstraintLayout root.
 * inflate creates the tree from R.layout.straight_time_text and passes it to bind. bind finds each
 * text view by ID and stops with a NullPointerException that names the first missing one. The
 * object is built only when all three are present, and here the field names match the layout IDs
 * exactly.
 */
package com.elvitec.universalremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvitec.universalremote.R;

/**
 * Final, with a private constructor, so instances exist only after bind has found all three text
 * views.
 */
public final class StraightTimeTextBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView timeTextClock;

  @NonNull
  public final TextView timeTextDivider;

  @NonNull
  public final TextView timeTextTitle;

  private StraightTimeTextBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView timeTextClock, @NonNull TextView timeTextDivider,
      @NonNull TextView timeTextTitle) {
    this.rootView = rootView;
    this.timeTextClock = timeTextClock;
    this.timeTextDivider = timeTextDivider;
    this.timeTextTitle = timeTextTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StraightTimeTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StraightTimeTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the layout root comes back; addView below needs a non-null
    // parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.straight_time_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StraightTimeTextBinding bind(@NonNull View rootView) {
    // Each missing child breaks out of the block with its id for the error message.
    int id;
    // For example, if timeTextDivider is missing, id holds R.id.timeTextDivider at the break and
    // timeTextTitle is never looked up.
    missingId: {
      id = R.id.timeTextClock;
      TextView timeTextClock = ViewBindings.findChildViewById(rootView, id);
      if (timeTextClock == null) {
        break missingId;
      }

      id = R.id.timeTextDivider;
      TextView timeTextDivider = ViewBindings.findChildViewById(rootView, id);
      if (timeTextDivider == null) {
        break missingId;
      }

      id = R.id.timeTextTitle;
      TextView timeTextTitle = ViewBindings.findChildViewById(rootView, id);
      if (timeTextTitle == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded; the cast throws ClassCastException if the
      // root is not a ConstraintLayout.
      return new StraightTimeTextBinding((ConstraintLayout) rootView, timeTextClock, timeTextDivider,
          timeTextTitle);
    }
    // The message names the resource, for example one ending in id/timeTextTitle, instead of its
    // numeric value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
