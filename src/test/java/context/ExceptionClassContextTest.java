/*
 * Checks Exception.getClassContext(): the test expects it to list the class whose code called the
 * constructor, then that class's caller. The cases are each Exception constructor and two
 * subclasses, a copy made by Java serialization, a denied creation of the helper security manager,
 * and a creating class that is later unloaded. For the last case, Unloadable is defined a second
 * time in a throwaway loader, and every reference to that loader is dropped.
 */
package context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;

public class ExceptionClassContextTest {

    /** Reaches the protected constructor; public so that a class in another loader can create it. */
    public static class Own extends Exception {
        public Own(boolean writableStackTrace) {
            super("own", null, true, writableStackTrace);
        }
    }

    static class Creator {
        static Exception[] create() {
            return new Exception[] {new Exception(), new Exception("m"), new Exception("m", null),
                new Exception((Throwable) null), new Own(true), new IOException("m")};
        }
    }

    /** Loaded by a loader of its own, so that it can be unloaded; get() returns Object so that no bridge frame is added. */
    public static class Unloadable implements Supplier<Object> {
        public Object get() {
            return new Own(false);
        }
    }

    @Test
    void everyConstructorRecordsCreatorThenCaller() {
        for (Exception e : Creator.create()) {
            Class<?>[] context = e.getClassContext();
            // Creator is expected first for every entry, Own and IOException included, so subclass
            // constructors do not appear in the context; the class name labels a failing case.
            assertEquals(Creator.class, context[0], e.getClass().getName());
            assertEquals(ExceptionClassContextTest.class, context[1], e.getClass().getName());
        }
    }

    @Test
    void deserializedExceptionHasNoContext() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new Exception("m"));
        }
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // A deserialized copy is expected to carry null, not an empty array.
        assertNull(((Exception) copy).getClassContext());
    }

    @Test
    void firstExceptionWhileCreatingSecurityManagerIsDeniedHasNoContext() throws Exception {
        Field instance = Class.forName("java.lang.Exception$SecurityManagerEx").getDeclaredField("sm");
        instance.setAccessible(true);
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
                if (perm.getName().equals("createSecurityManager")) {
                    throw new SecurityException("denied");
                }
            }
        });
        try {
            // Clearing the static field sm makes the next Exception create the helper again, which
            // the installed manager denies.
            instance.set(null, null);
            assertNull(new Exception().getClassContext());
        } finally {
            System.setSecurityManager(null);
        }
        // Once the manager is removed, the helper can be created again; the constructor is called
        // directly here, so the test class comes first.
        assertEquals(ExceptionClassContextTest.class, new Exception().getClassContext()[0]);
    }

    @Test
    void unloadedClassShowsAsObject() throws Exception {
        Exception e = createInOwnLoader();
        // Compared by name, because the class from the private loader is a different Class object
        // from Unloadable.class.
        assertEquals(Unloadable.class.getName(), e.getClassContext()[0].getName());
        // Up to 50 collections give the loader time to be unloaded; the loop stops as soon as the
        // entry turns into Object.
        for (int i = 0; i < 50 && e.getClassContext()[0] != Object.class; i++) {
            System.gc();
        }
        assertEquals(Object.class, e.getClassContext()[0]);
        assertEquals(ExceptionClassContextTest.class, e.getClassContext()[1]);
    }

    private static Exception createInOwnLoader() throws ReflectiveOperationException {
        String name = Unloadable.class.getName();
        ClassLoader loader = new ClassLoader(ExceptionClassContextTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                // Every other name, Supplier and Own included, goes to the parent, so the cast in
                // createInOwnLoader works and only Unloadable is defined anew.
                if (!n.equals(name)) {
                    return super.loadClass(n, resolve);
                }
                try (InputStream in = getParent().getResourceAsStream(n.replace('.', '/') + ".class")) {
                    byte[] b = in.readAllBytes();
                    return defineClass(n, b, 0, b.length);
                } catch (IOException x) {
                    throw new ClassNotFoundException(n, x);
                }
            }
        };
        // The loader and the Supplier instance exist only inside this call, so after it returns
        // the test holds no reference to them.
        return (Exception) ((Supplier<?>) loader.loadClass(name).getConstructor().newInstance()).get();
    }
}
