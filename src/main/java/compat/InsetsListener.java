package compat;

/** Receives a view's window insets and returns what is left of them. */
public interface InsetsListener {
    WindowInsetsState onApplyWindowInsets(WindowInsetsState insets);
}
