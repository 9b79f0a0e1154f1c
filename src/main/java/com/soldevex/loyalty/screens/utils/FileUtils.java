/*
 * Turns the biller CSV files into the JSON envelopes the response classes parse, and finds the
 * file path behind a picked image. The three public converters differ only in the array key. Each
 * hands its text to csvToJSON, which has parseCSV split it into rows of cells, takes the first row
 * as the names and builds one object per later row. getPath works separately: it maps a Uri to a
 * path by its scheme, and turns a media document Uri into a MediaStore images query.
 */
package com.soldevex.loyalty.screens.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    /**
     * The biller categories CSV (code, name, parent_code, ...) as the JSON BillerCategoryResponse
     * reads: {"data": {"categories": [{header: value, ...}, ...]}}.
     */
    public static String categoryCSVtoJSON(String csv) {
        return csvToJSON(csv, "categories");
    }

    /** The biller catalogue CSV (id, name, merchant_code, category_code, price, ...), for BillerResponse. */
    public static String catalogCSVtoJSON(String csv) {
        return csvToJSON(csv, "billers");
    }

    /** The receipt remarks CSV (merchant_id, code, receiptremarks), for BillerReceiptRemarksResponse. */
    public static String receiptRemarksCSVtoJSON(String csv) {
        return csvToJSON(csv, "receipt_remarks");
    }

    /**
     * One object per data row, keyed by the header row's names; an empty cell is left out, so
     * number fields of the responses keep their defaults. Quoted cells may hold commas, line
     * breaks and doubled quotes.
     */
    private static String csvToJSON(String csv, String key) {
        try {
            // A null CSV parses to no rows, giving an empty array under the key rather than null.
            List<List<String>> rows = parseCSV(csv == null ? "" : csv);
            JSONArray elements = new JSONArray();
            if (!rows.isEmpty()) {
                List<String> header = rows.get(0);
                // subList skips the header row. A row shorter than the header just lacks the
                // missing names, and cells past the header's length are dropped.
                for (List<String> row : rows.subList(1, rows.size())) {
                    JSONObject element = new JSONObject();
                    for (int i = 0; i < header.size() && i < row.size(); i++) {
                        // Only the names are trimmed; values keep their spaces, as parseCSV leaves
                        // them.
                        if (!row.get(i).isEmpty()) element.put(header.get(i).trim(), row.get(i));
                    }
                    // A blank line parses to one empty cell, so its object has no keys and is left
                    // out rather than added as {}.
                    if (element.length() > 0) elements.put(element);
                }
            }
            // E.g. "code,name\nA1,Water\n" with key "categories" gives
            // {"data":{"categories":[{"code":"A1","name":"Water"}]}}.
            return new JSONObject().put("data", new JSONObject().put(key, elements)).toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building the JSON returns null, not an empty envelope.
            return null;
        }
    }

    /**
     * Splits the text in one pass with a single quoted flag: outside quotes a comma ends a cell
     * and a line break ends a row; inside quotes every character but the quote is kept.
     */
    private static List<List<String>> parseCSV(String csv) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        // A leading byte order mark is skipped so it does not become part of the first header
        // name.
        int i = csv.startsWith("\uFEFF") ? 1 : 0;
        for (; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (quoted) {
                // Inside quotes, two quotes in a row stand for one literal quote; i skips the
                // second.
                if (c == '"' && i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    cell.append(c);
                }
            } else if (c == '"') {
                // A quote opens quoting anywhere, not only at a cell's start, and is itself not
                // kept: a"b,c"d reads as the one cell ab,cd.
                quoted = true;
            } else if (c == ',') {
                row.add(cell.toString());
                cell.setLength(0);
            } else if (c == '\n' || c == '\r') {
                // CRLF counts as one break; a lone CR or LF also ends the row.
                if (c == '\r' && i + 1 < csv.length() && csv.charAt(i + 1) == '\n') i++;
                row.add(cell.toString());
                cell.setLength(0);
                rows.add(row);
                row = new ArrayList<>();
            } else {
                cell.append(c);
            }
        }
        // Adds a last row that has no line break after it. After a trailing break both are empty,
        // so no extra empty row appears; "a," ends with row [a] and adds a final empty cell.
        if (cell.length() > 0 || !row.isEmpty()) {
            row.add(cell.toString());
            rows.add(row);
        }
        return rows;
    }

    /**
     * The file path behind a picked image's Uri (file, media store or media document), or null
     * when the provider gives none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        // A file Uri already holds the path.
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        String selection = null;
        String[] selectionArgs = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // A media document id has the form type:id, e.g. image:42; the part after the colon is
            // looked up as _id in MediaStore's external images table.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }
        // Other document Uris keep their own content Uri and are queried directly; any scheme
        // other than content yields null.
        if (!"content".equalsIgnoreCase(uri.getScheme())) return null;
        // try-with-resources closes the cursor; query may return null, which is checked below.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the provider lacks the DATA column, and the
                // catch turns that into null.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
