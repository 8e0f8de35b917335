/*
 * Hosts the main screen: a four-page ViewPager of fragments driven by a bottom tab bar, plus a
 * search button and a draggable floating button that opens talkie mode. onCreate first configures
 * the shared ImageLoader, registers push and starts the keep-alive service, then wires the views.
 * Tab clicks move the pager, and the pager's onPageSelected calls selectTab, which swaps tab icons
 * by resource name. Two back presses within 800 ms finish the activity, and onDestroy stops the
 * service started in onCreate.
 */
package com.norlavex.android.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.norlavex.android.R;
import com.norlavex.android.account.AccountFragment;
import com.norlavex.android.location.InboundFragment;
import com.norlavex.android.location.OutboundFragment;
import com.norlavex.android.system.network.AuthImageDownloader;
import com.norlavex.android.system.network.KeepAliveService;
import com.norlavex.android.system.tool.MyToast;
import com.norlavex.android.talkie.TalkieMainActivity;
import com.tencent.android.tpush.XGPushManager;

@SuppressWarnings("ConstantConditions")
public class MainActivity extends FragmentActivity
{
    private FrameLayout mainLayout;
    private ImageButton btnSearch;

	/**
	 * Tab indices serve as pager positions, as slots in ivTabs and layoutTabs, and (plus one) as
	 * the number in the tab icon resource names; TAB_INDEX_COUNT sizes both arrays and is the
	 * adapter's page count.
	 */
	private static final int TAB_INDEX_HOME = 0;
	private static final int TAB_INDEX_DEST = 1;
	private static final int TAB_INDEX_DISC = 2;
	private static final int TAB_INDEX_ACCO = 3;
    private static final int TAB_INDEX_COUNT = 4;

    private LinearLayout talkieModeBtn;
    /**
     * FOCUSED holds from ACTION_DOWN until ACTION_UP on the talkie button.
     */
    private enum State {FOCUSED, UNFOCUSED}
    private State talkieModeState = State.UNFOCUSED;
    /**
     * Raw screen coordinates of the previous touch event; each ACTION_MOVE shifts the button by
     * the difference and then stores the new position here.
     */
    private float talkieModeTouchX = 0;
    private float talkieModeTouchY = 0;
    /**
     * Time of the last ACTION_DOWN, read on ACTION_UP to tell a tap from a drag; -1 until the
     * first touch.
     */
    private long talkieModeTimestamp = -1;

    private ViewPagerAdapter mViewPagerAdapter;
    private ViewPager mViewPager;

    /**
     * Fragments are created once and handed to the pager by getItem; when the pager restores its own
     * instances, instantiateItem points these fields at them.
     */
    private HomepageFragment fragmentHomepage = new HomepageFragment();
    private InboundFragment fragmentInbound = new InboundFragment();
    private OutboundFragment fragmentOutbound = new OutboundFragment();
    private AccountFragment fragmentAccount = new AccountFragment();

    private Intent keepaliveService;
	
	private ImageView[] ivTabs = new ImageView[TAB_INDEX_COUNT];
	private LinearLayout[] layoutTabs = new LinearLayout[TAB_INDEX_COUNT];
	
