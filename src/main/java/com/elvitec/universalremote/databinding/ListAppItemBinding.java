/*
 * Holds the views of the list_app_item layout: an ImageView, a MaterialCardView and a TextView
 * under a ConstraintLayout root. inflate builds the tree from R.layout.list_app_item and hands it
 * to bind. bind looks up the three children by ID and throws a NullPointerException naming the
 * first one absent. Only when all three are found does it run the private constructor, and the
 * root is then exposed through getRoot.
 */
package com.elvitec.universalremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.elvitec.universalremote.R;

/**
 * Final, with a private constructor, so every instance comes from bind with all three children
 * present.
 */
public final class ListAppItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ITEMIMAGE;

  @NonNull
  public final MaterialCardView ITEMLAYOUT;

  @NonNull
  public final TextView ITEMTITLELOGO;

  private ListAppItemBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ITEMIMAGE,
      @NonNull MaterialCardView ITEMLAYOUT, @NonNull TextView ITEMTITLELOGO) {
    this.rootView = rootView;
    this.ITEMIMAGE = ITEMIMAGE;
    this.ITEMLAYOUT = ITEMLAYOUT;
    this.ITEMTITLELOGO = ITEMTITLELOGO;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListAppItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root's layout parameters are not built against any container and the
    // view stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListAppItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the item root; parent only supplies layout
    // parameters and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.list_app_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListAppItemBinding bind(@NonNull View rootView) {
    // Each missing child breaks out of the block with its id for the error message.
    int id;
    // Lookups run ITEM_IMAGE, ITEM_LAYOUT, ITEM_TITLE_LOGO, so if both the image and the title are
    // missing the message names ITEM_IMAGE.
    missingId: {
      id = R.id.ITEM_IMAGE;
      ImageView ITEMIMAGE = ViewBindings.findChildViewById(rootView, id);
      if (ITEMIMAGE == null) {
        break missingId;
      }

      id = R.id.ITEM_LAYOUT;
      MaterialCardView ITEMLAYOUT = ViewBindings.findChildViewById(rootView, id);
      if (ITEMLAYOUT == null) {
        break missingId;
      }

      id = R.id.ITEM_TITLE_LOGO;
      TextView ITEMTITLELOGO = ViewBindings.findChildViewById(rootView, id);
      if (ITEMTITLELOGO == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the bound root is not a ConstraintLayout, and it
      // runs only after all three children were found.
      return new ListAppItemBinding((ConstraintLayout) rootView, ITEMIMAGE, ITEMLAYOUT,
          ITEMTITLELOGO);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
