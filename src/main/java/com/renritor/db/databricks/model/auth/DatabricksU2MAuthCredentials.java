/*
 * User-login credentials carry nothing beyond the inherited HTTP path, so completeness depends on
 * that path alone.
 */
package com.renritor.db.databricks.model.auth;

public class DatabricksU2MAuthCredentials extends DatabricksBaseAuthCredentials {

}
