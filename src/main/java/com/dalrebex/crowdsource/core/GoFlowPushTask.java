package com.dalrebex.crowdsource.core;

import com.dalrebex.crowdsource.data.GoFlowData;
import com.dalrebex.incentive.core.IncentiveManager;
import com.dalrebex.platform.DeviceInfo;
import com.dalrebex.revent.client.CallbackPublisher;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * The GoFlowPushTask class is used to send data.  To send some data, the {@link #sendData(GoFlowData)} method can be used.  The data bearer is used to send the data, but this method handles various error situations :</p>
 * <ul>
 * <li>If there is no data bearer, the message can still be delivered at a later time</li>
 * <li>the application can register a callback to be informed when the data is submitted successfully to the bearer</li>
 * </ul>
 * <p>To create an instance of this type, the application must specify the data structure to use.</li>
 *
 * @param <D> class of the data that we want to send
 */
public class GoFlowPushTask<D extends GoFlowData> implements CallbackPublisher{

	/**
	 * Option to be used in parameter of the constructor to specify that the application wants to resend data if it could not be delivered at the first time
	 */
	public final static int SET_RETRY = 0x01;


	/**
	 * Option to be used in parameter of the constructor to specify that the CS module must cache not only the location, but also the data.
	 */
	public final static int SET_PERSISTENT = 0x02;

	/**
	 * Option to be used in parameter of the constructor to specify that any existing data should be erased and replaced by the newly delivered data
	 */
	public final static int CLEAR_CACHE = 0x04;

	/**
	 * Auto restart
	 */
	public final static int AUTO_RESTART = 0x08;

	// delay between retry in seconds
	private final static int RETRY_TIMEOUT_SEC = 10;

	private static final String POSTFIX_PERSISTENT_PUSH_DATA = ".cached";
	
	protected GoFlowPushCallback<D> callback;

	// class of the data sent
	protected Class<D> clazz;

	private CacheFolderInterface cacheFolder;

	// identifier of the crowd-sourced location for this task
	private String locationId;
	private Boolean moreData = new Boolean(true);
	// set by sendData where it notifies moreData, so that a notification given while the flush
	// thread is not yet waiting is not lost
	private boolean moreDataNotified = false;
	private int options = 0;
	private String classId = null;

	/**
	 *  Attempts to create a data sender that can publish event for crowd-sourced information.  
	 *  we don't want to know in general if the connection is established, we just want to send data 
	 * @param locationId
	 * @param clazz
	 * @param callback
	 * @throws GoFlowException if a parameter is invalid
	 */
	public GoFlowPushTask(String locationId, Class<D> clazz, GoFlowPushCallback<D> callback) throws GoFlowException{
		// Default options are SET_RETRY | CLEAR_CACHE, that is 0x05.
		this(locationId,clazz,SET_RETRY | CLEAR_CACHE , callback);
	}

	/**
	 * Attempts to create a data sender that can publish event for crowd-sourced information.  
	 * 
	 * @param locationId
	 * @param clazz
	 * @param options
	 * @param callback
	 * @throws GoFlowException if a parameter is invalid
	 */
	public GoFlowPushTask(String locationId, Class<D> clazz, int options, GoFlowPushCallback<D> callback) throws GoFlowException{

		// make sure that parameters are valid
		if(locationId == null || locationId.equals(""))
			throw new GoFlowException(400,"Invalid location ID");
		if(clazz == null)
			throw new GoFlowException(400,"Invalid CS class");
		if(callback == null)
			throw new GoFlowException(400,"Invalid callback");

		this.clazz = clazz;
		this.callback = callback;
		this.locationId = locationId;

		this.options = options;

		// Create and use the classId of the clazz 
		try {
			classId = clazz.newInstance().getClassId();
		} catch (Exception e) {
			// without an instance there is no classId to build the topics from
			throw new GoFlowException(400,"Invalid CS class");
		} 

		// We keep all data in the order they arrive
		persistentData = new LinkedList<PendingData>();

	}


	static long cptPendingData = 0 ;
	static Boolean lockRequestId = new Boolean(true);

	/**
	 * Serialized data waiting to be sent, together with its request ID.
	 */
	protected class PendingData{

		byte[] data;
		long requestId;

		public PendingData(byte[] data){
			this.data = data;

			// set a requestId
			synchronized (lockRequestId) {
				requestId = System.currentTimeMillis();
				// Request IDs are strictly increasing across all push tasks, because the counter
				// and its lock are static. Example: counter 999 and clock 1000 gives ID 1000 and
				// the counter becomes 1000. A second call in the same millisecond gets 1001.
				if(requestId <= cptPendingData){
					requestId = ++cptPendingData;
				} else {
					cptPendingData = requestId;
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

	// pending data that need to be sent
	protected Queue<PendingData> persistentData;
	protected List<PendingData> requestsFailed = new ArrayList<PendingData>();

	/**
	 * Store data for later pushing to the server
	 * 
	 * @return Request ID
	 * @throws GoFlowException if the data is invalid
	 */
	public synchronized long bufferData(D dataToSend) throws GoFlowException {

		// check the validity of the sent data

		if (dataToSend == null){
			throw new GoFlowException(400, "Null CS data");
		}
		// These checks and this serialization mirror sendData, but no flush thread is started and
		// nothing is notified. The item waits in the queue until a sendData call runs the flush.
		if (dataToSend.getCrowdSourcedLocation() == null || dataToSend.getCrowdSourcedLocation().getId() == null
				|| dataToSend.getCrowdSourcedLocation().getId().equals("")){
			throw new GoFlowException(400, "Null or empty location");
		}
		if (dataToSend.getCrowdSourcedValue() == null){
			throw new GoFlowException(400, "Null or empty value");
		}

		// check that the crowd source data matches the location corresponding to the object's feed ID
		if (!dataToSend.getCrowdSourcedLocation().getId().equals(locationId)){
			throw new GoFlowException(400, "locationId of CS data does not match");
		}

		// add device info for monitoring
		DeviceInfo devInfo =  GoFlowFactory.getSingleton().getDeviceInfo();
		dataToSend.setDeviceMaker(devInfo.getDeviceMaker());
		dataToSend.setDeviceModel(devInfo.getDeviceModel());
		dataToSend.setDeviceId(devInfo.getDeviceUID().toString());

		// serialize the object using the GSON library
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Without this, Gson rejects NaN and infinite double values when serializing.
		gsonBuilder.serializeSpecialFloatingPointValues();
		gsonBuilder.addDeserializationExclusionStrategy(new GoFlowExclusionStrategy());
		gsonBuilder.addSerializationExclusionStrategy(new GoFlowExclusionStrategy());
		// Passing only TRANSIENT replaces Gson's default of transient plus static, so static
		// fields are serialized too.
		gsonBuilder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
		Gson gson = gsonBuilder.create();

		// need to assign a unique id before sending (mainly for duplicate detection)
		dataToSend.setUID();

		// serialize data
		String json = gson.toJson(dataToSend);
		PendingData newPData = new PendingData(json.getBytes());

		synchronized (persistentData) {

			// write data to persistent store (before sending)
			String topicResp = classId + "Response";
			// The JSON is recorded under the request ID before it is queued. After a successful
			// publish, dataSent is called with the same ID string.
			GoFlowFactory.getSingleton().pendingDataSend(String.valueOf(newPData.getRequestId()), locationId, topicResp, json);

			// queue the object
			persistentData.add(newPData);

			return newPData.getRequestId();
		}
	}
	
	// This flag indicates if there is a thread trying to send crowdsource data
	private Boolean sendThreadOn = false;

	/**
	 * Queue  data for later pushing to the server
	 * 
	 * The method starts a thread on first execution to send pending crowdsourcing data when data arrive
	 * 
	 * @return Request ID
	 * @throws GoFlowException if the data is invalid
	 */
	public synchronized long sendData(D dataToSend) throws GoFlowException {

		// check the validity of the sent data

		if (dataToSend == null){
			throw new GoFlowException(400, "Null CS data");
		}
		if (dataToSend.getCrowdSourcedLocation() == null || dataToSend.getCrowdSourcedLocation().getId() == null
				|| dataToSend.getCrowdSourcedLocation().getId().equals("")){
			throw new GoFlowException(400, "Null or empty location");
		}
		if (dataToSend.getCrowdSourcedValue() == null){
			throw new GoFlowException(400, "Null or empty value");
		}

		// check that the crowd source data matches the location corresponding to the object's feed ID
		if (!dataToSend.getCrowdSourcedLocation().getId().equals(locationId)){
			throw new GoFlowException(400, "locationId of CS data does not match");
		}

		// if the thread to send data is not yet started, then start it!
		// (it starts once the data is queued, so that its first flush takes it)
		Thread flusher = null;
		synchronized (sendThreadOn) {
			// Only one flush thread runs per task while the flag is set.
			if(sendThreadOn == false){
				sendThreadOn = true;

				// create a thread to flush the pending data
				flusher = new Thread(){
					public void run(){

						String topicResp = classId + "Response";
						do{
							try {

								// flush data to send
								flushPersistentData(topicResp);

								// wait for notification of data (wait 10 s and flush again)
								synchronized (moreData) {
									try {
										if(!moreDataNotified)
											moreData.wait(RETRY_TIMEOUT_SEC * 1000);
										// if sendData has not notified, during the wait or before it, and no
										// failed data waits for its retry
										if(!moreDataNotified && persistentData.isEmpty()){
											// if there is no data for some time, then enter in pause
											synchronized (sendThreadOn) {
												sendThreadOn = false;
											}
											return;
										} 
										moreDataNotified = false;
									} catch (Exception e) {
										// if there is no data for some time, then enter in pause
										synchronized (sendThreadOn) {
											sendThreadOn = false;
											return;
										}
									}
								}
							} catch (Exception e) {
								// a failed flush clears the flag, and the loop goes on
								synchronized (sendThreadOn) {
									sendThreadOn = false;
								}
							}
						}while(true);
					}
				};
			}
		}


		// add device info for monitoring
		DeviceInfo devInfo =  GoFlowFactory.getSingleton().getDeviceInfo();
		dataToSend.setDeviceMaker(devInfo.getDeviceMaker());
		dataToSend.setDeviceModel(devInfo.getDeviceModel());
		// Unlike bufferData, the device OS is also recorded here.
		dataToSend.setDeviceOS(devInfo.getDeviceOS());
		dataToSend.setDeviceId(devInfo.getDeviceUID().toString());

		// serialize the object using the GSON library
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.serializeSpecialFloatingPointValues();
		gsonBuilder.addDeserializationExclusionStrategy(new GoFlowExclusionStrategy());
		gsonBuilder.addSerializationExclusionStrategy(new GoFlowExclusionStrategy());
		gsonBuilder.excludeFieldsWithModifiers(Modifier.TRANSIENT);
		Gson gson = gsonBuilder.create();

		// need to assign a unique id before sending (mainly for duplicate detection)
		dataToSend.setUID();

		// serialize data
		String json = gson.toJson(dataToSend);
		PendingData newPData = new PendingData(json.getBytes());

		synchronized (persistentData) {

			// write data to persistent store (before sending)
			String topicResp = classId + "Response";
			GoFlowFactory.getSingleton().pendingDataSend(String.valueOf(newPData.getRequestId()), locationId, topicResp, json);

			// queue the object
			persistentData.add(newPData);
			if(flusher != null)
				flusher.start();

			// notify that there is data waiting (in case the other thread is waiting and sending data...)
			synchronized (moreData) {
				// Wakes the flush thread if it is in its 10 s wait. New data then goes out without
				// waiting for the timeout, and the idle timer restarts.
				moreDataNotified = true;
				moreData.notify();
			}

			final long delayedId = newPData.getRequestId();
			// notify right now from a separate thread if there is no network
			boolean netOk = GoFlowFactory.getSingleton().hasNetworkConnectivity();
			if(!netOk){
				// delayedPush runs on its own thread, outside this object's monitor and the queue
				// lock. It may run before or after the ID is returned. The data stays queued for
				// the flush thread.
				new Thread(){
					public void run(){
						callback.delayedPush(delayedId);
					}
				}.start();
			}

			return newPData.getRequestId();
		}
	}

	/**
	 * Terminate the sender client used by the crowdsource module
	 * 
	 */
	public void terminate(){

		try {
			// Any exception from terminating the sender client is swallowed.
			GoFlowFactory.getSingleton().getSenderClient().terminate();
		} catch (Exception e) {
		}
	}

	public static int counter = 0;

	protected boolean successfull = false;


	/**
	 * Flush the list of pending data
	 */
	private void flushPersistentData(String topicResp) {

		boolean publishSuccess = false;
		while(persistentData.isEmpty() == false){
			

			// wait for network, if needed
			GoFlowFactory.getSingleton().waitNetworkConnectivity();
			PendingData data = null;
			synchronized (persistentData) {
				// get object from queue
				data = persistentData.poll();
				if(data != null)
					System.out.println("XXX PGR Goflow - poll not peek data from queue "+data.getRequestId());
			}
			if(data != null){
				publishSuccess = false;
				// send the message right now 
				try {

					GoFlowFactory.getSingleton().getSenderClient().publishEvent(data.getRequestId(),locationId, topicResp,data.getData(),this);
					
					System.out.println("XXX PGR Goflow - send success, remove from DB "+counter++ + " "+ data.getRequestId());
					
					GoFlowFactory.getSingleton().dataSent(String.valueOf(data.getRequestId()));
					
					successfull = true;
					publishSuccess = true;
				} catch (GoFlowException e) {
					e.printStackTrace();
					System.out.println("Unable to send crowdsourced data, will retry later reason: "+e.getMessage());
					publishSuccess = false;
					
				} catch (NullPointerException e) {
					System.out.println("Unable to send crowdsourced data, will retry later reason: "+e.getMessage());
					e.printStackTrace();
					publishSuccess = false;
				} catch (Exception e) {
					System.out.println("Unable to send crowdsourced data, will retry later reason: "+e.getMessage());
					e.printStackTrace();
					publishSuccess = false;
				}
			}

			if(data == null){
				System.out.println("XXX PGR error in local message queue, null content");
				break;
			}
			
			// notify the callback
			if(publishSuccess){
				callback.successPush(data.getRequestId());
				// in case of error, notify the listener
			} else {
				// if retry is on, then re-register the failed request before signalling
				if( (options & SET_RETRY) == SET_RETRY){
					// add data to pending failed request (drained under the same lock)
					synchronized (persistentData) {
						requestsFailed.add(data);
					}
					callback.delayedPush(data.getRequestId());

					// otherwise report the failure
				} else {
					callback.failedPush(data.getRequestId());
				}
			}
			
			if(publishSuccess){
				// The manager is re-read from the factory on every successful push, replacing a
				// value set through setIncentiveMgr.
				mIncentiveManager = GoFlowFactory.getSingleton().getIncentiveManager();
				if (mIncentiveManager != null) {
					mIncentiveManager.newCrowdsourcingInfo();
				}
			}
		}

		// add all elements previously in failed queue into active queue, this is useful for resending in order for data
		synchronized (persistentData) {
			// Failed items go back only after this pass has emptied the queue. So each pass tries
			// an item once, and failed items keep their relative order.
			if(requestsFailed.size() > 0){
				// append all failed requests
				persistentData.addAll(requestsFailed);		
				requestsFailed.clear();
				// signal new data
				synchronized (moreData) {
					moreData.notify();
				}
			}
		}
	}

	@Override
	public void eventPublicatonSucceeded(){
	}

	@Override
	public void eventPublicatonFailed(){
	}

	
	private IncentiveManager mIncentiveManager = null;
	/**
	 * Set a new @IncentiveManager
	 */
	protected void setIncentiveMgr(IncentiveManager incentiveManager){
		mIncentiveManager = incentiveManager;
	}
}
