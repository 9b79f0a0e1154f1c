/*
 * Shows the contact-us fragment inside a generic container layout, and adds the fragment only when
 * the activity is first created.
 */
package com.soldevex.loyalty.screens.misc;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.utils.CliqqActivity;

public class ContactUsActivity extends CliqqActivity
{
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_fragment);
        initializeAppBar(this);

        // On recreation the fragment manager restores the fragment it added before, so adding it
        // again would put a second copy in the container.
        if (savedInstanceState != null) return;
        FragmentContactUs fragment = new FragmentContactUs();
        // Any exception from the transaction is swallowed, which leaves the container empty.
        try
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, fragment);
            // The commit is skipped while the activity is finishing. commitAllowingStateLoss lets
            // the commit go through even after the state has been saved.
            if (!isFinishing()) {
                ft.commitAllowingStateLoss();
            }
        }
        catch (Exception ignored) {}
    }
}
