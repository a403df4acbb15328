/* Stands in for the host program's type of this name. */
package org.jkiss.utils;

public class BeanUtils {
    /**
     * True when the object's class, one of its superclasses or one of their interfaces has the given name.
     */
    public static boolean isInstanceOf(Object object, String className) {
        return object != null && isAssignable(object.getClass(), className);
    }

    private static boolean isAssignable(Class<?> type, String className) {
        if (type == null) {
            return false;
        }
        if (type.getName().equals(className)) {
            return true;
        }
        for (Class<?> iface : type.getInterfaces()) {
            if (isAssignable(iface, className)) {
                return true;
            }
        }
        return isAssignable(type.getSuperclass(), className);
    }

    public static Object invokeObjectMethod(Object object, String methodName) throws ReflectiveOperationException {
        return object.getClass().getMethod(methodName).invoke(object);
    }
}
