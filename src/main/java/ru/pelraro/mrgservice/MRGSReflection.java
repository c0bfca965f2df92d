package ru.pelraro.mrgservice;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;

/**
 * Provides possibility of using reflection in MRGS SDK for invoking some API from APK
 * Can invoke dynamic/static methods or get/set dynamic/static field values
 */
class MRGSReflection {
    /**
     * When false, every failure is only logged and callers get null or no effect. When true,
     * failures are rethrown wrapped in RuntimeException.
     */
    static boolean THROW_EXCEPTIONS = false;

    private MRGSReflection() {}

    /**
     * Cache of resolved classes
     */
    static class ReflectionCache {
        /**
         * Hashtable locks each call, but containsKey followed by get/put is not atomic. Two
         * threads may both call forName, and both store the same Class for that loader.
         */
        private static final Map<String, Class> CLASS_CACHE = new Hashtable<String, Class>();

        static Class<?> getClass(String name) throws ClassNotFoundException {
            Class result;
            if (CLASS_CACHE.containsKey(name)) {
                result = CLASS_CACHE.get(name);
            } else {
                // Resolves through this class's loader and runs the target class's static
                // initializers on first lookup.
                result = Class.forName(name);
                CLASS_CACHE.put(name, result);
            }
            return result;
        }
    }

    /**
     * Checks if class with specified name exists in current classloader
     * @param className - name of class
     * @return true if class exists, false otherwise
     */
    static boolean isClassExists(String className) {
        boolean result = false;
        try {
            ReflectionCache.getClass(className);
            result = true;
        } catch (ClassNotFoundException ex) { }
        return result;
    }

