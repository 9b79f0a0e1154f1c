/*
 * Shows a store description in a text view, together with an edit-location label wired to a click
 * listener supplied by the caller. setStoreDetails and setOnClickListener only store values, so
 * they take effect only if called before onCreateView builds the view.
 */
package com.soldevex.loyalty.Fragments.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.soldevex.loyalty.R;

public class FragmentStoreDetails extends Fragment {

	/**
	 * Defaults to an empty string, so setText has a value even if setStoreDetails is never called.
	 */
	private String storeDetails = "";
	private boolean hideButton = false;
	private View.OnClickListener onClickListener = null;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {

		  View rootView = inflater.inflate(R.layout.fragment_store_details, container, false);

		  TextView tvStoreDetails = (TextView) rootView.findViewById(R.id.tv_location);
		  tvStoreDetails.setText(storeDetails);
		  TextView tvEditLocation = (TextView) rootView.findViewById(R.id.tv_edit_location);
		  tvEditLocation.setClickable(true);
		  tvEditLocation.setOnClickListener(onClickListener);
		  
		  // When hideButton is true, the label is removed from the layout, not just made
		  // invisible.
		  if (hideButton) {
			  tvEditLocation.setVisibility(View.GONE);
		  }

		  return rootView;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}


	public void setStoreDetails(String storeDetails) {
		this.storeDetails = storeDetails;
	}
}
