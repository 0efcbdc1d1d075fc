/*
 * Builds a full-screen overlay with a dimming scrim and a bottom-right panel that holds a title
 * row, a close cross and one row per filter option. The overlay starts invisible and fully
 * transparent. show() fades it in and slides the panel up from below, and hide() fades it out and
 * then makes it invisible. A tap on the scrim closes the menu, and so does a tap lifted over the
 * panel's cross area. A tap lifted over a row hands that row's filter to the plugin and closes the
 * menu. The dropDownApi flag switches between a compact card with separators and a full-width
 * white sheet.
 */
package com.elnotra.cvr;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Filter selection menu. Displayed in bottom right corner of screen.
 */
public class FilterMenuView extends FrameLayout {

    private LinearLayout menuPanel;
    private View scrim;
    /**
     * Duration in milliseconds, shared by the overlay fade and the panel slide.
     */
    private final int animationDuration = 200;
    private CVRPlugin plugin;
    /**
     * Rows in the order they were added, which is the order handleTouch tests them for a hit.
     */
    private ArrayList<FilterOptionView> filterRows = new ArrayList<>();
    /**
     * Set at the start of show() and hide(), not when the animation ends, so isShowing() already
     * reports the new state during the fade.
     */
    private boolean menuVisible = false;
    // The panel's own right and bottom padding, to which show() adds the navigation bar insets.
    private int panelPaddingRight, panelPaddingBottom;

