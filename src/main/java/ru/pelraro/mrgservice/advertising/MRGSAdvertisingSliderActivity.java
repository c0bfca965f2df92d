/*
 * Shows an advertising slider as a full-screen activity: a horizontal, page-snapping list of
 * campaigns with a close button. The slider travels in the launching intent as a JSON string and
 * is rebuilt in onCreate. It is then handed to a controller, and the snap helper, the item click
 * listener, the close button and the back key all report to that controller. The window loses its
 * title and goes full-screen, the orientation is locked to the current rotation, and on Android P
 * and later a display-cutout padding is added once. The close button can stay hidden for the
 * slider's skip delay.
 */
package ru.pelraro.mrgservice.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingDataSource;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSliderAdapter;

public class MRGSAdvertisingSliderActivity extends Activity {

    /**
     * Extra key set to true on the broadcast the controller sends when the slider closes.
     */
    public static final String SLIDER_CALLBACK = "ru.pelraro.mrgs.advertising.callback.slider";
    RecyclerView _recyclerView;
    ImageButton _closeButton;
    /**
     * The adapter and data source are set only by initRecyclerView and stay null when onCreate
     * finishes early for a missing slider extra, which is why onStart and onStop check _adapter.
     */
    MRGSAdvertisingSliderAdapter _adapter;
    MRGSAdvertisingDataSource _dataSource;
    /**
     * Built in onCreate before initRecyclerView, because the snap helper and the item click
     * listener given to the adapter both need it.
     */
    MRGSAdvertisingSliderController _controller;
    /**
     * Cached in onCreate so onWindowFocusChanged can reapply the system UI flags.
     */
    private View decorView;


