/*
 * Runs a TV pairing wizard: it lists discovered devices and moves between panels (search, Roku
 * assign, Android TV assign, PIN entry, confirm, two Amazon ADB steps, done) using paired open and
 * close animations. User actions become CommonService calls. Results come back as "action_connect"
 * broadcasts, which CommandReceiver turns into list refreshes or moves to the assign, done or
 * error panels. Device lists are read from the app preferences under the FOUND and DLNA keys. The
 * receiver is registered in onViewCreated and unregistered in onDestroyView, and one Handler runs
 * both the delayed startup search and the reset of the debug tap counter.
 */
package com.elvitec.universalremote.fragment;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazon_adb.AdbUtils;
import com.connectsdk.str_tv;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.elvitec.PreferencesDevices;
import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.activity.ActivityConnect;
import com.elvitec.universalremote.adapter.AdapterConnectDevices;
import com.elvitec.universalremote.adapter.AdapterConnectRokuTvs;
import com.elvitec.universalremote.common.CommonService;
import com.elvitec.universalremote.util.Logs;
import com.elvitec.universalremote.util.UtilsKeyboard;
import com.elvitec.universalremote.util.UtilsWorker;

import java.util.List;

public class FragmentConnect3 extends Fragment {

  public final String TAG = "FragmentConnect2";


  /**
   * Lists the DLNA devices on the Roku panel; picking one passes that device's uuid, or null when
   * the item is null, to CommonService.paringAssignTv for the pairing in progress.
   */
  public AdapterConnectRokuTvs adapterConnectRokuTvs;
  /**
   * Same adapter class, fed the same DLNA list, used on the Android TV assign panel.
   */
  public AdapterConnectRokuTvs adapterConnectAndroidTvs;
  public AdapterConnectDevices adapterConnectDevices;

  /**
   * Created when the fragment is constructed with the no-argument Handler, so it posts to the
   * looper of that thread; both the startup delay and the debug reset runnable go through it.
   */
  private final Handler handler = new Handler();
  /**
   * Starting panel; every forward transition animates it out, and cancelConfirm animates it back
   * in.
   */
  private LinearLayout llSearch;
  private LinearLayout llConfirm;
  private LinearLayout llDone;
  private LinearLayout llRoku;
  private TextView tvRokuTitle;
  private LinearLayout llAmazonAdb;
  private TextView tvAmazonAdbTitle;
  private MaterialButton btnAmazonNext;
  private LinearLayout llAmazonAdb2;
  private TextView tvAmazonAdbTitle2;
  private TextView tvAmazonAdbRSA;
  private LinearLayout llAndroidTv;
  private TextView tvAndroidTvTitle;
  private LinearLayout llPin;
  private TextView tvPinTitle;
  private TextView tvConfirmTitle;

  private TextView tvFooter;
  private MaterialCardView cvDebug;
  private MaterialSwitch swDebug;
  private MaterialButton btnDebug;
  private TextInputEditText etPin;

