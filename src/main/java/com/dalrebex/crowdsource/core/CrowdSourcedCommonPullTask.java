/*
 * Publishes one crowd-sourced request and turns the reply into a one-item result for a pull
 * callback. The request is serialized to JSON with Gson and published on the channel named by its
 * hotspot id, under the request class name with dots removed plus "Request". Replies are awaited
 * on the same channel, under the C class name treated the same way plus "Response". run(), started
 * by execute, registers the subscriber, starts the publisher and publishes, in that order, while
 * sendRequest, startListening and stopListening each do one of these steps on a thread of their
 * own. Every failure path, and each decoded reply, reaches the callback through notifyCallback.
 */
package com.dalrebex.crowdsource.core;

import com.dalrebex.revent.client.CallbackPublisher;
import com.dalrebex.revent.client.CallbackSubscriber;
import com.dalrebex.revent.client.EventPublisherClient;
import com.dalrebex.revent.client.EventSubscriberClient;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * As a Thread, execute() runs run() on its own thread; the instance itself is handed to the event
 * clients as both publisher and subscriber callback.
 */
public class CrowdSourcedCommonPullTask<C> extends Thread implements
        CallbackPublisher, CallbackSubscriber {

    private Class<C> clazz;
    private CrowdSourcedRequest csRequest;
    private CrowdSourcedPullCallback<C> callback;
    /**
     * Stays null until a reply decodes, and then holds exactly that one reply.
     */
    private List<C> results;
    /**
     * The request's hotspot id, used as the channel for both publishing and subscribing.
     */
    private String locationId;

    public CrowdSourcedCommonPullTask(Class<C> clazz, CrowdSourcedRequest csRequest,
                                      CrowdSourcedPullCallback<C> callback) {
        this.csRequest = csRequest;
        this.callback = callback;
        this.clazz = clazz;
    }

    /**
     * Publishes only and registers no subscriber, so replies are delivered only if startListening
     * was also called. Returns at once, and errors come back later as failedPull from the worker
     * thread.
     */
    public void sendRequest() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                String str = gson.toJson(csRequest);
                locationId = csRequest.getHotspotId();
                String topicReq = csRequest.getClass().getCanonicalName();
                // Example: a request class a.b.PullReq gives the topic "abPullReqRequest".
                topicReq = topicReq.replace(".", "") + "Request";

                EventPublisherClient sender = CrowdsourceManagerFactory.getSingleton().getSenderClient();
                try {
                    // The publisher must be started on the channel before publishEvent, so a
                    // failed start ends the attempt without publishing.
                    sender.startPublisher(locationId);
                } catch (IOException e1) {
                    notifyCallback(false, false);
                    return;
                }
                try {
                    sender.publishEvent(locationId, topicReq, str.getBytes(), CrowdSourcedCommonPullTask.this);
                } catch (IOException e) {
                    notifyCallback(false, false);
                }
            }
        };

        (new Thread(task)).start();
    }

    /**
     * The topic is built exactly as in stopListening, so that unregistering later matches this
     * registration.
     */
    public void startListening() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                locationId = csRequest.getHotspotId();

                String topicResp = clazz.getCanonicalName();
                topicResp = topicResp.replace(".", "") + "Response";

                EventSubscriberClient receiver = CrowdsourceManagerFactory.getSingleton().getReceiverClient();
                try {
                    receiver.registerSubscriber(locationId, topicResp, CrowdSourcedCommonPullTask.this);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    notifyCallback(false, false);
                    return;
                }
            }
        };
        (new Thread(task)).start();
    }

    /**
     * Failures are only printed; the callback is not told.
     */
    public void stopListening() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                locationId = csRequest.getHotspotId();

                String topicResp = clazz.getCanonicalName();
                topicResp = topicResp.replace(".", "") + "Response";

                EventSubscriberClient receiver = CrowdsourceManagerFactory.getSingleton().getReceiverClient();
                try {
                    receiver.unregisterSubscriber(locationId, topicResp);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        };
        (new Thread(task)).start();
    }

    /**
     * Thread.start throws IllegalThreadStateException on a second call, so each task can execute
     * only once.
     */
    public void execute() {
        this.start();
    }


    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        // getCanonicalName returns null for anonymous and local classes, and then no response
        // topic can be built.
        String clazzName = clazz.getCanonicalName();
        if (clazzName == null) {
            notifyCallback(false, false);
            return;
        }

        Gson gson = new Gson();
        String str = gson.toJson(csRequest);

        locationId = csRequest.getHotspotId();

        // build topic for request (publishing topic)
        String topicReq = csRequest.getClass().getCanonicalName();
        topicReq = topicReq.replace(".", "") + "Request";

        // build topic for response (subscribing topic)
        String topicResp = clazz.getCanonicalName();
        topicResp = topicResp.replace(".", "") + "Response";

        EventPublisherClient sender = CrowdsourceManagerFactory.getSingleton().getSenderClient();
        EventSubscriberClient receiver = CrowdsourceManagerFactory.getSingleton().getReceiverClient();
        try {
            // The subscriber is registered before anything is published, so a reply that arrives
            // straight after the request already has a listener.
            receiver.registerSubscriber(locationId, topicResp, this);
        } catch (Exception e1) {
            e1.printStackTrace();
            notifyCallback(false, false);
            return;
        }
        try {
            sender.startPublisher(locationId);
        } catch (Exception e1) {
            notifyCallback(false, false);
            return;
        }

        try {
            sender.publishEvent(locationId, topicReq, str.getBytes(), this);
        } catch (Exception e) {
            notifyCallback(false, false);
        }

    }

    /**
     * result true with results set gives updatePull(results, self); result true with no results,
     * or result false, gives failedPull, and self is dropped. With a null callback nothing
     * happens.
     */
    public void notifyCallback(boolean result, boolean self) {
        if (result) {
            if (callback != null) {
                if (results != null)
                    callback.updatePull(results, self);
                else
                    callback.failedPull();
            }
        } else
        if (callback != null) {
            callback.failedPull();
        }
    }

    /**
     * Both publication callbacks are empty, so the outcome of a publish is judged only by
     * exceptions from publishEvent.
     */
    @Override
    public void eventPublicatonSucceeded() {
    }

    @Override
    public void eventPublicatonFailed() {
    }


    /**
     * Bytes are decoded with the platform default charset and parsed as JSON of clazz. A null
     * payload, or text that Gson turns into null, reports failure, while malformed JSON makes Gson
     * throw to the caller.
     */
    @Override
    public void eventPublished(String channel, String topic, int msgId,
                               boolean self, byte[] data) {

        if (data == null) {
            notifyCallback(false, self);
            return;
        }

        String responseStr = new String(data);
        Gson gson = new Gson();
        C response = gson.fromJson(responseStr, clazz);
        if (response != null) {
            // Each reply replaces the list instead of adding to it, so updatePull always receives
            // exactly one item.
            results = new ArrayList<C>();
            results.add(response);
            notifyCallback(true, self);
        } else {
            notifyCallback(false, self);
        }
    }

}
