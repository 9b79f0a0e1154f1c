/*
 * Hosts a barcode scanner view run by a ZXing-embedded CaptureManager. The manager is set up from
 * the launching intent and saved state, and it starts decoding in onCreate. It is paused and
 * resumed together with the activity, and key presses go to the scanner view first.
 */
package com.soldevex.loyalty.screens.wallet;

import android.os.Bundle;
import android.view.KeyEvent;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.utils.CliqqActivity;

public class CaptureWalletVoucherQRActivity extends CliqqActivity{
	
	private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_scanner);
		initializeAppBar(this);

       barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);

		capture = new CaptureManager(this, barcodeScannerView);
		// Reads the scan options from the intent that started this activity before decoding
		// begins.
		capture.initializeFromIntent(getIntent(), savedInstanceState);
		capture.decode();

    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
 
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The scanner view gets the key first; the default handling runs only if the view returns
    	// false.
    	return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        capture.onPause();
    }
   
    @Override
    public void onResume() {
    	super.onResume();
        capture.onResume();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
    
}
