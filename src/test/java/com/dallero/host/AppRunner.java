package com.dallero.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Robolectric as the app's host, with the manifest's content providers created before the
 * application's onCreate, as Android does at process start.
 */
public class AppRunner extends RobolectricTestRunner {
    static {
        URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? new AndroidHttpHandler() : null);
    }

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Each test is a new process on Android; Robolectric keeps the classes loaded between tests,
     * so the process-wide state of the lifecycle library is set back to that of a new process.
     */
    private static void newProcess(ClassLoader loader) throws ReflectiveOperationException {
        Field initialized = loader.loadClass("android.arch.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
        initialized.setAccessible(true);
        initialized.set(null, new AtomicBoolean(false));
        Class<?> ownerClass = loader.loadClass("android.arch.lifecycle.ProcessLifecycleOwner");
        Object owner = ownerClass.getMethod("get").invoke(null);
        Class<?> ownerType = loader.loadClass("android.arch.lifecycle.LifecycleOwner");
        Object registry = loader.loadClass("android.arch.lifecycle.LifecycleRegistry").getConstructor(ownerType).newInstance(owner);
        set(owner, "mRegistry", registry);
        set(owner, "mStartedCounter", 0);
        set(owner, "mResumedCounter", 0);
        set(owner, "mPauseSent", true);
        set(owner, "mStopSent", true);
        // FileProvider keeps its roots (the external storage directory of the test before) for the process
        Field roots = loader.loadClass("android.support.v4.content.FileProvider").getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    private static void set(Object owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * Android's HttpURLConnection takes a request body for POST without setDoOutput(true); the
     * JDK's wants it set. The JDK's own http handler does the work.
     */
    private static class AndroidHttpHandler extends URLStreamHandler {
        private final URLStreamHandler jdk;

        AndroidHttpHandler() {
            try {
                jdk = (URLStreamHandler) Class.forName("sun.net.www.protocol.http.Handler").getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            URLConnection connection = new URL(null, url.toString(), jdk).openConnection();
            connection.setDoOutput(true);
            return connection;
        }
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        newProcess(sandbox.getRobolectricClassLoader());
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /**
     * The next test is a new process too: the device's time zone as the system sets it, and the
     * app's process-wide coin services and dose grabber gone.
     */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        super.afterTest(method, bootstrappedMethod);
        TimeZone.setDefault(null);
        try {
            Class<?> application = bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass("com.dallero.DorsalorApplication");
            application.getField("m_DoseGrabber").set(null, null);
            ((java.util.List<?>) application.getField("SunSenseProServices").get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device's geocoder answers for every test (ShadowCityGeocoder). */
    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        Class<?>[] shadows = super.getExtraShadows(method);
        Class<?>[] all = java.util.Arrays.copyOf(shadows, shadows.length + 1);
        all[shadows.length] = ShadowCityGeocoder.class;
        return all;
    }
}
