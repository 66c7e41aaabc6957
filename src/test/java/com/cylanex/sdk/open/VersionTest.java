package com.cylanex.sdk.open;

import com.cylanex.sdk.SdkTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The SDK's version, as a game asks for it. */
public class VersionTest extends SdkTestCase {

    @Test
    public void getVersionAnswersTheSdkVersion() {
        // Must move together with the version shown on the account tab.
        assertEquals("2.2.0", YCSDKApi.with().getVersion());
    }
}
