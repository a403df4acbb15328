/*
 * Base credentials shared by the token, client-credentials and user-login auth types. It holds the
 * HTTP path, exposed as a @Property, and counts as complete only when that path is non-empty;
 * subclasses add their own fields to isComplete.
 */
package com.renritor.db.databricks.model.auth;

import org.jkiss.dbeaver.model.access.DBAAuthCredentials;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.utils.CommonUtils;

public abstract class DatabricksBaseAuthCredentials implements DBAAuthCredentials {
    private String httpPath;

    @Property
    public String getHttpPath() {
        return httpPath;
    }

    public void setHttpPath(String httpPath) {
        this.httpPath = httpPath;
    }

    public boolean isComplete() {
        return CommonUtils.isNotEmpty(httpPath);
    }
}
