/*
 * Checks that the interceptor, built by class name and configured from a "keys" setting, rewrites
 * each event body into a JSON object. The expected object holds "body" first and then each
 * configured header in configured order, whether the events come singly or as a batch.
 */
package org.apache.flume.interceptor;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.event.EventBuilder;
import org.junit.Test;

public class JsonBodyAppendInterceptorTest {

    /**
     * Builds through InterceptorBuilderFactory so the builder's public class name is exercised,
     * and configure must run before build.
     */
    private static Interceptor build(Map<String, String> settings) throws Exception {
        Interceptor.Builder builder = InterceptorBuilderFactory.newInstance(
                JsonBodyAppendInterceptor.Builder.class.getName());
        builder.configure(new Context(settings));
        return builder.build();
    }

    /**
     * Every event body here is "x", and the result is decoded with the platform default charset.
     */
    private static String intercept(Interceptor interceptor, Map<String, String> headers) {
        return new String(interceptor.intercept(EventBuilder.withBody("x".getBytes(), headers)).getBody());
    }

    @Test
    public void appendsNamedHeadersToEachBodyOfABatch() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("topic", "demo");
        headers.put("host", "127.0.0.1");
        // No keySeparator is given, yet "topic|host" is expected to yield two keys, so a pipe is
        // the default separator.
        List<Event> events = build(Collections.singletonMap("keys", "topic|host")).intercept(Arrays.asList(
                EventBuilder.withBody("hello".getBytes(), headers),
                EventBuilder.withBody("world".getBytes(), Collections.singletonMap("host", "localhost"))));

        assertEquals("{\"body\":\"hello\",\"topic\":\"demo\",\"host\":\"127.0.0.1\"}",
                new String(events.get(0).getBody()));
        // The missing topic header is expected as a JSON null rather than being dropped.
        assertEquals("{\"body\":\"world\",\"topic\":null,\"host\":\"localhost\"}",
                new String(events.get(1).getBody()));
    }

    @Test
    public void keysAreSplitByTheSeparatorAndMayBeEmpty() throws Exception {
        Map<String, String> settings = new HashMap<>();
        // With separator ",", "a,b|c" gives the keys "a" and "b|c", so the pipe stays in the
        // second key's name.
        settings.put("keys", "a,b|c");
        settings.put("keySeparator", ",");
        Map<String, String> headers = new HashMap<>();
        headers.put("a", "1");
        headers.put("b|c", "2");
        assertEquals("{\"body\":\"x\",\"a\":\"1\",\"b|c\":\"2\"}", intercept(build(settings), headers));
        // An empty keys value yields no header fields, leaving only the body.
        assertEquals("{\"body\":\"x\"}", intercept(build(Collections.singletonMap("keys", "")), headers));
    }
}
