package com.htc.album;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start, run in the host (Robolectric): `mvn -B test -Dtest=Start`.
 * Starts the manifest's MAIN/LAUNCHER activity, or -Dactivity=<class> (with -Daction, -Ddata),
 * takes it to resumed, writes target/screens/<activity>.png and prints the screen's visible texts.
 * It does the host's part only: grants the manifest's permissions as an install would, mounts the
 * storage (data partition under Robolectric's folder, external storage mounted), registers
 * the host's media-store stand-in (stubs/java host.media.MediaStoreProvider) fed from -Dmedia=<folder>, the
 * launcher's lock-screen wallpaper provider (host.lockscreen.LockScreenWallpaperProvider),
 * and lets a binding to one of the app's services by class reach that service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = com.htc.album.mapview.DataPartitionShadow.class)
public class Start {

    static String option(String name) {
        String v = System.getProperty(name);
        return v == null || v.isEmpty() || v.startsWith("${") ? null : v;
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        registerMediaStore();
        // The device's storage is mounted, as on a phone.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        registerServices(app, pm);
        settle(app);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        String activity = option("activity");
        if (activity == null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> launchers = pm.queryIntentActivities(intent, 0);
            if (launchers.isEmpty()) {
                throw new IllegalStateException("the manifest declares no MAIN/LAUNCHER activity");
            }
            activity = launchers.get(0).activityInfo.name;
            intent.setPackage(null);
        }
        if (option("action") != null) {
            intent.setAction(option("action"));
        }
        if (option("data") != null) {
            intent.setData(Uri.parse(option("data")));
        }
        intent.setClassName(app, activity);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(activity);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        settle(app);
        Activity shown = controller.get();

        View root = shown.getWindow().getDecorView().getRootView();
        String simple = cls.getSimpleName();
        System.out.println("START " + activity + (shown.isFinishing() ? " (finished itself)" : " (resumed)"));
        File png = new File("target/screens/" + simple + ".png");
        png.getParentFile().mkdirs();
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN " + png.getPath());
        printTexts(root);
    }

    /**
     * As the host would: runs the services the app starts (e.g. the media manager's scan) and lets
     * the screen take what its background loads deliver, for up to about two seconds.
     */
    @SuppressWarnings("unchecked")
    static void settle(Application app) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
                    Robolectric.buildService(cls, started).create().startCommand(0, 1);
                } catch (Throwable notRunnable) {
                    // a service that is not in the build
                }
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers the host's media store (content://media), contacts and lock-screen wallpaper provider when their stand-ins are in the build. */
    @SuppressWarnings("unchecked")
    static void registerMediaStore() {
        Robolectric.setupContentProvider(host.contacts.ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(host.lockscreen.LockScreenWallpaperProvider.class, "com.htc.lockscreen.wallpaper.provider");
        try {
            Class<?> cls = Class.forName("host.media.MediaStoreProvider");
            Robolectric.setupContentProvider((Class<? extends ContentProvider>) cls, "media");
        } catch (ClassNotFoundException absent) {
            // no media store stand-in yet
        }
    }

    /** Binding one of the app's services by its class reaches that service, as the host would. */
    @SuppressWarnings("unchecked")
    static void registerServices(Application app, PackageManager pm) throws Exception {
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        if (info.services == null) {
            return;
        }
        for (ServiceInfo service : info.services) {
            try {
                Intent bind = new Intent().setClassName(app, service.name);
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.name);
                IBinder binder = Robolectric.buildService(cls, bind).create().get().onBind(bind);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                        new ComponentName(app, service.name), binder);
            } catch (Throwable notBindable) {
                // a service that is not in the build, or that takes no binding this way
            }
        }
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("TEXT " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
