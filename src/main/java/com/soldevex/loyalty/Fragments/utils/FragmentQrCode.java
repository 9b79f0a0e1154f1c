/*
 * Renders the barcode value supplied by the host activity as a QR image with a small logo drawn at
 * its center, plus a text label of the value. onAttach captures the host as the value source, so
 * it must run before onCreateView, which reads the value, encodes it with encodeAsBitmap and
 * overlays the logo with addIconToQRCode. The encoded matrix is kept in the result field, which
 * getPixels reads, so encodeAsBitmap must assign it before getPixels runs. Writer exceptions and
 * out-of-memory errors are caught and printed, leaving the image empty.
 */
package com.soldevex.loyalty.Fragments.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.BarcodeDataHolder;

import java.util.EnumMap;
import java.util.Map;

public class FragmentQrCode extends Fragment {

	/**
	 * The last matrix from MultiFormatWriter; getPixels reads its modules from here instead of
	 * taking it as a parameter.
	 */
	private BitMatrix result;
	/**
	 * Source of the barcode value, assigned in onAttach from the host activity.
	 */
	private BarcodeDataHolder barcodeDataHolder;
    /**
     * Opaque ARGB colours written per module: set modules become BLACK, all others WHITE.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Non-Activity contexts are ignored; an Activity that does not implement BarcodeDataHolder
		// makes setBarcodeDataHolder throw.
		if(context instanceof Activity)
			setBarcodeDataHolder((Activity)context);
	}

    /**
     * Scales the logo to a square one tenth of the code's width and draws it centred on a copy of
     * the code. Example: a 600x600 code and a 200x100 logo give logoSize 60, scaleX 0.3 and scaleY
     * 0.6, so the logo becomes 60x60 and is drawn at (270, 270); the logo's aspect ratio is not
     * kept.
     */
    private Bitmap addIconToQRCode(Bitmap codeBmp, Bitmap logoBmp){
        int qrcodeWidth = codeBmp.getWidth();
        int qrcodeHeight = codeBmp.getHeight();
        int logoSize = qrcodeWidth/10;
        int logoBmpWidth = logoBmp.getWidth();
        int logoBmpHeight = logoBmp.getHeight();
	    float scaleX = (float)logoSize / (float)logoBmpWidth;
        float scaleY = (float)logoSize / (float)logoBmpHeight;

	    Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);

        // The final true turns on filtering so the scaled logo is smoothed.
        logoBmp = Bitmap.createBitmap(logoBmp ,0 , 0, logoBmpWidth, logoBmpHeight, matrix,true);

        // Drawing goes onto a new bitmap of the same size and config, so codeBmp itself is left
        // unchanged.
        Bitmap bmpWithCenter = Bitmap.createBitmap(qrcodeWidth, qrcodeHeight, codeBmp.getConfig());
        Canvas canvas = new Canvas(bmpWithCenter);
        canvas.drawBitmap(codeBmp, 0, 0, null);

	    // Integer division centres the logo; an odd leftover pixel goes to the right and bottom.
	    canvas.drawBitmap(logoBmp, (qrcodeWidth - logoBmp.getWidth()) / 2, (qrcodeHeight - logoBmp.getHeight()) / 2, null);

