/*
 * Queues outgoing items for one channel and publishes them from its own background thread, which
 * the constructor starts. sendData serializes an item to JSON, wraps it in PendingData with a
 * rising request id, appends it to persistentData and returns the id. run starts the publisher,
 * then loops: it flushes the queue and waits up to RETRY_TIMEOUT_SEC on moreData. For each item
 * the callback gets successPush, delayedPush (with SET_RETRY, and the item is queued again after
 * the pass) or failedPush. readDataCached and writeDataCached load or save the whole queue as one
 * serialized object in the cache folder.
 */
package com.dalrebex.crowdsource.core;

import com.dalrebex.incentive.core.IncentiveManager;
import com.dalrebex.revent.client.CallbackPublisher;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CrowdSourcedPushTask<C>  extends Thread implements CallbackPublisher {

    /**
     * Bits are combined with |; the default, SET_RETRY | CLEAR_CACHE, equals 5.
     */
    public static final int SET_RETRY = 1; // In case of failure, data will be cached in memory and sent later.
    public static final int SET_PERSISTENT = 2;
    public static final int CLEAR_CACHE = 4;
    public static final int AUTO_RESTART = 8;

    /**
     * The pause between flush passes: wait(10 * 1000) gives 10000 ms, so items that failed are
     * tried again about once every 10 seconds.
     */
    private static final int RETRY_TIMEOUT_SEC = 10;

    private IncentiveManager mIncentiveManager = null;

    private static final String POSTFIX_PERSISTENT_PUSH_DATA = ".cached";

    /**
     * The request id is taken from the clock but never repeats. Example: at 1000 ms with a counter
     * of 0 the id is 1000; another item in the same millisecond finds 1000 <= 1000 and gets 1001;
     * an item at 1001 ms then gets 1002. The counter and lock are static, so ids rise across all
     * task instances.
     */
    protected class PendingData {
        byte[] data;
        long requestId;

        public PendingData(byte[] data) {
            this.data = data;
            synchronized (lockRequestId) {
                long timestamp = System.currentTimeMillis();
                if (timestamp <= cptPendingData) {
                    requestId = ++cptPendingData;
                } else {
                    cptPendingData = timestamp;
                    requestId = timestamp;
                }
            }
        }

        public byte[] getData() {
            return data;
        }

        public long getRequestId() {
            return requestId;
        }
    }

    protected Queue<PendingData> persistentData; // Data that must be forwarded when a communication channel has been established !
    /**
     * Failed items wait here until the pass ends, so the inner loop does not keep retrying them
     * within the same pass.
     */
    protected List<PendingData> requestsFailed = new ArrayList<PendingData>();
    static long cptPendingData = 0;
    static Boolean lockRequestId = new Boolean(true);


    protected Class<C> clazz;
    protected CrowdSourcedPushCallback<C> callback;
    /**
     * Set after any publish that does not throw, and not reset here.
     */
    protected boolean successfull = false;

    private CacheFolderInterface cacheFolder;

    private String locationId;

    private final Lock _mutex = new ReentrantLock(true);

    /**
     * volatile, so that terminate() called from another thread is seen by the run loop.
     */
    private volatile boolean doLoop = true;
    /**
     * The monitor the run thread waits on between passes; a notify on it cuts the wait short.
     */
    private Boolean moreData = new Boolean(true);
    private int options = 0;


    public CrowdSourcedPushTask(String locationId, Class<C> clazz, CrowdSourcedPushCallback<C> callback) {
        // By default: SET_RETRY | CLEAR_CACHE.
        this.clazz = clazz;
        this.callback = callback;
        this.locationId = locationId;
        this.options = SET_RETRY | CLEAR_CACHE;

        // The result is discarded, but a null clazz throws NullPointerException here, before the
        // thread is started.
        clazz.getName();

        persistentData = new LinkedList<PendingData>();
        // Publishing begins as soon as the task is built; no separate start call is needed.
        start(); // Start the thread.
    }

    public CrowdSourcedPushTask(String locationId, Class<C> clazz, int options, CrowdSourcedPushCallback<C> callback) {
        // options is a bitmask of SET_RETRY, SET_PERSISTENT, CLEAR_CACHE and AUTO_RESTART.
        // SET_RETRY will cause the thread to retry sending failed data later.

        this.clazz = clazz;
        this.callback = callback;
        this.locationId = locationId;
        this.options = options;

        clazz.getName();

        persistentData = new LinkedList<PendingData>();
        start(); // Start the thread.
    }

    /**
     * Returns the id later passed to the callback for this item, or -1 when dataToSend is null.
     */
    public synchronized long sendData(C dataToSend) {
        return initData(dataToSend);
    }

    /**
     * The loop exits only after the current wait or flush ends, which can take up to 10 seconds.
     */
    public void terminate() {
        doLoop = false;
        try {
            CrowdsourceManagerFactory.getSingleton().getSenderClient().stopPublisher(locationId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // build topic for response (publishing topic)
        String topicResp = clazz.getCanonicalName();
        topicResp = topicResp.replace(".", "") + "Response";


        try {
            // A failed start is ignored; the loop still runs, and later publishEvent failures
            // follow the retry path.
            CrowdsourceManagerFactory.getSingleton().getSenderClient().startPublisher(locationId);
        } catch (Exception e) {
            // Failed to initialize publishing connection.
        }

        while (doLoop) {
            try {
                flushPersistentData(topicResp);
                synchronized (moreData) {
                    try {
                        moreData.wait(RETRY_TIMEOUT_SEC * 1000);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                // just simply loop ...
            }
        }

    }

    /**
     * Takes the queue from its head, waiting for network connectivity before each attempt. An item
     * is removed whether or not it was sent, and any exception other than IOException or
     * NullPointerException also leaves publishSuccess false.
     */
    private void flushPersistentData(String topicResp) {

        boolean publishSuccess = false;
        while (!persistentData.isEmpty()) {
            CrowdsourceManagerFactory.getSingleton().waitNetworkConnectivity();
            PendingData data = null;
            synchronized (persistentData) {
                data = persistentData.peek();
            }
            if (data == null) {
                break;
            }

            publishSuccess = false;
            try {
                CrowdsourceManagerFactory.getSingleton().getSenderClient().publishEvent(locationId, topicResp, data.getData(), this);
                successfull = true;
                publishSuccess = true;
            } catch (IOException e) {
                publishSuccess = false;
            } catch (NullPointerException e1) {
                publishSuccess = false;
            } catch (Exception e) {
                // Any other error, forget :-)
            }
            synchronized (persistentData) {
                // PendingData does not override equals, so this removes exactly the object that
                // was peeked.
                persistentData.remove(data);
            }
            if (publishSuccess) {
                callback.successPush(data.getRequestId());
            } else if ((options & SET_RETRY) == SET_RETRY) {
                requestsFailed.add(data);
                callback.delayedPush(data.getRequestId());
            } else {
                callback.failedPush(data.getRequestId());
            }
            if (publishSuccess) {
                mIncentiveManager = CrowdsourceManagerFactory
                        .getSingleton().getIncentiveManager();
                if (mIncentiveManager != null) {
                    mIncentiveManager.newCrowdsourcingInfo();
                }
            }
        }
        synchronized (persistentData) {
            // Failed items go back at the tail, behind anything queued during this pass.
            persistentData.addAll(requestsFailed);
            requestsFailed.clear();
        }

    }

    protected void setIncentiveMgr(IncentiveManager mIncentiveManager) {
        this.mIncentiveManager = mIncentiveManager;
    }

    protected String getFileExtension() {
        return POSTFIX_PERSISTENT_PUSH_DATA;
    }

    protected synchronized long initData(C dataToSend) {
        if (dataToSend != null) {
            Gson gson = new Gson();
            String str = gson.toJson(dataToSend);

            PendingData newPData = new PendingData(str.getBytes());
            long requestId = -1;
            synchronized (persistentData) {
                persistentData.add(newPData);
                requestId = newPData.getRequestId();
            }
            return requestId;
        }
        return -1;
    }


    /**
     * Replaces the queue with the object stored in the file, and an absent file leaves it as it
     * is. Exceptions are swallowed; a null queue afterwards becomes a new empty list.
     */
    @SuppressWarnings("unchecked")
    private synchronized void readDataCached() {

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            File cacheDirectory = cacheFolder.getCacheFolder();
            if (cacheDirectory != null) {
                File cacheFile = new File(cacheDirectory, getFileName());
                if (cacheFile.exists()) {
                    fis = new FileInputStream(cacheFile);
                    ois = new ObjectInputStream(fis);
                    synchronized (persistentData) {
                        persistentData = (Queue<PendingData>) ois.readObject();
                    }
                }

            } else {
                throw new IOException(
                        "The local cache is null! Cannot store the events file!");
            }
        } catch (Exception ex) {

        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (persistentData == null) {
                persistentData = new LinkedList<PendingData>();
            }
        }

    }

    @SuppressWarnings("unused")
    private synchronized void writeDataCached() {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            File cacheDirectory = cacheFolder.getCacheFolder();
            if (cacheDirectory != null) {
                File cacheFile = new File(cacheDirectory, getFileName());
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
                fos = new FileOutputStream(cacheFile);
                oos = new ObjectOutputStream(fos);
                synchronized (persistentData) {
                    oos.writeObject(persistentData);
                }
                oos.close();
                fos.close();
            } else {
                throw new IOException(
                        "The local cache is null! Cannot store the events file!");
            }
        } catch (Exception ex) {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String getFileName() {
        // Uses getName, so for example com.x.Item gives "com.x.Item.cached", and a nested class
        // name keeps its '$'.
        return clazz.getName() + getFileExtension();
    }


    /**
     * Empty: the outcome of a publish is taken only from exceptions thrown by publishEvent.
     */
    @Override
    public void eventPublicatonSucceeded() {

    }

    @Override
    public void eventPublicatonFailed() {

    }

}
