/*
 * Shows a splash screen while a data sync runs, then opens MainActivity, or on first use shows a
 * four-page intro first. onCreate sets up the views and records the start time, then starts a
 * DataSyncManager that reports back through the DataSyncTaskInterface callbacks below. Progress
 * callbacks drive the progress bar. Completion and failure both go to onDataSyncCompleted. It
 * reads a first-use flag from TTSP and either calls launchAPP directly or inflates the intro stub
 * and slides the launch panel away. The intro's button then calls launchAPP.
 */
package com.norlavex.android.module.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.norlavex.android.R;
import com.norlavex.android.service.data.sp.TTSP;
import com.norlavex.android.service.sync.DataSyncManager;
import com.norlavex.android.service.sync.DataSyncTaskInterface;
import com.norlavex.android.system.adapter.ListViewPagerAdapter;

import java.util.Vector;

public class LaunchActivity extends Activity implements DataSyncTaskInterface {
    /**
     * Stays -1 until initiateViewComponents stores the current time; launchAPP measures the
     * minimum splash time from this value, so it must be set before any sync callback can arrive.
     */
    private long dataUpdateStartTime = -1;

    private FrameLayout panelLaunch;
    private SimpleDraweeView ivLaunchIcon;
    private ProgressBar pbLaunchProgress;
    private TextView tvLaunchText;

    /* widgets on intro panel */
    private FrameLayout pageIntro1;
    private FrameLayout pageIntro2;
    private FrameLayout pageIntro3;
    private FrameLayout pageIntro4;

    private ImageView pageIndicator;
    private ViewPager pager;
    private Button btnLaunch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_launch);

        initiateViewComponents();

        // The activity is passed both as the context and as the callback receiver, so the sync
        // result comes back into the methods at the end of this class.
        DataSyncManager dataSyncManager = new DataSyncManager(this, this);
        dataSyncManager.start();
    }

    public void initiateViewComponents() {
        dataUpdateStartTime = System.currentTimeMillis();

        panelLaunch = (FrameLayout) findViewById(R.id.main_launch_panel);
        ivLaunchIcon = (SimpleDraweeView) findViewById(R.id.main_launch_icon);
        pbLaunchProgress = (ProgressBar) findViewById(R.id.main_launch_progress);
        tvLaunchText = (TextView) findViewById(R.id.main_launch_text);

        // Fresco loads a bundled resource through a res: URI whose path is the numeric resource
        // id, and autoplay starts the image's animation if it has one.
        Uri uri = new Uri.Builder().scheme("res").path(String.valueOf(R.mipmap.welcome_icon)).build();
        DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).build();
        ivLaunchIcon.setController(controller);
    }

    /**
     * Keeps the splash visible for at least 2000 ms after initiateViewComponents before starting
     * MainActivity. The launcher is then finished, so back from the main screen does not return
     * here.
     */
    private void launchAPP() {
        long dataUpdateDuration = System.currentTimeMillis() - dataUpdateStartTime;

        // process when data update completed too quickly
        if (dataUpdateDuration < 2000) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 2000 - dataUpdateDuration);
        } else {
            Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    // switch launch panel to app intro panel
    private void launchIntro() {
        ViewStub stub = (ViewStub) findViewById(R.id.main_launch_intro);
        // A ViewStub can be inflated only once; this method is reached only from the first-use
        // branch of onDataSyncCompleted, which clears the flag first.
        stub.inflate();

        pageIntro1 = (FrameLayout) findViewById(R.id.main_intro_page1);
        pageIntro2 = (FrameLayout) findViewById(R.id.main_intro_page2);
        pageIntro3 = (FrameLayout) findViewById(R.id.main_intro_page3);
        pageIntro4 = (FrameLayout) findViewById(R.id.main_intro_page4);

        pageIndicator = (ImageView) findViewById(R.id.main_intro_page_index);
        pager = (ViewPager) findViewById(R.id.main_intro_pager);
        Vector<View> pages = new Vector<>();
        pages.add(pageIntro1);
        pages.add(pageIntro2);
        pages.add(pageIntro3);
        pages.add(pageIntro4);
        ListViewPagerAdapter adapter = new ListViewPagerAdapter(this, pages);
        // The limit equals the page count (4), so every intro page stays attached rather than
        // being recreated on swipe.
        pager.setOffscreenPageLimit(pages.size());
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Positions 0 to 3 match the order the pages were added; each selects its own
                // indicator image, and any other position leaves the indicator unchanged.
                switch (position) {
                    case 0:
                        pageIndicator.setImageResource(R.mipmap.welcome_intro_index1);
                        break;
                    case 1:
                        pageIndicator.setImageResource(R.mipmap.welcome_intro_index2);
                        break;
                    case 2:
                        pageIndicator.setImageResource(R.mipmap.welcome_intro_index3);
                        break;
                    case 3:
                        pageIndicator.setImageResource(R.mipmap.welcome_intro_index4);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        btnLaunch = (Button) findViewById(R.id.intro_launch_btn);
        btnLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On this path the 2000 ms minimum still applies, but it usually has already
                // passed by the time the user taps.
                launchAPP();
            }
        });
    }

    @Override
    public void onDataSyncProgress(int progress) {
        // A value of 100 or more also swaps in the done text, the same text that
        // onDataSyncCompleted sets.
        if (progress >= 100) {
            tvLaunchText.setText(getString(R.string.main_update_data_done));
        }
        pbLaunchProgress.setProgress(progress);
    }

    @Override
    public void onDataSyncCompleted() {
        tvLaunchText.setText(getString(R.string.main_update_data_done));
        pbLaunchProgress.setProgress(100);

        TTSP sp = new TTSP(this);
        // A missing key reads as true, so a fresh install sees the intro.
        boolean appFirstuse = sp.getBoolean("tt_app_first_use", true);
        if (!appFirstuse) {
            launchAPP();
        } else {
            // The flag is cleared before the intro is shown, so every later launch skips straight
            // to launchAPP even if this intro is left early.
            sp.setBoolean("tt_app_first_use", false);

            launchIntro();

            Animation animPush = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
            // Fill-after keeps the launch panel at the animation's end position instead of
            // snapping back over the intro once the animation ends.
            animPush.setFillAfter(true);
            panelLaunch.startAnimation(animPush);
        }
    }

    @Override
    public void onDataSyncFailed() {
        /**
         * just like succeed if failed
         */
        onDataSyncCompleted();
    }
}
