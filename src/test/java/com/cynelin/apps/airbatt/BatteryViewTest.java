/*
 * Checks the battery icon view, both inflated from the main layout and built from bare attributes.
 * The colours reach the three images as SRC_ATOP filters and the level bar as its background. The
 * level sets the layout weight of the level child, and each setter redraws at once. levelWeight
 * and assertColors find the children by id, so they depend on the ids in the battery_view layout.
 */
package com.cynelin.apps.airbatt;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cynelin.apps.airbat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The battery icon view. */
@RunWith(RobolectricTestRunner.class)
public class BatteryViewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static float levelWeight(BatteryView view) {
        // The level child's weight carries the drawn amount, so reading it shows how a level maps
        // onto the bar.
        return ((LinearLayout.LayoutParams) view.findViewById(R.id.level).getLayoutParams()).weight;
    }

    private static void assertColors(BatteryView view, int back, int front) {
        // The front colour tints both outline images; the back colour tints the charging mark and
        // fills the level bar.
        PorterDuffColorFilter frontFilter = new PorterDuffColorFilter(front, PorterDuff.Mode.SRC_ATOP);
        assertEquals(frontFilter, ((ImageView) view.findViewById(R.id.batteryFull)).getColorFilter());
        assertEquals(frontFilter, ((ImageView) view.findViewById(R.id.battery)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(back, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) view.findViewById(R.id.charging)).getColorFilter());
        assertEquals(back, ((ColorDrawable) view.findViewById(R.id.level).getBackground()).getColor());
    }

    @Test
    public void readsLayoutAttributesAndRedrawsOnEachSetter() {
        View screen = LayoutInflater.from(app).inflate(R.layout.activity_main, null);
        BatteryView view = screen.findViewById(R.id.batteryCase);
        assertColors(view, Color.WHITE, 0xFF424242);
        // The case icon's layout attributes give a level weight of 92, a white back, a 0xFF424242
        // front and no charging mark.
        assertEquals(92f, levelWeight(view), 0);
        assertEquals(View.GONE, view.findViewById(R.id.charging).getVisibility());

        view.setLevel(50);
        // The three checked points fit one line: level 0 gives 92, 50 gives 50 and 100 gives 8, so
        // the weight is 92 − 0.84 × level.
        assertEquals(50f, levelWeight(view), 0);
        view.setCharging(true);
        assertEquals(View.VISIBLE, view.findViewById(R.id.charging).getVisibility());
        view.setBackColor(Color.BLUE);
        view.setFrontColor(Color.YELLOW);
        assertColors(view, Color.BLUE, Color.YELLOW);
    }

    @Test
    public void clampsLevelAttributeTo0To100() {
        // 150 and -5 are clamped to 100 and 0, which give weights of 8 and 92.
        BatteryView high = new BatteryView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.level, "150").build());
        assertEquals(8f, levelWeight(high), 0);
        BatteryView low = new BatteryView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.level, "-5").build());
        assertEquals(92f, levelWeight(low), 0);
    }
}
