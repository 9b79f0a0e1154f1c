/*
 * Hosts a barcode reader fragment and hands a decoded code back to the caller. onScanned puts the
 * barcode's display value in the "scanned_value" extra, then finishes with RESULT_OK after a
 * delay; RedeemWalletVoucherActivity reads that extra into its code field. Scan errors only show a
 * toast. A denied camera permission closes the screen without setting a result.
 */
package com.soldevex.loyalty.screens.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.android.gms.vision.barcode.Barcode;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.utils.CliqqActivity;

import info.androidhive.barcode.BarcodeReader;

import java.util.List;

public class ScanWalletVoucherActivity extends CliqqActivity implements BarcodeReader.BarcodeReaderListener {

    public BarcodeReader barcodeReader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_scanner);

        initializeAppBar(this);

        barcodeReader = (BarcodeReader) getSupportFragmentManager().findFragmentById(R.id.barcode_scanner);
    }

    @Override
    public void onBitmapScanned(SparseArray<Barcode> sparseArray) {

    }

    @Override
    public void onScanError(String errorMessage) {
        Toast.makeText(getApplicationContext(), "Error occurred while scanning " + errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onScanned(Barcode barcode) {


        final Intent intent = new Intent();
        intent.putExtra("scanned_value", barcode.displayValue);

        // The 2500 ms delay keeps the scanner screen up for 2.5 seconds before it closes with the
        // value.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            setResult(RESULT_OK, intent);
            finish();
        }, 2500);

    }

    @Override
    public void onScannedMultiple(List<Barcode> barcodes) {

    }

    @Override
    public void onCameraPermissionDenied() {
        finish();
    }

}
