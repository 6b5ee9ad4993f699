/*
 * Holds direct references to the views of the fragment_main layout: a ScrollView root with
 * MaterialButtons and two LinearLayout groups. Both inflate methods build the view tree from
 * R.layout.fragment_main and pass it to bind. bind looks up every required child by ID in a fixed
 * order and stops at the first one that is absent. It calls the private constructor only after all
 * of them are found. bind can also be called directly on a tree inflated elsewhere, and once built
 * the object never changes because every field is final.
 */
package com.elvitec.universalremote.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.elvitec.universalremote.R;

/**
 * Implements ViewBinding so generic code can reach the root through getRoot; the constructor is
 * private, so instances come only from bind.
 */
public final class FragmentMainBinding implements ViewBinding {
  /**
   * The view handed to bind, cast to ScrollView; getRoot returns it and MAINSCROLL refers to the
   * same object.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public field is non-null after construction, because bind refuses to build the object
   * while any looked-up child is missing.
   */
  @NonNull
  public final MaterialButton MAINAPPS;

  @NonNull
  public final MaterialButton MAINBACK;

  @NonNull
  public final LinearLayout MAINCH;

  @NonNull
  public final MaterialButton MAINCHDOWN;

  @NonNull
  public final MaterialButton MAINCHLIST;

  @NonNull
  public final MaterialButton MAINCHUP;

  @NonNull
  public final MaterialButton MAINHOME;

  @NonNull
  public final MaterialButton MAINMORE;

  @NonNull
  public final MaterialButton MAINMUTE;

  @NonNull
  public final MaterialButton MAINNAVIGATIONBOTTOM;

  @NonNull
  public final MaterialButton MAINNAVIGATIONLEFT;

  @NonNull
  public final MaterialButton MAINNAVIGATIONOK;

  @NonNull
  public final MaterialButton MAINNAVIGATIONRIGHT;

  @NonNull
  public final MaterialButton MAINNAVIGATIONTOP;

  @NonNull
  public final MaterialButton MAINPLAY;

  /**
   * Not found by ID: bind fills this with the root view itself, so it always equals what getRoot
   * returns.
   */
  @NonNull
  public final ScrollView MAINSCROLL;

  @NonNull
  public final LinearLayout MAINVOLUME;

  @NonNull
  public final MaterialButton MAINVOLUMEDOWN;

  @NonNull
  public final MaterialButton MAINVOLUMEMUTE;

  @NonNull
  public final MaterialButton MAINVOLUMEUP;

