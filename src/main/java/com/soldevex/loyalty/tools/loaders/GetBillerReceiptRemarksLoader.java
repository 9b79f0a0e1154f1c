/*
 * Fetches biller receipt remarks as CSV through get7PayReceiptRemarks. FileUtils converts the CSV
 * to JSON, and Gson parses it into a BillerReceiptRemarksResponse. GetCatalogCatalogTask then
 * stores each element with createOrUpdate on a thread-pool thread and delivers the stored list.
 * Unlike the other biller loaders, it keeps no cache: a parse error or a network error delivers an
 * empty list. getInstance resets the previous loader before making a new one, and a local
 * broadcast on the ALL_BILLERS_RECEIPT_REMARKS action makes the loader reload.
 */
package com.soldevex.loyalty.tools.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.soldevex.loyalty.Models.Lists.BillerReceiptRemarks;
import com.soldevex.loyalty.screens.utils.FileUtils;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.response.BillerReceiptRemarksResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GetBillerReceiptRemarksLoader extends CliqqLoader {

    /**
     * Latest storage task; each force load replaces it.
     */
    public AsyncTask<Void, Void, Void> asyncTask;

    private static GetBillerReceiptRemarksLoader instance;
    private static final String ALL_BILLERS_RECEIPT_REMARKS = "com.soldevex.loyalty.tools.ALL_BILLERS_RECEIPT_REMARKS";


    /**
     * Each call resets the earlier loader and returns a new one. The private constructor also
     * records itself in instance.
     */
    public static GetBillerReceiptRemarksLoader getInstance(Context context, LoaderErrorHandler handler) {
        if (GetBillerReceiptRemarksLoader.instance != null) {
            GetBillerReceiptRemarksLoader.instance.reset();
        }

        GetBillerReceiptRemarksLoader.instance = new GetBillerReceiptRemarksLoader(context, handler);
        return GetBillerReceiptRemarksLoader.instance;
    }

    private GetBillerReceiptRemarksLoader(Context context, LoaderErrorHandler errorHandler) {
        super(context, errorHandler);
        GetBillerReceiptRemarksLoader.instance = this;
    }

    @Override
    public void onForceLoad() {
        super.onForceLoad();
        // In this lambda, this is the loader, and GetCatalogCatalogTask captures it only weakly.
        CliqqAPI.getInstance(getContext()).get7PayReceiptRemarks(s -> {
            String jsonCSV = FileUtils.receiptRemarksCSVtoJSON(s);

            GsonBuilder builder = new GsonBuilder();
            Gson gson = builder.create();
            // A malformed string makes fromJson throw; it is caught here and an empty list is
            // delivered.
            final BillerReceiptRemarksResponse responseList;
            try {
                responseList = gson.fromJson(jsonCSV, BillerReceiptRemarksResponse.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
                deliverResult(new ArrayList<BillerReceiptRemarks>());
                return;
            }
            asyncTask = new GetCatalogCatalogTask(this, responseList);
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }, error -> {
            // Any network error yields an empty list, since no cached remarks exist to fall back
            // on.
            deliverResult(new ArrayList<BillerReceiptRemarks>());
        });
    }

    @Override
    public void onReset() {
        // Only the base reset runs; no queued remarks requests are cancelled here.
        super.onReset();
    }

    @Override
    public void onStartLoading() {
        super.onStartLoading();
        // With no cache, every start goes straight to a network load.
        forceLoad();
    }

    @Override
    public void registerReceivers(LocalBroadcastManager localBroadcastManager) {
        receiver = new GetBillerReceiptRemarksLoader.Receiver();
        IntentFilter intentFilter = new IntentFilter(ALL_BILLERS_RECEIPT_REMARKS);
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    /**
     * Builds a JSON string of the form {"data":{"payables":[...]}} from CSV text. The first line
     * is the header, and each later line becomes one object keyed by the lowercased header names.
     * Because fields are split on every comma after quotes are removed, a quoted field that
     * contains a comma becomes two fields.
     */
    private String CSVtoJSON(String s) {
        String line[] = s.split("\n");
        String[] header = {};

        StringBuilder json = new StringBuilder();

        json.append('{');
        json.append("\"data\":");
        json.append('{');
        json.append("\"payables\":");
        json.append('[');

        for (int i = 0; i < line.length; i++) {
            // Stripping \r handles CRLF line endings. Stripping every double quote lets each value
            // be wrapped in fresh quotes below.
            line[i] = line[i].replaceAll("\\r", "");
            line[i] = line[i].replaceAll("\"", "");

            // String.split drops trailing empty strings, so a row "A1," yields a single field, and
            // the missing column is left out of its object.
            String split[] = line[i].split(",");

            if (i == 0) {
                header = split;
            } else {
                json.append('{');
                for (int j = 0; j < split.length; j++) {

                    if (j < header.length) {
                        // Columns beyond the header count have no key and are skipped. Example:
                        // header "Code,Name" with the row "A1,Foo" gives
                        // {"code":"A1","name":"Foo"}.
                        String key = "\"" + header[j].toLowerCase() + "\"" + ":";
                        String value = "\"" + split[j] + "\"";
                        if (split[j].isEmpty()) {
                            // Concatenating a null String gives the text null, so an empty field
                            // becomes an unquoted JSON null, as in "code":null.
                            value = null;
                        }

                        String line_element = key + value;
                        if (j != split.length - 1) {
                            line_element += ",";
                        }

                        json.append(line_element);
                    }
                }

                json.append('}');
                // No comma follows the final line. Since splitting on newline drops trailing empty
                // lines, a file ending in a newline still ends on a data row.
                if (i != line.length - 1) {
                    json.append(',');
                }
            }
        }

        json.append(']');
        json.append('}');
        json.append('}');

        return json.toString();
    }


    /**
     * Stores the parsed remarks in the database on a background thread. The class is static and
     * reaches the loader only through a WeakReference, so the task does not keep a discarded
     * loader alive; if the loader has been collected, no result is delivered.
     */
    public static class GetCatalogCatalogTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<GetBillerReceiptRemarksLoader> activityReference;
        private BillerReceiptRemarksResponse result;

        // only retain a weak reference to the loader
        public GetCatalogCatalogTask(GetBillerReceiptRemarksLoader context, BillerReceiptRemarksResponse result) {
            this.activityReference = new WeakReference<>(context);
            this.result = result;
        }

        @Override
        public Void doInBackground(Void... voids) {
            // A null response or data map throws inside this try, which prints the trace and
            // delivers nothing.
            try {
                if (this.activityReference != null) {
                    GetBillerReceiptRemarksLoader loader = this.activityReference.get();
                    if (loader != null) {
                        // Every list in the parsed data map is flattened into one result list, and
                        // each element is written with createOrUpdate. A failing element is
                        // printed and skipped. Cancellation breaks out of both loops, yet the rows
                        // collected so far are still delivered.
                        ArrayList<BillerReceiptRemarks> receiptRemarksArrayList = new ArrayList<>();
                        for (ArrayList<BillerReceiptRemarksResponse.BillerReceiptRemarksResponseElement> innerObject : this.result.data.values()) {
                            if(!isCancelled()) {
                                System.out.println("iterator------------------------" + innerObject.toString());
                                for (BillerReceiptRemarksResponse.BillerReceiptRemarksResponseElement element : innerObject) {
                                    try {
                                        if(!isCancelled()) {
                                            System.out.println("element------------------------" + element.toString());
                                            BillerReceiptRemarks receiptRemarks = element.createOrUpdate(loader.getHelper());
                                            receiptRemarksArrayList.add(receiptRemarks);
                                        } else {
                                            break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                        loader.deliverResult(receiptRemarksArrayList);
                    }
                }
            } catch (Exception e) {
                // TODO: handle Exception
                e.printStackTrace();
            }
            return null;
        }
    }

    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast on ALL_BILLERS_RECEIPT_REMARKS invalidates the outer loader, then
            // reports changed content to get a fresh load.
            GetBillerReceiptRemarksLoader.this.invalidate();
            GetBillerReceiptRemarksLoader.this.onContentChanged();
        }
    }
}