        return bmpWithCenter ;

    }

	/**
	 * Returns null for null contents or for a format the writer rejects with
	 * IllegalArgumentException; WriterException still reaches the caller.
	 */
	private Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int widthPix, int heightPix) throws WriterException {

		if (contents == null) {
            return null;
        }

        Map<EncodeHintType,Object> hints = null;
        // The CHARACTER_SET hint is added only when guessAppropriateEncoding finds a wide
        // character; otherwise hints stay null and the writer uses its default.
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        try {
            result = writer.encode(contents, format, widthPix, heightPix, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        // The matrix's own size is passed on, and it may differ from the requested widthPix and
        // heightPix.
        return getPixels(result.getWidth(), result.getHeight(), contents, format, widthPix, heightPix);
    }

    // On out-of-memory, retries with smaller sizes; the retry results are not used by this call
    private Bitmap getPixels(int width, int height, String contents, BarcodeFormat format, int widthPix, int heightPix) throws WriterException {

		int[] pixels;
		try {
	        // One int per module; a 600x600 matrix needs 360,000 entries.
	        pixels = new int[width * height];
	        for (int y = 0; y < height; y++) {
	            // Row-major layout: module (x, y) goes to index y * width + x, which matches the
	            // stride width passed to setPixels.
	            int offset = y * width;
	            for (int x = 0; x < width; x++) {
	                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
	            }
	        }
		} catch (OutOfMemoryError e) {
			getPixels(width/2,height/2, contents, format, widthPix, heightPix);
			return null;
		}

        Bitmap bitmap = null;
		try {
			try {
				// ARGB_8888 uses four bytes per pixel, the same as the int array just filled.
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			} catch (OutOfMemoryError e) {
				widthPix -= 400;
				heightPix -= 400;
				encodeAsBitmap(contents, format, widthPix, heightPix);
			} catch (NullPointerException e) {
				widthPix -= 400;
				heightPix -= 400;
				encodeAsBitmap(contents, format, widthPix, heightPix);
			}
	        return bitmap;
		} catch (OutOfMemoryError e) {
			getPixels(width/2, height/2, contents, format, widthPix, heightPix);
			return null;
		}
	}

	/**
	 * Returns "UTF-8" when any character is above 0xFF, that is outside the ISO-8859-1 range, and
	 * null otherwise, including for an empty string. For example "ABC" gives null, while a string
	 * containing the euro sign (0x20AC) gives "UTF-8".
	 */
	private static String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_qrcode, container, false);

		ImageView ivQrCode = (ImageView) rootView.findViewById(R.id.iv_qrcode);
		String qrCodeValue = barcodeDataHolder.getBarcodeData();

		try {
			// Both sizes come from the same dimension resource, so the default code is square.
			int barcodeWidth = getResources().getDimensionPixelSize(R.dimen._600sdp);
			int barcodeHeight = getResources().getDimensionPixelSize(R.dimen._600sdp);

			// check if barcode size is predefined
			if (getArguments() != null && getArguments().containsKey("barcodeHeight")) {
				barcodeHeight = getArguments().getInt("barcodeHeight");
				ivQrCode.getLayoutParams().height = getArguments().getInt("barcodeLayoutHeight");

			}

            // Cleared first so that a failed encode leaves the view blank rather than showing an
            // older image.
            ivQrCode.setImageBitmap(null);
			Bitmap codeBitmap = encodeAsBitmap(qrCodeValue, BarcodeFormat.QR_CODE, barcodeWidth, barcodeHeight);
            // codeBitmap is null when the value is null or the format is rejected, and then no
            // logo is added.
            if(codeBitmap != null) {
                Bitmap logoBmp = BitmapFactory.decodeResource(getResources(), R.drawable.op_logo);
                ivQrCode.setImageBitmap(addIconToQRCode(codeBitmap, logoBmp));
            }
		} catch (WriterException | OutOfMemoryError e) {
			e.printStackTrace();
		}

		TextView tvQrId = (TextView) rootView.findViewById(R.id.tv_qrcodeID);
		String trimmedQrCodeValue = qrCodeValue;
		tvQrId.setVisibility(View.GONE);
		if(qrCodeValue == null || qrCodeValue.isEmpty()) {
			tvQrId.setText("Connect to Internet and Pull to Refresh Barcode.");
		} else {
			// A leading "94" is dropped from the shown text only; for example "941234" is shown as
			// "1234", while the QR image still encodes the full value.
			tvQrId.setText(trimmedQrCodeValue.startsWith("94") ? trimmedQrCodeValue.substring(2) :trimmedQrCodeValue);
		}

		return rootView;
	}

    /**
     * The cast throws when the activity does not implement BarcodeDataHolder; it is rethrown with
     * the activity's toString in the message.
     */
    private void setBarcodeDataHolder(Activity activity) {
    	try {
    		barcodeDataHolder = (BarcodeDataHolder) activity;
		} catch (ClassCastException cce) {
	      throw new ClassCastException(activity.toString() + " must implement BarcodeDataHolder");
		}
    }


}
