package android.databinding;

/**
 * The binding component that the data binding runtime hands to each binding; the layouts use no
 * binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}
