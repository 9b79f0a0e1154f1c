/*
 * Builds and shows AlertDialogs, but refuses to do so over an activity that is no longer visible.
 * Each method checks its context first: a non-Activity context always passes, while an Activity
 * passes only if CliqqApp reports it visible. Otherwise a ClosedActivityException is thrown and
 * caught locally. The factory methods therefore return null on that path or on a caught failure,
 * so callers must null-check them. The display methods only print the stack trace and show
 * nothing. Default OK and Cancel buttons call cancel only while the app-wide visibility check
 * passes.
 */
package com.soldevex.loyalty.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.navercorp.volleyextensions.view.ZoomableNetworkImageView;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.ClosedActivityException;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDialogMessage;
import com.soldevex.loyalty.tools.cache.ImageCacheManager;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;

public class DialogUtils {

    /**
     * Expects a message of the form title;message: "Error;Try again" gives title "Error" and
     * message "Try again", and any further segments are ignored. A null message or one without a
     * semicolon throws inside the try and returns null.
     */
    public static AlertDialog createExceptionMessageDialog(Context context, Exception e) {
        try {
            String[] message = e.getMessage().split(";");
            return createInfoDialog(context, message[0], message[1]);
        } catch (Exception error) {
            error.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a created but unshown dialog with one OK button. Only ClosedActivityException is
     * caught here, unlike the other methods, so any other runtime error from the builder reaches
     * the caller.
     */
    public static AlertDialog createInfoDialog(Context context, String title, String message) {
        try {
            // Short-circuit order means isActivityVisible is consulted only for Activity contexts;
            // application or service contexts skip it.
            if ((context instanceof Activity && CliqqApp.isActivityVisible((Activity) context)) || (!(context instanceof Activity))) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle(title);
                dialogBuilder.setMessage(message);
                dialogBuilder.setNegativeButton("OK", (dialog, which) -> {
                    try {
                        // The button uses the app-wide, no-argument visibility check rather than
                        // the activity-specific one used when building.
                        if (CliqqApp.isActivityVisible()) dialog.cancel();
                    } catch (Exception e) {e.printStackTrace();}
                });
                return dialogBuilder.create();
            } else {
                throw new ClosedActivityException("Attempted to create a dialog when the app was not visible.");
            }
        } catch (ClosedActivityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Used to create a dialog with an image in it. This image is usually fetched from URL.
     * @param activity The context
     * @param imageURL The image URL of the image to be fetched on the server.
     * @return The dialog builder with the specified image set as its view, or null if no inflater is available.
     */
    public static AlertDialog.Builder createImageDialogBuilder(Activity activity, String imageURL) {
        try {
            // The parameter is always an Activity, so the activity-specific visibility check is
            // applied directly.
            if (CliqqApp.isActivityVisible(activity)) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    // Inflated against the activity's layout_root view as parent; a missing
                    // iv_image view throws and ends in null through the catch below.
                    View v = inflater.inflate(R.layout.custom_image_dialog, (ViewGroup) activity.findViewById(R.id.layout_root));
                    ZoomableNetworkImageView image = v.findViewById(R.id.iv_image);
                    // Volley's network image view fetches the URL through the shared ImageLoader
                    // from ImageCacheManager, so the image loads after the builder is returned.
                    image.setImageUrl(imageURL, ImageCacheManager.getImageLoader());
                    dialogBuilder.setView(v);
                    dialogBuilder.setPositiveButton("OK", (dialog, which) -> {
                        try {
                            if (CliqqApp.isActivityVisible()) dialog.cancel();
                        } catch (Exception e) {e.printStackTrace();}
                    });
                    return dialogBuilder;
                }
                // A missing inflater returns null, the same as any failure.
                return null;
            } else {
                throw new ClosedActivityException("Attempted to create a dialog when the app was not visible.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses CliqqVolleyError.getDialogMessage when the error is that subtype and getMessage
     * otherwise; returns the created dialog, or null on any failure, including a null error.
     */
    public static AlertDialog createErrorDialog(Context context, String title, VolleyError e) {
        try {
            if ((context instanceof Activity && CliqqApp.isActivityVisible((Activity) context)) || (!(context instanceof Activity))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String message = e.getMessage();
                if (e instanceof CliqqVolleyError)
                    message = ((CliqqVolleyError) e).getDialogMessage();
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setNegativeButton("OK", (dialog, which) -> {
                    try {
                        if (CliqqApp.isActivityVisible())
                            dialog.cancel();
                    } catch (Exception f) {
                        f.printStackTrace();
                    }
                });
                return builder.create();
            } else {
                throw new ClosedActivityException("Attempted to create a dialog when the app was not visible.");
            }
        } catch (Exception f) {
            f.printStackTrace();
            return null;
        }
    }

    /**
     * Runs title and message through StringUtils.sentence and strips one trailing period from the
     * title ("Network error." becomes "Network error"). It then appends " Please try again." to
     * the message and returns the builder so callers can add buttons.
     */
    public static AlertDialog.Builder createInfoDialogBuilder(Context context, IDialogMessage iDialogMessage) {
        try {
            if ((context instanceof Activity && CliqqApp.isActivityVisible((Activity) context)) || (!(context instanceof Activity))) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                String title = StringUtils.sentence(iDialogMessage.getDialogTitle());
                dialogBuilder.setTitle( title.endsWith(".") ? title.substring(0, (title.length() - 1)) : title);
                dialogBuilder.setMessage(StringUtils.sentence(iDialogMessage.getDialogMessage()) + " Please try again.");
                dialogBuilder.setNegativeButton("OK", (dialog, which) -> {
                    try {
                        if (CliqqApp.isActivityVisible())
                            dialog.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                return dialogBuilder;
            } else {
                throw new ClosedActivityException("Attempted to create a dialog when the app was not visible.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builder form of createInfoDialog; unlike it, every exception is caught and turned into null.
     */
    public static AlertDialog.Builder createInfoDialogBuilder(Context context, String title, String message) {
        try {
            if ((context instanceof Activity && CliqqApp.isActivityVisible((Activity) context)) || (!(context instanceof Activity))) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle(title);
                dialogBuilder.setMessage(message);
                dialogBuilder.setNegativeButton("OK", (dialog, which) -> {
                    try {
                        if (CliqqApp.isActivityVisible())
                            dialog.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                return dialogBuilder;
            } else {
                throw new ClosedActivityException("Attempted to create a dialog when the app was not visible.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Three caller-labelled buttons, each wired to the caller's listener; setCancelable(true) also
     * allows dismissal with Back or an outside touch.
     */
    public static AlertDialog.Builder createDialogWihNeutral(Context context, String title, String message, String onPositive, String onNegative, String onNeutral, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener neutralListener) {
        try {
            if ((context instanceof Activity && CliqqApp.isActivityVisible((Activity) context)) || (!(context instanceof Activity))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(onPositive, positiveListener)
                        .setNeutralButton(onNeutral, neutralListener)
                        .setNegativeButton(onNegative, negativeListener);
                return builder;
            } else {
                throw new ClosedActivityException("Attempted to create a dialog when the app was not visible.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The caller's listener replaces the default visibility-checked cancel, so whatever the OK
     * button does is up to the caller.
     */
    public static AlertDialog.Builder createInfoDialogBuilder(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        try {
            if ((context instanceof Activity && CliqqApp.isActivityVisible((Activity) context)) || (!(context instanceof Activity))) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle(title);
                dialogBuilder.setMessage(message);
                dialogBuilder.setNegativeButton("OK", listener);
                return dialogBuilder;
            } else {
                throw new ClosedActivityException("Attempted to create a dialog when the app was not visible.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fixed "Yes" and "Cancel" labels; only the positive action comes from the caller, and Cancel
     * uses the visibility-checked cancel.
     */
    public static AlertDialog.Builder createYesCancelDialog(Context context, String title, String message, DialogInterface.OnClickListener positiveListener) {
        try {
            if ((context instanceof Activity && CliqqApp.isActivityVisible((Activity) context)) || (!(context instanceof Activity))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String positiveText = "Yes";
                String negativeText = "Cancel";
                builder.setTitle(title);
                builder.setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(positiveText, positiveListener)
                        .setNegativeButton(negativeText, (dialog, which) -> {
                            try {
                                if (CliqqApp.isActivityVisible()) dialog.cancel();
                            } catch (Exception e) {e.printStackTrace();}
                        });
                return builder;
            } else {
                throw new ClosedActivityException("Attempted to create a dialog when the app was not visible.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Two-button variant where both labels and both listeners come from the caller.
     */
    public static AlertDialog.Builder createYesCancelDialog(Context context, String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        try {
            if ((context instanceof Activity && CliqqApp.isActivityVisible((Activity) context)) || (!(context instanceof Activity))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(positiveText, positiveListener)
                        .setNegativeButton(negativeText, negativeListener);
                return builder;
            } else {
                throw new ClosedActivityException("Attempted to create a dialog when the app was not visible.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds and shows the OK dialog at once; it returns nothing, so a failure shows only in the
     * printed stack trace.
     */
    public static void displayDialog(Context context, String title, String message) {
        try {
            if ((context instanceof Activity && CliqqApp.isActivityVisible((Activity) context)) || (!(context instanceof Activity))) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setTitle(title);
                dialogBuilder.setMessage(message);
                dialogBuilder.setNegativeButton("OK", (dialog, which) -> {
                    try {
                        if (CliqqApp.isActivityVisible())
                            dialog.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            } else {
                throw new ClosedActivityException("Attempted to create a dialog when the app was not visible.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same title handling as the IDialogMessage builder; the message is still sentence-cased but
     * gets no retry suffix, and the dialog is shown at once.
     */
    public static void displayDialogNoTryAgain(Context context, IDialogMessage iDialogMessage){
        try {
            if ((context instanceof Activity && CliqqApp.isActivityVisible((Activity) context)) || (!(context instanceof Activity))) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                String title = StringUtils.sentence(iDialogMessage.getDialogTitle());
                dialogBuilder.setTitle( title.endsWith(".") ? title.substring(0, (title.length() - 1)) : title);
                dialogBuilder.setMessage(StringUtils.sentence(iDialogMessage.getDialogMessage()));
                dialogBuilder.setNegativeButton("OK", (dialog, which) -> {
                    try {
                        if (CliqqApp.isActivityVisible())
                            dialog.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            } else {
                throw new ClosedActivityException("Attempted to create a dialog when the app was not visible.");
            }
        } catch(Exception e) {e.printStackTrace();}
    }

    /**
     * Differs from displayDialogNoTryAgain only in showing the message exactly as getDialogMessage
     * returns it, without StringUtils.sentence.
     */
    public static void displayDialog(Context context, IDialogMessage iDialogMessage) {
        try {
            if ((context instanceof Activity && CliqqApp.isActivityVisible((Activity) context)) || (!(context instanceof Activity))) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                String title = StringUtils.sentence(iDialogMessage.getDialogTitle());
                dialogBuilder.setTitle( title.endsWith(".") ? title.substring(0, (title.length() - 1)) : title);
                dialogBuilder.setMessage(iDialogMessage.getDialogMessage());
                dialogBuilder.setNegativeButton("OK", (dialog, which) -> {
                    try {
                        if (CliqqApp.isActivityVisible())
                            dialog.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            } else {
                throw new ClosedActivityException("Attempted to create a dialog when the app was not visible.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