	/**
	 * Tab whose icon is currently drawn as selected; selectTab resets this tab's icon before
	 * switching.
	 */
	private int curTabIndex = TAB_INDEX_HOME;  
    /**
     * Time of the last back press that showed the hint; the initial -1 makes the first press
     * always just show the hint.
     */
    private long lastQuitPressedTime = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Global settings run first so the shared ImageLoader is configured before the pager and
        // its fragments are set up.
        initiateGlobalSettings();
        initiateViews();
    }
	
	private void initiateViews()
	{
        mainLayout = (FrameLayout) findViewById(R.id.main_layout);

        btnSearch = (ImageButton) findViewById(R.id.main_search);
        {
            btnSearch.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(MainActivity.this, MainSearchActivity.class);
                    startActivity(intent);
                }
            });
        }
        // The talkie and tab listeners use mViewPager, which is assigned only in setUpViewPager;
        // they run only on later touches, after it has been assigned.
        setUpTalkieBtn();
		setUpTabBar();

        setUpViewPager();

        fragmentHomepage.refresh();
	}

    private void initiateGlobalSettings()
    {
        // ImageLoader is a process-wide singleton, so only the first MainActivity created
        // configures it and later instances skip this block.
        if (!ImageLoader.getInstance().isInited())
        {
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            // The memory cache is capped at 2,000,000 bytes with least-frequently-used eviction,
            // the disk cache at 200 MiB (209,715,200 bytes) and 1000 files named by hash code, and
            // downloads go through AuthImageDownloader on 20 threads just below normal priority.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .imageDownloader(new AuthImageDownloader(this, 1000, 1000))
                    .threadPoolSize(20)
                    .threadPriority(Thread.NORM_PRIORITY - 1)
                    .defaultDisplayImageOptions(defaultOptions)
                    .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1000 * 1000))
                    .diskCacheSize(200 * 1024 * 1024)
                    .diskCacheFileCount(1000)
                    .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                    .build();
            ImageLoader.getInstance().init(config);
        }

        // Push registration and the keep-alive service run on every onCreate; onDestroy stops the
        // service through this same Intent.
        XGPushManager.registerPush(getApplicationContext());

        keepaliveService = new Intent(this, KeepAliveService.class);
        startService(keepaliveService);
    }

    private void setUpTalkieBtn()
    {
        talkieModeBtn = (LinearLayout) findViewById(R.id.main_talkie_mode);
        // the button can be dragged around; a short tap opens talkie mode
        talkieModeBtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // The button is positioned by its right and bottom margins inside the FrameLayout,
                // so dragging edits those two values.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                int x = params.rightMargin;
                int y = params.bottomMargin;

                boolean result = false;
                if (view.getId() == R.id.main_talkie_mode)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:

                            talkieModeState = State.FOCUSED;
                            talkieModeTouchX = event.getRawX();
                            talkieModeTouchY = event.getRawY();
                            talkieModeTimestamp = System.currentTimeMillis();
                            view.setLayoutParams(params);
                            break;

                        case MotionEvent.ACTION_MOVE:

                            // A finger moving right raises rawX and so lowers rightMargin: with
                            // rightMargin 100, previous rawX 500 and current rawX 530, the new
                            // margin is 100 - 530 + 500 = 70, moving the button 30 px right with
                            // the finger.
                            params.rightMargin = (int) (x - event.getRawX() + talkieModeTouchX);
                            params.bottomMargin = (int) (y - event.getRawY() + talkieModeTouchY);

                            // Clamping at 0 keeps the button from passing the right or bottom
                            // edge.
                            params.rightMargin = params.rightMargin < 0 ? 0 : params.rightMargin;
                            params.bottomMargin = params.bottomMargin < 0 ? 0 : params.bottomMargin;

                            // Capping at container size minus button size keeps it from passing
                            // the left or top edge; a 1080-wide layout and a 180-wide button allow
                            // rightMargin up to 900.
                            params.rightMargin = params.rightMargin > (mainLayout.getMeasuredWidth() - view.getMeasuredWidth()) ?
                                    (mainLayout.getMeasuredWidth() - view.getMeasuredWidth()) : params.rightMargin;
                            params.bottomMargin = params.bottomMargin > (mainLayout.getMeasuredHeight() - view.getMeasuredHeight()) ?
                                    (mainLayout.getMeasuredHeight() - view.getMeasuredHeight()) : params.bottomMargin;

                            view.setLayoutParams(params);

                            // Storing this event's position makes the next move apply only the new
                            // delta.
                            talkieModeTouchX = event.getRawX();
                            talkieModeTouchY = event.getRawY();
                            view.invalidate();
                            break;

                        case MotionEvent.ACTION_UP:

                            talkieModeState = State.UNFOCUSED;
                            view.setLayoutParams(params);
                            view.invalidate();

                            // Only a release within 100 ms of ACTION_DOWN counts as a tap; any
                            // longer press, including every drag, just leaves the button where it
                            // was dropped.
                            long pressDuration = System.currentTimeMillis() - talkieModeTimestamp;
                            if (pressDuration < 100)
                            {
                                SharedPreferences settings = getSharedPreferences("tt_account", 0);
                                String account = settings.getString("tt_account_username", "");
                                String password = settings.getString("tt_account_password", "");
                                boolean login = settings.getBoolean("tt_account_login", false);
                                // Talkie mode needs a stored username, password and login flag all
                                // set; otherwise the user is sent to the account tab and the event
                                // is consumed without opening it.
                                if (account.length() == 0 || password.length() == 0 || !login)
                                {
                                    String hint = getString(R.string.msg_talkie_not_login);
                                    MyToast.showToastMessage(getApplicationContext(), hint, Toast.LENGTH_SHORT);
                                    mViewPager.setCurrentItem(TAB_INDEX_ACCO, false);
                                    return true;
                                }

                                Intent intent = new Intent(MainActivity.this, TalkieMainActivity.class);
                                startActivity(intent);
                            }
                            break;

                        default:
                            break;
                    }
                    // Every event on this button is consumed, which is what keeps MOVE and UP
                    // events coming after ACTION_DOWN.
                    result = true;
                }
                return result;
            }
        });
    }

	private void setUpTabBar()
	{
		layoutTabs[TAB_INDEX_HOME] = (LinearLayout) findViewById(R.id.main_tab1);
		layoutTabs[TAB_INDEX_DEST] = (LinearLayout) findViewById(R.id.main_tab2);
		layoutTabs[TAB_INDEX_DISC] = (LinearLayout) findViewById(R.id.main_tab3);
		layoutTabs[TAB_INDEX_ACCO] = (LinearLayout) findViewById(R.id.main_tab4);
		ivTabs[TAB_INDEX_HOME] = (ImageView) findViewById(R.id.main_tab1_iv);
		ivTabs[TAB_INDEX_DEST] = (ImageView) findViewById(R.id.main_tab2_iv);
		ivTabs[TAB_INDEX_DISC] = (ImageView) findViewById(R.id.main_tab3_iv);
		ivTabs[TAB_INDEX_ACCO] = (ImageView) findViewById(R.id.main_tab4_iv);
		
		for (int i = 0; i < ivTabs.length; i++) {
            // Copying into a final local gives each listener its own index.
            final int tabIndex = i;
			layoutTabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switches without animation; the pager's onPageSelected then updates the
					// icons.
					mViewPager.setCurrentItem(tabIndex, false);
				}
			});
		}
	}

    private void setUpViewPager()
    {
        mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mViewPagerAdapter);
        // Every page change, from a swipe or a tab click, passes through onPageSelected, which
        // keeps the tab icons in step with the pager.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
                switch (state)
                {
                    case ViewPager.SCROLL_STATE_IDLE:
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        break;
                }
            }

            @Override
            public void onPageSelected(int position)
            {
                selectTab(position);
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshes the account panel on every return to this activity, guarded by checkViewReady
        // so it is not called before the fragment's views exist.
        if (fragmentAccount != null && fragmentAccount.checkViewReady())
        {
            fragmentAccount.updatePanelDisplay();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (keepaliveService != null)
        {
            stopService(keepaliveService);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;
        // Only the first key-down of a press is handled; repeats from a held back key go to super.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            // Two presses less than 800 ms apart close the activity: presses at t and t+500 ms
            // finish it, while a second press at t+900 ms restarts the window and shows the hint
            // again.
            if(System.currentTimeMillis() - lastQuitPressedTime < 800)
            {
                finish();
            }
            else
            {
                lastQuitPressedTime = System.currentTimeMillis();
                String hint = getString(R.string.msg_quit_hint);
                MyToast.showToastMessage(getApplicationContext(), hint, Toast.LENGTH_SHORT);
            }
            // Back is consumed in both branches, so a single press never reaches the default
            // handling that would close the activity.
            result = true;
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
	
	public void selectTab(int position)
	{
		// Icons are looked up by name in mipmap: moving from tab 0 to tab 3 sets
		// icon_tab1_unselect on tab 0, then icon_tab4_selected on tab 3.
		String iconName = "icon_tab" + (curTabIndex + 1) + "_unselect";
		int img = getResources().getIdentifier(iconName, "mipmap", getPackageName());
		ivTabs[curTabIndex].setImageResource(img);
        curTabIndex = position;
        iconName = "icon_tab" + (curTabIndex + 1) + "_selected";
        img = getResources().getIdentifier(iconName, "mipmap", getPackageName());
        ivTabs[curTabIndex].setImageResource(img);
	}

    /**
     * Supplies the four pre-built fragments by tab index and records whichever fragment instances
     * the pager actually uses.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter
    {
        public ViewPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment;
            switch (position)
            {
                case TAB_INDEX_HOME:
                    fragment = fragmentHomepage;
                    break;

                case TAB_INDEX_DEST:
                    fragment = fragmentInbound;
                    break;

                case TAB_INDEX_DISC:
                    fragment = fragmentOutbound;
                    break;

                case TAB_INDEX_ACCO:
                    fragment = fragmentAccount;
                    break;

                default:
                    throw new IllegalStateException("No fragment at position " + position);
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a fragment the FragmentManager already holds for this position
            // or the one from getItem; the casts rely on each position always holding the type
            // mapped in getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position)
            {
                case TAB_INDEX_HOME:
                    fragmentHomepage = (HomepageFragment) fragment;
                    break;

                case TAB_INDEX_DEST:
                    fragmentInbound = (InboundFragment) fragment;
                    break;

                case TAB_INDEX_DISC:
                    fragmentOutbound = (OutboundFragment) fragment;
                    break;

                case TAB_INDEX_ACCO:
                    fragmentAccount = (AccountFragment) fragment;
                    break;

                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return TAB_INDEX_COUNT;
        }
    }
}
