/*
 * Shows a TV remote control screen and turns its taps, long presses and swipes into key commands
 * that go through CommonService.sendKey, usually followed by the host activity's haptic() and
 * showAds(). onViewCreated wires every control: four arrow images sit on top of a TouchImageView
 * trackpad built in code, whose taps and swipes map to Enter and the arrow keys. The volume
 * buttons use raw touch listeners and share the press flag, the Handler and runnablePress to
 * auto-repeat while held; onPause stops that loop. The number pad and the extra-keys panel are
 * dialogs built on demand, and each caps its row widths after it is shown.
 */
package com.elvitec.universalremote.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.connectsdk.str_tv;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.elvitec.CommandUniversal;
import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.activity.ActivityMain;
import com.elvitec.universalremote.common.CommonService;
import com.elvitec.universalremote.ui.TouchImageView;
import com.elvitec.universalremote.util.Utils;
import com.elvitec.universalremote.util.UtilsMaterial;
import com.elvitec.universalremote.util.UtilsScreen;

public class FragmentMainRemote extends Fragment {

    /**
     * Used only as the log tag for the auto-repeat traces in downMinus and downPlus.
     */
    private final String TAG = FragmentMainRemote.class.getSimpleName();

    /**
     * Shared hold state for both volume buttons. It is set true on ACTION_DOWN and cleared on
     * release, cancel, dragging off the button, or onPause. The repeat methods check it on every
     * tick and stop as soon as it is false.
     */
    public boolean press;
    /**
     * The volume buttons are kept as fields because the repeat methods run outside onViewCreated
     * and call performClick on them.
     */
    private MaterialButton btnVolUp;
    private MaterialButton btnVolDown;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * the repeat ticks run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the one pending repeat callback, shared by volume up and down. It is removed before
     * each repost, so at most one tick is queued at any time.
     */
    private Runnable runnablePress;

    public FragmentMainRemote() {
        super();
    }

