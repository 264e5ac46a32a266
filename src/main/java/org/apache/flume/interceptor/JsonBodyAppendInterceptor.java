/*
 * Rewrites each event's body as a JSON object whose "body" field holds the original body text,
 * plus one field per configured header key holding that header's value. The Builder reads the key
 * list and separator from the Flume context, the constructor splits the list once, and each
 * intercept call reuses that list. Events are changed in place.
 */
package org.apache.flume.interceptor;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonBodyAppendInterceptor implements Interceptor {
    
    private static final Logger logger =  LoggerFactory.getLogger(JsonBodyAppendInterceptor.class);

    private final String keys;
    private final String keySeparator;
    /**
     * Stays null when keys is null or empty, and intercept then writes only the body field.
     */
    private List<String> appendKeys;
    
    private JsonBodyAppendInterceptor(String keys, String keySeparator) {
        this.keys = keys;
        this.keySeparator = keySeparator;
        if (keys != null && !keys.isEmpty()) {
            appendKeys = new ArrayList<>();
            // keySeparator is used as a regular expression
            for (String headerKey : keys.split(keySeparator)) {
                // With the default separator, "host|ip" gives ["host","ip"], and split drops
                // trailing empty entries, so "host|" gives only ["host"].
                appendKeys.add(headerKey);
            }
        }
    }

    @Override
    public void initialize() {
    }

    @Override
    public Event intercept(Event event) {
        
        Map<String, String> headers = event.getHeaders();
        
        logger.info(String.format("intercept: headers=%s,appendKeys=%s", headers, appendKeys));
        
        JsonObject jsonObj = new JsonObject();
        // Decoding here and encoding at the setBody call both use the platform default charset.
        jsonObj.addProperty("body", new String(event.getBody()));
        
        if (appendKeys != null && !appendKeys.isEmpty()) {
            for (String appendKey : appendKeys) {
                // A header missing from the event gives a JSON null value, and a key named "body"
                // replaces the original body field.
                jsonObj.addProperty(appendKey, headers.get(appendKey));
            }
        }
        
        event.setBody(jsonObj.toString().getBytes());
        
        return event;
    }

    @Override
    public List<Event> intercept(List<Event> events) {
        for (Event event : events) {
            intercept(event);
        }
        // The same list is returned and no event is dropped.
        return events;
    }

    @Override
    public void close() {
    }
    
    public static class Builder implements Interceptor.Builder {
        
        private String keys = Constants.KEYS;
        private String keySeparator = Constants.KEYS_SEPARATOR;

        @Override
        public Interceptor build() {
            logger.info(String.format(
                    "Creating JsonBodyAppendInterceptor: keys=%s,keySeparator=%s",
                    keys, keySeparator));
            return new JsonBodyAppendInterceptor(keys, keySeparator);
        }

        @Override
        public void configure(Context context) {
            keys = context.getString(Constants.KEYS, Constants.KEYS);
            keySeparator = context.getString(Constants.KEYS_SEPARATOR,
                    Constants.KEYS_SEPARATOR_DFLT);
        }
        
    }
    
    public static class Constants {
        
        public static String KEYS = "keys";
        public static String KEYS_SEPARATOR = "keySeparator";
        /**
         * The pipe is escaped because the separator is applied as a regular expression.
         */
        public static String KEYS_SEPARATOR_DFLT = "\\|";
        
    }

}
