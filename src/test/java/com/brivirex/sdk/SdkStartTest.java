/*
 * Checks that a start through the content provider creates the singleton that
 * CandlestickSdk.getInstance returns, stores data schema version 2, and logs the initializer line.
 */
package com.brivirex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivirex.sdk.impl.CandlestickSdkImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest extends SdkTestSupport {
    @Test
    public void providerStartsOneSdkOnSchemaTwo() {
        CandlestickSdkImpl sdk = startSdk();

        assertNotNull(sdk);
        // The provider-started instance and the one looked up through the application must be the
        // same object.
        assertSame(sdk, CandlestickSdk.getInstance(RuntimeEnvironment.getApplication()));
        assertEquals(2, sdk.sdkContainer.keyValueInternalRepository.getDataSchemaVersion(-1));
        assertTrue(log.toString(), log.toString().contains("Initialized SDK on CandlestickSdkInitializer."));
    }
}