    /**
     * Sets an empty arguments Bundle; nothing in this class reads arguments.
     */
    public static FragmentMainRemote newInstance() {
        Bundle args = new Bundle();
        FragmentMainRemote fragment = new FragmentMainRemote();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passes false so the inflated view is not attached to the container here; the fragment
        // framework attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_main_remote, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RelativeLayout padView = view.findViewById(R.id.MAIN_PAD);

        btnVolUp = view.findViewById(R.id.MAIN_VOLUME_UP);
        MaterialButton btnMute = view.findViewById(R.id.MAIN_VOLUME_MUTE);
        btnVolDown = view.findViewById(R.id.MAIN_VOLUME_DOWN);
        MaterialButton btnHome = view.findViewById(R.id.MAIN_HOME);
        MaterialButton btnBack = view.findViewById(R.id.MAIN_BACK);
        MaterialButton btnMuteAux = view.findViewById(R.id.MAIN_MUTE);
        MaterialButton btnPlayPause = view.findViewById(R.id.MAIN_PLAY);
        MaterialButton btnNumbers = view.findViewById(R.id.MAIN_NUMBERS);
        MaterialButton btnMore = view.findViewById(R.id.MAIN_MORE);
        MaterialButton btnChUp = view.findViewById(R.id.MAIN_CH_UP);
        MaterialButton btnChGuide = view.findViewById(R.id.MAIN_CH_LIST);
        MaterialButton btnChDown = view.findViewById(R.id.MAIN_CH_DOWN);

        ImageView vUp = view.findViewById(R.id.MAIN_PAD_TOP);
        ImageView vDown = view.findViewById(R.id.MAIN_PAD_BOTTOM);
        ImageView vLeft = view.findViewById(R.id.MAIN_PAD_LEFT);
        ImageView vRight = view.findViewById(R.id.MAIN_PAD_RIGHT);

        // Every handler first bails out when the fragment is detached (getActivity() is null) or
        // the activity is finishing. The cast then assumes the host is ActivityMain, and a
        // different host would throw ClassCastException.
        vUp.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_UP);
            ((ActivityMain)getActivity()).haptic();
        });
        vDown.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_DOWN);
            ((ActivityMain)getActivity()).haptic();
        });
        vLeft.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_LEFT);
            ((ActivityMain)getActivity()).haptic();
        });
        vRight.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_RIGHT);
            ((ActivityMain)getActivity()).haptic();
        });

        // The anonymous subclass supplies the gesture callbacks. Inside it, getActivity and
        // getParentFragment resolve to the enclosing fragment's methods. A tap sends Enter, and
        // each swipe sends the arrow key in the swipe's direction.
        TouchImageView trackPad = new TouchImageView(getActivity()) {
            @Override
            public void onTrackPadClick() {
                if (getActivity() == null || getActivity().isFinishing()) return;
                CommonService.sendKey(getActivity(), CommandUniversal.KEY_ENTER);
                ((ActivityMain)getActivity()).haptic();
            }

            @Override
            public void onBottomToTopSwipe() {
                if (getActivity() == null || getActivity().isFinishing()) return;
                CommonService.sendKey(getActivity(), CommandUniversal.KEY_UP);
                ((ActivityMain)getActivity()).haptic();
            }

            @Override
            public void onTopToBottomSwipe() {
                if (getActivity() == null || getActivity().isFinishing()) return;
                CommonService.sendKey(getActivity(), CommandUniversal.KEY_DOWN);
                ((ActivityMain)getActivity()).haptic();
            }

            @Override
            public void onLeftToRightSwipe() {
                if (getActivity() == null || getActivity().isFinishing()) return;
                CommonService.sendKey(getActivity(), CommandUniversal.KEY_RIGHT);
                ((ActivityMain)getActivity()).haptic();
            }

            @Override
            public void onRightToLeftSwipe() {
                if (getActivity() == null || getActivity().isFinishing()) return;
                CommonService.sendKey(getActivity(), CommandUniversal.KEY_LEFT);
                ((ActivityMain)getActivity()).haptic();
            }

            // While a finger is down on the trackpad, the parent FragmentMain's pager is locked so
            // the swipes are not taken as page changes. onRealise undoes the lock.
            @Override
            public void onPress() {
                if (getActivity() == null || getActivity().isFinishing()) return;
                if (getParentFragment() != null && getParentFragment() instanceof FragmentMain) {
                    ((FragmentMain) getParentFragment()).setViewpagerLock(true);
                }
            }

            @Override
            public void onRealise() {
                if (getActivity() == null || getActivity().isFinishing()) return;
                if (getParentFragment() != null && getParentFragment() instanceof FragmentMain) {
                    ((FragmentMain) getParentFragment()).setViewpagerLock(false);
                }
            }

            // Zoom changes are deliberately ignored; only the gestures above produce keys.
            @Override
            public void onTrackZoom(boolean state) {}
        };

        trackPad.setMaxZoom(10f);
        // The trackpad is added after the layout's arrow images and fills the pad. Without the
        // bringToFront calls below, it would be drawn over the arrows and would take their
        // touches.
        padView.addView(trackPad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        vUp.bringToFront();
        vDown.bringToFront();
        vLeft.bringToFront();
        vRight.bringToFront();

        // Home, back and the other plain buttons all follow the same order: send the key, then
        // showAds, then haptic.
        btnHome.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_HOME);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });

        btnBack.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_RETURN);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        // Returning true consumes the long press, so a long press on back sends only KEY_EXIT and
        // not KEY_RETURN as well.
        btnBack.setOnLongClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return false;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_EXIT);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
            return true;
        });
        // This button and btnMute below both send KEY_MUTE.
        btnMuteAux.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_MUTE);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        btnMute.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_MUTE);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });

        btnPlayPause.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_PLAY);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        // Long press on play sends KEY_PAUSE; returning true stops the click from also sending
        // KEY_PLAY.
        btnPlayPause.setOnLongClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return false;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_PAUSE);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
            return true;
        });

        btnChUp.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_CH_UP);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        btnChDown.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_CH_DOWN);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        // Reads the selected device from the application's preferences. With no device it returns
        // before showAds and haptic. A webOS device gets its channel list through
        // CommonService.getLgChannels, and every other device type gets the KEY_CH_LIST key.
        btnChGuide.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            str_tv currentDevice = ((AppTv) getActivity().getApplication()).getPreferences().getCurrentDevice();
            if (currentDevice == null) return;
            if (currentDevice.getType() == str_tv.DeviceType.TYPE_WEBOS) {
                CommonService.getLgChannels(getActivity());
            } else {
                CommonService.sendKey(getActivity(), CommandUniversal.KEY_CH_LIST);
            }
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        // These two open dialogs and do their own detached or finishing checks inside the show
        // methods.
        btnNumbers.setOnClickListener(v -> showDialogNumbers());
        btnMore.setOnClickListener(v -> showDialogMore());

        // Returning true for every event means the button's own onTouchEvent never runs. Its click
        // listener is therefore never fired by touch, only by the performClick calls in downPlus,
        // and the ripple has to be shown and hidden by hand. With no parent fragment, all touches
        // are swallowed and nothing happens.
        btnVolUp.setOnTouchListener((v, motionEvent) -> {
            if (getParentFragment() == null) return true;
            // On finger down, mark the hold, show the ripple, lock the pager so a drag does not
            // turn pages, and call downPlus, which sends the first step at once and schedules the
            // repeats.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                press = true;
                // performContextClick(float, float) exists only from API 24 (N); older versions
                // use the no-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    btnVolUp.performContextClick(v.getX(), v.getY());
                } else {
                    btnVolUp.performContextClick();
                }
                UtilsMaterial.showRipple(btnVolUp);
                if (getParentFragment() instanceof FragmentMain) {
                    ((FragmentMain) getParentFragment()).setViewpagerLock(true);
                }
                downPlus();
            } else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                if (getParentFragment() instanceof FragmentMain) {
                    ((FragmentMain) getParentFragment()).setViewpagerLock(false);
                }
                ((ActivityMain) getActivity()).showAds();
                UtilsMaterial.hideRipple(btnVolUp);
                press = false;
            } else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                // Leaving the button's measured bounds ends the repeat but keeps the pager locked
                // until up or cancel. Example: on a 200 px wide button, a move to x = -5 or x =
                // 210 stops the repeat.
                if (motionEvent.getX() < 0.0F || motionEvent.getY() < 0.0F || motionEvent.getX() > (float) btnVolUp.getMeasuredWidth() || motionEvent.getY() > (float) btnVolUp.getMeasuredHeight()) {
                    UtilsMaterial.hideRipple(btnVolUp);
                    press = false;
                }
            }
            return true;
        });
        // Reached through downPlus's performClick. It sends one volume-up step with haptic and no
        // ads, since ads are shown only when the finger lifts.
        btnVolUp.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_VOLUP);
            ((ActivityMain) getActivity()).haptic();
        });

        // Mirrors the volume-up listener, driving downMinus and the volume-down button instead.
        btnVolDown.setOnTouchListener((v, motionEvent) -> {
            if (getParentFragment() == null) return true;
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                press = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    btnVolDown.performContextClick(v.getX(), v.getY());
                } else {
                    btnVolDown.performContextClick();
                }
                UtilsMaterial.showRipple(btnVolDown);
                if (getParentFragment() instanceof FragmentMain) {
                    ((FragmentMain) getParentFragment()).setViewpagerLock(true);
                }
                downMinus();
            } else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                if (getParentFragment() instanceof FragmentMain) {
                    ((FragmentMain) getParentFragment()).setViewpagerLock(false);
                }
                ((ActivityMain) getActivity()).showAds();
                UtilsMaterial.hideRipple(btnVolDown);
                press = false;
            } else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (motionEvent.getX() < 0.0F || motionEvent.getY() < 0.0F || motionEvent.getX() > (float) btnVolDown.getMeasuredWidth() || motionEvent.getY() > (float) btnVolDown.getMeasuredHeight()) {
                    UtilsMaterial.hideRipple(btnVolDown);
                    press = false;
                }
            }
            return true;
        });
        // Reached only through downMinus's performClick; it sends one step and gives haptic
        // feedback.
        btnVolDown.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_VOLDOWN);
            ((ActivityMain) getActivity()).haptic();
        });
    }

    @Override
    public void onPause() {
        // Clearing press and dropping the pending tick stops auto-repeat from sending volume keys
        // while the fragment is paused, for example if the finger is still down when the screen
        // changes.
        press = false;
        if (runnablePress != null) {
            handler.removeCallbacks(runnablePress);
        }
        super.onPause();
    }

    // Repeats volume down every 500 ms while the button is held.
    private void downMinus() {
        // Each call sends one step at once, then schedules itself 500 ms later. Example: a 1.2 s
        // hold sends steps at 0, 500 and 1000 ms; the tick at 1500 ms sees press false and ends
        // the loop.
        if (getActivity() == null || getActivity().isFinishing()) return;
        // This is the loop's exit condition. A detached fragment or a cleared press stops it
        // without reposting.
        if (getParentFragment() == null || !press) return;
        Log.i(TAG, "minus");
        btnVolDown.performClick();
        // Because runnablePress is shared with downPlus, removing it here also cancels any pending
        // volume-up tick before the new one is queued.
        if (runnablePress != null) {
            handler.removeCallbacks(runnablePress);
        }
        runnablePress = this::downMinus;
        handler.postDelayed(runnablePress, 500L);
    }

    // Repeats volume up every 500 ms while the button is held.
    private void downPlus() {
        // Same loop as downMinus, but it clicks the volume-up button; it exits when detached or
        // when press is false.
        if (getActivity() == null || getActivity().isFinishing()) return;
        if (getParentFragment() == null || !press) return;
        Log.i(TAG, "plus");
        btnVolUp.performClick();
        // Clears the shared pending tick, which may belong to either volume direction, so only
        // this loop stays queued.
        if (runnablePress != null) {
            handler.removeCallbacks(runnablePress);
        }
        runnablePress = this::downPlus;
        handler.postDelayed(runnablePress, 500L);
    }

    private void showDialogNumbers() {
        if (getActivity() == null || getActivity().isFinishing()) return;

        // Inflated with a null parent because the view is handed to the dialog builder, which
        // becomes its container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_remote_numbers, null);

        ConstraintLayout one = view.findViewById(R.id.DIALOG_VIEW_1);
        ConstraintLayout two = view.findViewById(R.id.DIALOG_VIEW_2);
        ConstraintLayout tre = view.findViewById(R.id.DIALOG_VIEW_3);
        ConstraintLayout four = view.findViewById(R.id.DIALOG_VIEW_4);

        MaterialButton btn01 = view.findViewById(R.id.DIALOG_NUM_1);
        MaterialButton btn02 = view.findViewById(R.id.DIALOG_NUM_2);
        MaterialButton btn03 = view.findViewById(R.id.DIALOG_NUM_3);
        MaterialButton btn04 = view.findViewById(R.id.DIALOG_NUM_4);
        MaterialButton btn05 = view.findViewById(R.id.DIALOG_NUM_5);
        MaterialButton btn06 = view.findViewById(R.id.DIALOG_NUM_6);
        MaterialButton btn07 = view.findViewById(R.id.DIALOG_NUM_7);
        MaterialButton btn08 = view.findViewById(R.id.DIALOG_NUM_8);
        MaterialButton btn09 = view.findViewById(R.id.DIALOG_NUM_9);
        MaterialButton btn00 = view.findViewById(R.id.DIALOG_NUM_0);

        // Keeps the digit at full size and shrinks the text from index 1 to the end (the newline
        // and letters) to half size. Example: "2\nABC" has length 5, so the span covers 1 to 5.
        // Buttons 1 and 0 keep their layout text.
        SpannableString content02 = new SpannableString("2\nABC");
        content02.setSpan(new RelativeSizeSpan(0.5f), 1, content02.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btn02.setText(content02);
        SpannableString content03 = new SpannableString("3\nDEF");
        content03.setSpan(new RelativeSizeSpan(0.5f), 1, content03.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btn03.setText(content03);
        SpannableString content04 = new SpannableString("4\nGHI");
        content04.setSpan(new RelativeSizeSpan(0.5f), 1, content04.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btn04.setText(content04);
        SpannableString content05 = new SpannableString("5\nJKL");
        content05.setSpan(new RelativeSizeSpan(0.5f), 1, content05.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btn05.setText(content05);
        SpannableString content06 = new SpannableString("6\nMNO");
        content06.setSpan(new RelativeSizeSpan(0.5f), 1, content06.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btn06.setText(content06);
        SpannableString content07 = new SpannableString("7\nPQRS");
        content07.setSpan(new RelativeSizeSpan(0.5f), 1, content07.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btn07.setText(content07);
        SpannableString content08 = new SpannableString("8\nTUV");
        content08.setSpan(new RelativeSizeSpan(0.5f), 1, content08.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btn08.setText(content08);
        SpannableString content09 = new SpannableString("9\nWXYZ");
        content09.setSpan(new RelativeSizeSpan(0.5f), 1, content09.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        btn09.setText(content09);

        MaterialButton btnSub = view.findViewById(R.id.DIALOG_NUM_SUB);
        MaterialButton btnPre = view.findViewById(R.id.DIALOG_NUM_PRE);

        // Each digit button sends its matching KEY_ value and then does showAds and haptic. The
        // dialog stays open, so several digits can be entered in a row.
        btn01.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_1);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        btn02.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_2);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        btn03.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_3);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        btn04.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_4);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        btn05.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_5);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        btn06.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_6);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        btn07.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_7);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        btn08.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_8);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        btn09.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_9);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        btn00.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_0);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });

        // btnPre sends KEY_PRECH and btnSub below sends KEY_MINUS.
        btnPre.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_PRECH);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        btnSub.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_MINUS);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });

        // The dialog is shown before the rows are resized. Their width changes after show() take
        // effect through the requestLayout calls.
        new MaterialAlertDialogBuilder(getActivity(), com.google.android.material.R.style.ThemeOverlay_Material3_MaterialAlertDialog_Centered)
                .setTitle(R.string.remote_numbers_title)
                .setView(view)
                .create()
                .show();

        Utils utils = new Utils(getActivity());
        // The row width is the screen width minus twice utils.dipToPixels(32f), capped at
        // utils.dipToPixels(280f), and the cast truncates any fraction. Example: if getScreenWidth
        // gives 1080 and dipToPixels scales by 3, then 1080 − 96×2 = 888, which is capped to 840.
        int rowWidth = (int) (UtilsScreen.getScreenWidth(getActivity()) - utils.dipToPixels(32f) * 2f);
        int maxWidth = (int)utils.dipToPixels(280f);
        if (rowWidth > maxWidth) {
            rowWidth = maxWidth;
        }
        // Changing a LayoutParams width in place does not re-measure the view, so each row needs
        // its own requestLayout.
        one.getLayoutParams().width = rowWidth;
        one.requestLayout();
        two.getLayoutParams().width = rowWidth;
        two.requestLayout();
        tre.getLayoutParams().width = rowWidth;
        tre.requestLayout();
        four.getLayoutParams().width = rowWidth;
        four.requestLayout();
    }

    /**
     * Same construction as showDialogNumbers: inflate the panel, wire each button to one key, show
     * it, then size its two rows.
     */
    private void showDialogMore() {
        if (getActivity() == null || getActivity().isFinishing()) return;

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_remote_more, null);

        ConstraintLayout one = view.findViewById(R.id.DIALOG_VIEW_1);
        ConstraintLayout two = view.findViewById(R.id.DIALOG_VIEW_2);

        MaterialButton menu = view.findViewById(R.id.DIALOG_MENU);
        MaterialButton guide = view.findViewById(R.id.DIALOG_GUIDE);
        MaterialButton red = view.findViewById(R.id.DIALOG_RED);
        MaterialButton green = view.findViewById(R.id.DIALOG_GREEN);
        MaterialButton yellow = view.findViewById(R.id.DIALOG_YELLOW);
        MaterialButton blue = view.findViewById(R.id.DIALOG_BLUE);

        // Menu sends KEY_SETTINGS and guide sends KEY_GUIDE; the four colour buttons send the
        // matching colour keys. Each follows the same guard, send, showAds, haptic order.
        menu.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_SETTINGS);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        guide.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_GUIDE);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        red.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_RED);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        green.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_GREEN);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        yellow.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_YELLOW);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        blue.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            CommonService.sendKey(getActivity(), CommandUniversal.KEY_BLUE);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });

        // Shown before sizing, so the row widths set below must be applied with requestLayout.
        new MaterialAlertDialogBuilder(getActivity(), com.google.android.material.R.style.ThemeOverlay_Material3_MaterialAlertDialog_Centered)
                .setTitle(R.string.remote_additional_features)
                .setView(view)
                .create()
                .show();

        Utils utils = new Utils(getActivity());
        // Same width rule as the numbers dialog: screen width minus two 32-unit margins, capped at
        // the 280-unit width.
        int rowWidth = (int) (UtilsScreen.getScreenWidth(getActivity()) - utils.dipToPixels(32f) * 2f);
        int maxWidth = (int)utils.dipToPixels(280f);
        if (rowWidth > maxWidth) {
            rowWidth = maxWidth;
        }
        // Only two rows here, and each needs requestLayout for its new width to apply.
        one.getLayoutParams().width = rowWidth;
        one.requestLayout();
        two.getLayoutParams().width = rowWidth;
        two.requestLayout();
    }

}
