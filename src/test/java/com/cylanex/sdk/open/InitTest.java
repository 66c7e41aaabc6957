package com.cylanex.sdk.open;

import com.cylanex.sdk.SdkTestCase;
import com.cylanex.sdk.ui.data.db.OptionManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class InitTest extends SdkTestCase {

    @Test
    public void registerSavesTheOptionAndReportsSuccess() {
        register();
        assertEquals("1001", OptionManager.with().getGameId());
        assertEquals("测试游戏", OptionManager.with().getGameName());
    }
}
