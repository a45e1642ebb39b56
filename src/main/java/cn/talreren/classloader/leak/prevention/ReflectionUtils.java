/*
 * Wraps core Java reflection so the cleanup classes can find optional library classes, read and
 * write private static fields, and call hidden methods. Lookups return null when the class or name
 * is null, and the accessors return null or do nothing for a null Field or Method, so a chain such
 * as getDeclaredField then getFieldValue yields null instead of throwing. A missing class becomes
 * null and a missing declared field stays a checked NoSuchFieldException; other reflection
 * failures are rethrown as RuntimeException. The two class loader checks walk the parent chain to
 * decide whether an object's class belongs to a given loader or to one that delegates to it.
 */
package cn.talreren.classloader.leak.prevention;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This utility class provides convenience methods related to reflections.
 *
 */
public class ReflectionUtils {

	/**
	 * @param className
	 * @param classLoader Use this class loader to load the class. If null, use the class loader of this class.
	 * @return Null if the class cannot be loaded
	 */
	public static Class<?> getClass(String className, ClassLoader classLoader) {
		if (className == null) {
			return null;
		}
		ClassLoader loader = classLoader;
		// A null loader falls back to the loader that loaded ReflectionUtils, so callers can pass
		// null.
		if (classLoader == null) {
			loader = ReflectionUtils.class.getClassLoader();
		}
		Class<?> clazz = null;
		try {
			// Only ClassNotFoundException is swallowed into a null result; any other throwable
			// from loadClass reaches the caller.
			clazz = loader.loadClass(className);
		} catch (ClassNotFoundException e) {
		}
		return clazz;
	}

	/**
	 *
	 * @param thisOne
	 * @param thatOne
	 * @return True if {@code thisOne} ClassLoader IS or IS a descendant of (has a delegation relationship with) {@code
	 * thatOne} ClassLoader
	 */
	public static boolean isSameOrDescendantsOf(ClassLoader thisOne, ClassLoader thatOne) {
		if (thisOne == null || thatOne == null) {
			return false;
		}
		ClassLoader cl = thisOne;
		// Walks only upward through getParent. For example, if an application loader's parent is
		// the system loader, asking whether the application loader descends from the system loader
		// gives true, while the reverse question gives false. A null thatOne is rejected above, so
		// the bootstrap loader (null) never matches.
		while (cl != null) {
			if (cl == thatOne) {
				return true;
			}
			cl = cl.getParent();
		}
		return false;
	}

	/**
	 * Null safe.
	 *
	 * @param o
	 * @param loader
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static boolean isClassLoaderSameOrDescendantsOf(Object o, ClassLoader loader) {
		if (o == null) {
			return false;
		}
		// A Class is judged by its own defining loader and any other object by its runtime class,
		// so the recursion goes at most one level deep.
		if (o instanceof Class) {
			return isSameOrDescendantsOf(((Class) o).getClassLoader(), loader);
		}

		return isClassLoaderSameOrDescendantsOf(o.getClass(), loader);
	}

	/**
	 * Sees private fields declared directly on clazz but not inherited ones. A missing field is
	 * left as the checked NoSuchFieldException so callers can log it and carry on with a null
	 * Field, while a SecurityException is wrapped.
	 */
	public static Field getDeclaredField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
		if (clazz == null || fieldName == null) {
			return null;
		}
		try {
			return clazz.getDeclaredField(fieldName);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unlike getDeclaredField, this searches public fields including inherited ones and turns a
	 * missing field into a RuntimeException.
	 */
	public static Field getField(Class<?> clazz, String fieldName) {
		if (clazz == null || fieldName == null) {
			return null;
		}
		try {
			return clazz.getField(fieldName);
		} catch (NoSuchFieldException | SecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A null obj reads a static field. The cast is unchecked, so a wrong expected type shows up as
	 * a ClassCastException at the caller's assignment, not here.
	 */
	public static <T> T getFieldValue(Field field, Object obj) {
		if (field == null) {
			return null;
		}
		T value = null;
		try {
			// Access is forced on to reach private fields and then set back, so after a successful
			// read the Field is left as it was found.
			boolean accessible = field.isAccessible();
			if (!accessible) {
				field.setAccessible(true);
			}
			@SuppressWarnings("unchecked")
			T t = (T) field.get(obj);
			value = t;
			if (!accessible) {
				field.setAccessible(accessible);
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}

		return value;
	}

	/**
	 * Counterpart of getFieldValue for writes; a null obj targets a static field.
	 */
	public static void setFieldValue(Field field, Object obj, Object value) {
		if (field == null) {
			return;
		}
		try {
			boolean accessible = field.isAccessible();
			if (!accessible) {
				field.setAccessible(true);
			}
			field.set(obj, value);
			if (!accessible) {
				field.setAccessible(accessible);
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unlike getDeclaredField, a missing method is wrapped in RuntimeException, so a null Method
	 * comes back only for a null class or name.
	 */
	public static Method getDeclaredMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
		if (clazz == null || methodName == null) {
			return null;
		}
		Method method = null;
		try {
			method = clazz.getDeclaredMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException | SecurityException e) {
			throw new RuntimeException(e);
		}
		return method;
	}

	/**
	 * Searches public methods including inherited ones, with the same error handling as
	 * getDeclaredMethod.
	 */
	public static Method getMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
		if (clazz == null || methodName == null) {
			return null;
		}
		Method method = null;
		try {
			method = clazz.getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException | SecurityException e) {
			throw new RuntimeException(e);
		}
		return method;
	}

	/**
	 * A null obj invokes a static method. An exception thrown inside the target arrives as
	 * InvocationTargetException and is wrapped again in RuntimeException.
	 */
	public static Object invokeMethod(Method method, Object obj, Object... args) {
		if (method == null) {
			return null;
		}
		Object result = null;
		try {
			boolean accessible = method.isAccessible();
			if (!accessible) {
				method.setAccessible(true);
			}
			result = method.invoke(obj, args);
			if (!accessible) {
				method.setAccessible(accessible);
			}
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new RuntimeException(e);
		}
		return result;
	}
}
