// Stand-in for the package-guard reflection hook: hands straight on to Method.invoke.
package packageguard;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionHook {

    private ReflectionHook() {
    }

    public static Object invokeHooked(Method method, Object receiver, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        return method.invoke(receiver, args);
    }
}
