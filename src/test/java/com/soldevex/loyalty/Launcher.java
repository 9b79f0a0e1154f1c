package com.soldevex.loyalty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.soldevex.loyalty.screens.account.LoginActivity;
import com.soldevex.loyalty.tools.cache.CacheManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs the app under Robolectric as Android would: from its launcher, through the screens it starts. */
public final class Launcher {

    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private static final Map<ShadowApplication.Wrapper, BroadcastReceiver> receivers = new HashMap<>();
    private static Application providersOf;

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Creates, starts and resumes the activity the intent names. */
    public static Activity open(Intent intent) throws Exception {
        installProviders();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The next activity the app started, opened; null when it started none. The system's
     * permission screen is left out: launch answers the requests as the user would. */
    public static Activity next() throws Exception {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent == null ? null : open(intent);
    }

    /** Waits for the next activity the app starts (the server answers on other threads) and opens it. */
    public static Activity awaitNext() throws Exception {
        Activity[] next = new Activity[1];
        waitFor(() -> {
            try {
                return (next[0] = next()) != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return next[0];
    }

    /**
     * Creates the manifest's content providers, as Android does when it starts the app, and
     * registers the device's keystore (stubs/keystore).
     */
    private static void installProviders() throws Exception {
        keystore.AndroidKeyStore.install();
        Application app = RuntimeEnvironment.getApplication();
        if (app == providersOf) {
            return;
        }
        providersOf = app;
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }

    /**
     * Opens the launcher's activity, allows the permissions a screen asks for as the user would,
     * and follows the screens the app starts to the one that stays.
     */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        Activity screen = open(main.setClassName(app, launcher.activityInfo.name));
        for (Activity next = screen; next != null; next = next()) {
            screen = next;
            ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
            if (asked != null) {
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            }
        }
        return screen;
    }

    /**
     * Returns from a screen that finished to the one that started it for a result, as Android
     * does: the finished screen is closed, the result handed over, then the caller resumes.
     */
    public static void back(Activity finished, Activity caller) {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(opened)) {
            if (controller.get() == finished) {
                controller.pause().stop().destroy();
                opened.remove(controller);
            } else if (controller.get() == caller) {
                controller.pause();
                shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                controller.resume();
            }
        }
    }

    /** Turns the phone: Android makes the screen anew, as its manifest entry handles no turn. */
    public static Activity turn(Activity screen) {
        Configuration turned = new Configuration(screen.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        for (ActivityController<? extends Activity> controller : opened) {
            if (controller.get() == screen) {
                return controller.configurationChange(turned).get();
            }
        }
        return null;
    }

    /**
     * Logs the member in as the user does: the number (63 and ten digits, or 0 and ten) on the
     * login screen, then the code the server sent to it. Returns the home screen that opens.
     */
    public static Activity logIn(server.StandInServer server, String number) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity login = open(new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.et_mobileNumberValue)).setText(number.substring(number.length() - 10));
        login.findViewById(R.id.btn_loginOrSignup).performClick();
        enterCode(awaitNext(), server.state.code(number));
        return awaitNext();
    }

    private static final int[] KEYS = {R.id.tv_0, R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4,
            R.id.tv_5, R.id.tv_6, R.id.tv_7, R.id.tv_8, R.id.tv_9};

    /** Presses the digits on a keypad screen (the login code's, the wallet passcode's). */
    public static void pressKeys(Activity keypad, String digits) {
        for (char digit : digits.toCharArray()) {
            keypad.findViewById(KEYS[digit - '0']).performClick();
        }
    }

    /** Types the code on PinActivity's keypad and accepts the terms. */
    public static void enterCode(Activity pin, String code) {
        pressKeys(pin, code);
        ((CheckBox) pin.findViewById(R.id.chk_termsandconditions)).setChecked(true);
    }

    /** The message of the dialog showing now; "" when none shows. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Whether the dialog showing now says this. */
    public static boolean dialogSays(String text) {
        return dialogText().contains(text);
    }

    /** Leaves the member signed in, as a finished login does: the number and its access token in the cache. */
    public static void signIn(server.StandInServer server, String number) {
        CacheManager.setMobileNumber(number);
        CacheManager.setAccessToken(server.state.logIn(number, server.state.issueCode(number)));
    }

    /** Creates the service and hands its binder to whoever binds it, as Android does for a bound service. */
    public static <T extends Service> T bindable(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> controller = Robolectric.buildService(type).create();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller.get().onBind(intent));
        services.add(controller);
        return controller.get();
    }

    /**
     * Creates and starts the service of this type the app started, as Android does; null when it
     * started none. Android hands the receivers a service registers the service as their context,
     * where Robolectric hands them the sender's: here they get the service.
     */
    public static <T extends Service> T started(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
                services.add(controller);
                T service = controller.get();
                for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
                    BroadcastReceiver receiver = wrapper.broadcastReceiver;
                    if (wrapper.context == service.getBaseContext()) {
                        receivers.put(wrapper, receiver);
                        wrapper.broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent received) {
                                receiver.onReceive(service, received);
                            }
                        };
                    }
                }
                return service;
            }
        }
        return null;
    }

    /** Destroys what was opened, so each screen and service gives its database helper back. */
    public static void closeAll() {
        Collections.reverse(opened);
        for (ActivityController<? extends Activity> controller : opened) {
            controller.pause().stop().destroy();
        }
        opened.clear();
        receivers.forEach((wrapper, receiver) -> wrapper.broadcastReceiver = receiver);
        receivers.clear();
        services.forEach(ServiceController::destroy);
        services.clear();
        // A request still on its way is dropped, so its answer can't reach the next test's screens.
        com.soldevex.loyalty.tools.httprequest.CliqqAPI api = com.soldevex.loyalty.tools.httprequest.CliqqAPI.getInstance();
        if (api != null) {
            api.getQueue().cancelAll(request -> true);
        }
    }
}
