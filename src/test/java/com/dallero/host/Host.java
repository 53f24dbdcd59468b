package com.dallero.host;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part and the user's for the app under Robolectric: starts the launcher
 * activity from the manifest, keeps the activity stack with its lifecycle, runs the services the
 * app starts, hands results and permission answers back, and acts on the screen as a user does.
 * It does nothing of the app's own work.
 */
public class Host {
    /** An activity on the stack, with how it was started. */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        final Entry parent;
        boolean resumed = true;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Entry parent) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.parent = parent;
        }

        Activity activity() {
            return controller.get();
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Activity, ShadowActivity.PermissionsRequest> askedPermissions = new IdentityHashMap<>();
    private final List<Intent> outside = new ArrayList<>();
    private ShadowActivity.PermissionsRequest pendingPermission;
    private Entry pendingPermissionEntry;
    private Entry cameraEntry;
    private Intent cameraIntent;
    private int cameraRequestCode;
    private int startId;
    private int toastsSeen;

    /** Starts the backend replacement if it isn't running, then the launcher activity. */
    public static Host launch() {
        Backend.start();
        Host host = new Host();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(host.app, launchers.get(0).activityInfo.name);
        host.start(main, -1, null);
        host.settle(200);
        return host;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /** The intents the app handed to other apps (browser, mail, camera...), oldest first. */
    public List<Intent> outsideIntents() {
        return outside;
    }

    /** Lets the app run for the given time: main thread tasks, started activities and services. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step(25);
            sleep(25);
        } while (System.currentTimeMillis() < end);
        step(0);
    }

    /** Lets the app run until the top activity is of the given class, or fails after the time. */
    public <T extends Activity> T until(Class<T> activityClass, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!activityClass.isInstance(top())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for " + activityClass.getSimpleName() + ", the screen is " + describe());
            }
            step(25);
            sleep(25);
        }
        return activityClass.cast(top());
    }

    private void step(long advanceMillis) {
        if (advanceMillis > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advanceMillis));
        }
        boolean changed;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            changed = runStartedServices() | launchStartedActivities() | removeFinished() | notePermissionRequests();
        } while (changed);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // --- Android's part -------------------------------------------------------------------

    private boolean launchStartedActivities() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult forResult = top() == null ? null : shadowOf(top()).getNextStartedActivityForResult();
            started.add(0, forResult != null ? forResult : new ShadowActivity.IntentForResult(intent, -1));
        }
        for (ShadowActivity.IntentForResult next : started) {
            Entry parent = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (next.intent.getComponent() == null || !next.intent.getComponent().getPackageName().equals(app.getPackageName())) {
                outside.add(next.intent);
                if (MediaStore.ACTION_IMAGE_CAPTURE.equals(next.intent.getAction())) {
                    showTask(new ComponentName("com.android.camera", "com.android.camera.Camera"));
                    pause(parent);
                    cameraEntry = parent;
                    cameraIntent = next.intent;
                    cameraRequestCode = next.requestCode;
                }
                continue;
            }
            start(next.intent, next.requestCode, parent);
        }
        return !started.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode, Entry parent) {
        Class<? extends Activity> activityClass;
        try {
            activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Entry entry : new ArrayList<>(stack)) {
                entry.activity().finish();
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity().getClass() == activityClass) {
                    if ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                        Entry entry = stack.remove(i);
                        showTask(intent.getComponent());
                        pause(parent);
                        stack.add(entry);
                        resume(entry);
                        return;
                    }
                    for (int j = stack.size() - 1; j >= i; j--) {
                        stack.get(j).activity().finish();
                    }
                    break;
                }
            }
        }
        showTask(intent.getComponent());
        pause(parent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        stack.add(new Entry(controller, intent, requestCode, parent));
        if (parent != null && !parent.stopped && stack.contains(parent)) {
            parent.controller.stop();
            parent.stopped = true;
        }
    }

    /** What ActivityManager reports as the running task's top activity. */
    private void showTask(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        task.baseActivity = stack.isEmpty() ? top : stack.get(0).activity().getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private void pause(Entry entry) {
        if (entry != null && entry.resumed) {
            entry.controller.pause();
            entry.resumed = false;
        }
    }

    private void resume(Entry entry) {
        if (entry.stopped) {
            entry.controller.restart();
            entry.stopped = false;
        }
        if (!entry.resumed) {
            entry.controller.resume();
            entry.resumed = true;
        }
    }

    private boolean removeFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (!entry.activity().isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            pause(entry);
            if (!entry.stopped) {
                entry.controller.stop();
            }
            entry.controller.destroy();
            stack.remove(i);
            changed = true;
            if (entry.requestCode >= 0 && entry.parent != null && stack.contains(entry.parent)) {
                ShadowActivity child = shadowOf(entry.activity());
                shadowOf(entry.parent.activity()).receiveResult(entry.intent, child.getResultCode(), child.getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                showTask(stack.get(stack.size() - 1).activity().getComponentName());
                resume(stack.get(stack.size() - 1));
            }
        }
        return changed;
    }

    private boolean runStartedServices() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            changed = true;
            runService(intent);
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** The running instance of a service the app started, or null. */
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    private boolean notePermissionRequests() {
        Activity activity = top();
        if (activity == null || pendingPermission != null) {
            return false;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || askedPermissions.get(activity) == request) {
            return false;
        }
        askedPermissions.put(activity, request);
        if (grantedWithoutPrompt(request.requestedPermissions)) {
            dispatchPermissionResult(activity, request, true);
            return true;
        }
        pendingPermission = request;
        pendingPermissionEntry = stack.get(stack.size() - 1);
        showTask(new ComponentName("com.android.permissioncontroller", "com.android.permissioncontroller.GrantPermissionsActivity"));
        pause(pendingPermissionEntry);
        return true;
    }

    /**
     * Android answers without a prompt when each permission is granted already, or its group is:
     * coarse location with fine location granted.
     */
    private boolean grantedWithoutPrompt(String[] permissions) {
        for (String permission : permissions) {
            boolean granted = app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                    || (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                    && app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            if (!granted) {
                return false;
            }
        }
        return true;
    }

    /** The user answers the system's permission prompt. */
    public void answerPermission(boolean grant) {
        if (pendingPermission == null) {
            throw new AssertionError("no permission is being asked for; the screen is " + describe());
        }
        Entry entry = pendingPermissionEntry;
        ShadowActivity.PermissionsRequest request = pendingPermission;
        pendingPermission = null;
        pendingPermissionEntry = null;
        dispatchPermissionResult(entry.activity(), request, grant);
        showTask(entry.activity().getComponentName());
        resume(entry);
        settle(100);
    }

    private void dispatchPermissionResult(Activity activity, ShadowActivity.PermissionsRequest request, boolean grant) {
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(app).grantPermissions(permissions);
        } else {
            // After a refusal Android reports that a rationale is due.
            for (String permission : permissions) {
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
            }
        }
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    /** The camera app takes a picture into the file the app handed it, or the user cancels. */
    public void answerCamera(boolean takePicture) throws Exception {
        if (cameraIntent == null) {
            throw new AssertionError("the camera was not asked for");
        }
        int result = Activity.RESULT_CANCELED;
        if (takePicture) {
            Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.rgb(0x4A, 0x90, 0xD9));
            Paint face = new Paint(Paint.ANTI_ALIAS_FLAG);
            face.setColor(Color.rgb(0xF5, 0xD0, 0xA9));
            new Canvas(picture).drawCircle(240, 280, 150, face);
            try (OutputStream out = app.getContentResolver().openOutputStream(cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            result = Activity.RESULT_OK;
        }
        Entry entry = cameraEntry;
        Intent intent = cameraIntent;
        cameraIntent = null;
        showTask(entry.activity().getComponentName());
        resume(entry);
        shadowOf(entry.activity()).receiveResult(intent, result, null);
        settle(100);
    }

    /** The device's location fix, as its location providers report it. */
    public void setLocation(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
    }

    // --- The user's part ------------------------------------------------------------------

    /** The shown view with this id name: in a dialog on top, else on the screen. */
    public View view(String idName) {
        View view = shown(idName);
        if (view == null) {
            throw new AssertionError("no shown view " + idName + "; the screen is " + describe());
        }
        return view;
    }

    public boolean shows(String idName) {
        return shown(idName) != null;
    }

    private View shown(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(idName, "id", "android");
        }
        for (View root : roots()) {
            View view = find(root, id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static View find(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(0, dialog.getWindow().getDecorView());
            }
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    public void click(String idName) {
        View view = view(idName);
        if (!view.performClick()) {
            touch(view, 0.5f, 0.5f);
        }
        settle(100);
    }

    /** A tap at a point of a view, given as fractions of its width and height. */
    public void tap(String idName, float x, float y) {
        touch(view(idName), x, y);
        settle(100);
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        float px = x * view.getWidth();
        float py = y * view.getHeight();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
    }

    /** A swipe across a view, to the left or to the right. */
    public void swipe(String idName, boolean toLeft) {
        View view = view(idName);
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        float from = view.getWidth() * (toLeft ? 0.9f : 0.1f);
        float to = view.getWidth() * (toLeft ? 0.1f : 0.9f);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, to, y, 0));
        settle(100);
    }

    /** Types the text into a field, then presses the keyboard's action key (Done, Search...). */
    public void type(String idName, String text) {
        EditText field = (EditText) view(idName);
        field.requestFocus();
        field.setText(text);
        int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
        settle(100);
    }

    /** Chooses the row at this position of a list, grid or spinner. */
    public void row(String idName, int position) {
        AdapterView<?> list = (AdapterView<?>) view(idName);
        if (list instanceof Spinner) {
            list.setSelection(position);
        } else {
            View shown = list.getChildAt(position - list.getFirstVisiblePosition());
            if (shown != null && shown.hasOnClickListeners()) {
                // A row with its own click listener takes the tap itself, as on a device.
                shown.performClick();
            } else {
                View row = list.getAdapter().getView(position, null, list);
                list.performItemClick(row, position, list.getAdapter().getItemId(position));
            }
        }
        settle(100);
    }

    /** Presses the button with this text in the dialog shown on top. */
    public void dialog(String buttonText) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.isShown() && button.getText().toString().equalsIgnoreCase(buttonText)) {
                        button.performClick();
                        settle(100);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no dialog button " + buttonText + "; the screen is " + describe());
    }

    public void back() {
        top().onBackPressed();
        settle(100);
    }

    // --- What the user sees ---------------------------------------------------------------

    /** The shown activity, dialogs, new toasts and the visible texts, one per line. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        out.append("[").append(top() == null ? "no activity" : top().getClass().getSimpleName()).append("]");
        if (pendingPermission != null) {
            out.append("\n  (system asks for ").append(String.join(", ", pendingPermission.requestedPermissions)).append(")");
        }
        for (View root : roots()) {
            texts(root, out);
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            out.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast() == null ? "" : i == toasts.size() - 1 ? ShadowToast.getTextOfLatestToast() : "(earlier toast)");
        }
        toastsSeen = toasts.size();
        return out.toString();
    }

    /** All visible texts of the screen and its dialogs. */
    public String texts() {
        StringBuilder out = new StringBuilder();
        for (View root : roots()) {
            texts(root, out);
        }
        return out.toString();
    }

    private void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                String id = view.getId() > 0 ? idName(view.getId()) + ": " : "";
                out.append("\n  ").append(id).append(shown.toString().replace("\n", " / "));
            }
        } else if (view instanceof WebView) {
            out.append("\n  ").append(idName(view.getId())).append(": (web page)");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    private String idName(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return "#" + id;
        }
    }

    /** Draws the screen, with any dialog over it, into a PNG file. */
    public File screenshot(File file) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        frame(decor);
        decor.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View dialogView = dialog.getWindow().getDecorView();
                canvas.drawColor(0x99000000);
                canvas.save();
                canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
                dialogView.draw(canvas);
                canvas.restore();
            }
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // --- Start-up, sign-up and sign-in -----------------------------------------------------

    /**
     * The user leaves the app, every screen closing, and starts it again from the launcher; the
     * process, its running services and the app's stored data stay.
     */
    public void relaunch() {
        for (Entry entry : new ArrayList<>(stack)) {
            entry.activity().finish();
        }
        settle(100);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        main.setClassName(app, app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name);
        start(main, -1, null);
        settle(200);
    }

    /** Lets the app run until its latest toast shows this text, or fails after the time. */
    public void untilToast(String text, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!text.equals(ShadowToast.getTextOfLatestToast())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for the toast " + text + ", the screen is " + describe());
            }
            step(25);
            sleep(25);
        }
    }

    // --- Android's part: alarms, jobs, notifications, frames; Firebase's: messages, tokens --

    /** The alarms set with AlarmManager, soonest first. */
    public List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>(
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms());
        Collections.sort(alarms);
        return alarms;
    }

    /** The intent that an alarm delivers when it goes off. */
    public static Intent alarmIntent(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** The soonest alarm whose intent has this category, or null. */
    public ShadowAlarmManager.ScheduledAlarm alarm(String category) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            if (alarm.operation != null && alarmIntent(alarm).hasCategory(category)) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm's time comes: AlarmManager drops it and sends its intent to the receiver it names. */
    public void fireAlarm(ShadowAlarmManager.ScheduledAlarm alarm) {
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        settle(200);
    }

    /** JobScheduler runs the pending job with this id in the job service it names. */
    @SuppressWarnings("unchecked")
    public void runJob(int jobId) throws Exception {
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(jobId);
        if (job == null) {
            throw new AssertionError("no job " + jobId + " is scheduled");
        }
        Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(job.getService().getClassName());
        JobService service = (JobService) Robolectric.buildService(serviceClass).create().get();
        service.onStartJob(new JobParameters(null, null, jobId, job.getExtras(), null, null, 0, false, false, false, null, null, null));
        settle(200);
    }

    /** Firebase hands a message with this data payload to the app's messaging service. */
    public void deliverMessage(Map<String, String> data) throws Exception {
        messagingService().onMessageReceived(new RemoteMessage(data));
        settle(200);
    }

    /** Firebase hands the device's new registration token to the app's messaging service. */
    public void deliverToken(String token) throws Exception {
        messagingService().onNewToken(token);
        settle(200);
    }

    @SuppressWarnings("unchecked")
    private FirebaseMessagingService messagingService() throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
        return (FirebaseMessagingService) Robolectric.buildService((Class<? extends Service>) Class.forName(name), event).create().get();
    }

    /** The texts of the notifications the app has posted and not cancelled. */
    public List<String> notifications() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            texts.add(String.valueOf(posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    // --- Side menu, relaunch ---------------------------------------------------------------

    /**
     * Opens the side menu with the header's menu button and chooses the item with this text. The
     * drawer slides open as Android draws frames, each of which lets the drawer compute its scroll.
     */
    public void menu(String itemText) {
        click("image_menu");
        long end = System.currentTimeMillis() + 5000;
        View drawer = (View) top().findViewById(app.getResources().getIdentifier("left_drawer", "id", app.getPackageName())).getParent();
        while (!shows("left_drawer")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the side menu did not open; the screen is " + describe());
            }
            drawer.computeScroll();
            settle(25);
        }
        AdapterView<?> list = (AdapterView<?>) view("left_drawer");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (hasText(row, itemText)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                settle(100);
                return;
            }
        }
        throw new AssertionError("no side menu item " + itemText + "; the screen is " + describe());
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // --- Android's part for the coin: alarms, manifest receivers, notifications, Bluetooth, clock ---

    /**
     * AlarmManager's part: the earliest scheduled alarm whose intent has this category, or targets
     * the component of this simple class name, goes off now. Returns false if there is none.
     */
    public boolean fireAlarm(String categoryOrClass) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            Intent intent = alarm.operation == null ? null : alarmIntent(alarm);
            if (intent != null && (intent.hasCategory(categoryOrClass) || intent.getComponent().getClassName().endsWith("." + categoryOrClass))) {
                fireAlarm(alarm);
                return true;
            }
        }
        return false;
    }

    /** The user presses Home: the shown activity is paused and stopped, the launcher is on top. */
    public void pressHome() {
        Entry top = stack.get(stack.size() - 1);
        pause(top);
        top.controller.stop();
        top.stopped = true;
        showTask(new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher"));
        settle(100);
    }

    /** The user comes back to the app from the recent apps: its top activity shows again. */
    public void returnToApp() {
        Entry top = stack.get(stack.size() - 1);
        showTask(top.activity().getComponentName());
        resume(top);
        settle(100);
    }

    /** The trigger times of the scheduled alarms whose intent has this category, earliest first. */
    public List<Long> alarmTimes(String category) {
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            if (alarm.operation != null && alarmIntent(alarm).hasCategory(category)) {
                times.add(alarm.triggerAtTime);
            }
        }
        return times;
    }

    /**
     * Sends a pending intent as Android does: an explicit broadcast goes to a new instance of the
     * manifest receiver it names, an activity or service intent is started.
     */
    private void send(PendingIntent operation) {
        ShadowPendingIntent pending = shadowOf(operation);
        Intent intent = new Intent(pending.getSavedIntent());
        if (pending.isBroadcast()) {
            try {
                ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance()).onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        } else if (pending.isActivity()) {
            app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            app.startService(intent);
        }
    }

    /** The user taps the posted notification whose title or text contains this text. */
    public void tapNotification(String text) {
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ((notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) {
                send(notification.contentIntent);
                settle(100);
                return;
            }
        }
        throw new AssertionError("no notification with " + text + " in " + notifications());
    }

    /**
     * The Bluetooth radio's part: an LE advertisement with this record, from a device with this
     * address and name, reaches the app's scans once one runs (the device keeps advertising).
     */
    public void advertise(String address, String name, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(adapter).getLeScanCallbacks().isEmpty()
                && (adapter.getBluetoothLeScanner() == null || shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no Bluetooth scan runs; the screen is " + describe());
            }
            settle(50);
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, record);
        }
        if (adapter.getBluetoothLeScanner() != null) {
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
            for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
                if (scan.scanCallback() != null) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
        settle(100);
    }

    /** Android's part when a device's bond state changes: the adapter's bonded devices and the system broadcast. */
    public void bondStateChanged(String address, int previous, int state) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setBondState(state);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        if (state == BluetoothDevice.BOND_BONDED) {
            bonded.add(device);
        } else {
            bonded.remove(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        settle(100);
    }

    /**
     * The device's clock: its time zone is set so that the local time now is hour:minute.
     * Returns the zone's offset from UTC in minutes, from -720 up to 719.
     */
    public static int setClock(int hour, int minute) {
        long utcMinutes = System.currentTimeMillis() / 60000 % 1440;
        int offset = (int) Math.floorMod(hour * 60 + minute - utcMinutes + 720, 1440L) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        return offset;
    }
    // --- The user's part: drags, frames ----------------------------------------------------

    /** A finger pressed on one point of a view, moved to another and lifted; points as fractions of the view. */
    public void drag(String idName, float fromX, float fromY, float toX, float toY) {
        draw();
        View view = view(idName);
        long now = SystemClock.uptimeMillis();
        float x0 = fromX * view.getWidth(), y0 = fromY * view.getHeight();
        float x1 = toX * view.getWidth(), y1 = toY * view.getHeight();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 30, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 330, MotionEvent.ACTION_UP, x1, y1, 0));
        settle(100);
    }

    // --- Plan your day, UV, weather and location -------------------------------------------

    /** Taps the row at this position of a shown list where the user sees it: on its button, if it has one. */
    public void clickInRow(String listId, int position) {
        AdapterView<?> list = (AdapterView<?>) view(listId);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            throw new AssertionError("row " + position + " of " + listId + " is not shown; the screen is " + describe());
        }
        View target = clickable(row);
        if (target == null || !target.performClick()) {
            list.performItemClick(row, position, list.getAdapter().getItemId(position));
        }
        settle(100);
    }

    private static View clickable(View view) {
        if (!view.isShown() || view.isClickable()) {
            return view.isShown() ? view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the screen once, as Android does for each frame (views lay out their touch areas and texts while drawing). */
    public void draw() {
        View decor = top().getWindow().getDecorView();
        frame(decor);
        decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
        settle(100);
    }

    /** A frame's drawing time is the time it is drawn at, so the views' animations move on. */
    private static void frame(View decor) {
        Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
        if (attachInfo != null) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        }
    }

    /** Lets this much time pass on the device's clock at once: delayed work of the app's main thread runs. */
    public void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle(100);
    }
}