    /**
     * Serialises the slider to JSON and sends it with the fullscreen choice as the "slider" and
     * "fullscreen" extras that onCreate reads. Does nothing if either argument is null.
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application context, start
     * the activity.
     */
    public static void startActivity(Context context, MRGSAdvertisingSlider slider, boolean isFullscreen) {
        if (context == null || slider == null) {
            return;
        }
        String sliderJson = slider.toMRGSMap().asJsonString();
        Intent intent = new Intent(context, MRGSAdvertisingSliderActivity.class);
        intent.putExtra("slider", sliderJson);
        intent.putExtra("fullscreen", isFullscreen);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView below, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        decorView = getWindow().getDecorView();
        // Locks orientation before the layout is inflated, so the slider keeps the rotation it
        // opened in.
        lockScreenOrientation();

        // Only when the caller asked for fullscreen: hides the status and navigation bars. KitKat
        // and later add plain IMMERSIVE here, and onWindowFocusChanged swaps it for
        // IMMERSIVE_STICKY whenever focus returns.
        if (getIntent().getBooleanExtra("fullscreen", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE |
                            View.SYSTEM_UI_FLAG_FULLSCREEN :
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        MRGService.setAppContext(getApplicationContext());
        setContentView(R.layout.slider_layout);
        addCutOutListener(findViewById(R.id.root_layout));
        _recyclerView = findViewById(R.id.slider_view);
        _closeButton = findViewById(R.id.close_button);
        // VectorDrawableCompat loads the vector close icon even on API levels without native
        // vector drawable support.
        VectorDrawableCompat compat = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        _closeButton.setImageDrawable(compat);
        _closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _controller.close();
            }
        });
        // If the extra is missing, the activity logs and finishes with no controller or adapter,
        // leaving the null-checked lifecycle paths below.
        String sliderJson = getIntent().getStringExtra("slider");
        if (sliderJson != null) {
            MRGSAdvertisingSlider slider = MRGSAdvertisingSlider.fromMRGSMap(MRGSJson.mapWithString(sliderJson));
            _controller = new MRGSAdvertisingSliderController(this, slider);
            initRecyclerView(_recyclerView, slider, _controller);
            hideShowButtonIfNeeded(slider);
        } else {
            MRGSLog.vp("MRGSAdvertisingSliderActivity can non decode slider from json. finish");
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, whatever the fullscreen extra was. It uses IMMERSIVE_STICKY on
        // KitKat and later, so bars the user swipes in hide again by themselves.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int uiOptions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    : View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * On Android P and later, routes every inset pass for the root layout to updatePosition;
     * earlier versions get no cutout handling.
     */
    private void addCutOutListener(final View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    updatePosition(v, insets);
                    return insets;
                }
            });
        }
    }

    /**
     * Adds the cutout's safe top inset to the top padding and its safe right inset to the right
     * padding; the left and bottom insets are not used. The view tag records that padding was
     * applied, so later inset passes do not add it a second time.
     */
    private void updatePosition(final View view, final WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (insets.getDisplayCutout() != null && view.getTag() == null) {
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + insets.getDisplayCutout().getSafeInsetTop(), view.getPaddingRight() + insets.getDisplayCutout().getSafeInsetRight(), view.getPaddingBottom());
                view.setTag(true);
                view.requestLayout();
                insets.consumeDisplayCutout();
            }
        }
    }


    /**
     * With a skip delay, hides the close button and shows it again after that many seconds. For
     * example, skipSeconds 5 gives a 5000 ms timer whose tick interval equals its length, so only
     * onFinish matters. With 0 or less the button stays visible from the start.
     */
    void hideShowButtonIfNeeded(MRGSAdvertisingSlider slider) {
        if (slider.getSkipSeconds() > 0) {
            _closeButton.setVisibility(View.INVISIBLE);
            _timer = new CountDownTimer(slider.getSkipSeconds() * 1000, slider.getSkipSeconds() * 1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    _closeButton.setVisibility(View.VISIBLE);
                }
            }.start();
        }
    }

    /* package */ void initRecyclerView(RecyclerView recyclerView, MRGSAdvertisingSlider slider, final MRGSAdvertisingSliderController controller) {
        // Builds a horizontal, non-reversed list with a pager snap helper that reports pages to
        // the controller. A data source caches under getCacheDir(), and an adapter forwards item
        // taps to controller.onClickSliderAtPosition.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Item changes never alter the list's own size, so RecyclerView can skip a full re-layout
        // on adapter updates.
        recyclerView.setHasFixedSize(true);
        MRGSAdvertisingSnapHelper snapHelper = new MRGSAdvertisingSnapHelper(controller);
        snapHelper.attachToRecyclerView(recyclerView);
        _dataSource = new MRGSAdvertisingDataSource(slider, getCacheDir());
        _adapter = new MRGSAdvertisingSliderAdapter(this, _dataSource, new MRGSAdvertisingSliderAdapter.OnItemClickListener() {
            @Override
            public void onItemClickAtPosition(View v, int position) {
                controller.onClickSliderAtPosition(position);
            }
        });
        recyclerView.setAdapter(_adapter);
    }

    @Override
    protected void onStop() {
        // Forwards the stop to the service and to the adapter; the adapter is absent when onCreate
        // finished before initRecyclerView.
        MRGService.instance().onStop(this);
        if (_adapter != null) {
            _adapter.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending reveal so onFinish cannot touch the close button after the activity is
        // destroyed.
        if (_timer != null) {
            _timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the close button is hidden, so the skip delay also blocks the
        // system back key. Once the button is visible, back closes the slider like the button
        // does: it sends the close broadcast and finishes.
        if (_closeButton.getVisibility() == View.VISIBLE) {
            _controller.close();
            super.onBackPressed();
        }
    }

    /**
     * Skip-delay timer from hideShowButtonIfNeeded; null when the slider has no skip delay.
     */
    private CountDownTimer _timer;

    @Override
    protected void onStart() {
        super.onStart();
        MRGService.instance().onStart(this);
        if (_adapter != null) {
            _adapter.onStart();
        }
    }

    /**
     * Locks the activity to the orientation matching the current rotation, so it does not rotate
     * while shown. It first decides the device's natural orientation. A landscape configuration at
     * rotation 0 or 180, or a portrait one at 90 or 270, means the device is landscape-natural. On
     * API 26 exactly, it returns without locking.
     */
    public void lockScreenOrientation() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            return;
        }

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Configuration configuration = getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // Search for the natural position of the device
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ||
                configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                        && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
            // Natural position is Landscape
            switch (rotation) {
                // Example: a landscape-natural device at ROTATION_90 is held upright, so it locks
                // to REVERSE_PORTRAIT.
                case Surface.ROTATION_0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_90:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_180:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case Surface.ROTATION_270:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                default:
            }
        } else {
            // Natural position is Portrait
            switch (rotation) {
                // A portrait-natural phone at ROTATION_0 locks to PORTRAIT; ROTATION_90 gives
                // LANDSCAPE and ROTATION_270 gives REVERSE_LANDSCAPE.
                case Surface.ROTATION_0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Surface.ROTATION_90:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_270:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                default:
            }
        }
    }

}
