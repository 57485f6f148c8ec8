/*
 * Gives typed access to the four child views of the battery layout and its RelativeLayout root.
 * mapBindings fills five slots, root first and the rest by the viewIds table, and the constructor
 * casts each into a public field. No variables are bound, so invalidateAll, executeBindings and
 * hasPendingBindings only set, clear and test one dirty flag.
 */
package com.cynelin.apps.airbatt.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cynelin.apps.airbat.R;

public class BatteryViewBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    /**
     * Slot numbers here must agree with the indexes cast in the constructor.
     */
    private static final SparseIntArray viewIds = new SparseIntArray();

    static {
        viewIds.put(R.id.batteryFull, 1);
        viewIds.put(R.id.level, 2);
        viewIds.put(R.id.battery, 3);
        viewIds.put(R.id.charging, 4);
    }

    public final ImageView battery;
    public final ImageView batteryFull;
    public final ImageView charging;
    public final View level;
    public final RelativeLayout root;
    private long dirtyFlags = -1L;

    public BatteryViewBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        Object[] bindings = mapBindings(bindingComponent, root, 5, includedLayouts, viewIds);

        this.battery = (ImageView) bindings[3];
        this.batteryFull = (ImageView) bindings[1];
        this.charging = (ImageView) bindings[4];
        this.level = (View) bindings[2];
        // The root is both a public field and the view whose layout tag is cleared; setRootTag
        // then ties it to this binding.
        this.root = (RelativeLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public static BatteryViewBinding bind(View view, DataBindingComponent bindingComponent) {
        // Throws for any view whose tag is not exactly "layout/battery_view_0", an untagged view
        // included.
        if (!"layout/battery_view_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new BatteryViewBinding(bindingComponent, view);
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables exist, so every set request reports false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
