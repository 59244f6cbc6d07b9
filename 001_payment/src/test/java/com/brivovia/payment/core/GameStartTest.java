package com.brivovia.payment.core;

import com.brivovia.payment.GameHarness;
import com.brivovia.payment.SDKActivity;
import com.brivovia.payment.face.Commands;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    private GameHarness game;

    @Before
    public void setUp() throws Exception {
        game = new GameHarness();
    }

    @After
    public void tearDown() {
        game.close();
    }

    @Test
    public void firstInitAsksForTheCountryThenAuthorises() throws Exception {
        game.invoke(Commands.InitSdk, game.initParams());
        SDKActivity screen = game.openSdkActivity();
        assertTrue(GameHarness.texts(screen.getWindow().getDecorView()).contains("India"));

        assertTrue(GameHarness.click(screen.getWindow().getDecorView(), "India"));
        GameHarness.await(() -> !game.successes.isEmpty());
        assertEquals(100, game.successes.get(0).getType());
    }
}
