/*
 * Tests the remote-device page reached from the my tab. Stub endpoints bind one box to the
 * signed-in account and register a bind code for a second box. The test then opens the QR scanner
 * and feeds the camera a synthetic preview frame that holds that code. Binding makes the second
 * box current. Picking the first box and unbinding it leaves only the second. The names helper
 * reads the visible rows, so the test polls it until the list matches each expected state.
 */
package com.alnolia.phone.tab.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.orc.QuickResposeCodeActivity;
import com.alnolia.phone.orc.camera.CameraManager;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.user.UserManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.RemoteEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Remote devices from the my tab: the bound boxes, the current one, unbinding, binding by QR scan. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevicesTest {

    /**
     * Reads only attached, shown child rows, so rows that are off screen or not yet laid out never
     * appear; children without a device_name view are skipped.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.device_name);
            if (name != null && list.getChildAt(i).isShown()) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /**
     * What the camera sees with the code held in the viewfinder: a preview frame (NV21, the sensor
     * turned a quarter as on a phone held upright) with the QR code of the text in its middle.
     */
    private static void holdToCamera(String text) throws Exception {
        // Reads the camera through reflection, so the scanner must already have opened it (the
        // test waits for that first).
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        // A code half the preview's height fits inside the frame whichever way the frame is
        // turned.
        int side = h / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 holds a full w×h luma plane followed by interleaved chroma of half that size, hence
        // w*h*3/2 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        // All bytes start at 0xFF, so the luma plane is white; only luma bytes are darkened below.
        Arrays.fill(frame, (byte) 0xFF);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Rotates and centres the code. With a 640x480 preview, side is 240 and the column
                // offset is 120, so y from 359 down to 120 maps to columns 0 to 239.
                int col = h - 1 - y - (h - side) / 2; // upright picture: h wide, w high
                // Same example: the row offset is (640 - 240) / 2 = 200, so x from 200 to 439 maps
                // to rows 0 to 239.
                int row = x - (w - side) / 2;
                if (col >= 0 && col < side && row >= 0 && row < side && code.get(col, row)) {
                    // A dark module sets that pixel's luma to 0, which is black.
                    frame[y * w + x] = 0;
                }
            }
        }
        // The Robolectric camera shadow hands the frame to whatever preview callback the scanner
        // registered.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void devicesListPickUnbindAndBindByQrScan() throws Exception {
        AppHost.startServers();
        int user = RecordsTest.account();
        // Box1 is bound to this account before sign-in, so it is the only row at first.
        RemoteEndpoints.bind(String.valueOf(user), "box1", "客厅盒子", "/media/sda1/downloads");
        // The bind code is made known to the stub for box2; scanning it binds that box.
        RemoteEndpoints.showBindCode("K8Q2XW", "box2", "书房盒子", "/media/sdb1/downloads");
        MainActivity main = RecordsTest.signedIn();
        // Confirms the signed-in user is the account the boxes were bound to.
        assertEquals(String.valueOf(user), UserManager.getInstance().getUser().id);
        FragmentActivity page = RecordsTest.openRow(main, R.id.my_center_devices_manage_tv);
        ListView list = (ListView) page.findViewById(R.id.list);
        AppHost.runUntil(() -> names(list).equals(Arrays.asList("客厅盒子")), 5000);

        // add: the second box's code in the camera binds it, back on the list it is the current one
        page.findViewById(R.id.button_add).performClick();
        QuickResposeCodeActivity scan = (QuickResposeCodeActivity) AppHost.runUntilStarted(QuickResposeCodeActivity.class, 5000);
        // Waits for the camera to open before feeding it a frame.
        AppHost.runUntil(() -> ReflectionHelpers.getField(CameraManager.get(), "camera") != null, 5000);
        AppHost.screenshot(scan, "devices_scan");
        holdToCamera("K8Q2XW");
        // The scanner finishes itself once it has decoded and used the code.
        AppHost.runUntil(scan::isFinishing, 10000);
        AppHost.runUntil(() -> names(list).equals(Arrays.asList("客厅盒子", "书房盒子")), 5000);
        AppHost.screenshot(page, "devices_list");
        // The newly bound box becomes the current device in the preferences.
        assertEquals("box2", AppPrefs.getInstance().getDeviceCurrentSet());
        // Row 1 is box2, and its check mark shows that it is current.
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.device_check)).isChecked());

        // pick the first, unbind it (the action bar's 解绑, then the unbind bar)
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Clicking a row makes that box current at once, with no server round trip awaited.
        assertEquals("box1", AppPrefs.getInstance().getDeviceCurrentSet());
        shadowOf(page).clickMenuItem(6);
        page.findViewById(R.id.unbind_device).performClick();
        // After unbinding box1, box2 is the only row left.
        AppHost.runUntil(() -> names(list).equals(Arrays.asList("书房盒子")), 5000);
    }
}
