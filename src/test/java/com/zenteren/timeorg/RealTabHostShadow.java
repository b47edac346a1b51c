/*
 * Empty shadows for TabHost and its nested TabSpec. Neither overrides any method, so every call
 * reaches the framework's own code. The nested class is needed because TabSpec is shadowed as a
 * separate type.
 */
package com.zenteren.timeorg;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadows replace the tabs with a list of their own and find no
 * TabWidget inside a fragment's view. These, named in robolectric.properties, let the real
 * TabHost and TabSpec run, as they do on a phone.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {
    }
}
