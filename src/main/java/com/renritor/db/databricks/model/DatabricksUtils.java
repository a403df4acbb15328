/*
 * Helpers that fill JDBC connection properties with defaults only when the user has not already
 * supplied the key, either in the properties or as a ;key=value pair after the URL's first
 * semicolon. extractUrlParameters builds the map that setPropIfNotSet and isPropSpecified consult
 * alongside the properties.
 */
package com.renritor.db.databricks.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.utils.CommonUtils;

public class DatabricksUtils {
    public static void setPropIfNotSet(@NotNull Properties connProperties,
                                        @NotNull Map<String, String> urlParams,
                                        @NotNull String propName,
                                        @Nullable String propValue){
        // A key found in either source wins over the default. A null default is never stored,
        // since Properties rejects null values.
        if(!isPropSpecified(connProperties, urlParams, propName)){
            if(propValue == null){
                connProperties.remove(propName);
            } else {
                connProperties.put(propName, propValue);
            }
        }
    }

    public static  boolean isPropSpecified(@NotNull Properties connProperties,
                                            @NotNull Map<String, String> urlParams,
                                            @NotNull String propName){
        return connProperties.containsKey(propName) || urlParams.containsKey(propName);
    }

    public static Map<String, String> extractUrlParameters(DBPConnectionConfiguration configuration) {
        String url = configuration.getUrl();
        Map<String, String> urlParameters = new LinkedHashMap<>();
        if (!CommonUtils.isEmpty(url)) {
            int divPos = url.indexOf(';');
            if (divPos != -1 && divPos < url.length() - 1) {
                // We have additional parameters in the url string
                for (String param : url.substring(divPos + 1).split(";")) {
                    // A pair that does not split into exactly two parts, such as "Foo", "a=" or
                    // "a=b=c", is kept with a null value, so the key still counts as specified. A
                    // repeated key keeps its last value.
                    String[] pv = param.split("=");
                    if (pv.length == 2) {
                        urlParameters.put(pv[0], pv[1]);
                    } else {
                        urlParameters.put(pv[0], null);
                    }
                }
            }
        }
        return urlParameters;
    }
}
