/*
 * Hosts the main screen: a four-page fragment ViewPager kept in step with a bottom tab bar, a
 * search button and a draggable floating talkie button. The talkie button handles its own touches.
 * A short press opens the talkie screen, or jumps to the account tab when no auth info is stored,
 * and a longer press moves the button by changing its right and bottom margins. The view setup
 * must finish before the homepage fragment is refreshed. onResume refreshes the account panel, and
 * the back key needs a quick double press to exit.
 */
package com.norlavex.android.module.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.lannorix.alib.ui.customize.JToast;
import com.norlavex.android.R;
import com.norlavex.android.module.account.AccountFragment;
import com.norlavex.android.module.homepage.HomepageFragment;
import com.norlavex.android.module.location.PickInboundFragment;
import com.norlavex.android.module.location.PickOutboundFragment;
import com.norlavex.android.module.search.navi.SearchNaviActivity;
import com.norlavex.android.module.talkie.TalkieMainActivity;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.system.library.adapters.ViewPagerAdapter;
import com.norlavex.android.system.tool.IconTabEntity;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity {


    private FrameLayout mainLayout;
    private ImageButton btnSearch;
    private LinearLayout talkieModeBtn;
    private ViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    private CommonTabLayout tabLayout;

    /**
     * Raw screen position of the previous talkie touch event and the time of ACTION_DOWN; each
     * move is measured from the last recorded position, and the timestamp decides click versus
     * drag.
     */
    private float talkieModeTouchX = 0;
    private float talkieModeTouchY = 0;
    private long talkieModeTimestamp = -1;

    /* tab index constants */
    private static final int TAB_INDEX_COUNT = 4;

    /**
     * Starts at -1, so the first back press always gives a large difference and only shows the
     * hint.
     */
    private long lastQuitPressedTime = -1;

    /* main fragments */
    private HomepageFragment fragHomepage;
    private PickInboundFragment fragInbound;
    private PickOutboundFragment fragOutbound;
    private AccountFragment fragAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initiateViewComponents();
    }

    private void initiateViewComponents() {

        mainLayout = (FrameLayout) findViewById(R.id.main_layout);

        btnSearch = (ImageButton) findViewById(R.id.main_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SearchNaviActivity.class);
                startActivity(intent);
            }
        });

        setUpTalkieBtn();
        // This must run before the refresh below, because fragHomepage is first assigned inside
        // setUpViewPager.
        setUpViewPager();

        // update first screen
        fragHomepage.refresh();
    }

    private void setUpTalkieBtn() {
        talkieModeBtn = (LinearLayout) findViewById(R.id.main_talkie_mode);
        talkieModeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                // The cast assumes the button sits directly in a FrameLayout; the position is kept
                // as right and bottom margins, so larger values move it left and up.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
                int x = params.rightMargin;
                int y = params.bottomMargin;
                if (v.getId() == R.id.main_talkie_mode) {
                    ImageView talkieModeIcon = (ImageView) v.findViewById(R.id.main_talkie_icon);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            talkieModeTouchX = event.getRawX();
                            talkieModeTouchY = event.getRawY();
                            talkieModeTimestamp = System.currentTimeMillis();
                            v.setLayoutParams(params);
                            // Shows the pressed icon while the finger is down; ACTION_UP restores
                            // the normal icon whether or not the touch was a click.
                            talkieModeIcon.setImageResource(R.mipmap.icon_talkie_s);
                            break;

                        case MotionEvent.ACTION_UP:
                            v.setLayoutParams(params);
                            v.invalidate();
                            // a short touch counts as a click, otherwise it was a drag
                            long duration = System.currentTimeMillis() - talkieModeTimestamp;
                            // A touch shorter than 100 ms counts as a click no matter how far it
                            // moved; anything longer is treated only as a drag.
                            if (duration < 100) {
                                TTAccount account = TTAccount.getInstance(MainActivity.this);
                                String talkieNumber = account.getAuthInfo().first;
                                String talkieToken = account.getAuthInfo().second;
                                // An empty number or token means no talkie login, so the user is
                                // sent to index 3, the account fragment, without a page animation.
                                if (talkieNumber.length() == 0 || talkieToken.length() == 0) {
                                    String text = getString(R.string.msg_talkie_not_login);
                                    JToast.customize(MainActivity.this, text, R.mipmap.icon_toast, JToast.DFT_SHORT);
                                    viewPager.setCurrentItem(3, false);
                                } else {
                                    Intent intent = new Intent(MainActivity.this, TalkieMainActivity.class);
                                    startActivity(intent);
                                }
                            }
                            talkieModeIcon.setImageResource(R.mipmap.icon_talkie);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // The finger moving right lowers the right margin. Example:
                            // rightMargin 40, last rawX 500, new rawX 520 gives 40 - 520 + 500 =
                            // 20.
                            x = (int) (x - event.getRawX() + talkieModeTouchX);
                            y = (int) (y - event.getRawY() + talkieModeTouchY);
                            // Each margin is clamped to between 0 and the parent's measured size
                            // minus the button's size, so the button cannot be dragged outside the
                            // main layout.
                            x = x < 0 ? 0 : x;
                            y = y < 0 ? 0 : y;
                            int tempX = (mainLayout.getMeasuredWidth() - v.getMeasuredWidth());
                            x = x <= tempX ? x : tempX;
                            int tempY = mainLayout.getMeasuredHeight() - v.getMeasuredHeight();
                            y = y <= tempY ? y : tempY;
                            params.rightMargin = x;
                            params.bottomMargin = y;
                            v.setLayoutParams(params);
                            // The reference point is moved to this event, so the next move adds
                            // only its own small delta.
                            talkieModeTouchX = event.getRawX();
                            talkieModeTouchY = event.getRawY();

                            x = params.rightMargin;
                            y = params.bottomMargin;
                            v.invalidate();
                            break;

                        default:
                            break;
                    }
                    // Consuming every event on this view is what lets ACTION_MOVE and ACTION_UP
                    // keep arriving after ACTION_DOWN.
                    ret = true;
                }

                return ret;
            }
        });
    }

    private void setUpViewPager() {

        // Each page is taken from ViewPagerAdapter.restored, given the fragment manager, the pager
        // id, its page index and a new instance. The indices here must match the add order below
        // and the tab order, because index 3 is also used by the talkie button.
        fragHomepage = ViewPagerAdapter.restored(getSupportFragmentManager(), R.id.main_pager, 0, new HomepageFragment());
        fragInbound = ViewPagerAdapter.restored(getSupportFragmentManager(), R.id.main_pager, 1, new PickInboundFragment());
        fragOutbound = ViewPagerAdapter.restored(getSupportFragmentManager(), R.id.main_pager, 2, new PickOutboundFragment());
        fragAccount = ViewPagerAdapter.restored(getSupportFragmentManager(), R.id.main_pager, 3, new AccountFragment());

        viewPager = (ViewPager) findViewById(R.id.main_pager);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerAdapter.addFragment(fragHomepage, null);
        viewPagerAdapter.addFragment(fragInbound, null);
        viewPagerAdapter.addFragment(fragOutbound, null);
        viewPagerAdapter.addFragment(fragAccount, null);
        viewPager.setAdapter(viewPagerAdapter);
        // TAB_INDEX_COUNT is 4, so all four fragments stay alive; this keeps fragAccount's view
        // available to onResume once it has been created.
        viewPager.setOffscreenPageLimit(TAB_INDEX_COUNT);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The pager and the tab bar update each other: a swipe selects the tab here, and a
                // tab tap selects the page in onTabSelect below.
                tabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // config bottom tab bar
        ArrayList<CustomTabEntity> entityList = new ArrayList<>();
        int[] titles = new int[]{
                R.string.main_tab1, R.string.main_tab2, R.string.main_tab3,
                R.string.main_tab4};
        int[] iconsSelected = new int[]{
                R.mipmap.tab_icon_main_t1_s, R.mipmap.tab_icon_main_t2_s, R.mipmap.tab_icon_main_t3_s,
                R.mipmap.tab_icon_main_t4_s};
        int[] iconsUnSelected = new int[]{
                R.mipmap.tab_icon_main_t1_u, R.mipmap.tab_icon_main_t2_u, R.mipmap.tab_icon_main_t3_u,
                R.mipmap.tab_icon_main_t4_u};
        // The loop runs over the length of iconsSelected, so titles and iconsUnSelected need at
        // least as many entries, in the same order as the pager pages.
        for (int i = 0; i < iconsSelected.length; i++) {
            entityList.add(new IconTabEntity(getString(titles[i]), iconsSelected[i], iconsUnSelected[i]));
        }
        tabLayout = (CommonTabLayout) findViewById(R.id.main_tabs);
        tabLayout.setTabData(entityList);
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onTabReselect(int position) {

            }
        });
    }

    /**
     * The account panel is redrawn on every resume, only once the fragment reports its view is
     * ready; before that its views may not exist yet.
     */
    @Override
    public void onResume() {
        super.onResume();

        /* update account info here */
        if (fragAccount != null && fragAccount.checkViewReady())
            fragAccount.updatePanelDisplay();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // A repeat count of 0 ignores auto-repeats from holding the key, so only separate presses
        // count toward the double press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            long currentKeyDownTime = System.currentTimeMillis();
            long diff = currentKeyDownTime - lastQuitPressedTime;
            // Example: a second press 500 ms after the hint finishes the activity; a second press
            // after 900 ms shows the hint again and restarts the 800 ms window.
            if (diff < 800) {
                finish();
            } else { // trigger quit hint
                lastQuitPressedTime = System.currentTimeMillis();
                String text = getString(R.string.msg_quit_hint);
                JToast.customize(MainActivity.this, text, R.mipmap.icon_toast, JToast.DFT_SHORT);
            }
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }
}
