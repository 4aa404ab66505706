/*
 * Process-wide singleton that subscribes to every topic ("*") on a channel named by the device id.
 * It decodes each event as JSON into the configured response class and passes it to the notifier.
 * setDeviceId, setResponseClass and setNotifier must be called first, because the channel and the
 * decode type are read when startReceivingNotification runs and when each event arrives. isStarted
 * reports whether a channel name is held, and it is cleared again when registration fails.
 */
package com.dalrebex.crowdsource.core;

import com.dalrebex.revent.client.CallbackSubscriber;
import com.google.gson.Gson;

import java.io.IOException;

public class CrowdSourcedPushListener implements CallbackSubscriber {

    private static CrowdSourcedPushListener singleton = null;
    private static final Object _sync = new Object();

    /**
     * Creates the instance on the first call under _sync. The second check inside the lock keeps
     * two threads that both passed the outer check from creating two instances.
     */
    public static CrowdSourcedPushListener getInstance() {
        if (singleton == null) {
            synchronized (_sync) {
                if (singleton == null) {
                    singleton = new CrowdSourcedPushListener();
                }
            }
        }
        return singleton;
    }

    private CrowdSourcedPushListener() {

    }

    private Class<?> responseClazz;
    public void setResponseClass(Class<?> clazz) {
        this.responseClazz = clazz;
    }

    private String deviceId;
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    private CrowdSourcedResponseNotifier notifier;
    public void setNotifier(CrowdSourcedResponseNotifier notifier) {
        this.notifier = notifier;
    }

    private String uniqueChannelName = null;
    /**
     * A null deviceId leaves the channel null, so isStarted reports false.
     */
    public void startReceivingNotification() {

        // The channel name is currently defined by the deviceId.
        uniqueChannelName = deviceId;
        enableTopic(uniqueChannelName);
    }

    public String getUniqueChannelName() {
        return uniqueChannelName;
    }

    public boolean isStarted() {
        if (uniqueChannelName != null) {
            return true;
        }

        return false;

    }


    @Override
    public void eventPublished(String channel, String topic, int msgId,
                               boolean self, byte[] data) {
        Gson gson = new Gson();
        String eventStr = new String(data);
        // Because isServerResponse returns true, every event on the channel is decoded with
        // responseClazz.
        if (isServerResponse(topic)) {
            Object response = gson.fromJson(eventStr, responseClazz);
            if (notifier != null) {
                notifier.notify(response, self);
            }
        }
    }

    // Every topic on the channel is treated as a server response.
    private boolean isServerResponse(String topic) {
        return true;
    }

    /**
     * Unregisters the same "*" topic on the current channel and ignores IOException.
     * uniqueChannelName is kept, so isStarted still returns true afterwards.
     */
    protected void unregisterTopic() {
        String channelId = uniqueChannelName;
        String topic = "*";
        try {
            CrowdsourceManagerFactory.getSingleton().getReceiverClient().unregisterSubscriber(channelId, topic);
        } catch (IOException e) {
        }
    }

    private synchronized void enableTopic(final String uniqueChannelName) {
        String channelId = uniqueChannelName;
        String topic = "*";
        try {
            CrowdsourceManagerFactory.getSingleton().getReceiverClient().registerSubscriber(channelId, topic, this);
        } catch (IOException e) {
            // not started: isStarted reports false
            this.uniqueChannelName = null;
        }
    }


    public interface CrowdSourcedResponseNotifier {
        void notify(Object response, boolean self);
    }

}
