package org.solrefen.mycpd.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test(expected = IllegalArgumentException.class)
    public void unknownHostIsRefused() {
        DeepLink.parse("mycpd://nothing/42");
    }
}
