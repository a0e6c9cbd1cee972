import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads, sets and calls the (mostly private) static members of one class by reflection: the
 * GameCanvas this test JVM loads, or the copy a MIDlet class loader inside MicroEmulator loads.
 */
final class Statics {
    final Class<?> type;

    Statics(Class<?> type) { this.type = type; }

    Object get(String name) {
        try {
            // Passing null reaches only static fields; naming an instance field throws
            // NullPointerException.
            return field(name).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Any numeric field works; long and double values are truncated, and a char or boolean field
     * throws ClassCastException.
     */
    int getInt(String name) { return ((Number) get(name)).intValue(); }

    void set(String name, Object value) {
        try {
            // A static final field is refused even after setAccessible, and that arrives here as
            // IllegalStateException.
            field(name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the static method of that name and argument count. */
    Object call(String name, Object... args) { return invoke(null, name, args); }

    /** Calls the method of that name and argument count on target (null for a static one). */
    Object invoke(Object target, String name, Object... args) {
        Method found = null;
        for (Method m : type.getDeclaredMethods()) {
            // Matched by name and parameter count only, among methods declared on type itself.
            // Inherited ones are never found, and two candidates are rejected rather than picked.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                if (found != null) throw new IllegalArgumentException("overloaded: " + name);
                found = m;
            }
        }
        if (found == null) throw new IllegalArgumentException("no method " + name + "/" + args.length);
        found.setAccessible(true);
        // A method handle, not Method.invoke: after some calls Method.invoke makes an accessor
        // class in the method's class loader, which MicroEmulator's MIDlet class loader can't link.
        try {
            MethodHandle handle = MethodHandles.lookup().unreflect(found);
            if (target != null) handle = handle.bindTo(target);
            return handle.invokeWithArguments(args);
        } catch (RuntimeException e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    private Field field(String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(type.getName() + "." + name, e);
        }
    }
}
