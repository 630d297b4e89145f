/*
 * Static helpers that load classes by name and create objects or call methods by reflection.
 * Constructors and methods are matched among public members only, by name and by exact parameter
 * types given as a Class array alongside the argument values. All three invoke entry points end in
 * one private method that looks the method up on a class and calls it on an instance, or on null
 * for a static call.
 */
package com.obterex.sdk.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionUtils {

    /**
     * Throws ClassNotFoundException for an unknown name rather than returning null, and
     * initializes the class when it loads.
     */
    public static Class forName(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    /**
     * Returns true only when the class loads; a missing class prints the stack trace and gives
     * false.
     */
    public static boolean classExists(String className) {
        boolean exist = false;
        try {
            Class clazz = Class.forName(className);
            if (clazz != null) {
                exist = true;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return exist;
    }

    /**
     * Looks only for a public method with no parameters, inherited ones included; a method that
     * needs arguments, or any exception, prints the trace and gives false.
     */
    public static boolean methodExists(String className, String methodName) {
        boolean exist = false;
        try {
            Class<?> clazz = Class.forName(className);
            clazz.getMethod(methodName);
            exist = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exist;
    }

    /**
     * For example cArgs {String.class} with args {"a"} calls the public one-String constructor; an
     * exception thrown inside the constructor arrives wrapped in InvocationTargetException.
     */
    public static Object createInstance(String className, Class[] cArgs, Object... args) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        Class<?> classObject = Class.forName(className);
        Constructor<?> constructor = classObject.getConstructor(cArgs);
        return constructor.newInstance(args);
    }

    public static Object createDefaultInstance(String className) throws ClassNotFoundException,
                                                                        InstantiationException,
                                                                        IllegalAccessException {
        return createDefaultInstance(forName(className));
    }

    /**
     * Needs an accessible no-argument constructor; abstract classes and interfaces throw
     * InstantiationException.
     */
    public static Object createDefaultInstance(Class classObject) throws InstantiationException, IllegalAccessException {
        return classObject.newInstance();
    }

    public static Object invokeStaticMethod(String className, String methodName, Class[] cArgs, Object... args) throws ClassNotFoundException,
                                                                                                                        NoSuchMethodException,
                                                                                                                        IllegalAccessException,
                                                                                                                        InvocationTargetException {
        // A null target tells Method.invoke the method is static; naming an instance method here
        // makes invoke throw NullPointerException.
        return invokeMethod(Class.forName(className), methodName, null, cArgs, args);
    }

    public static Object invokeInstanceMethod(String className, String methodName, Class[] cArgs, Object... args) throws ClassNotFoundException,
                                                                                                                         NoSuchMethodException,
                                                                                                                         InstantiationException,
                                                                                                                         IllegalAccessException,
                                                                                                                         InvocationTargetException {
        // Each call runs the method on a new object made with the no-argument constructor.
        return invokeMethod(Class.forName(className), methodName, createDefaultInstance(className), cArgs, args);
    }

    public static Object invokeInstanceMethod(Object instance, String methodName, Class[] cArgs, Object... args) throws NoSuchMethodException,
                                                                                                                        IllegalAccessException,
                                                                                                                        InvocationTargetException {
        // The method is resolved on the object's runtime class, so public methods added by a
        // subclass are found.
        return invokeMethod(instance.getClass(), methodName, instance, cArgs, args);
    }

    private static Object invokeMethod(Class classObject, String methodName, Object instance, Class[] cArgs, Object... args) throws NoSuchMethodException,
                                                                                                                                     IllegalAccessException,
                                                                                                                                     InvocationTargetException {
        // A null cArgs is treated as an empty parameter list.
        Method methodObject = classObject.getMethod(methodName, cArgs);
        return methodObject.invoke(instance, args);
    }
}
