package com.weldetia.android;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.unirecord.RecordPlug;
import com.quanovex.videocrop.VideoCropActivity;
import com.quanovex.videocrop.VideoCropPlug;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the uni-app host's part for a page file (-Dpage=FILE), one call a line:
 * {@code Module.method {json}}, {@code wait MS}, {@code tap ID}, {@code drag ID X1 X2}.
 * It creates each module once on the page Activity, calls its @JSMethod with the JSON object and a JSCallback for
 * each callback parameter, and prints each answer as {@code Module.method -> {json}}. Between lines it keeps
 * Android's part going as the system does when the user agrees: the main looper, the services the code started,
 * permission requests, the screen-capture consent, the overlay setting, and VideoCropActivity with its result.
 */
@RunWith(RobolectricTestRunner.class)
public class HostPage {
    /** The plug-ins' modules, as the app's package.json registers them. */
    private static final Map<String, Class<? extends WXModule>> MODULES =
            Map.of("RecordPlug", RecordPlug.class, "VideoCropPlug", VideoCropPlug.class);
    private static final long STEP = 20;

    public final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    public ActivityController<Activity> page;
    public ActivityController<VideoCropActivity> crop;
    private int cropRequestCode;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, WXModule> modules = new LinkedHashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final ExecutorService jsThread = Executors.newSingleThreadExecutor();
    private ShadowActivity.PermissionsRequest answeredPermissions;
    private Toast shownToast;
    private int startId;

    @Test
    public void page() throws Exception {
        open();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            System.out.println("# " + line.trim());
            try {
                if (words[0].equals("wait")) run(Long.parseLong(words[1]));
                else if (words[0].equals("tap")) tap(words[1]);
                else if (words[0].equals("drag")) drag(words[1], Float.parseFloat(words[2]), Float.parseFloat(words[3]));
                else call(words[0], line.trim().substring(words[0].length()).trim());
                run(200);
            } catch (Exception e) {
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                System.out.println(words[0] + " failed: " + cause);
            }
        }
        close();
    }

    public HostPage open() {
        page = Robolectric.buildActivity(Activity.class).setup();
        return this;
    }

    /** Calls Module.method as the page's JavaScript does; returns what the method returned. */
    public Object call(String target, String json) throws Exception {
        String moduleName = target.substring(0, target.indexOf('.'));
        String methodName = target.substring(target.indexOf('.') + 1);
        WXModule module = modules.get(moduleName);
        if (module == null) {
            module = MODULES.get(moduleName).getDeclaredConstructor().newInstance();
            module.mWXSDKInstance = new WXSDKInstance(page.get());
            modules.put(moduleName, module);
        }
        Method method = Arrays.stream(module.getClass().getMethods())
                .filter(m -> m.getName().equals(methodName) && m.isAnnotationPresent(JSMethod.class))
                .findFirst().orElseThrow(() -> new NoSuchMethodException(target));
        Object[] arguments = new Object[method.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = method.getParameterTypes()[i] == JSONObject.class
                    ? JSON.parseObject(json.isEmpty() ? "{}" : json) : new Answer(target);
        }
        WXModule receiver = module;
        Callable<Object> invocation = () -> {
            try {
                return method.invoke(receiver, arguments);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        };
        // Weex runs uiThread methods on the main thread, the others on its JS thread
        Object returned = method.getAnnotation(JSMethod.class).uiThread()
                ? invocation.call() : jsThread.submit(invocation).get();
        if (method.getReturnType() != void.class) System.out.println(target + " returned " + returned);
        return returned;
    }

    /** Keeps the main looper and the system going for that many milliseconds of real time. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
            system();
            try {
                Thread.sleep(STEP);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Touches the middle of the shown view of that id. */
    public void tap(String id) {
        View view = find(id);
        float x = view.getWidth() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x);
        touch(view, MotionEvent.ACTION_UP, x);
    }

    /** Drags across the shown view of that id, from x1 to x2 in its own x. */
    public void drag(String id, float x1, float x2) {
        View view = find(id);
        touch(view, MotionEvent.ACTION_DOWN, x1);
        touch(view, MotionEvent.ACTION_MOVE, x2);
        touch(view, MotionEvent.ACTION_UP, x2);
    }

    /** The page goes to the background / comes back, as the host tells its modules. */
    public void pause() {
        page.pause();
        modules.values().forEach(WXModule::onActivityPause);
    }

    public void resume() {
        page.resume();
        modules.values().forEach(WXModule::onActivityResume);
    }

    /** The page is closed: its modules are told, then the Activity is destroyed. */
    public void close() {
        modules.values().forEach(WXModule::onActivityDestroy);
        run(1500);
        page.pause().stop().destroy();
        jsThread.shutdown();
    }

    // the system's part, as when the user agrees to everything asked
    private void system() {
        if (ShadowToast.getLatestToast() != shownToast) {
            shownToast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(serviceClass(name), intent).create();
                services.put(name, service);
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
        services.values().removeIf(service -> {
            boolean stopped = shadowOf(service.get()).isStoppedBySelf();
            if (stopped) service.destroy();
            return stopped;
        });
        ShadowActivity shadowPage = shadowOf(page.get());
        ShadowActivity.PermissionsRequest permissions = shadowPage.getLastRequestedPermission();
        if (permissions != null && permissions != answeredPermissions) {
            answeredPermissions = permissions;
            shadowOf(app).grantPermissions(permissions.requestedPermissions);
            int[] granted = new int[permissions.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            modules.values().forEach(m -> m.onRequestPermissionsResult(permissions.requestCode,
                    permissions.requestedPermissions, granted));
        }
        ShadowActivity.IntentForResult started;
        while ((started = shadowPage.getNextStartedActivityForResult()) != null) {
            Intent asked = started.intent;
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(asked.getAction())) {
                ShadowSettings.setCanDrawOverlays(true);
                result(started.requestCode, Activity.RESULT_CANCELED, null);
            } else if (asked.filterEquals(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent())) {
                result(started.requestCode, Activity.RESULT_OK, new Intent());
            } else if (asked.getComponent() != null
                    && asked.getComponent().getClassName().equals(VideoCropActivity.class.getName())) {
                crop = Robolectric.buildActivity(VideoCropActivity.class, asked).setup();
                cropRequestCode = started.requestCode;
            }
        }
        if (crop != null && crop.get().isFinishing()) {
            ShadowActivity shadowCrop = shadowOf(crop.get());
            result(cropRequestCode, shadowCrop.getResultCode(), shadowCrop.getResultIntent());
            crop.pause().stop().destroy();
            crop = null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void result(int requestCode, int resultCode, Intent data) {
        new ArrayList<>(modules.values()).forEach(m -> m.onActivityResult(requestCode, resultCode, data));
    }

    /** The topmost shown view of that id, in any window: the page, the crop screen, the floating window. */
    public View find(String id) {
        int viewId = app.getResources().getIdentifier(id, "id", app.getPackageName());
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        List<View> roots = new ArrayList<>(windows.getViews());
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(viewId);
            if (view != null && view.isShown()) return view;
        }
        throw new IllegalArgumentException("no view shown with id " + id);
    }

    // a touch at x (the view's own x) and the view's middle height, through the root view of its window
    private void touch(View view, int action, float x) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + view.getHeight() / 2f, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
        run(STEP);
    }

    private class Answer implements JSCallback {
        private final String target;

        Answer(String target) {
            this.target = target;
        }

        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            System.out.println(target + " -> " + JSON.toJSONString(data));
            answers.add(data);
        }
    }
}
