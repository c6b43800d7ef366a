/*
 * Exercises the Reflection helpers on the private nested class Hidden, plus one ServiceManager
 * lookup. Field tests read and write private instance and static fields, including one read
 * through a class-name lookup. Method tests contrast tryInvokeInAccesibleMethod, which reports
 * failure in a result object, with invokeInAccesibleMethod, which throws a RuntimeException. sName
 * starts as "first" and is written to "second" inside fieldsAreReadAndWritten, and the reads that
 * follow in that test depend on that write.
 */
package com.evranix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 15: Reflection's access rules, and ServiceManager's lookup through the hidden platform class.
 */
@RunWith(RobolectricTestRunner.class)
public class ReflectionTest {

    /**
     * The target of every lookup below; the outer test class can still read mCount directly to
     * confirm a reflective write.
     */
    private static class Hidden {
        private static String sName = "first";
        private int mCount = 3;

        private int add(int step) {
            mCount += step;
            return mCount;
        }

        /**
         * Always throws, so a failure inside the invoked method can be told apart from a failed
         * lookup; being static, it is invoked with a null receiver.
         */
        private static String fail() {
            throw new IllegalStateException("inside");
        }
    }

    @Test
    public void fieldsAreReadAndWritten() {
        Hidden hidden = new Hidden();
        // The explicit type argument fixes the result type as Integer so it compares with
        // Integer.valueOf(3).
        assertEquals(Integer.valueOf(3), Reflection.<Integer>getInAccessibleField(Hidden.class, hidden, "mCount"));
        Reflection.setInAccessibleField(Hidden.class, hidden, "mCount", 8);
        assertEquals(8, hidden.mCount);
        // A null instance with a static field name writes the static field itself.
        Reflection.setInAccessibleField(Hidden.class, null, "sName", "second");
        assertEquals("second", Reflection.getInAccessibleStaticField(Hidden.class, "sName"));
        assertEquals("second", Reflection.getStaticFieldFromHiddenClass(Hidden.class.getName(), "sName"));
        try {
            // A missing field surfaces as a RuntimeException whose cause is the
            // NoSuchFieldException.
            Reflection.getInAccessibleField(Hidden.class, hidden, "mMissing");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof NoSuchFieldException);
        }
    }

    @Test
    public void methodFailuresAreReportedOrThrown() {
        Hidden hidden = new Hidden();
        Class[] intArg = { int.class };
        Reflection.MethodInvocationResult<Integer> result =
                Reflection.tryInvokeInAccesibleMethod(Hidden.class, hidden, "add", intArg, 4);
        assertTrue(result.invokeSucceeded);
        assertEquals(Integer.valueOf(7), result.returnValue);

        // A boxed parameter type does not match the declared int, and neither does a thrown target.
        Reflection.MethodInvocationResult<Integer> wrongType =
                Reflection.tryInvokeInAccesibleMethod(Hidden.class, hidden, "add", new Class[] { Integer.class }, 4);
        assertFalse(wrongType.invokeSucceeded);
        assertNull(wrongType.returnValue);
        // An exception thrown by the target also reports failure through the flag instead of
        // propagating.
        assertFalse(Reflection.tryInvokeInAccesibleMethod(Hidden.class, null, "fail", new Class[0]).invokeSucceeded);

        // mCount is 7 after the earlier add, so add(2) returns 9.
        assertEquals(Integer.valueOf(9), Reflection.<Integer>invokeInAccesibleMethod(Hidden.class, hidden, "add", intArg, 2));
        try {
            Reflection.invokeInAccesibleMethod(Hidden.class, null, "fail", new Class[0]);
            fail();
        } catch (RuntimeException e) {
            // The message sits two causes down: the RuntimeException wraps the reflective
            // invocation exception, which wraps the IllegalStateException.
            assertEquals("inside", e.getCause().getCause().getMessage());
        }
    }

    @Test
    public void classesAndConstructorsAreFound() {
        // Nested classes match by binary name only.
        assertSame(Hidden.class, Reflection.getInAccessibleClass(ReflectionTest.class, ReflectionTest.class.getName() + "$Hidden"));
        // A bare simple name does not match, and the lookup answers null instead of throwing.
        assertNull(Reflection.getInAccessibleClass(ReflectionTest.class, "Hidden"));
        assertNull(Reflection.getClass("com.evranix.NoSuchClass"));
        // Constructs a String by class name through its String-taking constructor, returning
        // "abc".
        assertEquals("abc", Reflection.callConstructorInHiddenClass("java.lang.String",
                new Class[] { String.class }, "abc"));
        try {
            Reflection.callHiddenConstructor(Hidden.class, new Class[0]);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof NoSuchMethodException);
        }
    }

    @Test
    public void unregisteredServiceIsNull() {
        // A service name nobody registered gives null rather than an exception.
        assertNull(ServiceManager.getService("evranix_nobody_registered_this"));
    }
}
