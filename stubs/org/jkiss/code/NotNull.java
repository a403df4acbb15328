/* Stands in for the host program's type of this name. */
package org.jkiss.code;

public @interface NotNull {
}
