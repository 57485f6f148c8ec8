/*
 * Binds the views of the main activity layout to typed fields so code reaches them without
 * lookups. The constructor maps the layout once through mapBindings into an array whose slot 0 is
 * the root and whose slots 1 to 14 follow the viewIds table, then casts each slot to its field. No
 * variables or observables are declared, so a rebind only clears the dirty flag; bind() refuses
 * any view whose tag does not name this layout.
 */
package com.cynelin.apps.airbatt.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynelin.apps.airbat.R;
import com.cynelin.apps.airbatt.BatteryView;

public class ActivityMainBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts includedLayouts = null;
    /**
     * Maps each view ID to its slot in the mapBindings array; these numbers must match the indexes
     * cast in the constructor, or a field gets the wrong view or a ClassCastException.
     */
    private static final SparseIntArray viewIds = new SparseIntArray();

    static {
        viewIds.put(R.id.left, 1);
        viewIds.put(R.id.earPodLeft, 2);
        viewIds.put(R.id.batteryLeft, 3);
        viewIds.put(R.id.textLeft, 4);
        viewIds.put(R.id.textHint, 5);
        viewIds.put(R.id.textHintGeo, 6);
        viewIds.put(R.id.caseContainer, 7);
        viewIds.put(R.id.batteryCase, 8);
        viewIds.put(R.id.textCase, 9);
        viewIds.put(R.id.right, 10);
        viewIds.put(R.id.earPodRight, 11);
        viewIds.put(R.id.batteryRight, 12);
        viewIds.put(R.id.textRight, 13);
        viewIds.put(R.id.listView, 14);
    }

    public final BatteryView batteryCase;
    public final BatteryView batteryLeft;
    public final BatteryView batteryRight;
    public final LinearLayout caseContainer;
    public final ImageView earPodLeft;
    public final ImageView earPodRight;
    public final LinearLayout left;
    public final LinearLayout listView;
    public final LinearLayout right;
    public final TextView textCase;
    public final TextView textHint;
    public final TextView textHintGeo;
    public final TextView textLeft;
    public final TextView textRight;
    private final LinearLayout rootLayout;
    /**
     * Starts with every bit set, so the binding counts as pending until the first executeBindings()
     * call.
     */
    private long dirtyFlags = -1L;

    public ActivityMainBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 15 slots: the root plus the 14 IDs above.
        Object[] bindings = mapBindings(bindingComponent, root, 15, includedLayouts, viewIds);

        this.batteryCase = (BatteryView) bindings[8];
        this.batteryLeft = (BatteryView) bindings[3];
        this.batteryRight = (BatteryView) bindings[12];
        this.caseContainer = (LinearLayout) bindings[7];
        this.earPodLeft = (ImageView) bindings[2];
        this.earPodRight = (ImageView) bindings[11];
        this.left = (LinearLayout) bindings[1];
        this.listView = (LinearLayout) bindings[14];
        rootLayout = (LinearLayout) bindings[0];
        // The root's tag held the layout marker checked in bind(); it is cleared once mapped, then
        // setRootTag links the root to this binding.
        rootLayout.setTag(null);
        this.right = (LinearLayout) bindings[10];
        this.textCase = (TextView) bindings[9];
        this.textHint = (TextView) bindings[5];
        this.textHintGeo = (TextView) bindings[6];
        this.textLeft = (TextView) bindings[4];
        this.textRight = (TextView) bindings[13];
        setRootTag(root);
        // Schedules a rebind, so hasPendingBindings() stays true until executeBindings() runs.
        invalidateAll();
    }

    public static ActivityMainBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a view tagged exactly "layout/activity_main_0" is accepted; any other tag, null
        // included, throws.
        if (!"layout/activity_main_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityMainBinding(bindingComponent, view);
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // With no variables there is nothing to push into the views, so clearing the flags is
            // the whole rebind.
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
        // Always false: the layout declares no variables, so every variableId is rejected.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound, so no change ever asks for a rebind.
        return false;
    }
}
