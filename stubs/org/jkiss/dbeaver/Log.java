/* Stands in for the host program's type of this name. */
package org.jkiss.dbeaver;

/**
 * Prints to standard error.
 */
public class Log {
    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }

    public void info(String message) {
        System.err.println(name + ": " + message);
    }

    public void debug(String message, Throwable error) {
        System.err.println(name + ": " + message + ": " + error);
    }
}
