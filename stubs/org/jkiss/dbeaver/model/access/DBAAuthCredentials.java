/* Stands in for the host program's type of this name. */
package org.jkiss.dbeaver.model.access;

public interface DBAAuthCredentials {
    boolean isComplete();
}
