/*
 * Acts as the host in two modes, chosen by the first argument. In the auth mode it builds the
 * named auth model, loads credentials from name=value auth properties, stops with exit status 1 if
 * they are incomplete, and prints the driver properties that initAuthentication writes. In the
 * spatial mode it asks the value handler provider for a handler for the given type name, wraps the
 * well-known text and SRID in the driver's geography or geometry class, and prints what the
 * handler turns it into.
 */
package com.renritor.db.databricks.example;

import com.databricks.jdbc.api.impl.DatabricksGeography;
import com.databricks.jdbc.api.impl.DatabricksGeometry;
import com.renritor.db.databricks.model.DatabricksConstants;
import com.renritor.db.databricks.model.auth.DatabricksM2MAuthModel;
import com.renritor.db.databricks.model.auth.DatabricksPersonalAccessTokenAuthModel;
import com.renritor.db.databricks.model.auth.DatabricksU2MAuthModel;
import com.renritor.db.databricks.model.auth.oauth.DatabricksOAuthAuthModel;
import com.renritor.db.databricks.model.data.DatabricksValueHandlerProvider;

import java.util.Properties;
import java.util.TreeMap;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthCredentials;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.data.DBDValueHandler;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.gis.DBGeometry;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.locationtech.jts.geom.Geometry;

/**
 * Does the host program's part: creates the plug-in's classes and calls them as the host would.
 * <pre>
 * token|m2m|u2m|oauth &lt;host&gt; &lt;jdbc-url&gt; [name=value ...]
 * spatial &lt;type-name&gt; &lt;wkt&gt; &lt;srid&gt;
 * </pre>
 */
public class DatabricksExample {

    public static void main(String[] args) throws Exception {
        // Only exactly four arguments select the spatial mode. A "spatial" call with another count
        // falls through: with fewer than three arguments it gets the usage text, and otherwise it
        // is rejected as an unknown auth model.
        if (args.length == 4 && args[0].equals("spatial")) {
            // The SRID must be a decimal integer, or parseInt throws NumberFormatException.
            fetchSpatial(args[1], args[2], Integer.parseInt(args[3]));
            return;
        }
        if (args.length < 3) {
            System.err.println("Usage: token|m2m|u2m|oauth <host> <jdbc-url> [name=value ...]\n"
                + "       spatial <type-name> <wkt> <srid>");
            // Exit status 2 marks bad usage; 1 marks incomplete credentials.
            System.exit(2);
        }
        DBAAuthModel<?> model = switch (args[0]) {
            case "token" -> new DatabricksPersonalAccessTokenAuthModel();
            case "m2m" -> new DatabricksM2MAuthModel();
            case "u2m" -> new DatabricksU2MAuthModel();
            case "oauth" -> new DatabricksOAuthAuthModel();
            default -> throw new IllegalArgumentException("Unknown auth model: " + args[0]);
        };
        if (!connect(model, args)) {
            System.exit(1);
        }
    }

    /**
     * The type parameter ties the credentials to their model. With only the wildcard type
     * DBAAuthModel<?> from main, the result of loadCredentials could not be passed back to
     * initAuthentication.
     */
    private static <C extends DBAAuthCredentials> boolean connect(DBAAuthModel<C> model, String[] args) throws Exception {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setHostName(args[1]);
        configuration.setUrl(args[2]);
        for (int i = 3; i < args.length; i++) {
            // The limit of 2 keeps later '=' signs in the value: "a=b=c" gives name "a" and value
            // "b=c", and a bare "flag" gives the value "".
            String[] pair = args[i].split("=", 2);
            configuration.setAuthProperty(pair[0], pair.length == 2 ? pair[1] : "");
        }
        // A new container on every run, so no state a model keeps per container survives between
        // runs.
        DBPDataSourceContainer container = new DBPDataSourceContainer() {
        };
        C credentials = model.loadCredentials(container, configuration);
        // Incomplete credentials stop here, before any sign-in or property is attempted.
        if (!credentials.isComplete()) {
            System.out.println("The credentials are not complete");
            return false;
        }
        Properties connProperties = new Properties();
        model.initAuthentication(new DBRProgressMonitor() {
        }, () -> container, credentials, configuration, connProperties);
        // Copying into a TreeMap prints the properties sorted by name, because a Properties table
        // has no fixed iteration order.
        new TreeMap<>(connProperties).forEach((name, value) -> System.out.println(name + "=" + value));
        return true;
    }

    private static void fetchSpatial(String typeName, String wkt, int srid) throws Exception {
        // Only the type name is supplied. The provider returns null for names it does not handle,
        // such as "STRING".
        DBDValueHandler handler = new DatabricksValueHandlerProvider().getValueHandler(null, null, () -> typeName);
        if (handler == null) {
            System.out.println("No handler for " + typeName);
            return;
        }
        // A name that starts with the geography constant gets the driver's geography class; every
        // other name, such as "GEOMETRY(4326)", gets the geometry class.
        Object value = typeName.startsWith(DatabricksConstants.TYPE_GEOGRAPHY) ? new DatabricksGeography(wkt, srid) : new DatabricksGeometry(wkt, srid);
        // The result-set lambda returns the same value for any column index, and the column asked
        // for is 1.
        DBGeometry fetched = (DBGeometry) handler.fetchValueObject(new DBCSession() {
        }, index -> value, () -> typeName, 1);
        Object geometry = fetched.getRawValue();
        // A JTS geometry is printed with its SRID; any other raw value, such as a plain string, is
        // printed as it is.
        System.out.println(geometry instanceof Geometry jts ? jts + " SRID=" + jts.getSRID() : geometry);
    }
}
