/*
 * Hosts the settings screen in a one-container activity. onCreate sets the layout and app bar,
 * then adds a new FragmentSettings to fragment_container in one transaction, but only on a first
 * create.
 */
package com.soldevex.loyalty.screens.misc;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.soldevex.loyalty.Fragments.FragmentSettings;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.utils.CliqqActivity;

public class SettingsActivity extends CliqqActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_load_fragment);
        initializeAppBar(this);

        // A fresh fragment is added only on first create; after a configuration change the restored one is kept.
        if (savedInstanceState != null) {
            return;
        }
        Fragment fragmentSettings = new FragmentSettings();
        // Any exception from building or committing the transaction is caught and ignored, which
        // leaves the container empty.
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.add(R.id.fragment_container, fragmentSettings);

            // The commit is skipped while the activity is finishing. commitAllowingStateLoss does
            // not throw if the state was already saved.
            if (!isFinishing()) {
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception e) {
        }
    }
}
