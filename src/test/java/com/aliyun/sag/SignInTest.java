/*
 * Checks the sign-in paths of RNBridge against the engine behind App: plain login, login with
 * ecode and region, the SMS second factor, password change and logout, plus the engine setting
 * calls. Each call passes the shared callback, so its answers collect in results in call order.
 * answer and lastCode read the code field of each JSON answer.
 */
package com.aliyun.sag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aliyun.sag.util.GlobalVariable;

import org.junit.Test;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Host;
import sag.Sag;

public class SignInTest extends App {
    @Test
    public void loginStoresTheSessionOnlyOnSuccess() {
        // A wrong password answers 403 and the other SAG id answers 400. Neither stores the
        // session, which is written only after the 200 from signIn.
        bridge.login("alice", "wrong", "sag-7f3a21", false, callback);
        Host.settle();
        bridge.login("alice", "alice-pass", "sag-0000", false, callback);
        Host.settle();
        assertEquals(403, answer(0));
        assertEquals(400, answer(1));
        assertFalse(GlobalVariable.IS_LOGIN);
        assertNull(GlobalVariable.USERNAME);

        signIn();
        assertEquals(200, lastCode());
        assertTrue(GlobalVariable.IS_LOGIN);
        assertEquals("alice", GlobalVariable.USERNAME);
        assertEquals("alice-pass", GlobalVariable.PASSWORD);
        assertEquals("sag-7f3a21", GlobalVariable.SAG_ID);
    }

    @Test
    public void loginWithEcodeChecksCodeAndRegion() {
        bridge.loginWithEcode("alice", "alice-pass", "nope", "cn-hangzhou", true, callback);
        Host.settle();
        bridge.loginWithEcode("alice", "alice-pass", "acme", "mars-1", true, callback);
        Host.settle();
        assertEquals(400, answer(0));
        // A bad ecode gets 400 and region mars-1 gets 60. ECODE stays null until the call with
        // cn-shanghai succeeds.
        assertEquals(60, answer(1));
        assertNull(GlobalVariable.ECODE);

        bridge.loginWithEcode("alice", "alice-pass", "acme", "cn-shanghai", true, callback);
        Host.settle();
        assertEquals(200, lastCode());
        assertEquals("acme", GlobalVariable.ECODE);
        assertEquals("cn-shanghai", GlobalVariable.REGION);
        assertTrue(GlobalVariable.IS_LOGIN);
    }

    @Test
    public void secondFactorAsksForTheSentCode() throws Exception {
        bridge.login("bob", "bob-pass", "sag-7f3a21", true, callback);
        Host.settle();
        // This account gets one secondAuth event carrying its phone number, where the first
        // account signs in directly.
        List<String> asked = events("HomePage", "secondAuth");
        assertEquals(1, asked.size());
        assertTrue(asked.get(0).contains("phoneNumber=13800138000"));

        bridge.sendVerifyCodeBySMS(callback);
        Host.settle();
        assertEquals(Sag.IdaasSuccess, lastCode());
        // The sent six-digit code is read back from agent.log. The wrong guess is picked so that
        // it never equals the real code: if the sent code is 000000, the test tries 111111.
        Matcher sms = Pattern.compile("code (\\d{6})").matcher(log("agent.log"));
        assertTrue(sms.find());
        String code = sms.group(1);
        bridge.validAgain(code.equals("000000") ? "111111" : "000000", callback);
        Host.settle();
        assertEquals(Sag.IdaasInvalidCode, lastCode());
        bridge.validAgain(code, callback);
        Host.settle();
        assertEquals(Sag.IdaasSuccess, lastCode());

        // After notification 11, tryLock on MainActivity.lock succeeds. The unlock releases it
        // again for later tests.
        engine("handleNotification", "{\"code\":11}");
        assertTrue(MainActivity.lock.tryLock());
        MainActivity.lock.unlock();
    }

    @Test
    public void modifyPwdChangesWhatSignsIn() {
        signIn();
        // The wrong old password puts code 403 in the first modifyPwd event and the right one puts
        // 200 in the second. From then on only the new password signs in.
        bridge.modifyPwd("wrong", "alice-new");
        Host.settle();
        bridge.modifyPwd("alice-pass", "alice-new");
        Host.settle();
        List<String> changed = events("PwdResetPage", "modifyPwd");
        assertEquals(2, changed.size());
        assertTrue(changed.get(0).contains("\"code\":403"));
        assertTrue(changed.get(1).contains("\"code\":200"));

        bridge.login("alice", "alice-pass", "sag-7f3a21", true, callback);
        Host.settle();
        assertEquals(403, lastCode());
        bridge.login("alice", "alice-new", "sag-7f3a21", true, callback);
        Host.settle();
        assertEquals(200, lastCode());
    }

    @Test
    public void engineSettingsAnswerTheirCallbacks() throws Exception {
        bridge.setDirectLink(true, callback);
        Host.settle();
        bridge.setLiveUpdateRouteTable(true, callback);
        Host.settle();
        // Region mars-1 answers 60 here, as it does in loginWithEcodeChecksCodeAndRegion, while
        // cn-hangzhou answers 200.
        bridge.setRegionPreference("mars-1", callback);
        Host.settle();
        assertEquals(200, answer(0));
        assertEquals(200, answer(1));
        assertEquals(60, answer(2));
        bridge.setRegionPreference("cn-hangzhou", callback);
        Host.settle();
        assertEquals(200, lastCode());

        // Level 2 is written to app.log with an [INFO] tag.
        bridge.appLog(2, "from the page");
        assertTrue(log("app.log").contains("[INFO] from the page"));
    }

    @Test
    public void logoutEndsTheSession() {
        signIn();
        bridge.logout();
        Host.settle();
        bridge.clickConnectButton();
        Host.settle();
        assertEquals(List.of("{name=errorCode, errorCode=157}"), events("HomePage", "errorCode"));
    }
}
