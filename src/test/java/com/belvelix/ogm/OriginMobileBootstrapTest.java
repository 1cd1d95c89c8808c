/*
 * Checks that each bootstrap entry point ends with a published OriginMobile instance; teardown
 * stops that instance so the next test starts with none.
 */
package com.belvelix.ogm;

import static com.belvelix.ogm.TestSdk.until;
import static org.junit.Assert.assertNotNull;

import com.belvelix.ogm.antifraud.AntiFraudModule;
import com.belvelix.ogm.net.RemoteServiceModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OriginMobileBootstrapTest {

    @After
    public void tearDown() throws Exception {
        TestSdk.stopAll();
    }

    @Test
    public void initWithContextPublishesAnInstanceWithBothModules() throws Exception {
        OriginMobileBootstrap.initWithContext(TestSdk.app());
        // Publishing may finish after initWithContext returns, so the test waits on it while
        // turning the main looper.
        until(TestSdk::published);

        assertNotNull(OriginMobile.current().findModule(RemoteServiceModule.class));
        assertNotNull(OriginMobile.current().findModule(AntiFraudModule.class));
    }

    /** The first try comes after 15 s. */
    @Test
    public void initRetryStartsTheSdkThroughCoreUtil() throws Exception {
        // until gives up after 30 s, which covers the 15 s wait before the first try.
        OriginMobileBootstrap.startInitRetry();
        until(TestSdk::published);
    }
}
