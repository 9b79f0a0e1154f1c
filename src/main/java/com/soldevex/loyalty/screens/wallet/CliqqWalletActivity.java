/*
 * Opens the wallet by placing one FragmentWallet in the shared fragment container layout under the
 * wallet title, and leaves all wallet work to that fragment.
 */
package com.soldevex.loyalty.screens.wallet;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.soldevex.loyalty.Fragments.main.FragmentWallet;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.utils.DataActivity;

/**
 * The wallet screen: hosts FragmentWallet, which runs the passcode gate and the wallet buttons.
 * The intent's extras become the fragment's arguments (title, message, isBlocked, isForceUpdate),
 * and the fragment reads "prev" (who opened the wallet, e.g. "points_to_peso" or "voucher") from
 * this screen's intent. The result the fragment sets is what a caller waiting on request 1 gets.
 */
public class CliqqWalletActivity extends DataActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_fragment);
        initializeAppBar(this);
        setTitle(R.string.title_activity_wallet);

        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            FragmentWallet fragment = new FragmentWallet();
            // With no extras the arguments are null. commitAllowingStateLoss does not throw if the
            // activity's state is already saved, though the add may then be lost.
            fragment.setArguments(getIntent().getExtras());
            // Tagged with its class name, so getFragment(FragmentWallet.class) finds it.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment, FragmentWallet.class.getSimpleName())
                    .commitAllowingStateLoss();
        }
    }
}
