package androidx.databinding;

/**
 * The component interface a data binding build generates. The app's layouts use no binding
 * adapters, so it declares no getters.
 */
public interface DataBindingComponent {
}
