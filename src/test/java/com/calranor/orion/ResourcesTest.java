/*
 * Checks under Robolectric that the string ID from the com.calranor.webview R class resolves,
 * through the application context, to the expected custom-tabs scheme.
 */
package com.calranor.orion;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void committedIdsResolveToTheBuiltResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("orion-custom-tabs", context.getString(com.calranor.webview.R.string.custom_tabs_scheme));
    }
}
