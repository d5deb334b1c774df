package com.synera.cards.merchant;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their own code under Robolectric: the default shadow finds the tab widget through
 * the activity, which a fragment's view has not joined yet when PointTabsFragment sets its tabs up.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** And its tab specs. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
