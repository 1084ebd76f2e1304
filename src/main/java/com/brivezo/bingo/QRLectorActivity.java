/*
 * Shows a live camera preview on a SurfaceView, feeds its frames to a barcode detector, and hands
 * the first barcode found back to the calling activity as its result. The camera source is started
 * only once the preview surface exists and camera permission is held, and it is stopped when the
 * surface goes away. When the detector reports any item, the first one is put in the result intent
 * under "barcode" with CommonStatusCodes.SUCCESS and the screen closes.
 */
package com.brivezo.bingo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

public class QRLectorActivity extends AppCompatActivity {
    SurfaceView camaraView;
    /**
     * Request code attached to the camera permission request made in surfaceCreated.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrlector);
        camaraView = findViewById(R.id.surfaceView);
        // The camera and detector are wired here, but the camera only starts from the surface
        // callback.
        createCamaraSource();

    }
    private void createCamaraSource(){
        // No barcode formats are set on the builder, so the detector is not limited to QR codes.
        final BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this).build();
        // The preview size is a request; the camera source picks the closest size the device
        // supports.
        final CameraSource cameraSource = new CameraSource.Builder(this,barcodeDetector)
                .setAutoFocusEnabled(true)
                .setRequestedPreviewSize(1600,1024).build();
        camaraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if(ActivityCompat.checkSelfPermission(QRLectorActivity.this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
                    // Below Android M the permission cannot be requested at runtime, so the
                    // preview simply stays blank.
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
                        return;
                    }else{
                        shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                        requestPermissions(new String[]{Manifest.permission.CAMERA},MY_PERMISSIONS_REQUEST_CAMERA);
                        // The screen closes right after asking, so the user has to open the
                        // scanner again once permission is granted.
                        finish();
                    }
                }else{
                    try{
                        // Starting needs a holder whose surface already exists, which is why this
                        // runs here and not in onCreate.
                        cameraSource.start(camaraView.getHolder());
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }


            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Releases the camera whenever the preview surface is torn down, for example when
                // the activity leaves the screen.
                cameraSource.stop();
            }
        });
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> qr = detections.getDetectedItems();
                // Frames with no detections are ignored; with several barcodes, valueAt(0) takes
                // the one at the lowest index.
                if(qr.size()>0){
                    Intent intent = new Intent();
                    // Barcode is Parcelable, so the whole detected object travels in the intent,
                    // not only its text.
                    intent.putExtra("barcode", qr.valueAt(0));
                    setResult(CommonStatusCodes.SUCCESS,intent);
                    finish();
                }
            }
        });
    }
}
