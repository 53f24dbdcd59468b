package com.dallero.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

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
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
