package support;

import android.view.Window;

/** API 35: the same WindowInsetsController appearance bits as API 30. */
public class BarAppearance35 extends BarAppearance30 {
    public BarAppearance35(Window window) {
        super(window);
    }
}
