/*
 * Gathers contact names and numbers from the device phonebook and from the local contact table,
 * and checks and rewrites mobile numbers into a 63-prefixed form. The three list builders all emit
 * maps keyed "Name" and "Phone", and getPhoneName reads those same keys back from an adapter row,
 * so the key strings must stay in step. isPhonebook turns a tap on an input field's right-hand
 * icon into a contact-picker launch under request code PICK_CONTACT. resolveContactNames fills
 * blank stored names from the phonebook on a pool thread, then hands the refreshed rows to a
 * listener on the main thread. The database readers log or ignore failures instead of throwing,
 * and return whatever was gathered before the failure.
 */
package com.soldevex.loyalty.screens.utils;

import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.EditText;

import com.android.volley.Response;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.rewards.RedeemRewardActivity;
import com.soldevex.loyalty.screens.rewards.SendPointsActivity;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactUtils {

    /**
     * Shared Crashlytics instance, used here to record cursor column details while names are
     * resolved.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Index of the right-hand drawable in the left, top, right, bottom array returned by
     * getCompoundDrawables.
     */
    private static final int DRAWABLE_RIGHT = 2;

    /**
     * Request code passed to startActivityForResult when the picker is launched; the calling
     * activity's result handler has to compare against this value.
     */
    public static final int PICK_CONTACT = 0;

    /*populate list from contacts list*/
    public static ArrayList<Map<String, String>> PopulatePeopleList(Activity activity, ArrayList<Map<String, String>> proefpersonenLijst) {
        // Clears the given list and fills it with one map per phone row, then returns the same
        // list. A person with several numbers therefore appears several times. The query runs
        // synchronously on the calling thread and needs the contacts read permission; errors
        // propagate to the caller.
        proefpersonenLijst.clear();

        Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String _ID = ContactsContract.CommonDataKinds.Phone._ID;
        String DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
        String HAS_PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER;
        String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
        String TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;

        // Only NUMBER and DISPLAY_NAME, at indexes 3 and 0, are read below, so the projection
        // order must stay aligned with those lookups.
        String[] PROJECTION = new String[]{DISPLAY_NAME, _ID, HAS_PHONE_NUMBER, NUMBER, TYPE};

        // it returns a cursor
        Cursor cursor = null;
        try {

            CursorLoader cursorLoader = new CursorLoader(activity, CONTENT_URI, PROJECTION, null, null, null);
            // loadInBackground runs the query directly on the current thread; no loader thread is
            // involved.
            cursor = cursorLoader.loadInBackground();
            // moveToFirst fails on an empty cursor, which leaves the list empty.
            if (cursor != null && cursor.moveToFirst()) {
                System.out.println("Cursor------------------------------------------------------------");
                do {

                    String numberphone = cursor.getString(cursor.getColumnIndex(PROJECTION[3]));
                    String nameperson = cursor.getString(cursor.getColumnIndex(PROJECTION[0]));

                    Map<String, String> namenumber = new HashMap<String, String>();
                    namenumber.put("Name", nameperson);
                    namenumber.put("Phone", numberphone);
                    proefpersonenLijst.add(namenumber);
                }
                while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even if reading a row throws, and the exception still reaches
            // the caller.
            if (cursor != null) {
                cursor.close();
            }
        }

        // end getting constacts
        return proefpersonenLijst;
    }

    /**
     * Fills the list with up to five stored contacts that have no type, most recently accessed
     * first.
     */
    public static ArrayList<Map<String, String>> PopulateRecentContacts(
            DatabaseHelper databaseHelper, ArrayList<Map<String, String>> recentContacts) {

        try {
            recentContacts.clear();
            Dao<Contact, String> cDao = databaseHelper.getContactDao();
            QueryBuilder<Contact, String> queryBuilder = cDao.queryBuilder();
            // Passing false sorts descending, so the newest dateLastAccessed comes first.
            queryBuilder.orderBy("dateLastAccessed", false);
            // The five-row limit is applied in the query, before the type check below, so fewer
            // than five entries can come back even when more untyped contacts are stored.
            queryBuilder.limit(5l);
            List<Contact> contactList = queryBuilder.query();
            Map<String, String> namenumber = null;
            if (contactList != null) {
                int i = 0;
                for (Contact contact : contactList) {
                    // Only contacts whose type is null or empty are kept; typed contacts are
                    // listed by the overload that takes a contactType.
                    if (contact.getType() == null || contact.getType().isEmpty()) {
                        namenumber = new HashMap<String, String>();
                        String name = contact.getName();
                        if (name == null || name.equals("")) {
                            // Blank names get numbered placeholders counted only among blank-named
                            // rows; for example, if the first and third rows are unnamed, they
                            // become Contact 1 and Contact 2.
                            name = "Contact " + (++i);
                        }
                        namenumber.put("Name", name);
                        namenumber.put("Phone", contact.getMobileNumber());
                        recentContacts.add(namenumber);
                    }

                }
            }


        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
        // After a failure the list holds whatever was added before the error, and it is empty if
        // the query itself failed.
        return recentContacts;
    }

    /**
     * Returns {phone, name} in that order for the row at the given position. A row that is not a
     * map yields two empty strings, and a map without those keys yields nulls.
     */
    public static String[] getPhoneName(AdapterView<?> adapter, int index) {
        Map<String, String> map;
        String name, phone;
        String[] strings = new String[2];
        try {
            Object obj = adapter.getItemAtPosition(index);
            map = (Map<String, String>) obj;
            phone = map.get("Phone");
            name = map.get("Name");
        } catch (ClassCastException exception) {
            phone = name = "";
        }
        strings[0] = phone;
        strings[1] = name;
        return strings;

    }

    /**
     * Accepts digits-only strings of two shapes: 11 digits starting with 09 or 08, or 12 digits
     * starting with 639 or 638. For example, "09171234567" and "639171234567" pass, while
     * "+639171234567" fails because the plus sign is not a digit.
     */
    public static Boolean isMobileNumber(String number) {
        String onlyNumber;
        // Removing every digit leaves only the other characters, so any remainder means the input
        // had spaces, dashes, a plus sign or letters; an empty input passes this step and then
        // fails the prefix checks.
        onlyNumber = number.replaceAll("[0-9]", "");
        if (onlyNumber.length() > 0) {
            return Boolean.FALSE;
        }

        if ((number.startsWith("09") || number.startsWith("08")) && number.length() == 11) {
            return Boolean.TRUE;
        }

        if ((number.startsWith("639") || number.startsWith("638")) && number.length() == 12) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * When a finger lifts over the field's right-hand drawable, this checks the contacts
     * permission and then either opens the phone picker or asks the hosting screen to show a
     * rationale. Returns true when the touch landed on the icon, so the caller can consume the
     * event, and false otherwise.
     */
    public static Boolean isPhonebook(MotionEvent event, EditText etText, Activity activity) {

        try {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The hit area starts at the field's right edge minus the drawable's width. A
                // field with no right drawable throws here, and the catch then returns false.
                if (event.getRawX() >= (etText.getRight() - etText.getCompoundDrawables()[DRAWABLE_RIGHT]
                        .getBounds().width())) {
                    int onCheckResult = PermissionsDispatcherUtils.
                            showContactsWithCheck(activity, 2);
                    // Result 1 launches the system picker over phone rows. Result 2 shows a
                    // rationale, but only on the two screen types checked below. Any other result
                    // does nothing except return true.
                    if (onCheckResult == 1) {
                        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), PICK_CONTACT);
                    } else if (onCheckResult == 2) {
                        if (activity instanceof SendPointsActivity) {
                            ((SendPointsActivity) activity).showRationaleForContact(new PermissionsDispatcherUtils.ShowContactsPermissionRequest(activity), R.string.permission_details_contacts, "Allow READ CONTACTS Permission ?");
                        }
                        if (activity instanceof RedeemRewardActivity) {
                            ((RedeemRewardActivity) activity).showRationaleForContact(new PermissionsDispatcherUtils.ShowContactsPermissionRequest(activity), R.string.permission_details_contacts, "Allow READ CONTACTS Permission ?");
                        }
                    }
                    // True is returned once the icon was hit, whatever the permission outcome.
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * Strips every non-digit and replaces a leading 0 with 63, so "0917-123-4567" becomes
     * "639171234567". An input such as "+63 917 123 4567" only loses its separators and becomes
     * "639171234567".
     */
    public static String normalizeMobileNumber(String number) {
        number = number.replaceAll("[^0-9]", "");
        if (number.startsWith("0"))
            number = "63" + number.substring(1);
        return number;
    }


    /**
     * Resolve contacts where name is blank by querying the phonebook.
     *
     * @param databaseHelper The helper to provide database context
     * @param context        The context used to query the phonebook
     * @param listener       The listener to call back
     */
    public static AsyncTask<Void, Void, ArrayList<Contact>> resolveContactNames(final DatabaseHelper databaseHelper,
                                                                                final Context context,
                                                                                final Response.Listener<ArrayList<Contact>> listener) {
        // The task is started on the shared thread pool, so it can run alongside other AsyncTasks
        // instead of queuing behind them. It is returned so the caller can track or cancel it. The
        // listener receives the contacts that had blank names, reloaded after the update.
        AsyncTask<Void, Void, ArrayList<Contact>> async =
                new AsyncTask<Void, Void, ArrayList<Contact>>() {

                    // Phonebook cursor, kept as a field so the finally block can close it after
                    // the database work.
                    Cursor people;
                    // Column order fixes the indexes used below: 0 is the display name and 1 is
                    // the number.
                    private final String[] projection = new String[]{
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                    };

                    @Override
                    public ArrayList<Contact> doInBackground(Void... params) {
                        // The phonebook is read here, off the main thread.
                        try {
                            Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                            people = new CursorLoader(context, contactUri, projection, null, null, null)
                                    .loadInBackground();
                        } catch (SecurityException e) {
                            // Without the contacts permission the cursor stays null. The database
                            // work still runs, and each blank-named contact found by id then has
                            // an empty string written back as its name.
                            e.printStackTrace();
                        } catch (Exception e) {
                        }
                        ArrayList<Contact> list = new ArrayList<>();
                        try {
                            Dao<Contact, String> contactDao = databaseHelper.getContactDao();
                            QueryBuilder<Contact, String> queryBuilder = contactDao.queryBuilder();
                            // Selects contacts whose name is null or empty; or() combines the two
                            // clauses built on this where.
                            Where<Contact, String> where = queryBuilder.where();
                            where.or(where.isNull("name"), where.eq("name", ""));
                            list.addAll(queryBuilder.query());
                            // Keys are the normalized numbers of the blank-named contacts, each
                            // starting with an empty name, so only these numbers are filled from
                            // the phonebook.
                            HashMap<String, String> nameMap = new HashMap<>();
                            for (Contact contact : list)
                                nameMap.put(AccountManager.normalizeMobileNumber(contact.getMobileNumber()), "");
                            // For each phonebook row whose normalized number matches a key, the
                            // display name replaces the placeholder. If several rows share a
                            // number, the last one read wins.
                            if (people != null && people.moveToFirst())
                                do {

                                    int nameIndex = people.getColumnIndex(projection[0]);
                                    int numberIndex = people.getColumnIndex(projection[1]);
                                    // Records the resolved column indexes and the column count in
                                    // the Crashlytics log for every row, before the values are
                                    // read.
                                    crashlytics.log("Updating contacts - name index: " + nameIndex + " and number index: " + numberIndex + "; Column count: " + people.getColumnCount());
                                    String name = people.getString(nameIndex);
                                    String number = people.getString(numberIndex);
                                    number = AccountManager.normalizeMobileNumber(number);
                                    AccountManager.normalizeMobileNumber(number);
                                    if (nameMap.containsKey(number))
                                        nameMap.put(number, name);
                                } while (people.moveToNext());
                            else
                                Log.e(ContactUtils.class.getSimpleName(), "Contacts cursor was empty.");
                            // Each key is used as a contact id. A key with no row under that id
                            // gets null and is skipped, and a failed update is logged without
                            // stopping the rest.
                            for (String key : nameMap.keySet()) {
                                String value = nameMap.get(key);
                                try {
                                    Contact contact = contactDao.queryForId(key);
                                    if (contact != null) {
                                        contact.setName(value);
                                        contactDao.update(contact);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Refreshing reloads each returned object from the database, so the
                            // listener sees the names written above; a failed refresh leaves that
                            // object as it was.
                            for (Contact contact : list) {
                                try {
                                    contactDao.refresh(contact);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The cursor opened at the top is closed here.
                            if (people != null)
                                people.close();
                        }
                        // The list is returned even after an error, possibly empty or with names
                        // that were not updated.
                        return list;
                    }

                    @Override
                    public void onPostExecute(ArrayList<Contact> contacts) {
                        // onPostExecute runs on the main thread, so the listener can work with
                        // views directly.
                        listener.onResponse(contacts);
                    }
                };
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return async;
    }

    /**
     * Uses the same digit stripping as normalizeMobileNumber but prefixes "+63", so "0917 123
     * 4567" gives "+639171234567". Null is returned unchanged, and input not starting with 0 only
     * loses its non-digits.
     */
    public static String withAreaCodeMobileNumber(String rawMobileNumber) {
        if (rawMobileNumber != null) {
            rawMobileNumber = rawMobileNumber.replaceAll("[^0-9]", "");
            if (rawMobileNumber.startsWith("0")) {
                rawMobileNumber = "+63" + rawMobileNumber.substring(1);
            }
        }
        return rawMobileNumber;
    }

    /**
     * Lists up to five contacts of the given type, most recently accessed first. The type filter
     * is part of the query, so the five-row limit counts only matching rows.
     */
    public static ArrayList<Map<String, String>> PopulateRecentContacts(
            DatabaseHelper databaseHelper, ArrayList<Map<String, String>> recentContacts, String contactType) {

        try {
            recentContacts.clear();
            Dao<Contact, String> cDao = databaseHelper.getContactDao();
            QueryBuilder<Contact, String> queryBuilder = cDao.queryBuilder();
            queryBuilder.where().eq("type", contactType);
            queryBuilder.orderBy("dateLastAccessed", false);
            queryBuilder.limit(5l);
            List<Contact> contactList = queryBuilder.query();
            Map<String, String> namenumber = null;
            if (contactList != null) {
                int i = 0;
                for (Contact contact : contactList) {
                    namenumber = new HashMap<>();
                    String name = contact.getName();
                    // Blank names become Contact 1, Contact 2 and so on, in recency order.
                    if (name == null || name.equals("")) {
                        name = "Contact " + (++i);
                    }
                    namenumber.put("Name", name);
                    namenumber.put("Phone", contact.getMobileNumber());
                    recentContacts.add(namenumber);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }
        return recentContacts;
    }


}