  /**
   * Arguments are positional and most share the type MaterialButton, so the order in bind's
   * constructor call must match this list or buttons are silently assigned to the wrong fields.
   */
  private FragmentMainBinding(@NonNull ScrollView rootView, @NonNull MaterialButton MAINAPPS,
      @NonNull MaterialButton MAINBACK, @NonNull LinearLayout MAINCH,
      @NonNull MaterialButton MAINCHDOWN, @NonNull MaterialButton MAINCHLIST,
      @NonNull MaterialButton MAINCHUP, @NonNull MaterialButton MAINHOME,
      @NonNull MaterialButton MAINMORE, @NonNull MaterialButton MAINMUTE,
      @NonNull MaterialButton MAINNAVIGATIONBOTTOM, @NonNull MaterialButton MAINNAVIGATIONLEFT,
      @NonNull MaterialButton MAINNAVIGATIONOK, @NonNull MaterialButton MAINNAVIGATIONRIGHT,
      @NonNull MaterialButton MAINNAVIGATIONTOP, @NonNull MaterialButton MAINPLAY,
      @NonNull ScrollView MAINSCROLL, @NonNull LinearLayout MAINVOLUME,
      @NonNull MaterialButton MAINVOLUMEDOWN, @NonNull MaterialButton MAINVOLUMEMUTE,
      @NonNull MaterialButton MAINVOLUMEUP) {
    this.rootView = rootView;
    this.MAINAPPS = MAINAPPS;
    this.MAINBACK = MAINBACK;
    this.MAINCH = MAINCH;
    this.MAINCHDOWN = MAINCHDOWN;
    this.MAINCHLIST = MAINCHLIST;
    this.MAINCHUP = MAINCHUP;
    this.MAINHOME = MAINHOME;
    this.MAINMORE = MAINMORE;
    this.MAINMUTE = MAINMUTE;
    this.MAINNAVIGATIONBOTTOM = MAINNAVIGATIONBOTTOM;
    this.MAINNAVIGATIONLEFT = MAINNAVIGATIONLEFT;
    this.MAINNAVIGATIONOK = MAINNAVIGATIONOK;
    this.MAINNAVIGATIONRIGHT = MAINNAVIGATIONRIGHT;
    this.MAINNAVIGATIONTOP = MAINNAVIGATIONTOP;
    this.MAINPLAY = MAINPLAY;
    this.MAINSCROLL = MAINSCROLL;
    this.MAINVOLUME = MAINVOLUME;
    this.MAINVOLUMEDOWN = MAINVOLUMEDOWN;
    this.MAINVOLUMEMUTE = MAINVOLUMEMUTE;
    this.MAINVOLUMEUP = MAINVOLUMEUP;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the root typed as ScrollView, so callers need no cast.
    return rootView;
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout parameters for the root,
    // and the view is left unattached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching is wanted, so the inflater returns the
    // layout root rather than the parent; parent, when given, still supplies layout parameters.
    View root = inflater.inflate(R.layout.fragment_main, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the attach, so a missing child throws only after the view has already been
    // added to the parent.
    return bind(root);
  }

  @NonNull
  public static FragmentMainBinding bind(@NonNull View rootView) {
    // Each missing child breaks out of the block with its id for the error message.
    int id;
    // The labeled block ends in a return, so only a break reaches the code after it, and id then
    // holds the ID whose lookup failed; lookups run in this order, so if both MAIN_HOME and
    // MAIN_PLAY are absent the error names MAIN_HOME.
    missingId: {
      id = R.id.MAIN_APPS;
      // findChildViewById returns null when no view with this ID exists below rootView; its
      // generic result is cast on assignment, so a view of another type with this ID throws
      // ClassCastException here.
      MaterialButton MAINAPPS = ViewBindings.findChildViewById(rootView, id);
      if (MAINAPPS == null) {
        break missingId;
      }

      id = R.id.MAIN_BACK;
      MaterialButton MAINBACK = ViewBindings.findChildViewById(rootView, id);
      if (MAINBACK == null) {
        break missingId;
      }

      id = R.id.MAIN_CH;
      LinearLayout MAINCH = ViewBindings.findChildViewById(rootView, id);
      if (MAINCH == null) {
        break missingId;
      }

      id = R.id.MAIN_CH_DOWN;
      MaterialButton MAINCHDOWN = ViewBindings.findChildViewById(rootView, id);
      if (MAINCHDOWN == null) {
        break missingId;
      }

      id = R.id.MAIN_CH_LIST;
      MaterialButton MAINCHLIST = ViewBindings.findChildViewById(rootView, id);
      if (MAINCHLIST == null) {
        break missingId;
      }

      id = R.id.MAIN_CH_UP;
      MaterialButton MAINCHUP = ViewBindings.findChildViewById(rootView, id);
      if (MAINCHUP == null) {
        break missingId;
      }

      id = R.id.MAIN_HOME;
      MaterialButton MAINHOME = ViewBindings.findChildViewById(rootView, id);
      if (MAINHOME == null) {
        break missingId;
      }

      id = R.id.MAIN_MORE;
      MaterialButton MAINMORE = ViewBindings.findChildViewById(rootView, id);
      if (MAINMORE == null) {
        break missingId;
      }

      id = R.id.MAIN_MUTE;
      MaterialButton MAINMUTE = ViewBindings.findChildViewById(rootView, id);
      if (MAINMUTE == null) {
        break missingId;
      }

      id = R.id.MAIN_NAVIGATION_BOTTOM;
      MaterialButton MAINNAVIGATIONBOTTOM = ViewBindings.findChildViewById(rootView, id);
      if (MAINNAVIGATIONBOTTOM == null) {
        break missingId;
      }

      id = R.id.MAIN_NAVIGATION_LEFT;
      MaterialButton MAINNAVIGATIONLEFT = ViewBindings.findChildViewById(rootView, id);
      if (MAINNAVIGATIONLEFT == null) {
        break missingId;
      }

      id = R.id.MAIN_NAVIGATION_OK;
      MaterialButton MAINNAVIGATIONOK = ViewBindings.findChildViewById(rootView, id);
      if (MAINNAVIGATIONOK == null) {
        break missingId;
      }

      id = R.id.MAIN_NAVIGATION_RIGHT;
      MaterialButton MAINNAVIGATIONRIGHT = ViewBindings.findChildViewById(rootView, id);
      if (MAINNAVIGATIONRIGHT == null) {
        break missingId;
      }

      id = R.id.MAIN_NAVIGATION_TOP;
      MaterialButton MAINNAVIGATIONTOP = ViewBindings.findChildViewById(rootView, id);
      if (MAINNAVIGATIONTOP == null) {
        break missingId;
      }

      id = R.id.MAIN_PLAY;
      MaterialButton MAINPLAY = ViewBindings.findChildViewById(rootView, id);
      if (MAINPLAY == null) {
        break missingId;
      }

      // No lookup or null check for the root, so id still holds R.id.MAIN_PLAY; if rootView is not
      // a ScrollView this cast throws ClassCastException before MAIN_VOLUME is looked up.
      ScrollView MAINSCROLL = (ScrollView) rootView;

      id = R.id.MAIN_VOLUME;
      LinearLayout MAINVOLUME = ViewBindings.findChildViewById(rootView, id);
      if (MAINVOLUME == null) {
        break missingId;
      }

      id = R.id.MAIN_VOLUME_DOWN;
      MaterialButton MAINVOLUMEDOWN = ViewBindings.findChildViewById(rootView, id);
      if (MAINVOLUMEDOWN == null) {
        break missingId;
      }

      id = R.id.MAIN_VOLUME_MUTE;
      MaterialButton MAINVOLUMEMUTE = ViewBindings.findChildViewById(rootView, id);
      if (MAINVOLUMEMUTE == null) {
        break missingId;
      }

      id = R.id.MAIN_VOLUME_UP;
      MaterialButton MAINVOLUMEUP = ViewBindings.findChildViewById(rootView, id);
      if (MAINVOLUMEUP == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; the root is cast again for the rootView field,
      // the same object as MAINSCROLL.
      return new FragmentMainBinding((ScrollView) rootView, MAINAPPS, MAINBACK, MAINCH, MAINCHDOWN,
          MAINCHLIST, MAINCHUP, MAINHOME, MAINMORE, MAINMUTE, MAINNAVIGATIONBOTTOM,
          MAINNAVIGATIONLEFT, MAINNAVIGATIONOK, MAINNAVIGATIONRIGHT, MAINNAVIGATIONTOP, MAINPLAY,
          MAINSCROLL, MAINVOLUME, MAINVOLUMEDOWN, MAINVOLUMEMUTE, MAINVOLUMEUP);
    }
    // getResourceName turns the numeric ID into a readable name of the form package:id/entry, for
    // example one ending in id/MAIN_CH.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing required view is reported as a NullPointerException whose message carries that
    // resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
