package app.reflect;

import android.os.Build;
import android.util.LruCache;
import android.util.Pair;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.function.Consumer;

/**
 * Creating dynamic proxies safely, and invoking with reflection
 */
public abstract class ProxyUtils {

    /**
     * While either field is null, resolution skips the cache or the hit notification.
     */
    private static LruCache methodCache = null;
    private static Consumer hitListener = null;

    /**
     * Forwards proxy calls to the matching method of the target object.
     */
    private static class ForwardingHandler implements InvocationHandler {
        private final Object target;

        public ForwardingHandler(Object target) {
            this.target = target;
        }

        /**
         * A handler equals another handler with an equal target, and also the target object
         * itself. hashCode uses the target's hash to stay consistent with this.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            if (o instanceof ForwardingHandler) {
                ForwardingHandler h = (ForwardingHandler) o;
                return target.equals(h.target);
            }
            return target.equals(o);
        }

        @Override
        public int hashCode() {
            return target.hashCode();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Class<?> targetClass = target.getClass();
            ClassLoader targetClassLoader = targetClass.getClassLoader();
            Method m;

            try {
                // The method is looked up by its declaring class name in the target's class
                // loader. This lets the target come from a different loader than the proxied
                // interface.
                m = resolveMethod(method, targetClassLoader);
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                // The target's own exception is rethrown unwrapped, so callers see what the real
                // method threw.
                throw e.getTargetException();
            } catch (ReflectiveOperationException e) {
                // Other reflective failures are wrapped unchecked, because the proxied interface
                // need not declare them.
                throw new RuntimeException("Reflection failed for method " + method, e);
            }
        }
    }

    /**
     * Returns a proxy implementing the given interface.
     *
     * @param <T> The interface type
     * @param clazz The interface the proxy implements
     * @param hndlr The handler receiving the calls
     * @return The proxy, or null if the handler is null
     */
    public static <T> T newProxy(Class<T> clazz, InvocationHandler hndlr) {
        if(hndlr == null) {
            return null;
        }

        // The proxy is defined in ProxyUtils' loader, so the interface must be visible from it.
        return clazz.cast(Proxy.newProxyInstance(ProxyUtils.class.getClassLoader(),
            new Class<?>[] {clazz},
            hndlr));
    }

    /**
     * Returns whether the given functionality is enabled, taking into account whether
     * this is a debug build
     *
     * @param options The collection of enabled functionality we check against
     * @param api The type of functionality we check for
     * @return Whether this type of functionality is enabled
     */
    public static boolean isEnabledFor(final Collection options, final String api) {
        // An "api:dev" entry enables the api only on eng or userdebug builds. On user builds only
        // the plain "api" entry counts.
        return options.contains(api)||
            (isDebugBuild() && options.contains(api+":dev"));
    }

    /**
     * Creates an invocation handler to forward calls to the given object.
     *
     * @param mx The object to forward method calls to.
     * @return The generic invocation handler to use with a dynamic proxy, or null if mx is null
     */
    public static InvocationHandler newForwardingHandler(Object mx) {
        if(mx == null) {
            return null;
        }
        return new ForwardingHandler(mx);
    }

    /**
     * Reflectively resolves the given method within the given classloader.
     *
     * @param orig The source method
     * @param cl The classloader to use to resolve target class
     * @return The reflected method
     * @throws ClassNotFoundException if the declaring class is not found in the classloader
     * @throws NoSuchMethodException if the class has no such method
     */
    public static Method resolveMethod(Method orig, ClassLoader cl) throws ClassNotFoundException,
        NoSuchMethodException {

        Class<?>[] paramTypes = orig.getParameterTypes();
        Method m = null;
        if(methodCache != null) {

            // check cache first
            m = (Method)methodCache.get(new Pair<>(orig, cl));
            // Read into a local so that a concurrent reset cannot null it between the check and
            // the call. The listener receives true on a hit and false on a miss.
            Consumer listener = hitListener;
            if(listener != null) {
                listener.accept(m != null);
            }

            if(m != null) {
                return m;
            }
        }

        String origClassName = orig.getDeclaringClass().getName();
        Class<?> targetClass = Class.forName(origClassName, true, cl);

        // getDeclaredMethod finds only methods declared on that class itself, not inherited ones.
        m = targetClass.getDeclaredMethod(orig.getName(), paramTypes);
        if(methodCache != null) {
            // The key pairs the method with the loader, so the same method resolved in two loaders
            // is cached twice.
            methodCache.put(new Pair<>(orig, cl), m);
        }
        return m;
    }

    private static boolean isDebugBuild() {
        final String type = Build.TYPE;
        return "eng".equals(type) || "userdebug".equals(type);
    }
}
