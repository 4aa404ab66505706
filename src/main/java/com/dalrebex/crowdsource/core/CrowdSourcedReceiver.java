/*
 * Serves incoming requests on a location channel: it subscribes to the request class name with
 * dots removed plus "Request", decodes each matching event as JSON into R and hands it, with the
 * event's self flag, to the handler. Starting and stopping run the register and unregister calls
 * on new threads and return true at once, whatever happens; errors are only printed.
 */
package com.dalrebex.crowdsource.core;

import com.dalrebex.revent.client.CallbackPublisher;
import com.dalrebex.revent.client.CallbackSubscriber;
import com.google.gson.Gson;

public class CrowdSourcedReceiver<C, R> implements CallbackSubscriber, CallbackPublisher {

    protected Class<C> responseClazz;
    protected Class<R> requestClazz;

    private CrowdSourcedReceiverCallback<C, R> handler;

    public CrowdSourcedReceiver(Class<C> clazz,
                                Class<R> clazzReq, CrowdSourcedReceiverCallback<C, R> handler) {
        this.responseClazz = clazz;
        this.requestClazz = clazzReq;
        this.handler = handler;
    }

    protected String locId = null;

    /**
     * locId is set before registering, so isStarted is true even if registration later fails.
     */
    public boolean startReceivingNotification(String locationId) {
        this.locId = locationId;
        String cname = requestClazz.getCanonicalName();
        final String topic = cname.replace(".", "") + "Request";
        final CallbackSubscriber callbackSub = this;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    CrowdsourceManagerFactory.getSingleton().getReceiverClient().registerSubscriber(locId, topic, callbackSub);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        (new Thread(task)).start();
        return true;
    }

    public boolean isStarted() {
        if (locId != null) {
            return true;
        }

        return false;

    }

    /**
     * locId is not cleared, so isStarted stays true after stopping.
     */
    public boolean stopReceivingNotification() {
        String cname = requestClazz.getCanonicalName();
        final String topic = cname.replace(".", "") + "Request";

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    CrowdsourceManagerFactory.getSingleton().getReceiverClient().unregisterSubscriber(locId, topic);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        (new Thread(task)).start();

        return true;
    }

    @Override
    public void eventPublished(String channel, String topic, int msgId,
                               boolean self, byte[] data) {
        Gson gson = new Gson();
        String eventStr = new String(data);
        // Only the exact expected topic is decoded, and events on other topics are ignored.
        if (isRequest(topic)) {
            R request = gson.fromJson(eventStr, requestClazz);
            handler.receiveRequest(request, self);
        }
    }

    @Override
    public void eventPublicatonSucceeded() {

    }


    @Override
    public void eventPublicatonFailed() {

    }


    private boolean isRequest(String topic) {
        String expectedTopic = requestClazz.getCanonicalName();
        expectedTopic = expectedTopic.replace(".", "")	+ "Request";
        if (topic.equals(expectedTopic)) {
            return true;
        }
        return false;
    }

}
