/*
 * Removes entries tied to the released class loader from fastjson's global caches: the serializer
 * cache of SerializeConfig, the deserializer caches of ParserConfig, and the mappings map of
 * TypeUtils. For the two config classes, getCache calls the static getGlobalInstance and reads a
 * named cache field from the returned object. flushCache then treats that object as a chained hash
 * table and hands its bucket array to DefaultEntryArrayMapWrapper, which drops entries whose key
 * class comes from the loader or is listed in classesToRemove. cleanUp runs the serializer, parser
 * and TypeUtils steps in that order, and each step catches its own exception so the later steps
 * still run.
 */
package cn.talreren.classloader.leak.prevention.cleanup;

import cn.talreren.classloader.leak.prevention.ClassLoaderLeakPreventor;
import cn.talreren.classloader.leak.prevention.ClassLoaderPreMortemCleanUp;
import cn.talreren.classloader.leak.prevention.CleanUpUtils;
import cn.talreren.classloader.leak.prevention.LogUtils;
import cn.talreren.classloader.leak.prevention.ReflectionUtils;
import cn.talreren.classloader.leak.prevention.cleanup.helper.DefaultEntryArrayMapWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AlibabaFastjsonCleanUp implements ClassLoaderPreMortemCleanUp {

	/**
	 * Shared and static, and filled only in the static initializer, so every call sees the same
	 * one-element set.
	 */
	private static final Set<Class<?>> classesToRemove = new HashSet<Class<?>>();
	static {
		// Cache entries keyed by these classes are always removed, whatever their class loader
		classesToRemove.add(SQLException.class);
	}

	/**
	 * Size and index mask of the bucket array passed to the wrapper. The mask is TABLE_SIZE minus
	 * one, the power-of-two form where hash & mask gives an index from 0 to 1023; for example,
	 * 1500 & 1023 is 476.
	 */
	private static final int TABLE_SIZE = 1024;
	private static final int TABLE_MASK = 1023;

	/**
	 * Reflective names of the entry's key field, the entry's chain link and the cache's bucket
	 * array field, used by flushCache and the wrapper.
	 */
	private static final String NAME_ENTRY_KEY = "key";
	private static final String NAME_ENTRY_NEXT = "next";
	private static final String NAME_TABLE = "buckets";

	@Override
	public void cleanUp(ClassLoaderLeakPreventor preventor) {
		String callerClassName = getClass().getSimpleName();
		LogUtils.info(callerClassName, "cleanUpSerializeConfig starting");
		cleanUpSerializeConfig(preventor);
		LogUtils.info(callerClassName, "cleanUpParserConfig starting");
		cleanUpParserConfig(preventor);
		LogUtils.info(callerClassName, "cleanUpTypeUtils starting");
		cleanUpTypeUtils(preventor);
	}

	private void cleanUpTypeUtils(ClassLoaderLeakPreventor preventor) {
		try {
			ClassLoader leakSafeClassLoader = preventor.getLeakSafeClassLoader();
			ClassLoader classLoader = preventor.getClassLoader();
			String className = "com.alibaba.fastjson.util.TypeUtils";
			String callerClassName = getClass().getSimpleName();
			Class<?> clazz = ReflectionUtils.getClass(className, leakSafeClassLoader);
			if (clazz == null) {
				LogUtils.logNotExists(callerClassName, className);
				return;
			}
			String fieldName = "mappings";
			// Unlike the other steps, a missing mappings field is not caught here: the
			// NoSuchFieldException goes to the outer catch and is reported as an error.
			Field field = ReflectionUtils.getDeclaredField(clazz, fieldName);
			Map<?, ?> map = ReflectionUtils.getFieldValue(field, null);
			// mappings is cleaned by value through cleanUpMapValue, not by key, and the info line
			// below is written even when nothing was removed.
			Set<String> flushed = CleanUpUtils.cleanUpMapValue(map, classLoader);
			LogUtils.logFlushed("AlibabaFastjsonCleanUp.cleanUpTypeUtils", flushed);
			LogUtils.info(callerClassName, "clear TypeUtils's mappings");
		} catch (Exception e) {
			preventor.error("AlibabaFastjsonCleanUp, cleanUpTypeUtils exception.");
			preventor.error(e);
		}
	}

	private void cleanUpSerializeConfig(ClassLoaderLeakPreventor preventor) {
		ClassLoader leakSafeClassLoader = preventor.getLeakSafeClassLoader();
		ClassLoader classLoader = preventor.getClassLoader();
		String callerClassName = getClass().getSimpleName();
		try {
			String className = "com.alibaba.fastjson.serializer.SerializeConfig";
			Class<?> clazz = ReflectionUtils.getClass(className, leakSafeClassLoader);
			if (clazz == null) {
				LogUtils.logNotExists(callerClassName, className);
				return;
			}
			Set<String> flushed = flushSerializers(clazz, classLoader);
			LogUtils.logFlushed("AlibabaFastjsonCleanUp.cleanUpSerializeConfig", flushed);
		} catch (Exception e) {
			preventor.error("AlibabaFastjsonCleanUp, flushSerializers exception.");
			preventor.error(e);
		}
	}

	private void cleanUpParserConfig(ClassLoaderLeakPreventor preventor) {
		ClassLoader leakSafeClassLoader = preventor.getLeakSafeClassLoader();
		ClassLoader classLoader = preventor.getClassLoader();
		String callerClassName = getClass().getSimpleName();
		try {
			String className = "com.alibaba.fastjson.parser.ParserConfig";
			Class<?> clazz = ReflectionUtils.getClass(className, leakSafeClassLoader);
			if (clazz == null) {
				LogUtils.logNotExists(callerClassName, className);
				return;
			}

			// Both the derializers and deserializers fields are tried. Whichever one is absent in
			// the loaded library logs a missing field and returns an empty set, so normally only
			// one of the two flushes does any work.
			Set<String> flushed = flushDerializers(clazz, classLoader);
			LogUtils.logFlushed("AlibabaFastjsonCleanUp.cleanUpParserConfig", flushed);
			flushed = flushDeserializers(clazz, classLoader);
			LogUtils.logFlushed("AlibabaFastjsonCleanUp.cleanUpParserConfig", flushed);
		} catch (Exception e) {
			preventor.error("AlibabaFastjsonCleanUp, flushDerializers exception.");
			preventor.error(e);
		}
	}

	/**
	 * The throws clause comes from flushCache, which can still fail on a missing bucket field
	 * after the missing cache field has been handled here.
	 */
	private Set<String> flushSerializers(Class<?> clazz, ClassLoader classLoader) throws NoSuchFieldException {
		String callerClassName = getClass().getSimpleName();
		String nameMethodGetGlobal = "getGlobalInstance";
		String nameFieldCache = "serializers";

		Object cache = null;
		try {
			cache = getCache(clazz, nameMethodGetGlobal, nameFieldCache);
		} catch (NoSuchFieldException e) {
			LogUtils.logNoSuchField(callerClassName, nameFieldCache, clazz.getName(), null);
		}
		if (cache != null) {
			return flushCache(cache, classLoader);
		}
		return Collections.emptySet();
	}

	private Set<String> flushDerializers(Class<?> clazz, ClassLoader classLoader) throws NoSuchFieldException {
		String callerClassName = getClass().getSimpleName();
		String nameMethodGetGlobal = "getGlobalInstance";
		String nameFieldCache = "derializers";

		Object cache = null;
		try {
			cache = getCache(clazz, nameMethodGetGlobal, nameFieldCache);
		} catch (NoSuchFieldException e) {
			LogUtils.logNoSuchField(callerClassName, nameFieldCache, clazz.getName(),
					"Fastjson version >= 1.2.25 should ignore this");
		}
		if (cache != null) {
			return flushCache(cache, classLoader);
		}
		return Collections.emptySet();
	}

	private Set<String> flushDeserializers(Class<?> clazz, ClassLoader classLoader) throws NoSuchFieldException {
		String callerClassName = getClass().getSimpleName();
		String nameMethodGetGlobal = "getGlobalInstance";
		String nameFieldCache = "deserializers";

		Object cache = null;
		try {
			cache = getCache(clazz, nameMethodGetGlobal, nameFieldCache);
		} catch (NoSuchFieldException e) {
			LogUtils.logNoSuchField(callerClassName, nameFieldCache, clazz.getName(),
					"Fastjson version < 1.2.25 should ignore this");
		}
		if (cache != null) {
			return flushCache(cache, classLoader);
		}

		return Collections.emptySet();
	}

	/**
	 * Both removal passes run on one wrapper over the live bucket array. Their results are merged
	 * into one set, so a name removed by both passes appears only once.
	 */
	private Set<String> flushCache(Object cache, ClassLoader classLoader) throws NoSuchFieldException {
		Class<? extends Object> cacheClass = cache.getClass();
		Field tableField = ReflectionUtils.getDeclaredField(cacheClass, NAME_TABLE);
		// The bucket field must hold an object array, or reading it throws.
		Object[] table = ReflectionUtils.getFieldValue(tableField, cache);
		DefaultEntryArrayMapWrapper wrapper = new DefaultEntryArrayMapWrapper(table, TABLE_SIZE, TABLE_MASK,
				NAME_ENTRY_KEY, NAME_ENTRY_NEXT);

		Set<String> removedByKeyClassLoader = wrapper.removeByKeyClassLoader(classLoader);
		Set<String> removedByKeyClasses = wrapper.removeByKeyClasses(classesToRemove);
		Set<String> removed = new HashSet<String>();
		removed.addAll(removedByKeyClassLoader);
		removed.addAll(removedByKeyClasses);
		return removed;
	}

	private Object getCache(Class<?> clazz, String nameMethodGetGlobal, String nameFieldCache)
			throws NoSuchFieldException {
		// getGlobalInstance is looked up with no parameter types and invoked on a null target, so
		// it must be a static method that takes no arguments. If it is missing, the
		// RuntimeException from getDeclaredMethod escapes the flush helper and lands in the
		// caller's catch.
		Method getGlobalMethod = ReflectionUtils.getDeclaredMethod(clazz, nameMethodGetGlobal);
		Object globalInstance = ReflectionUtils.invokeMethod(getGlobalMethod, null);
		Field cacheField = ReflectionUtils.getDeclaredField(clazz, nameFieldCache);
		return ReflectionUtils.getFieldValue(cacheField, globalInstance);
	}
}
