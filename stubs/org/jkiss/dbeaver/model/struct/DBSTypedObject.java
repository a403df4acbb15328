/* Stands in for the host program's type of this name. */
package org.jkiss.dbeaver.model.struct;

public interface DBSTypedObject {
    String getTypeName();
}