    public FilterMenuView(final CVRPlugin plugin, Context context, FilterOptionList options, boolean dropDownApi) {
        super(context);
        this.plugin = plugin;
        float density = getResources().getDisplayMetrics().density;
        // Add full-screen grey scrim to darken everything outside the menu.
        scrim = new View(context);
        scrim.setBackgroundColor(0xff000000);
        // In the drop-down style the scrim is fully transparent but still takes clicks, so a tap
        // outside the card still closes the menu.
        scrim.setAlpha(dropDownApi ? 0.f : .6f);
        scrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                plugin.refresh();
                hide();
            }
        });
        addView(scrim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                    FrameLayout.LayoutParams.MATCH_PARENT));
        menuPanel = new LinearLayout(context);
        menuPanel.setOrientation(LinearLayout.VERTICAL);
        if (dropDownApi) {
            menuPanel.setBackgroundResource(ResourceLookup.getResourceId("drawable", "ic_filter_menu_background"));
        } else {
            menuPanel.setBackgroundColor(0xffffffff);
        }
        menuPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Selection happens only when the finger lifts. Returning true for every event,
                // including ACTION_DOWN, is what keeps the panel receiving the rest of the gesture
                // and the final ACTION_UP.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    plugin.refresh();
                    handleTouch(motionEvent.getX(), motionEvent.getY());
                }
                return true; // Intercept touches, don't let them move to scrim.
            }
        });
        int pad = (int) (15*density);
        int mar = (int) (5*density);
        menuPanel.setPadding(pad, pad, pad, mar);
        // The base padding is stored because show() rebuilds the right and bottom padding from
        // these values each time. Adding the insets to the current padding instead would stack
        // them on every show.
        panelPaddingRight = pad;
        panelPaddingBottom = mar;
        FrameLayout.LayoutParams panelSettings =
                new FrameLayout.LayoutParams(dropDownApi ? FrameLayout.LayoutParams.WRAP_CONTENT : FrameLayout.LayoutParams.MATCH_PARENT,
                                             FrameLayout.LayoutParams.WRAP_CONTENT);
        panelSettings.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        if (dropDownApi) {
            panelSettings.rightMargin = (int) (11*density);
            panelSettings.bottomMargin = (int) (13*density);
        }
        addView(menuPanel, panelSettings);
        FrameLayout titleRow = new FrameLayout(context);
        // The drop-down panel wraps its content, so this fixed 180dp title row gives the card its
        // width. The sheet style stretches to the full width instead.
        LinearLayout.LayoutParams titleRowSettings = new LinearLayout.LayoutParams(dropDownApi ?
                (int) (180 * density) : LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleRowSettings.bottomMargin = mar;
        menuPanel.addView(titleRow, titleRowSettings);
        TextView title = new TextView(context);
        title.setText(TimeFormatter.translate("filterMenuTitle"));
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.rgb(42, 44, 45));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        FrameLayout.LayoutParams titleSettings =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                             FrameLayout.LayoutParams.WRAP_CONTENT);
        titleSettings.leftMargin = (int) (10*density);
        titleSettings.gravity = Gravity.LEFT;
        titleRow.addView(title, titleSettings);
        ImageView cross = new ImageView(context);
        cross.setImageResource(ResourceLookup.getResourceId("drawable", "ic_cvr_cross"));
        cross.setColorFilter(Color.rgb(2, 114, 182), PorterDuff.Mode.MULTIPLY);
        FrameLayout.LayoutParams crossSettings =
                new FrameLayout.LayoutParams((int) (16*density),
                                             (int) (16*density));
        crossSettings.gravity = Gravity.RIGHT;
        titleRow.addView(cross, crossSettings);
        int rowIndex = 0;
        int rowCount = options.size();
        for (Filter option : options.getOptions()) {
            // Separators go only between rows in the drop-down style, never before the first row.
            // Their height of (int) density is 1dp, truncated to whole pixels.
            if (rowIndex != 0 && dropDownApi) {
                View separator = new View(context);
                separator.setBackgroundColor(Color.rgb(235, 238, 240));
                LinearLayout.LayoutParams sepSettings =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                      (int) density);
                menuPanel.addView(separator, sepSettings);
            }
            FilterOptionView row = new FilterOptionView(context, option);
            LinearLayout.LayoutParams rowSettings =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                  LinearLayout.LayoutParams.WRAP_CONTENT);
            // The sheet style spaces its rows with a top margin, and only the last row also gets a
            // bottom margin.
            if (!dropDownApi) {
                rowSettings.topMargin = pad;
                if (rowIndex == rowCount - 1) {
                    rowSettings.bottomMargin = pad;
                }
            }
            menuPanel.addView(row, rowSettings);
            filterRows.add(row);
            ++rowIndex;
        }
        setVisibility(View.INVISIBLE);
        setAlpha(0.f);
    }

    /**
     * x and y are in the panel's coordinates, and the rows are direct children of the panel, so
     * row.getY() is in the same space. Each range is open at the top and closed at the bottom: a
     * row at y=100 with height 50 takes taps in (100, 150]. The first matching row wins. The title
     * row and separators are not in filterRows, so taps on them select nothing.
     */
    private void handleTouch(float x, float y) {
        plugin.refresh();
        for (FilterOptionView row : filterRows) {
            if (row.getY() < y && y <= row.getY() + row.getHeight()) {
                plugin.selectFilter(row.getFilterOption());
                hide();
                return;
            }
        }
        // The cross hit zone is a 50dp square at the panel's top-right corner, much larger than
        // the 16dp icon. It is tested only after no row matched. At density 2 with a 400px-wide
        // panel, the zone is x >= 300 and y <= 100.
        float crossHitSize = 50 * getResources().getDisplayMetrics().density;
        if (menuPanel.getWidth() - crossHitSize <= x && y <= crossHitSize) { // Hit area of X in title row.
            hide();
        }
    }

    public void hide() {
        menuVisible = false;
        // INVISIBLE is applied only in the end action, so the overlay stays on screen while it
        // fades out.
        animate().setDuration(animationDuration).
                  setInterpolator(new AccelerateDecelerateInterpolator()).
                  alpha(0.f).
                  withEndAction(new Runnable() {
                      @Override
                      public void run() {
                          FilterMenuView.this.setVisibility(View.INVISIBLE);
                      }});
    }

    public void show() {
        menuVisible = true;
        // This pushes the panel down by one panel height so the later translationY(0) animation
        // slides it back into place. Before the first layout getHeight() is 0, so there is no
        // slide.
        menuPanel.setY(menuPanel.getY() + menuPanel.getHeight());
        // Only from API level 35 are the navigation bar insets added here. getRootWindowInsets()
        // returns null while the view is not attached, and the padding is then left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Detect the system navigation bar insets and apply padding accordingly.
            WindowInsets
                    insets = menuPanel.getRootWindowInsets();
            if (insets != null) {
                menuPanel.setPadding(
                        menuPanel.getPaddingLeft(),
                        menuPanel.getPaddingTop(),
                        panelPaddingRight + insets.getSystemWindowInsetRight(),
                        panelPaddingBottom + insets.getSystemWindowInsetBottom()
                );
            }
        }
        // The overlay is made visible before the fade starts; otherwise the alpha animation would
        // run on a view that is not drawn.
        setVisibility(View.VISIBLE);
        animate().setDuration(animationDuration).
                  setInterpolator(new AccelerateDecelerateInterpolator()).
                  alpha(1.f);
        menuPanel.animate().setDuration(animationDuration).
                  setInterpolator(new AccelerateDecelerateInterpolator()).
                  translationY(0.f);
    }

    public boolean isShowing() {
        return menuVisible;
    }
}
