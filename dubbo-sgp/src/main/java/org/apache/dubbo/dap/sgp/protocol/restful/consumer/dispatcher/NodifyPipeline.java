package org.apache.dubbo.dap.sgp.protocol.restful.consumer.dispatcher;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.dubbo.common.URL;
import org.apache.log4j.Logger;

/**
 * 接收订阅对象的流水线
 * 
 */
public class NodifyPipeline {
    private static final Logger LOGGER = Logger.getLogger(NodifyPipeline.class);
    
    private final Lock lock = new ReentrantLock();
    
    /**
     * Capacity 1: at most one entry waits, and later notifications merge into it until the worker
     * takes it.
     */
    private Queue<NodifyPipelineEntry> serviceIdEntryQueue = new ArrayBlockingQueue<NodifyPipelineEntry>(1);
    
    public NodifyPipeline() {
        
    }
    
    public void putUrls(List<URL> urls) {
        
        // 这里可能出现不同的urls进入的时候,出现数据顺序错乱的问题.
        try {
            lock.lock();
            LOGGER.info("notify urls is:" + urls);
            // Take the waiting entry so new URLs merge into it; null means the worker already took
            // it.
            NodifyPipelineEntry serviceIdEntry = serviceIdEntryQueue.poll();
            if (serviceIdEntry == null) {
                serviceIdEntry = new NodifyPipelineEntry();
            }
            LOGGER.info("previous serviceIdEntry is:" + serviceIdEntry);
            
            for (URL url : urls) {
                // Protocol "empty" marks a service as deleted; any other protocol is an update.
                if ("empty".equalsIgnoreCase(url.getProtocol())) {
                    serviceIdEntry.putDeletedServiceId(url);
                } else {
                    serviceIdEntry.putUpdatedServiceId(url);
                }
            }
            LOGGER.info("after merge, serviceIdEntry is:" + serviceIdEntry);

            // An entry with nothing to apply is not queued.
            if (!serviceIdEntry.isEmpty()) {
                if (!serviceIdEntryQueue.offer(serviceIdEntry)) {
                    LOGGER.warn("there are illegal state, one more thread enter. ");
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public NodifyPipelineEntry poll() {
        return serviceIdEntryQueue.poll();
    }

    protected Queue<NodifyPipelineEntry> getServiceIdEntryQueue() {
        return serviceIdEntryQueue;
    }
}