  /**
   * Count of title taps; it returns to 0 ten seconds after the last tap (see debugClick).
   */
  private int debugCountClick;
  private Runnable runnableDebugReset;
  /**
   * Registered in onViewCreated and unregistered in onDestroyView, so broadcasts are handled only
   * while the view exists.
   */
  public CommandReceiver commandReceiver;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager attaches the returned view itself.
    return inflater.inflate(R.layout.fragment_connect_3, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    llSearch = view.findViewById(R.id.CONNECT_SEARCH);
    TextView tvTitle = view.findViewById(R.id.CONNECT_TITLE);
    tvFooter = view.findViewById(R.id.CONNECT_FOOTER);
    RecyclerView rvSearch = view.findViewById(R.id.CONNECT_RECYCLER);

    llRoku = view.findViewById(R.id.CONNECT_ROKU);
    tvRokuTitle = view.findViewById(R.id.CONNECT_ROKU_TITLE);
    RecyclerView rvRoku = view.findViewById(R.id.CONNECT_ROKU_RECYCLER);

    llAndroidTv = view.findViewById(R.id.CONNECT_ANDROID_TV);
    tvAndroidTvTitle = view.findViewById(R.id.CONNECT_ANDROID_TV_TITLE);
    RecyclerView rvAndroidTv = view.findViewById(R.id.CONNECT_ANDROID_TV_RECYCLER);

    llAmazonAdb = view.findViewById(R.id.CONNECT_AMAZON_ADB);
    tvAmazonAdbTitle = view.findViewById(R.id.CONNECT_AMAZON_ADB_TITLE);
    btnAmazonNext = view.findViewById(R.id.CONNECT_AMAZON_ADB_NEXT);

    llAmazonAdb2 = view.findViewById(R.id.CONNECT_AMAZON_ADB_2);
    tvAmazonAdbTitle2 = view.findViewById(R.id.CONNECT_AMAZON_ADB_TITLE_2);
    tvAmazonAdbRSA = view.findViewById(R.id.CONNECT_AMAZON_ADB_RSA);
    MaterialButton btnAmazonNext2 = view.findViewById(R.id.CONNECT_AMAZON_ADB_NEXT_2);
    // Tapping the first Amazon step's title cancels pairing in the service, then animates the
    // visible Amazon panel back to search.
    tvAmazonAdbTitle.setOnClickListener(v -> {
      if (getActivity() != null && !getActivity().isFinishing()) {
        CommonService.paringCancel(getActivity());
        cancelConfirm(str_tv.DeviceType.TYPE_AMAZON_ADB);
      }
    });
    // The second Amazon step's button only repeats the Amazon confirm request; the panel changes
    // when the service broadcasts a result.
    btnAmazonNext2.setOnClickListener(v -> {
      if (getActivity() != null && !getActivity().isFinishing()) {
        CommonService.paringAmazonConfirm(getActivity());
      }
    });

    MaterialButton btnNext = view.findViewById(R.id.CONNECT_NEXT);

    rvSearch.setLayoutManager(new LinearLayoutManager(getActivity()));
    // Starts with a null list; onResume and "cmd_found" broadcasts fill it through refreshDevices.
    adapterConnectDevices = new AdapterConnectDevices(getActivity(), null, AdapterConnectDevices.ListMode.SEARCH) {
      @Override
      public void onSelect(str_tv device) {
        // Selecting a found device starts pairing and picks the next panel by device type.
        startParing(device);
      }
    };
    rvSearch.setAdapter(adapterConnectDevices);

    rvRoku.setLayoutManager(new LinearLayoutManager(getActivity()));
    adapterConnectRokuTvs = new AdapterConnectRokuTvs(getActivity(), null) {
      @Override
      public void onSelect(str_tv device) {
        if (getActivity() != null && !getActivity().isFinishing()) {
          CommonService.paringAssignTv(getActivity(), device == null ? null : device.getUuid());
        }
      }
    };
    rvRoku.setAdapter(adapterConnectRokuTvs);

    rvAndroidTv.setLayoutManager(new LinearLayoutManager(getActivity()));
    adapterConnectAndroidTvs = new AdapterConnectRokuTvs(getActivity(), null) {
      @Override
      public void onSelect(str_tv device) {
        if (getActivity() != null && !getActivity().isFinishing()) {
          CommonService.paringAssignTv(getActivity(), device == null ? null : device.getUuid());
        }
      }
    };
    rvAndroidTv.setAdapter(adapterConnectAndroidTvs);


    // Each title tap cancels in the service first, then passes cancelConfirm a type that maps to
    // the panel now showing.
    tvRokuTitle.setOnClickListener(view1 -> {
      if (getActivity() != null && !getActivity().isFinishing()) {
        CommonService.paringCancel(getActivity());
        cancelConfirm(str_tv.DeviceType.TYPE_ROKU);
      }
    });

    llPin = view.findViewById(R.id.CONNECT_PIN);
    tvPinTitle = view.findViewById(R.id.CONNECT_PIN_TITLE);
    etPin = view.findViewById(R.id.CONNECT_PIN_CODE);
    MaterialButton btnPinNext = view.findViewById(R.id.CONNECT_PIN_NEXT);
    tvPinTitle.setOnClickListener(view1 -> {
      if (getActivity() != null && !getActivity().isFinishing()) {
        CommonService.paringCancel(getActivity());
        cancelConfirm(str_tv.DeviceType.TYPE_WEBOS);
      }
    });
    btnPinNext.setOnClickListener(view1 -> {
      if (getActivity() != null && !getActivity().isFinishing()) {
        // The code is sent as typed; it is not checked here, so an empty string is sent as well.
        String code = etPin.getText().toString();
        UtilsKeyboard.hideKeyboardFrom(getActivity(), etPin);
        CommonService.paringPin(getActivity(), code);
      }
    });

    llConfirm = view.findViewById(R.id.CONNECT_CONFIRM);
    tvConfirmTitle = view.findViewById(R.id.CONNECT_CONFIRM_TITLE);
    tvConfirmTitle.setOnClickListener(view1 -> {
      if (getActivity() != null && !getActivity().isFinishing()) {
        CommonService.paringCancel(getActivity());
        cancelConfirm(str_tv.DeviceType.TYPE_TIZEN_NEW);
      }
    });


    // Hidden debug entry: ten title taps, each within ten seconds of the previous one, reveal the
    // debug card.
    tvTitle.setOnClickListener(view1 -> debugClick());

    cvDebug = view.findViewById(R.id.CONNECT_DEBUG);
    swDebug = view.findViewById(R.id.CONNECT_DEBUG_SWITCH);
    btnDebug = view.findViewById(R.id.CONNECT_DEBUG_SEND);
    // Toggling the switch saves the debug flag in preferences, switches local logging and tells
    // the service, so all three stay in step.
    swDebug.setOnCheckedChangeListener((compoundButton, isChecked) -> {
      if (getActivity() != null && !getActivity().isFinishing()) {
        ((AppTv) getActivity().getApplication()).getPreferences().setDebug(isChecked);
        Logs.enable(isChecked, "-> ActivityConnect");
        CommonService.updateLogs(getActivity(), isChecked);
      }
    });
    btnDebug.setOnClickListener(v -> {
      if (getActivity() != null && !getActivity().isFinishing()) Logs.sendLogs(getActivity());
    });


    llDone = view.findViewById(R.id.CONNECT_DONE);
    btnNext.setOnClickListener(v -> {
      if (getActivity() != null && !getActivity().isFinishing()) {
        ((ActivityConnect) getActivity()).done();
      }
    });


    commandReceiver = new CommandReceiver();


    // If the TV worker is not scheduled, all workers are cancelled and a fresh one is started, and
    // the service calls run 1000 ms later; otherwise they run at once.
    if (!UtilsWorker.isWorkScheduled(getActivity(), UtilsWorker.TAG_WORKER_TV)) {
      UtilsWorker.cancelWorkers(getActivity());
      UtilsWorker.runWorker(getActivity());
      handler.postDelayed(() -> {
        // The activity is checked again because it may have finished during the one-second delay.
        if (getActivity() != null && !getActivity().isFinishing()) {
          CommonService.appOpen(getActivity(), 1);
          CommonService.findTv(getActivity());
        }
      }, 1000);
    } else {
      CommonService.appOpen(getActivity(), 1);
      CommonService.findTv(getActivity());
    }

    // Registered last, after the adapters and panels exist, since onReceive uses them;
    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
    IntentFilter intentFilter = new IntentFilter("action_connect");
    ContextCompat.registerReceiver(getActivity(), commandReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads both lists from preferences each time the fragment resumes, so changes saved since
    // the last broadcast appear.
    refreshDevices();
    refreshDlna();
  }


  /**
   * Arguments are an empty Bundle; the fragment reads no arguments.
   */
  public static FragmentConnect3 newInstance() {
    Bundle args = new Bundle();
    FragmentConnect3 fragment = new FragmentConnect3();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onDestroyView() {
    try {
      // Matches the registration in onViewCreated; any exception from unregistering, such as the
      // receiver not being registered or no activity, is swallowed.
      getActivity().unregisterReceiver(commandReceiver);
    } catch (Exception e) {
    }
    super.onDestroyView();
  }

  /**
   * Tells the service to start pairing for the device's uuid, then chooses the UI step by type;
   * types not listed here, such as TYPE_TIZEN_OLD, start pairing with no panel change.
   */
  private void startParing(str_tv device) {
    if (getActivity() == null || getActivity().isFinishing()) return;
    CommonService.paringStart(getActivity(), device.getUuid());
    switch (device.getType()) {
      case TYPE_ROKU:
        // A Roku that reports itself as a TV goes straight to the done panel with no animation;
        // any other Roku goes to the Roku assign panel through showConfirm.
        if (device.getRokuInfo().isTv()) {
          llSearch.setVisibility(View.GONE);
          tvFooter.setVisibility(View.GONE);
          llDone.setVisibility(View.VISIBLE);
        } else {
          showConfirm(device);
        }
        break;
      case TYPE_WEBOS:
      case TYPE_NETCAST:
      case TYPE_TIZEN_NEW:
      case TYPE_TIZEN_HJ:
      case TYPE_ANDROID_TV:
      case TYPE_HISENSE:
        // exact alarms must be allowed before pairing can continue
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          AlarmManager alarmManager = ContextCompat.getSystemService(getActivity(), AlarmManager.class);
          if (alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
            getActivity().startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
            return;
          }
        }
        showConfirm(device);
        break;
      case TYPE_AMAZON_ADB:
        showAmazonPart1(device);
        break;
    }
  }

  private void refreshDevices() {
    // Shows the devices stored under FOUND.
    adapterConnectDevices.updateList(((AppTv) getActivity().getApplication()).getPreferences().getDevices(PreferencesDevices.PrefDevices.FOUND));
  }

  private void refreshDlna() {
    // Both adapters get the same DLNA list; each one leaves out the device last passed to its
    // setHide.
    adapterConnectRokuTvs.updateList(((AppTv) getActivity().getApplication()).getPreferences().getDevices(PreferencesDevices.PrefDevices.DLNA));
    adapterConnectAndroidTvs.updateList(((AppTv) getActivity().getApplication()).getPreferences().getDevices(PreferencesDevices.PrefDevices.DLNA));
  }

  /**
   * Slides the search panel out and one type-specific panel in, using open animations started
   * together.
   */
  private void showConfirm(str_tv device) {
    Animation animBack = AnimationUtils.loadAnimation(getActivity(), R.anim.frame_open_back);
    Animation animNext = AnimationUtils.loadAnimation(getActivity(), R.anim.frame_open_next);
    LinearLayout llNext;

    // pick the view to show for this device type
    switch (device.getType()) {
      case TYPE_ROKU:
        tvRokuTitle.setText(device.getName());
        adapterConnectRokuTvs.setHide(device);
        // For a Roku TV, the next panel is llSearch itself, so both animations run on the same
        // view.
        if (device.getRokuInfo().isTv()) llNext = llSearch;
        else llNext = llRoku;
        break;
      case TYPE_WEBOS:
      case TYPE_NETCAST:
      case TYPE_TIZEN_HJ:
        // webOS, Netcast and Tizen HJ codes are digits only, so the PIN field takes numeric input.
        etPin.setInputType(InputType.TYPE_CLASS_NUMBER);
        llNext = llPin;
        tvPinTitle.setText(device.getName());
        tvFooter.setVisibility(View.INVISIBLE);
        etPin.requestFocus();
        UtilsKeyboard.showKeyboard(getActivity(), etPin);
        break;
      case TYPE_TIZEN_NEW:
        tvConfirmTitle.setText(device.getName());
        llNext = llConfirm;
        break;
      case TYPE_HISENSE:
      case TYPE_ANDROID_TV:
        // Hisense and Android TV codes are typed as text in capitals.
        etPin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        llNext = llPin;
        tvPinTitle.setText(device.getName());
        tvFooter.setVisibility(View.INVISIBLE);
        etPin.requestFocus();
        UtilsKeyboard.showKeyboard(getActivity(), etPin);
        break;
      default:
        llNext = llConfirm;
        break;
    }

    // Search is hidden only when its exit ends, so it stays visible while it slides out; the next
    // panel becomes visible as soon as its entry starts.
    animBack.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        llSearch.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    animNext.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        llNext.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });


