/*
 * Custom view that draws a battery icon from an inflated layout: two tinted images, a level bar
 * painted in the back color whose layout weight follows the level, and a charging mark shown only
 * while charging. State comes from XML attributes or the setters, and every change reapplies all
 * of it through applyColors.
 */
package com.cynelin.apps.airbatt;

import android.content.Context;
import android.content.res.TypedArray;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cynelin.apps.airbat.R;
import com.cynelin.apps.airbatt.databinding.BatteryViewBinding;

public class BatteryView extends RelativeLayout {

    private boolean charging = true;
    private int level = 50;
    private int backColor = Color.BLACK;
    private int frontColor = Color.WHITE;
    private BatteryViewBinding binding;

    private void applyColors() {
        binding.batteryFull.setColorFilter(frontColor);
        binding.battery.setColorFilter(frontColor);
        binding.charging.setColorFilter(backColor);
        binding.root.setBackgroundColor(backColor);

        binding.level.setBackgroundColor(backColor);
        // The weight falls linearly from 92 at level 0 to 8 at level 100; level 50 gives 92 - 42 =
        // 50. The other weights in the layout decide how much height this share is.
        binding.level.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 92 - Math.round(level * 0.84)));

        binding.charging.setVisibility(this.charging ? VISIBLE : GONE);
    }

    public BatteryView(Context context) {
        super(context);
        inflateLayout(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
        readAttributes(context, attrs);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
        readAttributes(context, attrs);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated layout as children of this view; the binding gives access to them.
        binding = DataBindingUtil.inflate(inflater, R.layout.battery_view, this, true);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.BatteryView);
        charging = array.getBoolean(R.styleable.BatteryView_charging, charging);
        level = array.getInteger(R.styleable.BatteryView_level, level);
        // Attribute levels are clamped to 0..100, whereas setLevel takes its argument as given, so
        // callers pass values in that range.
        if (level < 0) {
            level = 0;
        }
        if (level > 100) {
            level = 100;
        }
        backColor = array.getColor(R.styleable.BatteryView_backColor, backColor);
        frontColor = array.getColor(R.styleable.BatteryView_frontColor, frontColor);
        // The TypedArray is released only after every value has been read from it.
        array.recycle();
        applyColors();
    }

    public void setBackColor(int backColor) {
        this.backColor = backColor;
        applyColors();
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
        applyColors();
    }

    public void setFrontColor(int frontColor) {
        this.frontColor = frontColor;
        applyColors();
    }

    public void setLevel(int level) {
        this.level = level;
        applyColors();
    }
}
