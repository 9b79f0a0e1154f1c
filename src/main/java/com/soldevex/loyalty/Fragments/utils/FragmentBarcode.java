/*
 * Draws the hosting activity's barcode data as a CODE_128 image with ZXing and shows the data as
 * text under it. onAttach stores the activity as a BarcodeDataHolder. onCreateView reads the data,
 * sizes the image from dimension resources or from fragment arguments, and calls encodeAsBitmap.
 * encodeAsBitmap writes ZXing's BitMatrix into the result field, and getPixels then turns that
 * matrix into ARGB pixels. When encoding yields null, the view shows a placeholder drawable
 * instead.
 */
package com.soldevex.loyalty.Fragments.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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

/*
    Displays a CODE_128 barcode for the barcode data supplied by the hosting
    activity, which has to implement BarcodeDataHolder.
*/
public class FragmentBarcode extends Fragment {

    /**
     * Fully opaque ARGB colors: set matrix modules become black pixels and unset modules become
     * white.
     */
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;
    /**
     * Assigned in onAttach and read in onCreateView, so the fragment must be attached to an
     * activity that implements the interface before its view is built.
     */
    private BarcodeDataHolder barcodeDataHolder;
    /**
     * State shared by encodeAsBitmap and getPixels: encodeAsBitmap must store the matrix here
     * before getPixels reads it.
     */
    private BitMatrix result;

    public FragmentBarcode() {
    }

    /**
     * Returns null for null contents, or when ZXing rejects the input with
     * IllegalArgumentException. A WriterException reaches the caller, which catches it in
     * onCreateView.
     */
    private Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int imgWidth, int imgHeight)
            throws WriterException
    {
        if (contents == null) {
            return null;
        }

        // The UTF-8 hint is added only when a character lies above 0xFF; otherwise hints stay null
        // and ZXing uses its default character set.
        String encoding = guessAppropriateEncoding(contents);
        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();

        try {
            result = writer.encode(contents, format, imgWidth, imgHeight, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }

        // The matrix size can differ from the requested size, so the bitmap is built from the
        // matrix's own dimensions.
        int width = result.getWidth();
        int height = result.getHeight();


        return getPixels(width, height, contents, format, imgWidth, imgHeight);
    }

    /**
     * Fills a row-major pixel array where index = y * width + x; for a width of 400, pixel (3, 2)
     * lands at index 803. Returns null when allocating the array runs out of memory.
     */
    private Bitmap getPixels(int width, int height, String contents, BarcodeFormat format,
                             int imgWidth, int imgHeight) throws WriterException {
        Bitmap bitmap = null;
        int[] pixels;
        try {
            pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
                }
            }
        } catch(OutOfMemoryError e ) {
            getPixels(width/2, height/2, contents, format, imgWidth, imgHeight);
            return null;
        }
        try {
            // ARGB_8888 takes 4 bytes per pixel, so a 400 x 90 matrix needs 144,000 bytes. If
            // creation fails, bitmap remains null, and null is what the method returns.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (OutOfMemoryError | NullPointerException e) {
            // Shrinks the target size before encoding again; for example, 400 x 90 becomes 250 x
            // 80.
            imgWidth = imgWidth-150;
            imgHeight = imgHeight-10;
            try {
                encodeAsBitmap(contents, format, imgWidth, imgHeight);
            } catch (OutOfMemoryError retryError) {
                // Retry at half size when the smaller re-encode also runs out of memory
                getPixels(width/2, height/2, contents, format, imgWidth, imgHeight);
                return null;
            }
        }

        return bitmap;
    }

    /**
     * Characters up to 0xFF fit in ISO-8859-1, so a hint is needed only when some character falls
     * outside that range.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    private void setBarcodeDataHolder(Activity activity) {
        try {
            // Turns a failed cast into an exception whose message names the activity that lacks
            // the interface.
            barcodeDataHolder = ((BarcodeDataHolder) activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement BarcodeDataHolder");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only Activity contexts are cast; with any other context, barcodeDataHolder stays null.
        if (context instanceof Activity){
            Activity activity = (Activity) context;
            setBarcodeDataHolder(activity);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_barcode, container, false);

        ImageView iv_barcode = view.findViewById(R.id.iv_barcode);
        String barcodeData = barcodeDataHolder.getBarcodeData();


        try {

            int imgWidth = getResources().getDimensionPixelSize(R.dimen._400sdp);
            int imgHeight = getResources().getDimensionPixelSize(R.dimen._90sdp);

            // A "barcodeHeight" argument overrides the encoded height and also sets the
            // ImageView's layout height from "barcodeLayoutHeight", which reads as 0 when that key
            // is absent.
            if (getArguments() != null && getArguments().containsKey("barcodeHeight")) {
                imgHeight = getArguments().getInt("barcodeHeight");
                iv_barcode.getLayoutParams().height = getArguments().getInt("barcodeLayoutHeight");
            }
            // Clears any earlier image before encoding, so a failed encode never leaves a stale
            // barcode on screen.
            iv_barcode.setImageBitmap(null);
            Bitmap bitmapBarcode = encodeAsBitmap(barcodeData, BarcodeFormat.CODE_128, imgWidth, imgHeight);
                if(bitmapBarcode != null){
                    iv_barcode.setImageBitmap(bitmapBarcode);
                } else {
                iv_barcode.setImageResource(R.drawable.widget_barcode_only);
                }
        } catch (WriterException | OutOfMemoryError e) {
            // After an encoding error, the image stays empty, but the text below is still filled
            // in.
            e.printStackTrace();
        }
        TextView barcodeNumber = view.findViewById(R.id.tv_barcodeID);

//        Set barcode number
        if (barcodeData == null || barcodeData.isEmpty()) {
            barcodeNumber.setText("Connect to Internet and Pull to Refresh Barcode.");
        } else {
            // Hides a leading "94" only in the displayed text; the encoded barcode keeps it. For
            // example, "94123456" is shown as "123456".
            if (barcodeData.startsWith("94")) {
                barcodeNumber.setText(barcodeData.substring(2));
            } else {
                barcodeNumber.setText(barcodeData);
            }
        }

        return view;
    }

}
