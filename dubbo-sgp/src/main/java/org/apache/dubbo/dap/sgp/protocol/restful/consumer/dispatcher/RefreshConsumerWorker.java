package org.apache.dubbo.dap.sgp.protocol.restful.consumer.dispatcher;

import org.apache.log4j.Logger;

/**
 * 接收registry的服务消息,重新生成Consumer<br>
 * 
 */
public class RefreshConsumerWorker implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(RefreshConsumerWorker.class);

    private static final int RUN_INTERVAL = 1000;

    private NodifyPipeline nodifyPipeline;
    private ConsumerReferenceCache consumerRefCache;

    private Thread workerThread;

    private volatile boolean runFlag = true;

    public RefreshConsumerWorker(NodifyPipeline nodifyPipeline, ConsumerReferenceCache consumerRefCache) {
        this.consumerRefCache = consumerRefCache;
        this.nodifyPipeline = nodifyPipeline;
        this.workerThread = new Thread(this, RefreshConsumerWorker.class.getSimpleName());
        this.workerThread.start();
    }


    @Override
    public void run() {
        while (runFlag) {
            try {
                // One poll per second, so changes arriving within that second are applied
                // together.
                Thread.sleep(RUN_INTERVAL);

                // Rechecked after sleeping so that stop() during the sleep skips one more refresh.
                if (runFlag) {
                    refreshConsumer();
                } else {
                    break;
                }
            } catch (Throwable e) {
                LOGGER.warn(
                        "there are some trouble occurs in refreshConsumerWorker thread, "
                                + "but thread will continue to run, unless the stop command.",
                        e);
            }
        }
    }

    private void refreshConsumer() {
        NodifyPipelineEntry serviceIdEntry = nodifyPipeline.poll();
        if (serviceIdEntry == null) {
            return;
        }

        consumerRefCache.changeConsumerReferenceCache(serviceIdEntry);
    }


    /**
     * 停止服务提供者订阅
     */
    public void stop() {
        // Set before the interrupt so the woken thread sees false and leaves.
        runFlag = false;
        if (workerThread != null) {
            workerThread.interrupt();
        }
    }
}
