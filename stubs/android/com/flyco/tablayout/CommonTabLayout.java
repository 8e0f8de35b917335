// Stand-in for FlycoTabLayout's com.flyco.tablayout.CommonTabLayout (library not served here):
// a horizontal bar with one cell per tab entity, showing its icon (selected or unselected) over
// its title; a tap makes the cell current and reports it to the OnTabSelectListener.
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;

public class CommonTabLayout extends LinearLayout {

    private static final int COLOR_SELECTED = Color.parseColor("#FF6600");
    private static final int COLOR_UNSELECTED = Color.parseColor("#888888");

    private final ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();
    private int currentTab = 0;
    private OnTabSelectListener listener;

    public CommonTabLayout(Context context) {
        this(context, null);
    }

    /**
     * Attributes are passed on to LinearLayout only. The tab text colours, indicator and divider
     * that FlycoTabLayout reads from XML are not applied here; the colours are fixed and no
     * indicator is drawn.
     */
    public CommonTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Replaces the tabs with one cell per entity; the first tab (or the current one, if still there) is selected. */
    public void setTabData(ArrayList<CustomTabEntity> entities) {
        // Null or empty data throws IllegalArgumentException in this stub; FlycoTabLayout throws
        // IllegalStateException in the same case.
        if (entities == null || entities.isEmpty())
            throw new IllegalArgumentException("a tab bar needs at least one tab");
        tabEntities.clear();
        tabEntities.addAll(entities);
        removeAllViews();
        for (int i = 0; i < tabEntities.size(); i++)
            addView(createTabView(i), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        if (currentTab >= tabEntities.size())
            currentTab = 0;
        updateTabs();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    /** Makes the given tab current without telling the listener (used to follow a pager). */
    public void setCurrentTab(int currentTab) {
        if (currentTab < 0 || currentTab >= tabEntities.size())
            return;
        this.currentTab = currentTab;
        updateTabs();
    }

    private View createTabView(final int position) {
        Context ct = getContext();
        LinearLayout cell = new LinearLayout(ct);
        cell.setOrientation(VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setClickable(true);

        int iconSize = dp(24);
        ImageView icon = new ImageView(ct);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cell.addView(icon, new LayoutParams(iconSize, iconSize));

        TextView title = new TextView(ct);
        title.setText(tabEntities.get(position).getTabTitle());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        cell.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        cell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab == position) {
                    if (listener != null)
                        listener.onTabReselect(position);
                } else {
                    setCurrentTab(position);
                    if (listener != null)
                        listener.onTabSelect(position);
                }
            }
        });
        return cell;
    }

    private void updateTabs() {
        for (int i = 0; i < getChildCount(); i++) {
            LinearLayout cell = (LinearLayout) getChildAt(i);
            CustomTabEntity entity = tabEntities.get(i);
            boolean selected = i == currentTab;
            cell.setSelected(selected);
            ImageView icon = (ImageView) cell.getChildAt(0);
            int iconRes = selected ? entity.getTabSelectedIcon() : entity.getTabUnselectedIcon();
            if (iconRes != 0) {
                icon.setImageResource(iconRes);
                icon.setVisibility(VISIBLE);
            } else {
                icon.setVisibility(GONE);
            }
            TextView title = (TextView) cell.getChildAt(1);
            title.setTextColor(selected ? COLOR_SELECTED : COLOR_UNSELECTED);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
