/*
 * Drives the VPN connect and disconnect flow through RNBridge on the app that App launches. It
 * checks the results from both sides: the uiStatus and errorCode events sent to the pages,
 * MainActivity.currentState, the GlobalVariable flags, and whether SagVpnService is running.
 * Engine replies come in through engine(), which pushes a handler name and a JSON payload. Tests
 * that need a tunnel call connect(), which signs in and then presses the connect button. The state
 * is process-wide, so each test relies on App.launch having reset it.
 */
package com.aliyun.sag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.aliyun.sag.constants.Constants.ConnectionStatus;
import com.aliyun.sag.core.SagVpnService;
import com.aliyun.sag.util.GlobalVariable;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import host.Host;

public class ConnectTest extends App {
    /**
     * Checks that the session has ended: a connect press now yields errorCode 157, the same answer
     * connectFailsWithoutSignInOrConsent gets before any sign-in. The helper presses the button
     * itself, so call it only as the last step of a test.
     */
    private void assertSignedOut() {
        bridge.clickConnectButton();
        Host.settle();
        assertTrue(events("HomePage", "errorCode").contains("{name=errorCode, errorCode=157}"));
    }

    @Test
    public void connectBuildsTheTunnelFromTheConfig() {
        connect();
        assertEquals(List.of(1, 2), uiStatus());
        assertEquals(ConnectionStatus.CONNECTED, MainActivity.currentState);
        assertNotNull(Host.service(SagVpnService.class));
        // There is no settle between these three calls and the asserts, so they must answer at
        // once. They fill results at indexes 1 to 3, after the login answer at index 0.
        bridge.getLocalIpAddress(callback);
        bridge.getDnsAddress(callback);
        bridge.getVPNConfigInfo(callback);
        assertArrayEquals(new Object[]{"10.8.0.2/24"}, results.get(1));
        assertArrayEquals(new Object[]{"192.168.10.53, 192.168.10.54"}, results.get(2));
        // getVPNConfigInfo answers with three arguments in one call, and the first two match the
        // single answers at indexes 1 and 2.
        assertArrayEquals(new Object[]{"10.8.0.2/24", "192.168.10.53, 192.168.10.54", "10Mbps"}, results.get(3));
    }

    @Test
    public void connectFailsWithoutSignInOrConsent() {
        bridge.clickConnectButton();
        Host.settle();
        // Before sign-in the press yields only errorCode 157, and the last uiStatus it sends is 4.
        assertEquals(List.of("{name=errorCode, errorCode=157}"), events("HomePage", "errorCode"));
        assertEquals(4, (int) uiStatus().get(uiStatus().size() - 1));

        signIn();
        // Cleared so that the asserts below see only the events of the second press.
        Host.events.clear();
        // With refuseNextConsent set, the press sends uiStatus 1 then 4, ends in CONNECT_FAILED
        // and leaves no service running.
        Host.refuseNextConsent = true;
        bridge.clickConnectButton();
        Host.settle();
        assertEquals(List.of(1, 4), uiStatus());
        assertEquals(ConnectionStatus.CONNECT_FAILED, MainActivity.currentState);
        assertNull(Host.service(SagVpnService.class));
    }

    @Test
    public void disconnectStopsTheTunnel() {
        connect();
        bridge.clickConnectButton();
        Host.settle();
        // Only the first four statuses are fixed here; any events after them are left unchecked.
        assertEquals(List.of(1, 2, 3, 4), uiStatus().subList(0, 4));
        assertEquals(ConnectionStatus.UNCONNECTED, MainActivity.currentState);
        assertNull(Host.service(SagVpnService.class));
    }

    @Test
    public void logoutWhileConnectedStopsFirst() {
        connect();
        bridge.logout();
        Host.settle();
        assertNull(Host.service(SagVpnService.class));
        // Once the tunnel is down after logout, IS_STOP_VPN_AND_LOGOUT is back to false.
        assertFalse(GlobalVariable.IS_STOP_VPN_AND_LOGOUT);
        assertSignedOut();
    }

    @Test
    public void stopForLogoutAloneResetsTheState() {
        connect();
        // The flag is set by hand and the stop broadcast is sent directly, without bridge.logout,
        // so the broadcast handling alone must reset the state and end the session.
        GlobalVariable.IS_STOP_VPN_AND_LOGOUT = true;
        activity.get().sendBroadcast(new Intent(SagVpnService.BROADCAST_STOP_SUCCESS));
        // Broadcast receivers run on the main looper, and idling it delivers the broadcast before
        // the asserts run.
        shadowMainLooper().idle();
        assertEquals(ConnectionStatus.UNCONNECTED, MainActivity.currentState);
        assertSignedOut();
    }

