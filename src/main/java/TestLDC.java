/*
 * Prints one value of each loadable constant kind: primitives, a Class, a String, a MethodHandle
 * to main, main's MethodType and a string made by a bootstrap method. The two handles and the
 * bootstrapped string go through Linkage, whose array keeps one result per constant (cell 0 main
 * handle, 1 bootstrapped string, 2 bsm handle). Each accessor resolves on its first call and
 * stores either the value or the LinkageError, which later calls return or rethrow, so a failure
 * is never retried.
 */
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TestLDC {
        public static void main(String... args) {
            // int, float, long, double, Class, String
            // MethodHandle, MethodType, Constant_Dynamic
            System.out.println(12345);
            System.out.println(3.14f);
            System.out.println(123456789L);
            System.out.println(3.14159265358d);
            System.out.println(TestLDC.class);
            System.out.println("Hello, world!");
            System.out.println(mainHandle());
            System.out.println(mainType());
            System.out.println(dynamicConstant());
        }

        /**
         * Ignores its lookup, name and type and returns a fixed string; its signature must match
         * bsmType or the lookup in bsmHandle fails.
         */
        private static String bsm(MethodHandles.Lookup lookup, String name, Class<?> type) {
            return "Dynamic Constant value.";
        }

        private static final class Linkage {
            static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

            final Object value;
            final LinkageError error;

            Linkage(Object value, LinkageError error) {
                this.value = value; this.error = error;
            }
            /**
             * compareAndSet only fills an empty cell, so when threads race the first stored result
             * wins and every caller gets that one back, not its own.
             */
            static Linkage keep(int cell, Object value, LinkageError error) {
                cells.compareAndSet(cell, null, new Linkage(value, error));

                return cells.get(cell);
            }

            Object get() {
                if (this.error != null) {
                    throw this.error;
                }
                return this.value;
            }

            /**
             * Expects the bootstrap result to be a CallSite whose target type equals args[2]; any
             * non-Error failure, including these checks, surfaces as BootstrapMethodError.
             */
            static Object site(MethodHandle bsm, Object... args) {
                try {
                    Object result = bsm.invokeWithArguments(args);
                    if (!(result instanceof CallSite)) {
                        throw new ClassCastException();
                    }
                    if (!((CallSite) result).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return result;
                } catch (Error bme) {
                    // Errors such as LinkageError pass through unwrapped so their type is kept.
                    throw bme;
                } catch (Throwable t) {
                    throw new BootstrapMethodError(t);
                }
            }

            static Object constant(MethodHandle bsm, Object... args) {
                try {
                    // Rejects bootstrap methods that cannot take a Lookup first plus a name;
                    // bsmType has three parameters with Lookup first, so it passes.
                    if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                        throw new BootstrapMethodError();
                    }
                    // With args (lookup, "bsm", String.class), bsm's result is passed through an
                    // identity handle typed by args[2], which checks it against that class; a
                    // mismatch is wrapped below as BootstrapMethodError.
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
                } catch (Error bme) {
                    throw bme;
                } catch (Throwable t) {
                    throw new BootstrapMethodError(t);
                }
            }

            /**
             * An existing LinkageError cause is returned as is; otherwise the error subtype
             * follows the exception class, defaulting to IncompatibleClassChangeError.
             */
            static LinkageError failure(ReflectiveOperationException e) {
                if (e.getCause() instanceof LinkageError) {
                    return (LinkageError) e.getCause();
                }
                LinkageError res = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    res = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    res = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    res = new NoSuchFieldError(e.getMessage());
                }
                // E.g. a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
                // cause is that exception.
                res.initCause(e.getCause() == null ? e : e.getCause());
                return res;
            }

            /**
             * Casting to the caller's inferred T lets any Throwable, checked or not, be thrown
             * without being declared.
             */
            static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
                throw (T) t;
            }
        }

        private static MethodHandle mainHandle() {
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    // findStatic needs main's exact type, which mainType supplies as
                    // (String[])void.
                    linked = Linkage.keep(0, MethodHandles.lookup().findStatic(TestLDC.class, "main", mainType()), null);
                } catch (ReflectiveOperationException roe) {
                    linked = Linkage.keep(0, null, Linkage.failure(roe));
                } catch (LinkageError linkageError) {
                    linked = Linkage.keep(0, null, linkageError);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType mainType() {
            return MethodType.methodType(void.class, String[].class);
        }

        private static String dynamicConstant() {
            Linkage linked = Linkage.cells.get(1);
            if (linked == null) {
                try {
                    // A failure inside bsmHandle also lands here, so its error is cached in cell 1
                    // as well as cell 2.
                    linked = Linkage.keep(1, Linkage.constant(bsmHandle(), MethodHandles.lookup(), "bsm", String.class), null);
                } catch (LinkageError linkageError) {
                    linked = Linkage.keep(1, null, linkageError);
                }

            }
            return (String) linked.get();
        }

        private static MethodHandle bsmHandle() {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = Linkage.keep(2, MethodHandles.lookup().findStatic(TestLDC.class, "bsm", bsmType()), null);
                } catch (ReflectiveOperationException roe) {
                    linked = Linkage.keep(2, null, Linkage.failure(roe));
                } catch (LinkageError linkageError) {
                    linked = Linkage.keep(2, null, linkageError);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bsmType() {
            return MethodType.methodType(String.class, MethodHandles.Lookup.class, String.class, Class.class);
        }

    }
