/*
 * An Android Service that holds an OrmLite DatabaseHelper for its lifetime, obtaining it from
 * OpenHelperManager in onCreate and releasing it in onDestroy. getHelper and getConnectionSource
 * expose it through the ORMHelper interface. The created and destroyed flags let getHelper report
 * why the helper is missing.
 */
package com.soldevex.loyalty.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.support.ConnectionSource;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.interfaces.ORMHelper;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

public class CliqqService extends Service implements ORMHelper {

    private DatabaseHelper helper;
    /**
     * True only once onCreate has obtained a helper; a failed attempt leaves it false.
     */
    private boolean created = false;
    private boolean destroyed = false;

    public CliqqService()
    {
    }

    /**
     * Returns null instead of throwing when OpenHelperManager cannot supply a helper; onCreate
     * checks for that null.
     */
    private DatabaseHelper getHelperInternal(Context context) {
        DatabaseHelper mHelper = null;
        try{
            @SuppressWarnings("unchecked")
            DatabaseHelper newHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            mHelper = newHelper;
        }catch(Exception e){}
        return mHelper;
    }

    /**
     * Balances the OpenHelperManager.getHelper call made in onCreate. Clearing the field makes
     * later getHelper calls throw.
     */
    private void releaseHelper() {
        OpenHelperManager.releaseHelper();
        helper = null;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only when started.
        return null;
    }


    @Override
    public ConnectionSource getConnectionSource() {
        // Returns null instead of throwing when the helper is unavailable, so callers must check
        // the result.
        ConnectionSource result = null;
        try{
            result = getHelper().getConnectionSource();
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * !created is tested first, so after a failed onCreate followed by onDestroy the message still
     * says onCreate was never called.
     */
    @Override
    public DatabaseHelper getHelper() throws ClosedDatabaseHelperException{
        if (helper == null)
        {
            if (!created)
                throw new ClosedDatabaseHelperException("A call has not been made to onCreate() yet so the helper is null");
            else if (destroyed)
                throw new ClosedDatabaseHelperException("A call to onDestroy has already been made and the helper cannot be used after that point");
            else
                throw new ClosedDatabaseHelperException("Helper is null for some unknown reason");
        }
        else
            return helper;
    }

    @Override
    public void onCreate() {
        if(helper == null){
            helper = getHelperInternal(this);
            if(helper == null) {
                System.out.println("Helper not created; service " + getClass().getSimpleName() + " has error on creating.");
            }
            else {
                created = true;
                System.out.println("Created helper; service " +  getClass().getSimpleName() + " is creating.");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("Closing helper; service " + getClass().getSimpleName() + " is closing.");
        releaseHelper();
        destroyed = true;
    }
}
