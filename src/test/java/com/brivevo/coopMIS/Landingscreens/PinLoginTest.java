package com.brivevo.coopMIS.Landingscreens;

import static org.junit.Assert.assertNotNull;

import com.brivevo.coopMIS.SaccoTestBase;

import org.junit.Test;

public class PinLoginTest extends SaccoTestBase {

    @Test
    public void returningMemberLogsInWithPin() {
        assertNotNull(signIn("+254712345678", "101001", "11", "1234"));
    }
}
