/*
 * Checks casting from a playing detail page through Robolectric. With no renderer in the registry
 * the cast button only shows a toast. Once a MediaRenderer with an AVTransport service is added to
 * the live UPnP registry, the chooser dialog sends the episode's URL to that renderer, and a
 * second tap stops it and resumes local playback. A second test checks DlnaUrlResolver: a file
 * path on the phone becomes an http URL on the address the shadowed WifiManager reports, while an
 * http URL is returned as it is. Both tests start from DetailPlayTest.playing(), whose movie 2001
 * is already playing inline.
 */
package com.cyvolio.kankan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.cyvolio.kankan.dlna.DlnaManager;
import com.cyvolio.kankan.dlna.DlnaUrlResolver;
import com.cyvolio.kankan.player.core.KankanPlayerView;
import com.quavelio.kankan.R;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.model.types.UDN;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;

/** DLNA cast from the detail player: the renderers the network holds (none unless one appears) get the play URL. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DlnaCastTest {

    @Test
    public void chosenRendererGetsThePlayUrlAndStopsOnTheSecondTap() throws Exception {
        // This first tap comes before any device is registered, so it pins the empty case: a toast
        // appears and no chooser opens.
        Activity detail = DetailPlayTest.playing();
        KankanPlayerView view = LocalPlayTest.playerView(detail);
        detail.findViewById(R.id.tv_controller_dlna).performClick();
        assertEquals("未找到可投放的设备", ShadowToast.getTextOfLatestToast());

        // The Service is kept so the test can read back the URI and the transport state that the
        // cast left on it.
        Service transport = new Service(new UDAServiceType("AVTransport"));
        // The running UPnP service is reached through DlnaManager's static watcher field. The
        // device then lands in the same registry the cast dialog lists.
        AndroidUpnpService upnp = ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(DlnaManager.class, "watcher"), "upnpService");
        upnp.getRegistry().addDevice(new RemoteDevice(new DeviceIdentity(new UDN("uuid:tv-1")),
                new DeviceType("schemas-upnp-org", "MediaRenderer", 1), new DeviceDetails("客厅电视"), transport));
        // Gives the registry time to report the new device before the button is tapped again.
        AppHost.run(200);
        detail.findViewById(R.id.tv_controller_dlna).performClick();
        // Item 0 is the only renderer, the one just added.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHost.run(300);
        AppHost.screenshot(detail, "dlna_connected");

        // The renderer must hold the same media URL the detail page plays for movie 2001, and it
        // must be playing it.
        assertTrue(transport.getCurrentURI(), transport.getCurrentURI().contains("/media/2001/0/0_"));
        assertEquals("PLAYING", transport.getTransportState());
        assertEquals("已连接", ((TextView) detail.findViewById(R.id.tv_dlna_state)).getText().toString());
        assertEquals("客厅电视", ((TextView) detail.findViewById(R.id.tv_dlna_device)).getText().toString());
        // Casting hands playback over, so the inline player must not keep playing alongside the
        // renderer.
        assertFalse(view.getMediaPlayerController().isPlaying());

        // A second tap on the same button disconnects: the renderer stops, the DLNA panel hides
        // and inline playback resumes, which the test waits up to 5 s for.
        detail.findViewById(R.id.tv_controller_dlna).performClick();
        AppHost.runUntil(() -> view.getMediaPlayerController().isPlaying(), 5000);
        assertEquals("STOPPED", transport.getTransportState());
        assertFalse(detail.findViewById(R.id.dlna_view).isShown());
    }

    @Test
    public void aFileOnThePhoneIsCastThroughTheMediaServerOnTheWifiAddress() throws Exception {
        Activity detail = DetailPlayTest.playing();
        WifiManager wifi = (WifiManager) detail.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The resolver builds the host part from the Wi-Fi connection info, so the shadow is given
        // a fixed LAN address.
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(wifi).setConnectionInfo(info);
        // The name has a space and non-ASCII characters, so the check below shows that the
        // resolver escapes the path in the URL.
        File file = LocalPlayTest.videoFile("我的 视频.mp4");

        String url = DlnaUrlResolver.resolveUrl(detail, file.getPath());
        // The port is chosen at run time, so only the scheme and the host are checked.
        assertTrue(url, url.startsWith("http://192.168.1.23:"));
        assertTrue(url, url.endsWith("/%E6%88%91%E7%9A%84%20%E8%A7%86%E9%A2%91.mp4"));
        // An address that is already http needs no media server and comes back unchanged.
        assertEquals("http://vod.example/a.mp4", DlnaUrlResolver.resolveUrl(detail, "http://vod.example/a.mp4"));
    }
}