    /**
     * Set new value of static field
     * @param className - name of class where static field located
     * @param fieldName - name of static field
     * @param value - new value of field
     */
    static void setStaticField(String className, String fieldName, Object value)
    {
        try {
            final Class<?> clazz = ReflectionCache.getClass(className);
            // getField finds public fields only, including inherited ones. A non-static field
            // fails because the receiver is null, and that failure is caught below.
            Field field = clazz.getField(fieldName);
            field.set(null, value);
        }
        catch (Exception ex)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to set static field %s.%s via reflection", className, fieldName), ex);
            if (THROW_EXCEPTIONS)
                throw new RuntimeException(ex);
        }
    }

    /**
     * Invoke dynamic (non-static) method of specified object without parameters
     * @param object - instance of object, where method will be called
     * @param methodName - name of method to invoke
     * @return result of method invocation (for void methods returns null)
     */
    static Object invokeDynamicMethod(Object object, String methodName)
    {
        return invokeDynamicMethod(object, methodName, new Class[0]);
    }

    /**
     * Invoke dynamic (non-static) method of specified object with parameters
     * @param object - instance of object, where method will be called
     * @param methodName - name of method to invoke
     * @param parameterTypes - types of parameters
     * @param parameters - values of parameters
     * @return result of method invocation (for void methods returns null)
     */
    static Object invokeDynamicMethod(Object object, String methodName, Class[] parameterTypes, Object... parameters)
    {
        // This arity check sits outside the try, so a mismatch always throws, whatever
        // THROW_EXCEPTIONS says. Called with no varargs, parameters is an empty array, so
        // parameterTypes must be empty too.
        if ((parameters != null) && (parameters.length != parameterTypes.length)) {
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)",
                    parameterTypes.length, parameters.length));
        }

        Object result = null;
        try
        {
            final Class<?> clazz = object.getClass();
            // getMethod matches public methods by exact parameter types, so boolean.class and
            // Boolean.class are different signatures. Boxed arguments are unboxed by invoke.
            final Method method = clazz.getMethod(methodName, parameterTypes);
            // An exception thrown by the target arrives wrapped in InvocationTargetException and
            // is handled like any lookup failure.
            result = method.invoke(object, parameters);
        }
        catch (Exception ex)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection", object.getClass().getName(), methodName), ex);
            if (THROW_EXCEPTIONS)
                throw new RuntimeException(ex);
        }
        return result;
    }

    /**
     * Invoke static method of specified class without parameters
     * @param className - class name, where method will be called
     * @param methodName - name of method to invoke
     */
    static void invokeStaticMethod(String className, String methodName)
    {
        invokeStaticMethod(className, methodName, new Class[0]);
    }

    /**
     * Invoke static method of specified object with parameters
     * @param className - class name, where method will be called
     * @param methodName - name of method to invoke
     * @param parameterTypes - types of parameters
     * @param parameters - values of parameters
     */
    static void invokeStaticMethod(String className, String methodName, Class<?>[] parameterTypes, Object... parameters)
    {
        if ((parameters != null) && (parameters.length != parameterTypes.length)) {
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)",
                    parameterTypes.length, parameters.length));
        }

        try
        {
            final Class<?> clazz = ReflectionCache.getClass(className);
            final Method method = clazz.getMethod(methodName, parameterTypes);
            // A null receiver works only for static methods. For an instance method the resulting
            // exception is caught and logged.
            method.invoke(null, parameters);
        }
        catch (Exception ex)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection", className, methodName), ex);
            if (THROW_EXCEPTIONS)
                throw new RuntimeException(ex);
        }
    }

    /**
     * Invoke static method of specified class without parameters
     * @param className - class name, where method will be called
     * @param methodName - name of method to invoke
     * @return result of method invocation (for void methods returns null)
     */
    static Object invokeStaticMethodWithResult(String className, String methodName)
    {
        return invokeStaticMethodWithResult(className, methodName, new Class[0]);
    }

    /**
     * Invoke static method of specified object with parameters
     * @param className - class name, where method will be called
     * @param methodName - name of method to invoke
     * @param parameterTypes - types of parameters
     * @param parameters - values of parameters
     * @return result of method invocation (for void methods returns null)
     */
    static Object invokeStaticMethodWithResult(String className, String methodName, Class<?>[] parameterTypes, Object... parameters)
    {
        if ((parameters != null) && (parameters.length != parameterTypes.length)) {
            throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)",
                    parameterTypes.length, parameters.length));
        }

        // A failure returns null, which callers cannot tell apart from a method that legitimately
        // returned null or is void.
        Object result = null;
        try
        {
            final Class<?> clazz = ReflectionCache.getClass(className);
            final Method method = clazz.getMethod(methodName, parameterTypes);
            result = method.invoke(null, parameters);
        }
        catch (Exception ex)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection", className, methodName), ex);
            if (THROW_EXCEPTIONS)
                throw new RuntimeException(ex);
        }
        return result;
    }

    /**
     * Gets value of static object field with specified name
     * @param className - name of class where static field located
     * @param fieldName - name of static field
     * @return value of static field
     */
    static Object getStaticField(String className, String fieldName)
    {
        Object result = null;
        try
        {
            final Class<?> clazz = ReflectionCache.getClass(className);
            final Field field = clazz.getField(fieldName);
            result = field.get(null);
        }
        catch (Exception ex)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to get static field %s.%s via reflection", className, fieldName), ex);
            if (THROW_EXCEPTIONS)
                throw new RuntimeException(ex);
        }
        return result;
    }

    /**
     * Gets enum value whose name() matches the specified name
     * @param enumClassName full name of enum class
     * @param enumValueName name of specified enum field
     * @return Object that fits this enum, or null if not found
     */
    @SuppressWarnings("unchecked")
    static Object getEnumValue(String enumClassName, String enumValueName) {
        try {
            Class<?> clazz = ReflectionCache.getClass(enumClassName);
            if (!clazz.isEnum()) {
                return null;
            }

            Class<? extends Enum> enumClass = (Class<? extends Enum>)clazz;
            // Match is on name() and case-sensitive. An unknown name or a non-enum class returns
            // null without logging.
            for (Enum e : enumClass.getEnumConstants()) {
                if (e.name().equals(enumValueName))
                    return e;
            }
        } catch (Exception ex) {
            MRGSLog.error(String.format("[REFLECTION] Fail to get enum value %s.%s via reflection", enumClassName, enumValueName), ex);
            if (THROW_EXCEPTIONS)
                throw new RuntimeException(ex);
        }
        return null;
    }

    /**
     * Constructs and returns reflection instance of class with specified full class name (with empty constructor)
     * @param className Full name of class to be constructed
     * @return Instance object if everything is fine, or one with null instance orignal object
     */
    static Instance createInstance(final String className)
    {
        // The Instance is returned even on failure, holding null. invokeMethod on it logs and
        // returns null instead of throwing.
        Instance result = new MRGSReflection.Instance();
        try {
            final Class<?> clazz = ReflectionCache.getClass(className);
            result.create(clazz);
        } catch (Exception ex) {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", className), ex);
            if (THROW_EXCEPTIONS)
                throw new RuntimeException(ex);
        }
        return result;
    }

    /**
     * Constructs and returns reflection instance of class by calling the constructor matching argTypes with args.
     * On failure the error is only logged; set THROW_EXCEPTIONS to enable throwing
     * @param className Full name of class (case sensitive) that must be constructed
     * @param argTypes Array of arguments types that Class constructor must fit
     * @param args Array of arguments object values
     * @return Instance of object that was constructed, or instance with null object if fail
     */
    static Instance createInstance(final String className, final Class<?>[] argTypes, final Object... args)
    {
        Instance result = new Instance();
        try
        {
            final Class<?> clazz = ReflectionCache.getClass(className);
            result.create(clazz, argTypes, args);
        }
        catch (Exception ex)
        {
            MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", className), ex);
            if (THROW_EXCEPTIONS)
                throw new RuntimeException(ex);
        }
        return result;
    }

    /**
     * Reflection Instance class that represents any object constructed through reflection and has inner methods
     * for invoking on that instance
     */
    static class Instance
    {
        private Object mInstance = null;

        Instance() {}
        Instance(Object value) { mInstance = value; }
        Object getOriginalInstance() { return mInstance; }

        private void create(final Class<?> clazz) throws IllegalAccessException, InstantiationException
        {
            // Needs an accessible no-argument constructor. Anything the constructor throws,
            // checked or not, is caught by createInstance.
            mInstance = clazz.newInstance();
        }

        private void create(final Class<?> clazz, final Class<?>[] argTypes, final Object... args)
                throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
        {
            // getConstructor finds public constructors only, matched by exact argument types.
            final Constructor<?> ctr = clazz.getConstructor(argTypes);
            mInstance = ctr.newInstance(args);
        }

        Object invokeMethod(final String methodName) {
            return invokeMethod(methodName, new Class[0]);
        }

        Object invokeMethod(final String methodName, final Class<?>[] argTypes, final Object... args)  {
            // The arity mismatch throws before the null-instance check, so it fires even on a
            // failed Instance.
            if ((args != null) && (args.length != argTypes.length)) {
                throw new RuntimeException(String.format("Number of passed types (%d) does not match number of passed arguments (%d)",
                        argTypes.length, args.length));
            }
            Object result = null;
            if (mInstance == null) {
                MRGSLog.error(String.format("[REFLECTION] Cannot call dynamic method %s on null-object", methodName));
            } else {
                try
                {
                    final Class<?> clazz = mInstance.getClass();
                    final Method method = clazz.getMethod(methodName, argTypes);
                    result = method.invoke(mInstance, args);
                }
                catch (Exception ex)
                {
                    MRGSLog.error(String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection", mInstance.getClass().getName(),
                            methodName), ex);
                    if (THROW_EXCEPTIONS)
                        throw new RuntimeException(ex);
                }
            }
            return result;
        }
    }
}
