package com.welsavik;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * Robolectric's runner that, once Android has terminated the application after a test, forgets the
 * app's process-wide state (AppRun.forgetProcess), so that the next test starts the app anew.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        super.afterTest(method, bootstrappedMethod);
        try {
            ClassLoader sandbox = bootstrappedMethod.getDeclaringClass().getClassLoader();
            Class.forName(AppRun.class.getName(), true, sandbox).getMethod("forgetProcess").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
