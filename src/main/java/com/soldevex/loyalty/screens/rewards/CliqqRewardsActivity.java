/*
 * Shows FragmentRewards in the fragment_container of the activity_load_fragment layout, under the
 * app bar.
 */
package com.soldevex.loyalty.screens.rewards;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.soldevex.loyalty.Fragments.main.FragmentRewards;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.utils.DataActivity;

public class CliqqRewardsActivity extends DataActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_load_fragment);

        initializeAppBar(this);

        // The fragment is added only on a first start; after a recreation the fragment manager
        // restores the existing one, so adding it again would stack a duplicate. Failures during
        // the transaction are swallowed.
        if (savedInstanceState == null) {
            FragmentRewards fragment  = new FragmentRewards();

            // Add the fragment to the 'fragment_container' FrameLayout
            try {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.fragment_container, fragment);
                if (!isFinishing()) {
                    ft.commitAllowingStateLoss();
                }
            } catch (Exception e) {
            }

        }
    }
}
