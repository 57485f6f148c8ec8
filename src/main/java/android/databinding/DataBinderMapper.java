/*
 * Resolves the two layouts known to the data binding runtime: a root view's tag gives the layout
 * id, and the layout id picks the generated binding whose bind call wraps the view. Any other tag
 * gives 0 and any other layout id gives null.
 */
package android.databinding;

import android.view.View;

import com.cynelin.apps.airbat.R;
import com.cynelin.apps.airbatt.databinding.ActivityMainBinding;
import com.cynelin.apps.airbatt.databinding.BatteryViewBinding;

/**
 * Maps the app's layouts to their binding classes for the data binding runtime.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 21;

    /**
     * Only the two layouts have bindings, so a null return means this layout is not bound.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.activity_main) {
            return ActivityMainBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.battery_view) {
            return BatteryViewBinding.bind(view, bindingComponent);
        }
        return null;
    }

    /**
     * No layout here has several root views, so the multi-root lookup always answers null.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        if ("layout/activity_main_0".equals(tag)) {
            return R.layout.activity_main;
        } else if ("layout/battery_view_0".equals(tag)) {
            return R.layout.battery_view;
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        // The layouts bind no variables, so BR holds only _all (0).
        return id == 0 ? "_all" : null;
    }
}
