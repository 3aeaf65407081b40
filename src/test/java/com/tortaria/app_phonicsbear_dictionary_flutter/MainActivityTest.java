/*
 * Checks that the activity of the Flutter build gets through Robolectric's create, start and
 * resume without failing and ends up resumed.
 */
package com.tortaria.app_phonicsbear_dictionary_flutter;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndResumes() {
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isResumed());
    }
}