    llSearch.startAnimation(animBack);
    llNext.startAnimation(animNext);
  }

  /**
   * First Amazon step: when the search panel finishes sliding out, the Amazon confirm request is
   * sent automatically, and the Next button sends it again and moves to step two.
   */
  private void showAmazonPart1(str_tv device) {
    Animation animBack = AnimationUtils.loadAnimation(getActivity(), R.anim.frame_open_back);
    Animation animNext = AnimationUtils.loadAnimation(getActivity(), R.anim.frame_open_next);
    tvAmazonAdbTitle.setText(device.getName());

    animBack.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        llSearch.setVisibility(View.GONE);
        CommonService.paringAmazonConfirm(getActivity());
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    animNext.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        llAmazonAdb.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });

    // Set on each call so the click handler uses the current device for step two.
    btnAmazonNext.setOnClickListener(v -> {
      if (getActivity() != null && !getActivity().isFinishing()) {
        CommonService.paringAmazonConfirm(getActivity());
        showAmazonPart2(device);
      }
    });

    llSearch.startAnimation(animBack);
    llAmazonAdb.startAnimation(animNext);
  }

  /**
   * Second Amazon step: step one slides out and step two slides in with the device name and the
   * approval text.
   */
  private void showAmazonPart2(str_tv device) {
    Animation animBack = AnimationUtils.loadAnimation(getActivity(), R.anim.frame_open_back);
    Animation animNext = AnimationUtils.loadAnimation(getActivity(), R.anim.frame_open_next);
    tvAmazonAdbTitle2.setText(device.getName());

    animBack.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        llAmazonAdb.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    animNext.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        llAmazonAdb2.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });


    // Bound on each call so cancelling step two returns to step one for this device; no service
    // call is made here.
    tvAmazonAdbTitle2.setOnClickListener(view -> cancelAmazonPart2(device));

    // The public key from AdbUtils is formatted into the approval text resource shown on this
    // step.
    tvAmazonAdbRSA.setText(getString(R.string.connect_fire_approve_icon_text, AdbUtils.getPublicKey(getActivity())));


    llAmazonAdb.startAnimation(animBack);
    llAmazonAdb2.startAnimation(animNext);
  }

  /**
   * Reverses showAmazonPart2 with close animations: step one is made visible when its animation
   * starts, and step two is hidden when its animation ends.
   */
  private void cancelAmazonPart2(str_tv device) {
    Animation animBack = AnimationUtils.loadAnimation(getActivity(), R.anim.frame_close_back);
    Animation animNext = AnimationUtils.loadAnimation(getActivity(), R.anim.frame_close_next);

    animBack.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        llAmazonAdb.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    animNext.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        llAmazonAdb2.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });

    llAmazonAdb.startAnimation(animBack);
    llAmazonAdb2.startAnimation(animNext);
  }

  /**
   * Maps a device type to the panel currently showing, slides that panel out and search back in,
   * and restores the footer; callers pass a type that stands for a panel, e.g. TYPE_WEBOS for the
   * PIN panel and TYPE_TIZEN_NEW, through default, for the confirm panel.
   */
  private void cancelConfirm(str_tv.DeviceType type) {
    Animation animBack = AnimationUtils.loadAnimation(getActivity(), R.anim.frame_close_back);
    Animation animNext = AnimationUtils.loadAnimation(getActivity(), R.anim.frame_close_next);
    LinearLayout llNext;

    // pick the view to hide for this device type
    switch (type) {
      case TYPE_ROKU:
        llNext = llRoku;
        break;
      case TYPE_WEBOS:
      case TYPE_NETCAST:
      case TYPE_TIZEN_HJ:
        llNext = llPin;
        // Clearing the field means the next pairing starts with an empty PIN.
        etPin.setText("");
        UtilsKeyboard.hideKeyboardFrom(getActivity(), etPin);
        break;
      case TYPE_HISENSE:
        llNext = llPin;
        etPin.setText("");
        UtilsKeyboard.hideKeyboardFrom(getActivity(), etPin);
        break;
      case TYPE_ANDROID_TV:
        // Android TV pairing ends on the assign panel, which showAndroidTvAssign opened in place
        // of the PIN panel, so that panel is the one closed.
        llNext = llAndroidTv;
        etPin.setText("");
        break;
      case TYPE_AMAZON_ADB:
        // The first Amazon step is checked before the second; if neither is visible, pairing has
        // reached the Android TV assign panel.
        if (llAmazonAdb.getVisibility() == View.VISIBLE) llNext = llAmazonAdb;
        else if (llAmazonAdb2.getVisibility() == View.VISIBLE) llNext = llAmazonAdb2;
        else llNext = llAndroidTv;
        break;
      default:
        llNext = llConfirm;
        break;
    }

    animBack.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        // Search is made visible when the close animation starts, and the old panel is hidden only
        // when its animation ends.
        llSearch.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    animNext.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        llNext.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });


    llSearch.startAnimation(animBack);
    llNext.startAnimation(animNext);
    tvFooter.setVisibility(View.VISIBLE);
  }

  /**
   * Reached from "cmd_assign" and "cmd_amazon_adb_confirm" broadcasts: titles the assign panel,
   * hides this device from its list, and slides in the panel from whichever step is showing.
   */
  private void showAndroidTvAssign(str_tv device) {
    UtilsKeyboard.hideKeyboardFrom(getActivity(), etPin);
    Animation animBack = AnimationUtils.loadAnimation(getActivity(), R.anim.frame_open_back);
    Animation animNext = AnimationUtils.loadAnimation(getActivity(), R.anim.frame_open_next);
    LinearLayout llNext = llAndroidTv;

    tvAndroidTvTitle.setText(device.getName());
    adapterConnectAndroidTvs.setHide(device);

    LinearLayout llBack;
    switch (device.getType()) {
      case TYPE_AMAZON_ADB:
        // For Amazon, the panel to leave is whichever Amazon step is visible, checked in that
        // order; if neither is visible, it is search.
        if (llAmazonAdb.getVisibility() == View.VISIBLE) llBack = llAmazonAdb;
        else if (llAmazonAdb2.getVisibility() == View.VISIBLE) llBack = llAmazonAdb2;
        else llBack = llSearch;
        // The title's cancel handler is bound again on each call so it cancels with the type that
        // matches how this panel was reached.
        tvAndroidTvTitle.setOnClickListener(view -> {
          if (getActivity() != null && !getActivity().isFinishing()) {
            CommonService.paringCancel(getActivity());
            cancelConfirm(str_tv.DeviceType.TYPE_AMAZON_ADB);
          }
        });
        break;
      default:
        // Every other type arrives here from the PIN panel.
        llBack = llPin;
        tvAndroidTvTitle.setOnClickListener(view -> {
          if (getActivity() != null && !getActivity().isFinishing()) {
            CommonService.paringCancel(getActivity());
            cancelConfirm(str_tv.DeviceType.TYPE_ANDROID_TV);
          }
        });
        break;
    }
    animBack.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        llBack.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    animNext.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        llNext.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });

    llBack.startAnimation(animBack);
    llNext.startAnimation(animNext);
  }

  /**
   * Slides the panel that is showing for this device type out and the done panel in; for example
   * TYPE_TIZEN_OLD leaves from search because startParing opened no panel for it.
   */
  private void showDone(str_tv device) {
    Animation animBack = AnimationUtils.loadAnimation(getActivity(), R.anim.frame_open_back);
    Animation animNext = AnimationUtils.loadAnimation(getActivity(), R.anim.frame_open_next);
    LinearLayout llBack;

    switch (device.getType()) {
      case TYPE_ROKU:
        if (device.getRokuInfo().isTv()) llBack = llSearch;
        else llBack = llRoku;
        break;
      case TYPE_WEBOS:
      case TYPE_NETCAST:
      case TYPE_TIZEN_HJ:
        UtilsKeyboard.hideKeyboardFrom(getActivity(), etPin);
        llBack = llPin;
        break;
      case TYPE_HISENSE:
        UtilsKeyboard.hideKeyboardFrom(getActivity(), etPin);
        llBack = llPin;
        break;
      case TYPE_TIZEN_OLD:
        llBack = llSearch;
        break;
      case TYPE_ANDROID_TV:
        llBack = llAndroidTv;
        break;
      // Amazon pairing reaches done from the Android TV assign panel, the same as Android TV.
      case TYPE_AMAZON_ADB:
        llBack = llAndroidTv;
        break;
      default:
        llBack = llConfirm;
        break;
    }

    animBack.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        llBack.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    animNext.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        llDone.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });

    // The footer is hidden on the done step; cancelConfirm is what makes it visible again.
    tvFooter.setVisibility(View.INVISIBLE);

    llBack.startAnimation(animBack);
    llDone.startAnimation(animNext);
  }

  /**
   * Handles a failure broadcast only for the PIN and confirm panels, each checked separately; a
   * panel counts as open unless it is GONE, and the message is shown only when it is non-null and
   * non-empty.
   */
  private void paringError(String message) {
    if (llPin.getVisibility() != View.GONE) {
      if (message != null && !message.equals("")) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
      }
      // TYPE_WEBOS maps to the PIN panel in cancelConfirm, which also clears the field and hides
      // the keyboard.
      cancelConfirm(str_tv.DeviceType.TYPE_WEBOS);
    }

    if (llConfirm.getVisibility() != View.GONE) {
      if (message != null && !message.equals("")) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
      }
      cancelConfirm(str_tv.DeviceType.TYPE_TIZEN_NEW);
    }
  }

  private void debugClick() {
    debugCountClick++;
    // Runs only on exactly the tenth tap, so later taps do not repeat it until the counter is
    // reset; e.g. ten taps two seconds apart enable it, but a pause of 12 seconds resets the count
    // to 0.
    if (debugCountClick == 10) {
      ((AppTv) getActivity().getApplication()).getPreferences().setDebug(true);
      Logs.enable(true, "-> ActivityConnect");
      cvDebug.setVisibility(View.VISIBLE);
      swDebug.setChecked(true);
      CommonService.updateLogs(getActivity(), true);
    }

    // Each tap cancels the pending reset and posts a new one, so the ten seconds count from the
    // latest tap.
    if (runnableDebugReset != null) {
      handler.removeCallbacks(runnableDebugReset);
    }
    runnableDebugReset = () -> debugCountClick = 0;
    handler.postDelayed(runnableDebugReset, 10000);
  }


  /**
   * Broadcast receiver for the "action_connect" pairing commands
   */
  private class CommandReceiver extends BroadcastReceiver {
    /**
     * Only the fragment creates the receiver.
     */
    private CommandReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        // If the "cmd" extra is missing, switching on null throws, and the catch-all below ignores
        // the broadcast.
        String cmd = intent.getStringExtra("cmd");
        Log.i(TAG, "CMD: " + cmd);
        switch (cmd) {
          case "cmd_found": // refresh device list
            refreshDevices();
            break;
          case "cmd_dlna": // refresh Roku and Android TV lists
            refreshDlna();
            break;
          case "cmd_assign": // show TV assign step
            String uuid = intent.getStringExtra("p_uuid");
            // Looks up the device by uuid in the FOUND list and acts only on the first match; if
            // nothing matches, the broadcast has no effect.
            List<str_tv> devices = ((AppTv) getActivity().getApplication()).getPreferences().getDevices(PreferencesDevices.PrefDevices.FOUND);
            for (int i = 0; i < devices.size(); i++) {
              if (devices.get(i).getUuid().equals(uuid)) {
                showAndroidTvAssign(devices.get(i));
                break;
              }
            }
            break;
          // Handled exactly like "cmd_assign": the Amazon device moves on to the Android TV assign
          // panel.
          case "cmd_amazon_adb_confirm": // show TV assign step
            uuid = intent.getStringExtra("p_uuid");
            devices = ((AppTv) getActivity().getApplication()).getPreferences().getDevices(PreferencesDevices.PrefDevices.FOUND);
            for (int i = 0; i < devices.size(); i++) {
              if (devices.get(i).getUuid().equals(uuid)) {
                showAndroidTvAssign(devices.get(i));
                break;
              }
            }
            break;
          // The same lookup by uuid, but the match goes to the done panel.
          case "cmd_added": // when finalization step show device is connected
            uuid = intent.getStringExtra("p_uuid");
            devices = ((AppTv) getActivity().getApplication()).getPreferences().getDevices(PreferencesDevices.PrefDevices.FOUND);
            for (int i = 0; i < devices.size(); i++) {
              if (devices.get(i).getUuid().equals(uuid)) {
                showDone(devices.get(i));
                break;
              }
            }
            break;
          case "cmd_filed": // when finalization step show error
            String message = intent.getStringExtra("p_message");
            // A null or empty message still closes any open PIN or confirm panel, but shows no
            // toast.
            paringError(message);
            break;
        }
      } catch (Exception ignored) {
      }
    }
  }


}
