package util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CredentialUtils {
    /**
     * An unmodifiable copy: later changes to the given list do not reach it.
     */
    public static List<Object> toList(List<?> list) {
        return Collections.unmodifiableList(new ArrayList<Object>(list));
    }
}