    @Test
    public void stickyRestartWithoutIntentStops() {
        SagVpnService service = Robolectric.buildService(SagVpnService.class).create().get();
        // A null intent is what the system passes to onStartCommand when it restarts a sticky
        // service. The service must then return START_NOT_STICKY and stop itself.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void revokeStopsTheTunnel() {
        connect();
        Host.revoke();
        Host.settle();
        assertNull(Host.service(SagVpnService.class));
        assertEquals(ConnectionStatus.UNCONNECTED, MainActivity.currentState);
    }

    @Test
    public void reconnectNotificationsTrackBothSides() {
        connect();
        // After code 0, Host.events still holds exactly two events.
        engine("handleNotification", "{\"code\":0}");
        assertEquals(2, Host.events.size());
        // Code 1 sets IS_BROKEN.
        engine("handleNotification", "{\"code\":1}");
        assertTrue(GlobalVariable.IS_BROKEN);
        // Codes 7 and then 8 move the state to CONNECTING.
        engine("handleNotification", "{\"code\":7}");
        engine("handleNotification", "{\"code\":8}");
        assertEquals(ConnectionStatus.CONNECTING, MainActivity.currentState);
        // Code 9 clears IS_BROKEN but sends no reconnecting event to SystemConfig yet.
        engine("handleNotification", "{\"code\":9}");
        assertFalse(GlobalVariable.IS_BROKEN);
        assertTrue(events("SystemConfig", "reconnecting").isEmpty());
        // Code 10 returns the state to CONNECTED and sends the one reconnecting event. Across the
        // sequence HomePage gets relogin true then false, and uiStatus runs 1, 2, 1, 2.
        engine("handleNotification", "{\"code\":10}");
        assertEquals(ConnectionStatus.CONNECTED, MainActivity.currentState);
        assertEquals(List.of("{name=relogin, status=true}", "{name=relogin, status=false}"), events("HomePage", "relogin"));
        assertEquals(1, events("SystemConfig", "reconnecting").size());
        assertEquals(List.of(1, 2, 1, 2), uiStatus());
    }

    @Test
    public void notificationsThatStopTheTunnel() {
        connect();
        // Codes 12 and 13 each send one reConnect event and stop the service. connect() runs again
        // between them so that each code meets a running tunnel.
        engine("handleNotification", "{\"code\":12}");
        assertEquals(1, events("HomePage", "reConnect").size());
        assertNull(Host.service(SagVpnService.class));
        connect();
        engine("handleNotification", "{\"code\":13}");
        assertEquals(2, events("HomePage", "reConnect").size());
        assertNull(Host.service(SagVpnService.class));

        connect();
        Host.events.clear();
        // The events were just cleared, so uiStatus starts at this notification: code 4 sends 3
        // then 1 and leaves IS_AGW_INVALID false.
        engine("handleNotification", "{\"code\":4}");
        List<Integer> status = uiStatus();
        assertEquals(List.of(3, 1), status.subList(0, 2));
        assertFalse(GlobalVariable.IS_AGW_INVALID);

        // Code 5 sends a uiStatus of 0 and ends the session.
        engine("handleNotification", "{\"code\":5}");
        assertTrue(uiStatus().contains(0));
        assertSignedOut();
    }

    @Test
    public void loadConfigErrorCodes() {
        signIn();
        // Of these five codes, only 574 and 563 send an errorCode event, and none of the five
        // sends a uiStatus event.
        for (String code : new String[]{"574", "563", "165", "1", "53"}) {
            engine("handleLoadVPNConfig", "{\"code\":" + code + "}");
        }
        assertEquals(List.of("{name=errorCode, errorCode=574}", "{name=errorCode, errorCode=563}"), events("HomePage", "errorCode"));
        assertTrue(uiStatus().isEmpty());

        // Code 999 ends in uiStatus 4 and CONNECT_FAILED.
        engine("handleLoadVPNConfig", "{\"code\":999}");
        assertEquals(List.of(4), uiStatus());
        assertEquals(ConnectionStatus.CONNECT_FAILED, MainActivity.currentState);

        // With autoReconn on, a connect press followed by code 999 leaves the state CONNECTED
        // instead. There is no settle between the press and the reply.
        bridge.autoReconn(true);
        bridge.clickConnectButton();
        engine("handleLoadVPNConfig", "{\"code\":999}");
        assertEquals(ConnectionStatus.CONNECTED, MainActivity.currentState);

        // Code 157 from config loading adds the third errorCode event, drops the state to
        // UNCONNECTED and ends the session.
        engine("handleLoadVPNConfig", "{\"code\":157}");
        assertEquals(3, events("HomePage", "errorCode").size());
        assertEquals(ConnectionStatus.UNCONNECTED, MainActivity.currentState);
        assertSignedOut();
    }

    @Test
    public void bindSocketNeedsANetwork() {
        // With the default network present, the answer is anything but "Not Supported". Once the
        // ConnectivityManager shadow has no networks left, the answer becomes "Not Supported".
        assertNotEquals("Not Supported", bridge.handleBindSocket(42));
        ConnectivityManager cm = (ConnectivityManager) activity.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        assertEquals("Not Supported", bridge.handleBindSocket(42));
    }
}
