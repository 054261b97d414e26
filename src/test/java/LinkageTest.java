/*
 * Drives the nested class TestLDC$Linkage through reflection. The tests check that it maps
 * reflective exceptions to linkage errors, rethrows a cached failure, and rejects a bootstrap
 * handle that has no lookup as its first parameter. Every member is reached through call, which
 * unwraps the invoked member's exception.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import org.junit.jupiter.api.Test;

class LinkageTest {

    /**
     * Resolved once, when the test class initializes; a missing class makes every test fail with
     * an AssertionError.
     */
    private static final Class<?> LINKAGE = linkage();

    private static Class<?> linkage() {
        try {
            return Class.forName("TestLDC$Linkage");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Invocation wraps whatever the target throws in InvocationTargetException; rethrowing the
     * cause lets assertThrows and assertSame see the exact throwable.
     */
    private static Object call(Method method, Object target, Object... args) throws Throwable {
        method.setAccessible(true);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * The null target invokes failure as a static method, and its result is cast to LinkageError.
     */
    private static LinkageError failure(ReflectiveOperationException e) throws Throwable {
        return (LinkageError) call(LINKAGE.getDeclaredMethod("failure", ReflectiveOperationException.class), null, e);
    }

    @Test
    void failureMapsReflectiveExceptionsToLinkageErrors() throws Throwable {
        assertEquals(IllegalAccessError.class, failure(new IllegalAccessException("a")).getClass());
        assertEquals(NoSuchMethodError.class, failure(new NoSuchMethodException("m")).getClass());
        assertEquals(NoSuchFieldError.class, failure(new NoSuchFieldException("f")).getClass());
        // A ClassNotFoundException is expected to become the general IncompatibleClassChangeError.
        assertEquals(IncompatibleClassChangeError.class, failure(new ClassNotFoundException("c")).getClass());
        LinkageError cause = new NoClassDefFoundError("d");
        // A cause that is already a LinkageError must come back as the same instance, not as a new
        // wrapper.
        assertSame(cause, failure(new ReflectiveOperationException(cause)));
    }

    @Test
    void getRethrowsACachedFailure() throws Throwable {
        Constructor<?> create = LINKAGE.getDeclaredConstructor(Object.class, LinkageError.class);
        create.setAccessible(true);
        LinkageError error = new NoSuchMethodError("main");
        // Builds an instance that holds a null value and a stored error, so get can only throw.
        Object cached = create.newInstance(null, error);
        assertSame(error, assertThrows(LinkageError.class, () -> call(LINKAGE.getDeclaredMethod("get"), cached)));
    }

    @Test
    void constantRejectsABootstrapWithoutALookupFirst() throws Throwable {
        MethodHandle concat = MethodHandles.lookup().findVirtual(String.class, "concat",
                MethodType.methodType(String.class, String.class));
        Method constant = LINKAGE.getDeclaredMethod("constant", MethodHandle.class, Object[].class);
        assertThrows(BootstrapMethodError.class,
                () -> call(constant, null, concat, new Object[] {"a", "b", String.class}));
    }
}
