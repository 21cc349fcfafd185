package com.samsung.attvvm;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run the platform's own code. Robolectric's default shadow of it keeps the tabs
 * out of the TabWidget, where the inbox reads its tab titles.
 */
@Implements(TabHost.class)
public class PlatformTabHost extends ShadowViewGroup {

    /** Robolectric's default shadow of TabSpec goes with its TabHost shadow. */
    @Implements(TabHost.TabSpec.class)
    public static class PlatformTabSpec {
    }
}
