package org.apache.dubbo.dap.sgp.protocol.restful.consumer.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.dubbo.common.URL;
import org.junit.jupiter.api.Test;

class NodifyPipelineTest {

    /**
     * A null version leaves the version parameter out entirely.
     */
    private static URL provider(String service, String version) {
        return URL.valueOf("restful://127.0.0.1:8080/" + service + "?interface=" + service
                + (version == null ? "" : "&version=" + version));
    }

    /**
     * An empty URL is a deletion of that service and version.
     */
    private static URL empty(String service, String version) {
        return URL.valueOf("empty://127.0.0.1/" + service + "?interface=" + service + "&version=" + version);
    }

    @Test
    void updatesAndDeletionsOfOneNotificationRoundAreMerged() {
        NodifyPipeline pipeline = new NodifyPipeline();
        // c.Svc has no version.
        pipeline.putUrls(Arrays.asList(provider("a.Svc", "1.0"), provider("a.Svc", "2.0"), provider("b.Svc", "1.0"),
                provider("c.Svc", null)));
        // a later notification before the worker polls is merged into the same entry
        pipeline.putUrls(Arrays.asList(empty("a.Svc", "1.0"), empty("b.Svc", "*")));

        // Both putUrls calls land in one entry, so a second poll finds nothing.
        NodifyPipelineEntry entry = pipeline.poll();
        assertNull(pipeline.poll());
        // The 1.0 update is cancelled by the later deletion of 1.0, so only 2.0 is left.
        assertEquals(Arrays.asList("2.0"), Arrays.asList(entry.getUpdatedServiceIdMap().get("a.Svc").keySet().toArray()));
        assertFalse(entry.getUpdatedServiceIdMap().containsKey("b.Svc"), "deleting version * drops every update");
        assertFalse(entry.getUpdatedServiceIdMap().containsKey("c.Svc"), "a URL without version is ignored");
        assertTrue(entry.getDeletedServiceIdMap().get("a.Svc").containsKey("1.0"));
        assertTrue(entry.getDeletedServiceIdMap().get("b.Svc").containsKey("*"));
    }

    @Test
    void anUpdateCancelsTheDeletionOfItsVersionAndOfAllVersions() {
        NodifyPipelineEntry entry = new NodifyPipelineEntry();
        entry.putDeletedServiceId(empty("a.Svc", "1.0"));
        entry.putDeletedServiceId(empty("a.Svc", "2.0"));
        entry.putDeletedServiceId(empty("a.Svc", "*"));
        // This update removes the deletions of 1.0 and of "*", and the deletion of 2.0 stays.
        entry.putUpdatedServiceId(provider("a.Svc", "1.0"));

        assertEquals(Arrays.asList("2.0"), Arrays.asList(entry.getDeletedServiceIdMap().get("a.Svc").keySet().toArray()));
        assertTrue(entry.getUpdatedServiceIdMap().get("a.Svc").containsKey("1.0"));
        assertFalse(entry.isEmpty());
    }

    @Test
    void anUpdateKeepsItsReferencesWithoutChangingTheMapThatRequestsStillRead() {
        ConsumerReferenceCache cache = new ConsumerReferenceCache(null, null);
        Map<String, ConsumerReferenceEntry> current = new HashMap<>();
        current.put("1.0", null);
        current.put("*", null);
        // current plays the map that requests are reading when the update arrives.
        cache.getConsumerRefMap().put("a.Svc", current);
        NodifyPipelineEntry entry = new NodifyPipelineEntry();
        entry.putUpdatedServiceId(provider("a.Svc", "1.0"));

        cache.changeConsumerReferenceCache(entry);
        assertEquals(current.keySet(), cache.getConsumerRefMap().get("a.Svc").keySet());
        // The update must build a new map instead of changing current in place. current still
        // holds its two versions, and the new map has the same keys.
        assertEquals(2, current.size());
    }
}
