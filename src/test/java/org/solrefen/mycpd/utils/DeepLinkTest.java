package org.solrefen.mycpd.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void httpLinkFromAPushIsRewrittenToTheAppScheme() {
        DeepLink link = DeepLink.parse("http://portal.example/mycpd/hotTopicID/42/extra");

        assertEquals(DeepLink.DeepLinkType.HotTopic, link.getType());
        assertEquals("42", link.getId());
        assertEquals("mycpd://hotTopicID/42/extra", link.getUri().toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownHostIsRefused() {
        DeepLink.parse("mycpd://nothing/42");
    }
}
