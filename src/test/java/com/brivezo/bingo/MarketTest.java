/*
 * Tests MarketActivity's coin buying and QR recharge, the QR button on LoginActivity, and
 * QRLectorActivity's camera handling. The scanner is never run for real. scan() catches the intent
 * that a screen starts for a result and feeds back a Barcode, and surfaceCreated() plays the
 * callback that a real surface would fire.
 */
package com.brivezo.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

public class MarketTest extends HallTest {

    // Asks for a scan through the screen's QR button, and hands it back the scanner's result
    static void scan(Activity screen, String code) {
        findByText(screen, "QR").performClick();
        // The QR button must start QRLectorActivity for a result; this pops that intent so its
        // result can be delivered back.
        Intent scanner = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(QRLectorActivity.class.getName(), scanner.getComponent().getClassName());
        // A null code sends SUCCESS with no data at all, which MarketActivity must report as an
        // incorrect code.
        Intent result = null;
        if (code != null) {
            Barcode barcode = new Barcode();
            // Only displayValue is filled, and the expected outcomes show that the screens read
            // the scanned text from it under the barcode extra.
            barcode.displayValue = code;
            result = new Intent().putExtra("barcode", barcode);
        }
        shadowOf(screen).receiveResult(scanner, CommonStatusCodes.SUCCESS, result);
    }

    // Tells the scanner that its camera surface is ready, as the window does on a phone
    static void surfaceCreated(QRLectorActivity scanner) {
        SurfaceView view = scanner.findViewById(R.id.surfaceView);
        // The scanner registers its callbacks on the holder during setup, so the list is already
        // filled when this runs.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    @Test
    public void coinsAreBoughtWithSaldoUntilItRunsShort() throws Exception {
        // Trace: C5 recharges 100; the first buy leaves 80 saldo and 20 coins, four more leave 0
        // and 100, so the buy of 5 must be refused and change nothing.
        newUser("C5");
        MarketActivity market = Robolectric.setupActivity(MarketActivity.class);
        assertEquals("100", text(market, R.id.vsaldo));
        market.findViewById(R.id.compra_coin_20).performClick();
        assertEquals("80", text(market, R.id.vsaldo));
        assertEquals("20", text(market, R.id.vcoin));
        // The market must also copy the new coin count into the stored profile, as text.
        assertEquals("20", context().getSharedPreferences("profile", Context.MODE_PRIVATE).getString("coin", null));
        for (int i = 0; i < 4; i++) {
            market.findViewById(R.id.compra_coin_20).performClick();
        }
        market.findViewById(R.id.compra_coin_5).performClick();
        assertEquals("Saldo insuficiente", ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(market, R.id.vsaldo));
        assertEquals("100", text(market, R.id.vcoin));
    }

    @Test
    public void scannedCodeRechargesSaldoOnce() throws Exception {
        String user = newUser(null);
        MarketActivity market = Robolectric.setupActivity(MarketActivity.class);
        // C6 is worth 40 in HallTest's code list, and a code is used up on its first redemption,
        // so the second scan of the same code is refused.
        scan(market, "C6");
        // showedToast searches every toast shown during the test, not just the latest one.
        assertTrue(ShadowToast.showedToast("Recarga de 40 acreditada"));
        scan(market, "C6");
        assertTrue(ShadowToast.showedToast("Codigo invalido o ya usado"));
        // The hall is asked directly: saldo must be 40, a single credit, not 80.
        assertEquals("40", post("init.php", "{\"op\":\"GetValores\",\"user\":\"" + user + "\"}").getJSONObject("value").getString("saldo"));
        scan(market, null);
        assertEquals("Codigo Incorrecto!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedCodeFillsTheLoginUser() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // On the login screen, a scanned code fills the user field instead of recharging.
        scan(login, "user42");
        assertEquals("user42", ((EditText) login.findViewById(R.id.txtUser)).getText().toString());
    }

    @Test
    public void scannerAsksForTheCameraWhenItHasNoPermission() {
        QRLectorActivity scanner = Robolectric.setupActivity(QRLectorActivity.class);
        // Without the CAMERA permission, the surface callback must ask for it and close the
        // scanner.
        surfaceCreated(scanner);
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(scanner.isFinishing());

        // Two cameras are registered, front at id 0 and back at id 1 (CameraInfo faces back by
        // default), so opening id 1 proves that the scanner picks the back camera rather than the
        // first one.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo()); // the back camera, which the scanner opens
        // The grant applies to the application, so the scanner built after it sees the permission.
        shadowOf(scanner.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRLectorActivity granted = Robolectric.setupActivity(QRLectorActivity.class);
        surfaceCreated(granted);
        assertFalse(granted.isFinishing());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }
}
