/*
 * Looks up declared nested classes, fields, methods and constructors by name, makes them
 * accessible, and reads, writes, invokes or constructs through them, loading the class by name
 * first in the HiddenClass variants. Checked reflection failures go through
 * handleReflectionException, which either wraps them in a RuntimeException or only logs a warning.
 * The throwing mode is used everywhere except the public tryInvokeInAccesibleMethod, which logs
 * and reports the outcome through MethodInvocationResult. getClass instead swallows
 * ClassNotFoundException and returns null.
 */
package com.evranix.util;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Reflection {
    private static final String TAG = "Reflection";

    /**
     * returnValue is null when the call failed, returned null or was void; invokeSucceeded (false
     * by default) tells these apart.
     */
    public static class MethodInvocationResult<T> {
        public T returnValue;
        public boolean invokeSucceeded;
    }

	/**
	 * Get an inaccessible class declared inside a public class, matched by its
	 * full class name. Returns null if no such class is declared.
	 */
	public static Class getInAccessibleClass(Class publicClass, String inAccessibleClassName) {
		// Class.getName gives the binary name of a nested class, such as Outer$Inner, so that is
		// the form inAccessibleClassName must use.
		Class inAccessibleClass = null;
		Class[] classes = publicClass.getDeclaredClasses();
		for (int i = 0; i < classes.length; i++) {
			if (classes[i].getName().equals(inAccessibleClassName)) {
				inAccessibleClass = classes[i];
				break;
			}
		}
		return inAccessibleClass;
	}

    public static void handleReflectionException(Exception e) {
        // This overload always throws.
        handleReflectionException(e, true);
    }

    public static void handleReflectionException(Exception e, boolean throwException) {
        if (throwException) {
            // Wrapping makes checked reflection exceptions unchecked, so callers need not declare
            // them; the cause is kept.
            throw new RuntimeException("Unexpected reflection error", e);
        } else {
            // The caller then continues with whatever default result it had built.
            Log.w(TAG, "reflection call failed, not throwing exception:" + "\n" + e);
        }
    }

    public static <T> T getInAccessibleStaticField(Class containingClass, final String fieldName) {
        // Field.get ignores the receiver for static fields, so fieldName must name a static field.
        return getInAccessibleField(containingClass, null, fieldName);
    }

    public static <T> T getInAccessibleField(Class containingClass,
			Object obj,
			final String fieldName) {
		T fieldValue = null;
		try {
			// getDeclaredField searches only containingClass itself, not its superclasses, so it
			// must be the declaring class.
			Field field = containingClass.getDeclaredField(fieldName);
			field.setAccessible(true);
			// With erasure this cast is unchecked; a type mismatch surfaces as ClassCastException
			// where the caller assigns the result.
			fieldValue = (T)field.get(obj);
		} catch (SecurityException e) {
            handleReflectionException(e);
		} catch (NoSuchFieldException e) {
            handleReflectionException(e);
		} catch (IllegalArgumentException e) {
            handleReflectionException(e);
		} catch (IllegalAccessException e) {
            handleReflectionException(e);
		}
		// Failures rethrow above, so reaching here means the read worked and null means the field
		// holds null.
		return fieldValue;
	}

    /**
     * Set an inaccessible field.
     * @param containingClass class that is expected to contain the field.
     * @param obj object with field. Use null for a static field.
     * @param fieldName name of the field.
     * @param value the value to set on the field.
     */
    public static void setInAccessibleField(Class containingClass,
            Object obj,
            final String fieldName,
            Object value) {
        try {
            Field field = containingClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            // A boxed value is unwrapped for a primitive field; a wrong type raises
            // IllegalArgumentException, which becomes a RuntimeException.
            field.set(obj, value);
        } catch (SecurityException e) {
            handleReflectionException(e);
        } catch (NoSuchFieldException e) {
            handleReflectionException(e);
        } catch (IllegalArgumentException e) {
            handleReflectionException(e);
        } catch (IllegalAccessException e) {
            handleReflectionException(e);
        }
    }

	@SuppressWarnings("unchecked")
	private static <T> MethodInvocationResult<T> tryInvokeInAccesibleMethod(Class containingClass,
			Object receiver,
			final String methodName,
            boolean throwException,
			Class[] parameterTypes,
			Object... args) {
        // invokeSucceeded stays false unless invoke returns normally.
        MethodInvocationResult<T> result = new MethodInvocationResult<T>();
        result.returnValue = null;
		try {
			// parameterTypes must match the declared signature exactly, for example new Class[] {
			// String.class } for a method taking one String.
			Method method = containingClass.getDeclaredMethod(methodName, parameterTypes);
			method.setAccessible(true);
			// receiver is null for static methods; exceptions thrown by the target method arrive
			// wrapped in InvocationTargetException.
			Object returnValueObject = method.invoke(receiver, args);
			if (returnValueObject != null) {
				result.returnValue = (T)returnValueObject;
			}
            result.invokeSucceeded = true;
		} catch (SecurityException e) {
            handleReflectionException(e, throwException);
		} catch (IllegalArgumentException e) {
            handleReflectionException(e, throwException);
		} catch (NoSuchMethodException e) {
            handleReflectionException(e, throwException);
		} catch (IllegalAccessException e) {
            handleReflectionException(e, throwException);
		} catch (InvocationTargetException e) {
            handleReflectionException(e, throwException);
		}
        // In non-throwing mode a failure returns here with invokeSucceeded false and returnValue
        // null.
        return result;
	}

    public static <T> MethodInvocationResult<T> tryInvokeInAccesibleMethod(Class containingClass,
            Object receiver,
            final String methodName,
            Class[] parameterTypes,
            Object... args) {
        // Never throws for reflection errors, so callers must check invokeSucceeded to tell a null
        // result from a failure.
        return tryInvokeInAccesibleMethod(containingClass, receiver, methodName, false, parameterTypes, args);
    }

    public static <T> T invokeInAccesibleMethod(Class containingClass,
			Object receiver,
			final String methodName,
			Class[] parameterTypes,
			Object... args) {
        // Throwing mode, so any result that reaches the next line came from a successful call.
        MethodInvocationResult<T> result = tryInvokeInAccesibleMethod(containingClass, receiver, methodName, true, parameterTypes, args);
		return result.returnValue;
	}

	@SuppressWarnings("unchecked")
	public static <T> T invokeInAccesibleMethodInHiddenClass(String className, final String methodName,
			Class[] parameterTypes,
			Object... args) {
		T returnValue = null;
		try {
			// forName loads and initializes the class by its fully qualified name; only static
			// methods work, as the receiver below is null.
			Class containingClass = Class.forName(className);
			Method method = containingClass.getDeclaredMethod(methodName, parameterTypes);
			method.setAccessible(true);
			Object returnValueObject = method.invoke(null, args);
			if (returnValueObject != null) {
				returnValue = (T)returnValueObject;
			}
		} catch (SecurityException e) {
            handleReflectionException(e);
		} catch (IllegalArgumentException e) {
            handleReflectionException(e);
		} catch (NoSuchMethodException e) {
            handleReflectionException(e);
		} catch (IllegalAccessException e) {
            handleReflectionException(e);
		} catch (InvocationTargetException e) {
            handleReflectionException(e);
		} catch (ClassNotFoundException e) {
            handleReflectionException(e);
		}
		return returnValue;
	}

	public static Class getClass(String className) {
		Class retrievedClass = null;
		try {
			// A missing class yields null instead of an exception.
			retrievedClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
		}
		return retrievedClass;
	}

	@SuppressWarnings("unchecked")
	public static <T> T getStaticFieldFromHiddenClass(String className, final String fieldName) {
		T value = null;
		try {
			Class containingClass = Class.forName(className);
			Field field = containingClass.getDeclaredField(fieldName);
			field.setAccessible(true);
			// Static fields only, since the receiver is null.
			value = (T)field.get(null);
		} catch (ClassNotFoundException e) {
            handleReflectionException(e);
		} catch (SecurityException e) {
            handleReflectionException(e);
		} catch (NoSuchFieldException e) {
            handleReflectionException(e);
		} catch (IllegalArgumentException e) {
            handleReflectionException(e);
		} catch (IllegalAccessException e) {
            handleReflectionException(e);
		}
		return value;
	}

    @SuppressWarnings("unchecked")
    public static <T> T callConstructorInHiddenClass(String className,
            Class[] argTypes, Object... args) {
        try {
            Class hiddenClass = Class.forName(className);
            // The raw Class makes callHiddenConstructor's result untyped, hence this unchecked
            // cast to T.
            return (T) callHiddenConstructor(hiddenClass, argTypes, args);
        } catch (ClassNotFoundException e) {
            handleReflectionException(e);
            return null;
        }
    }

    public static <T> T callHiddenConstructor(Class<T> objectClass, Class[] argTypes,
            Object... args) {
        try {
            // Unlike the getDeclared lookups above, getConstructor finds only public constructors
            // and no setAccessible call follows, so a non-public constructor ends in
            // NoSuchMethodException and then a RuntimeException.
            Constructor<T> constructor = objectClass.getConstructor(argTypes);
            // Exceptions thrown inside the constructor arrive wrapped in
            // InvocationTargetException.
            return constructor.newInstance(args);
        } catch (SecurityException e) {
            handleReflectionException(e);
        } catch (NoSuchMethodException e) {
            handleReflectionException(e);
        } catch (IllegalArgumentException e) {
            handleReflectionException(e);
        } catch (InstantiationException e) {
            handleReflectionException(e);
        } catch (IllegalAccessException e) {
            handleReflectionException(e);
        } catch (InvocationTargetException e) {
            handleReflectionException(e);
        }
        return null;
    }
}
