package com.zenvetia.viatalkbt.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.zenvetia.viatalkbt.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void handshake() {
        AppHost h = AppHost.phone(true, true).start();
        System.out.println("dialog=" + ShadowDialog.getLatestDialog() + " finishing=" + h.activity.isFinishing());
        h.connect("AA:BB:CC:DD:EE:01");
        System.out.println("gatt=" + h.gatt + " auth writes=" + h.authChar.values.size() + " connected=" + Global.mBleManager.isConnect());
        for (byte[] v : h.authChar.values) System.out.println(com.zenvetia.viatalkbt.utility.CommonUtility.getReadableHexValue(v));
        System.out.println("finishing=" + h.activity.isFinishing());
        h.stop();
    }
}
