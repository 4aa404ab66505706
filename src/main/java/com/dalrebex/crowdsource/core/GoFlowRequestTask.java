package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.GoFlowData;
import com.dalrebex.crowdsource.data.GoFlowLocation;
import com.dalrebex.crowdsource.data.GoFlowRequest;
import com.dalrebex.crowdsource.data.GoFlowValue;
import com.dalrebex.revent.client.CallbackPublisher;
import com.dalrebex.revent.client.CallbackSubscriber;
import com.dalrebex.revent.client.EventPublisherClient;
import com.dalrebex.revent.client.EventSubscriberClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The GoFlowRequestTask class is used both to send requests for CSD, and to reply to CSD requests.</p>
 * 
 * In case of sending, the method {@link #sendRequest()} can be called.  The method sends the request; answers are received after {@link #startListeningForData()} has been called.
 * 
 * In case of replying, the method {@link #startListeningForRequests()} can be called.  The method start listening for requests, which are passed to the {@link GoFlowRequestCallback}.
 * 
 * This class contains the request or response data objects.</p>
 * 
 */
public class GoFlowRequestTask<D extends GoFlowData, R extends GoFlowRequest> extends Thread implements CallbackPublisher,CallbackSubscriber{

	// class of the object that we request
	private Class<D> clazz;
	
	private GoFlowRequest csRequest;
	private GoFlowRequestCallback<D, R> callback;
	private List<D> results;
	private String locationId;
	
	private Integer locationClassVersionNumber; 
	private Integer valueClassVersionNumber;

	String  classId = null;

	/**
	 * Constructor for an instance that can be used for both asking or replying to CSD requests. CSD requests can be sent using
	 * the sendRequest method.  CSD requests can be received using the startListeningForRequests method.
	 * 
	 * @param clazz
	 * @param csRequest
	 * @param callback
	 */
	public GoFlowRequestTask(Class<D> clazz, GoFlowRequest csRequest, GoFlowRequestCallback<D,R> callback){
		this.csRequest = csRequest;
		this.callback = callback;
		this.clazz = clazz;

		// Create an instance of the data class to read its classId
		D instance = null;
		try {
			instance = clazz.newInstance();
			classId = instance.getClassId();
		} catch (Exception e) {
			instance = null;
		} 
		
		// Create and use CLASS_VERSION value for the location and value class (for compatibility/version control)
		try {
			if(instance != null){

				// get version for location class
				Class<?> locationClass = instance.locationClass();
				GoFlowLocation location = (GoFlowLocation) locationClass.newInstance();
				// Reads a public CLASS_VERSION from a fresh instance. A missing field, a
				// non-Integer value or a failed instantiation leaves the number null.
				Field field = locationClass.getField("CLASS_VERSION");
				locationClassVersionNumber = (Integer) field.get(location);
			} 
		} catch (Exception e) {
			locationClassVersionNumber = null;
		}
		
		try {
			if(instance != null){

				// get version for value class
				Class<?> valueClass = instance.dataClass();
				GoFlowValue value = (GoFlowValue) valueClass.newInstance();
				Field field = valueClass.getField("CLASS_VERSION");
				valueClassVersionNumber = (Integer) field.get(value);
			} 
		} catch (Exception e) {
			valueClassVersionNumber = null;
		}
	}



	/*
	 * Publisher and subscriber clients, acquired when first needed
	 */
	EventPublisherClient requestSender = null;
	EventSubscriberClient requestReceiver = null;
	EventSubscriberClient dataReceiver = null;
	
	
	/**
	 * When this method is called, a connection is established immediately with the server. Errors,
	 * e.g. Network issues are reported using the callback method. A request is immediately sent to
	 * the server.
	 * 
	 */
	public void sendRequest() {

		Runnable task = new Runnable() {
			public void run() {
				// serialize the object using the GSON library
				GsonBuilder gsonBuilder = new GsonBuilder();
				gsonBuilder.addDeserializationExclusionStrategy(new GoFlowExclusionStrategy());
				gsonBuilder.addSerializationExclusionStrategy(new GoFlowExclusionStrategy());
				gsonBuilder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
				Gson gson = gsonBuilder.create();
				csRequest.setUID();
				String json = gson.toJson(csRequest);
				locationId = csRequest.getLocationId();
				String topicReq = csRequest.getClassId()+"Request";
				
				// The sender is acquired and its publisher started on the first call, or again after a
				// call failed to start it, with that call's locationId. Later calls reuse it.
				if(requestSender == null){
					// acquire the sender client 
					requestSender = GoFlowFactory.getSingleton().getSenderClient();
					try {
						requestSender.startPublisher(locationId);
					} catch (Exception e) {
						e.printStackTrace();
						// the next call acquires the sender again
						requestSender = null;
						// notify the callback of the failure
						notifyCallback(false,false);
						return;
					}
				}
				try {
					// The request ID is the current time in milliseconds.
					requestSender.publishEvent(System.currentTimeMillis(),locationId,topicReq,json.getBytes(),GoFlowRequestTask.this);
				} catch (GoFlowException e) {
					e.printStackTrace();
					// notify the callback of the failure
					notifyCallback(false,false);
					return;
				}
			}
		};
		// Runs on a new thread, so failures reach the caller only through the callback.
		new Thread(task).start();
	}


	public void startListeningForData() {
		Runnable task = new Runnable() {
			public void run() {

				locationId = csRequest.getLocationId();
				String topicResp = classId + "Response";
				// While a receiver is held, further calls do nothing; stopListeningForData
				// releases it.
				if(dataReceiver == null){
					// acquire the receiver listener 
					dataReceiver = GoFlowFactory.getSingleton().getReceiverClient();
					try {
						dataReceiver.registerSubscriber(locationId, topicResp, GoFlowRequestTask.this);
					} catch (Exception e) {
						e.printStackTrace();
						dataReceiver = null;
						// notify the callback of the failure
						notifyCallback(false,false);
						return;
					}
				}
			}
		};
		new Thread(task).start();
	}


	public void stopListeningForData() {
		Runnable task = new Runnable() {
			public void run() {

				locationId = csRequest.getLocationId();
				String topicResp = classId + "Response";
				if(dataReceiver != null){
					try {
						dataReceiver.unregisterSubscriber(locationId, topicResp);
					} catch (Exception e) {
						e.printStackTrace();
					}
					dataReceiver = null;
				}
			}
		};
		new Thread(task).start();
	}

	public void startListeningForRequests() {
		Runnable task = new Runnable() {
			public void run() {

				locationId = csRequest.getLocationId();
				// Listens on the request topic of csRequest's class.
				String topicResp = csRequest.getClassId() + "Request";
				if(requestReceiver == null){
					// acquire the receiver listener 
					requestReceiver = GoFlowFactory.getSingleton().getReceiverClient();
					try {
						requestReceiver.registerSubscriber(locationId, topicResp, GoFlowRequestTask.this);
					} catch (Exception e) {
						requestReceiver = null;
						// notify the callback of the failure
						notifyCallback(false,false);
						return;
					}
				}
			}
		};
		new Thread(task).start();
	}
	

	public void stopListeningForRequests() {
		Runnable task = new Runnable() {
			public void run() {

				locationId = csRequest.getLocationId();
				String topicResp = csRequest.getClassId() + "Request";
				if(requestReceiver != null){
					try {
						requestReceiver.unregisterSubscriber(locationId, topicResp);
					} catch (Exception e) {
						e.printStackTrace();
					}
					requestReceiver = null;
				}
			}
		};
		new Thread(task).start();
	}


	public void notifyCallback(boolean result,boolean self){
		if (result){
			if(callback!=null){
				// notify with list of data
				if(results!=null){
					callback.updatePull(results,self);
				} else {
					callback.failedPull();
				}
			}
		} else {
			// notify the user callback that there was an error
			if (callback!=null){
				callback.failedPull();
			}
		}
	}
	
	public void notifyCallbackInvalid(boolean validLoc,boolean validVal){
		callback.invalidVersion(validLoc,validVal);
	}


	/*
	 *  Reception of crowdsource requests or response 
	 */

	@Override
	public void eventPublished(String channel, String topic, long requestId, boolean own, byte[] data) {
		
		if (data == null)
		{	
			// A null payload is reported as a failed pull, whatever the topic.
			notifyCallback(false,own);
			return;
		}
		
		String messageStr = new String(data);

		// Requests and responses are told apart only by topic suffix. This matches topics built as
		// getClassId() plus "Request" and classId plus "Response".
		if(topic.endsWith("Request")){
			try {
				R request;

				// serialize the object using the GSON library
				GsonBuilder gsonBuilder = new GsonBuilder();
				gsonBuilder.addDeserializationExclusionStrategy(new GoFlowExclusionStrategy());
				gsonBuilder.addSerializationExclusionStrategy(new GoFlowExclusionStrategy());
				gsonBuilder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
				Gson gson = gsonBuilder.create();
				// Decoded into csRequest's runtime class. A request that fails to decode is
				// dropped with no callback.
				request = (R) gson.fromJson(messageStr, csRequest.getClass());

				// check if conversion was successful
				if(request == null)
					return;

				// notify the listener that we have received a request
				callback.receiveRequest(request,own);

			} catch (Exception e) {
				return;
			}

		} else if (topic.endsWith("Response")){

			boolean compatibleVersionsLoc = true;
			boolean compatibleVersionsVal = true;
			// check if the class version is the same
			try {
				// extract version of location and of value
				JsonParser parser = new JsonParser();
				JsonObject jsonTree = parser.parse(messageStr).getAsJsonObject();

				JsonElement versionCheck;
				Integer locationVersion = null;
				Integer valueVersion = null;

				// get version of location class
				JsonObject locationObj = jsonTree.getAsJsonObject("crowdSourcedLocation");
				versionCheck = locationObj.get("CLASS_VERSION");
				if(versionCheck!=null){			
					try {
						String valStr = versionCheck.getAsString();
						locationVersion = Integer.parseInt(valStr);
					} catch (Exception e) {
					}
				}

				// get version of value class
				JsonObject valueObj = jsonTree.getAsJsonObject("crowdSourcedValue");
				versionCheck = valueObj.get("CLASS_VERSION");
				if(versionCheck!=null){			
					try {
						String valStr = versionCheck.getAsString();
						valueVersion = Integer.parseInt(valStr);
					} catch (Exception e) {
					}
				}

				// If either version in the message is missing or not a number, unboxing throws
				// here. The same happens if the local version is null. The catch ignores it, any
				// flag still true stays true, and the message is decoded. Example: message
				// location version 2 against local 1 gives invalidVersion(false, true).
				if(locationVersion.intValue() != locationClassVersionNumber.intValue()){
					compatibleVersionsLoc = false;
				}
				if(valueVersion.intValue() != valueClassVersionNumber.intValue()){
					compatibleVersionsVal = false;
				}
			} catch (Exception e) {
			}
			

			try {
				
				if(compatibleVersionsLoc == false || compatibleVersionsVal == false){
					notifyCallbackInvalid(compatibleVersionsLoc,compatibleVersionsVal);
					return;
				}
				
				// if the version number is eroneous or missing.. try to convert the string into the data class anyway
					D response;
					// serialize the object using the GSON library
					GsonBuilder gsonBuilder = new GsonBuilder();
					gsonBuilder.addDeserializationExclusionStrategy(new GoFlowExclusionStrategy());
					gsonBuilder.addSerializationExclusionStrategy(new GoFlowExclusionStrategy());
					gsonBuilder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
					Gson gson = gsonBuilder.create();
					response = gson.fromJson(messageStr, clazz);

					// check if conversion was successful
					if(response != null){
						// Each response replaces results with a one-element list, and earlier
						// results are not kept.
						results = new ArrayList<D>();
						results.add(response);
					} else {
						notifyCallback(false,own);
						return;
					}
					// notify the listener that we have received a valid response
					notifyCallback(true,own);
			} catch (Exception e) {
				// a response that does not decode is reported as a failed pull
				notifyCallback(false,own);
				return;
			}
		}
	}

	@Override
	public void eventPublicatonSucceeded() {
	}
	@Override
	public void eventPublicatonFailed() {
	}

}
