/*
 * Wraps an EventClient with a login made at construction, plus queries for monitored data and data
 * dumps of one location. Each query method checks its arguments and creates an instance of the
 * given GoFlowData type by reflection. From it, the method learns the class id and, when it can,
 * the CLASS_VERSION numbers of the location and value classes. It then builds a query string and
 * passes it to sendGetRequest under an event/ path. Bad arguments raise GoFlowException 400, a
 * failed login 605 and failed requests 604; the constructor stores the app id and credentials and
 * logs in before any query can run.
 */
package com.dalrebex.revent.client;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.dalrebex.crowdsource.data.FilterOp;
import com.dalrebex.crowdsource.data.GoFlowData;
import com.dalrebex.crowdsource.data.GoFlowLocation;
import com.dalrebex.crowdsource.data.GoFlowValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

/**
 * Adds no instance state of its own; the app id, user and password are kept in static fields
 * reached through the class name, so every client in the JVM shares the values the last
 * constructor stored.
 */
public class ServerManagerClient extends EventClient{
    
	/**
	 * Checks run in the order appId, user, pwd, so the first bad one is the one reported; a null
	 * or empty appId is refused before validId sees it.
	 */
	public ServerManagerClient(String goFlowServerUrl, String appId, String user, String pwd) throws GoFlowException {
		super(goFlowServerUrl);
		if(appId==null || appId.equals("") || !validId(appId))
			throw new GoFlowException(400, "Invalid parameter (appid must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + appId);
		if(user==null || user.equals(""))
			throw new GoFlowException(400, "Invalid parameter (user): null or empty");
		if(pwd==null || pwd.equals(""))
			throw new GoFlowException(400, "Invalid parameter (pwd): null or empty");
		
		// The fields are set before login is tried, so a constructor that then fails with 605
		// still leaves these new values in the shared static fields.
		ServerManagerClient.appId=appId;
		ServerManagerClient.user=user;
		ServerManagerClient.pwd=pwd;
		// Any exception from loginUser, a GoFlowException included, is printed to standard error
		// and replaced by code 605, so its own code and message do not reach the caller.
		try {
			loginUser(user, pwd, appId);
		} catch (Exception e) {
		    e.printStackTrace();
			throw new GoFlowException(605, "Unable to log in");
		}
	}

	/**
	 * Requests the monitored data of the given type for a location, limited by freshness (clamped to -1..86400 seconds).
	 * @param locationId the location to query
	 * @param isServerTS whether server timestamps are used
	 * @param freshnessSec the freshness in seconds
	 * @param clazz the GoFlowData type of the requested data
	 * @return the server response
	 * @throws GoFlowException on invalid parameters or failed request
	 */
	public String getMonitoredData(String locationId, boolean isServerTS, int freshnessSec, Class<?> clazz) 
			throws GoFlowException{
	    // Both versions start as null and are appended to the request only when the reflection
	    // below sets them.
	    Integer valueVersion = null, locationVersion = null;
	    String classId = null;
	    try {
	        // The type needs an accessible no-argument constructor and must be a GoFlowData, else
	        // the cast fails; a null clazz throws NullPointerException here, which the second
	        // catch turns into 604.
	        Object object = clazz.newInstance();
	        classId = ((GoFlowData)object).getClassId();

	        // locationClass and dataClass are asked of the same instance that gave the class id,
	        // and each returned class is itself instantiated before its CLASS_VERSION is read.
	        Class locationClazz = ((GoFlowData)object).locationClass();
	        GoFlowLocation locationObj = (GoFlowLocation)locationClazz.newInstance();
	        // getField finds only public fields, inherited ones included; an int field is boxed by
	        // Field.get, while a field of another type fails the Integer cast.
	        Field locationField = locationClazz.getField("CLASS_VERSION");
	        locationVersion = (Integer)locationField.get(locationObj);

	        Class dataClazz = ((GoFlowData)object).dataClass();
	        GoFlowValue dataObj = (GoFlowValue)dataClazz.newInstance();
	        Field dataField = dataClazz.getField("CLASS_VERSION");
	        valueVersion = (Integer)dataField.get(locationObj);
	    } catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException e) {
	        // In this form every reflection failure is fatal and reported as 604 with the cause's
	        // message, which may be null; the other query methods go on without versions instead.
	        throw new GoFlowException(604, e.getMessage());
	    } catch (Exception e) {
	        throw new GoFlowException(604, e.getMessage());
	    } 
	    // Runs after the reflection, so a bad clazz is reported as 604 even when locationId is
	    // also invalid.
	    if(locationId==null || locationId.equals("") || !validId(locationId))
            throw new GoFlowException(400, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + locationId);
	    if(classId==null || classId.equals(""))
            throw new GoFlowException(400, "Invalid parameter (classId):" + classId);
	
		// Clamps freshness into -1..86400: -5 becomes -1, 100000 becomes 86400 and 3600 stays
		// 3600.
		if(freshnessSec<-1)
			freshnessSec=-1;
		if(freshnessSec>60*60*24)
			freshnessSec=60*60*24;
		
		// Values are joined without encoding; with freshness 3600, location "abcd" and isServerTS
		// true the string is "?freshness=3600&locationId=abcd&dataType=" followed by the class id
		// and "&isServerTS=true", with any versions after it.
		String requestStr = "?freshness="+freshnessSec+"&locationId="+locationId+"&dataType="+classId+"&isServerTS="+isServerTS;
		    
        // The location version is read first, so a failure on the value class leaves
        // locationVersion set and valueVersion null, and only one of the two is appended.
        if(valueVersion!=null)
               requestStr +="&valueVersion="+valueVersion;
        if(locationVersion!=null)
            requestStr +="&locationVersion="+locationVersion;            	
		// Not wrapped in a try here, so whatever sendGetRequest throws reaches the caller as is;
		// only a null result becomes 604.
		String res = sendGetRequest("event/getMonitoredData", requestStr);
		if(res==null)
			throw new GoFlowException(604, "Unable to get monitored data for " + requestStr);
		else return res;
	}
	
	/**
	 * Requests the monitored data of the given type for a location between the given dates.
	 * @param startDate the start of the period
	 * @param endDate the end of the period
	 */
	public String getMonitoredData(String locationId, boolean isServerTS, String startDate, String endDate, Class<?> clazz) 
			throws GoFlowException{
        // The dates are sent as the given text; only null and empty are refused and no format is
        // checked.
        if(startDate==null || startDate.equals(""))
            throw new GoFlowException(400, "Invalid parameter (startDate):" + startDate);
        if(endDate==null || endDate.equals(""))
            throw new GoFlowException(400, "Invalid parameter (endDate):" + endDate);		

	    if(locationId==null || locationId.equals("") || !validId(locationId))
            throw new GoFlowException(400, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + locationId);
	    // Refused up front with its own message, since the reflection below would swallow the
	    // NullPointerException from a null clazz.
	    if(clazz==null)
            throw new GoFlowException(400, "Invalid parameter (clazz):" + clazz);

	    Integer valueVersion = null, locationVersion = null;
	    String classId = null;
	    // Reflection failures are swallowed here. If the failure happens before getClassId
	    // returns, classId stays null and the request is refused below, as in the freshness form.
	    try {
	        Object object = clazz.newInstance();
	        classId = ((GoFlowData)object).getClassId();

            Class locationClazz = ((GoFlowData)object).locationClass();
            GoFlowLocation locationObj = (GoFlowLocation)locationClazz.newInstance();
            Field locationField = locationClazz.getField("CLASS_VERSION");
            locationVersion = (Integer)locationField.get(locationObj);

            Class dataClazz = ((GoFlowData)object).dataClass();
            GoFlowValue dataObj = (GoFlowValue)dataClazz.newInstance();
            Field dataField = dataClazz.getField("CLASS_VERSION");
            valueVersion = (Integer)dataField.get(locationObj);
	    } catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException e) {
	        // versions are optional; the request goes on without them
	    } catch (Exception e) {
	        // versions are optional; the request goes on without them
	    } 
	    if(classId==null || classId.equals(""))
	        throw new GoFlowException(400, "Invalid parameter (classId):" + classId);
			
		// startDate and endDate take the place of freshness; the rest of the string is built as in
		// the freshness form.
		String requestStr = "?startDate="+startDate+"&endDate="+endDate+"&locationId="+locationId+"&dataType="+classId+"&isServerTS="+isServerTS;
        if(valueVersion!=null)
               requestStr +="&valueVersion="+valueVersion;
        if(locationVersion!=null)
            requestStr +="&locationVersion="+locationVersion;            
		// The catch also takes the IOException thrown for a null result, so a null reply and a
		// failed request both surface as the same 604 message, with the cause dropped.
		try{
			String res = sendGetRequest("event/getMonitoredData", requestStr);
			if(res==null)
				throw new IOException("Unable to get monitored data for " + requestStr);
			else return res;
		}catch(Exception e){
			throw new GoFlowException(604, "Unable to get monitored data for " + requestStr);
		}
	}

	/**
	 * Requests a synchronous data dump for the given location and data type.
	 * Negative dates and a non-positive freshness are left out of the request.
	 */
	public String getCSDataDumpSyncUrl(String locationId, boolean isServerTS, int freshness, long startDate, long endDate, Class<?> clazz) throws GoFlowException{
        // Same argument checks and reflection as the date-range getMonitoredData, but freshness,
        // dates and isServerTS are appended after the versions.
        if(locationId==null || locationId.equals("") || !validId(locationId))
            throw new GoFlowException(400, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + locationId);
        if(clazz==null)
            throw new GoFlowException(400, "Invalid parameter (clazz):" + clazz);

        // As in the date-range form, reflection failures leave the versions null, and only a
        // missing class id stops the request.
        Integer valueVersion = null, locationVersion = null;
        String classId = null;
        try {
            Object object = clazz.newInstance();
            classId = ((GoFlowData)object).getClassId();
    
            Class locationClazz = ((GoFlowData)object).locationClass();
            GoFlowLocation locationObj = (GoFlowLocation)locationClazz.newInstance();
            Field locationField = locationClazz.getField("CLASS_VERSION");
            locationVersion = (Integer)locationField.get(locationObj);

            Class dataClazz = ((GoFlowData)object).dataClass();
            GoFlowValue dataObj = (GoFlowValue)dataClazz.newInstance();
            Field dataField = dataClazz.getField("CLASS_VERSION");
            valueVersion = (Integer)dataField.get(locationObj);
        } catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException e) {
            // versions are optional; the request goes on without them
        } catch (Exception e) {
            // versions are optional; the request goes on without them
        } 
        if(classId==null || classId.equals(""))
            throw new GoFlowException(400, "Invalid parameter (classId):" + classId);
            
        // Example: freshness 0, startDate -1 and endDate 1000 give "?locationId=abcd&dataType="
        // plus the class id and any versions, then "&endDate=1000&isServerTS=false" when
        // isServerTS is false.
        String requestStr = "?locationId="+locationId+"&dataType="+classId;
        if(valueVersion!=null)
               requestStr +="&valueVersion="+valueVersion;
        if(locationVersion!=null)
            requestStr +="&locationVersion="+locationVersion;            
        // Zero or negative freshness is dropped rather than clamped as in getMonitoredData, and no
        // upper bound applies.
        if(freshness>0)
        	requestStr +="&freshness="+freshness;
        // Zero counts as a date and is sent; any negative value, such as -1, leaves that bound
        // out.
        if(startDate>=0)
        	requestStr +="&startDate="+startDate;
        if(endDate>=0)
        	requestStr +="&endDate="+endDate;
        // Appended last and unconditionally, so with locationId and dataType it is on every dump
        // request.
        requestStr +="&isServerTS="+isServerTS;
		try{
			String res = sendGetRequest("event/getCSDataDumpSyncUrl", requestStr);
			if(res==null)
				throw new IOException("Unable to get data dump for " + requestStr);
			else return res;
		}catch(Exception e){
			// As in the other dump methods, a null reply and any failure both become 604 with the
			// full query string in the message.
			throw new GoFlowException(604, "Unable to get data dump for " + requestStr);
		}
	}
	/**
	 * Requests an asynchronous data dump for the given location and data type.
	 * Negative dates and a non-positive freshness are left out of the request.
	 */
	public String getCSDataDumpAsyncUrl(String locationId, boolean isServerTS, int freshness, long startDate, long endDate, Class<?> clazz) throws GoFlowException{
        // Identical to the long-date Sync form apart from the event/getCSDataDumpAsyncUrl path it
        // sends to.
        if(locationId==null || locationId.equals("") || !validId(locationId))
            throw new GoFlowException(400, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + locationId);
        if(clazz==null)
            throw new GoFlowException(400, "Invalid parameter (clazz):" + clazz);

    	Integer valueVersion = null, locationVersion = null;
	    String classId = null;
	    try {
	        Object object = clazz.newInstance();
	        classId = ((GoFlowData)object).getClassId();

            Class locationClazz = ((GoFlowData)object).locationClass();
            GoFlowLocation locationObj = (GoFlowLocation)locationClazz.newInstance();
            Field locationField = locationClazz.getField("CLASS_VERSION");
            locationVersion = (Integer)locationField.get(locationObj);

            Class dataClazz = ((GoFlowData)object).dataClass();
            GoFlowValue dataObj = (GoFlowValue)dataClazz.newInstance();
            Field dataField = dataClazz.getField("CLASS_VERSION");
            valueVersion = (Integer)dataField.get(locationObj);
	    } catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException e) {
	        // versions are optional; the request goes on without them
	    } catch (Exception e) {
	        // versions are optional; the request goes on without them
	    } 
	    if(classId==null || classId.equals(""))
	        throw new GoFlowException(400, "Invalid parameter (classId):" + classId);
			
		// A reflection failure above that leaves classId null has been refused, so no request
		// goes out with "null" as dataType.
		String requestStr = "?locationId="+locationId+"&dataType="+classId;
        if(valueVersion!=null)
               requestStr +="&valueVersion="+valueVersion;
        if(locationVersion!=null)
            requestStr +="&locationVersion="+locationVersion;            
        if(freshness>0)
        	requestStr +="&freshness="+freshness;
        if(startDate>=0)
        	requestStr +="&startDate="+startDate;
        if(endDate>=0)
        	requestStr +="&endDate="+endDate;
        requestStr +="&isServerTS="+isServerTS;

		try{
			String res = sendGetRequest("event/getCSDataDumpAsyncUrl", requestStr);
			if(res==null)
				throw new IOException("Unable to get data dump for " + requestStr);
			else return res;
		}catch(Exception e){
			throw new GoFlowException(604, "Unable to get data dump for " + requestStr);
		}
	}
/**
 * Requests an asynchronous data dump for the given location and data type.
 * Null dates and a non-positive freshness are left out of the request.
 */
public String getCSDataDumpAsyncUrl(String locationId, boolean isServerTS, int freshness, String startDate, String endDate, Class<?> clazz) throws GoFlowException{
   // Same flow as the long-date Async form, but the dates are text and are dropped only when null;
   // an empty string is still sent as an empty value.
   if(locationId==null || locationId.equals("") || !validId(locationId))
       throw new GoFlowException(400, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + locationId);
   if(clazz==null)
       throw new GoFlowException(400, "Invalid parameter (clazz):" + clazz);

   Integer valueVersion = null, locationVersion = null;
   String classId = null;
   try {
       Object object = clazz.newInstance();
       classId = ((GoFlowData)object).getClassId();

       Class locationClazz = ((GoFlowData)object).locationClass();
       GoFlowLocation locationObj = (GoFlowLocation)locationClazz.newInstance();
       Field locationField = locationClazz.getField("CLASS_VERSION");
       locationVersion = (Integer)locationField.get(locationObj);

       Class dataClazz = ((GoFlowData)object).dataClass();
       GoFlowValue dataObj = (GoFlowValue)dataClazz.newInstance();
       Field dataField = dataClazz.getField("CLASS_VERSION");
       valueVersion = (Integer)dataField.get(locationObj);
   } catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException e) {
       // versions are optional; the request goes on without them
   } catch (Exception e) {
       // versions are optional; the request goes on without them
   } 
   if(classId==null || classId.equals(""))
       throw new GoFlowException(400, "Invalid parameter (classId):" + classId);
		
	String requestStr = "?locationId="+locationId+"&dataType="+classId;
   if(valueVersion!=null)
          requestStr +="&valueVersion="+valueVersion;
   if(locationVersion!=null)
       requestStr +="&locationVersion="+locationVersion;            
   if(freshness>0)
   	requestStr +="&freshness="+freshness;
   if(startDate!=null)
   	requestStr +="&startDate="+startDate;
   if(endDate!=null)
   	requestStr +="&endDate="+endDate;
   requestStr +="&isServerTS="+isServerTS;
	try{
		String res = sendGetRequest("event/getCSDataDumpAsyncUrl", requestStr);
		if(res==null)
			throw new IOException("Unable to get data dump for " + requestStr);
		else return res;
	}catch(Exception e){
		throw new GoFlowException(604, "Unable to get data dump for " + requestStr);
	}
}
	/**
	 * Requests a synchronous data dump for the given location and data type.
	 * Null dates and a non-positive freshness are left out of the request.
	 */
	public String getCSDataDumpSyncUrl(String locationId, boolean isServerTS, int freshness, String startDate, String endDate, Class<?> clazz) throws GoFlowException{
        // Differs from the String-date Async form only in sending to event/getCSDataDumpSyncUrl.
        if(locationId==null || locationId.equals("") || !validId(locationId))
            throw new GoFlowException(400, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + locationId);
        if(clazz==null)
            throw new GoFlowException(400, "Invalid parameter (clazz):" + clazz);

        Integer valueVersion = null, locationVersion = null;
        String classId = null;
        try {
            Object object = clazz.newInstance();
            classId = ((GoFlowData)object).getClassId();

            Class locationClazz = ((GoFlowData)object).locationClass();
            GoFlowLocation locationObj = (GoFlowLocation)locationClazz.newInstance();
            Field locationField = locationClazz.getField("CLASS_VERSION");
            locationVersion = (Integer)locationField.get(locationObj);

            Class dataClazz = ((GoFlowData)object).dataClass();
            GoFlowValue dataObj = (GoFlowValue)dataClazz.newInstance();
            Field dataField = dataClazz.getField("CLASS_VERSION");
            valueVersion = (Integer)dataField.get(locationObj);
        } catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException e) {
            // versions are optional; the request goes on without them
        } catch (Exception e) {
            // versions are optional; the request goes on without them
        } 
        if(classId==null || classId.equals(""))
            throw new GoFlowException(400, "Invalid parameter (classId):" + classId);
			
		String requestStr = "?locationId="+locationId+"&dataType="+classId;
        if(valueVersion!=null)
               requestStr +="&valueVersion="+valueVersion;
        if(locationVersion!=null)
            requestStr +="&locationVersion="+locationVersion;            
        if(freshness>0)
        	requestStr +="&freshness="+freshness;
        if(startDate!=null)
        	requestStr +="&startDate="+startDate;
        if(endDate!=null)
        	requestStr +="&endDate="+endDate;
        requestStr +="&isServerTS="+isServerTS;

		try{
			String res = sendGetRequest("event/getCSDataDumpSyncUrl", requestStr);
			if(res==null)
				throw new IOException("Unable to get data dump for " + requestStr);
			else return res;
		}catch(Exception e){
			throw new GoFlowException(604, "Unable to get data dump for " + requestStr);
		}
	}
	
	/**
	 * Requests a synchronous data dump for the given location and data type.
	 * Null dates and a non-positive freshness are left out of the request.
	 * @param filters optional filters, sent as JSON
	 */
	public String getCSDataDumpSyncUrl(String locationId, boolean isServerTS, int freshness, String startDate, String endDate, Vector<FilterOp> filters, Class<?> clazz) throws GoFlowException{
        // Same as the String-date Sync form, plus an optional filter list appended after
        // isServerTS.
        if(locationId==null || locationId.equals("") || !validId(locationId))
            throw new GoFlowException(400, "Invalid parameter (locationId must contain 4-30 characters a-z A-Z 0-9 _ + : -):" + locationId);
        if(clazz==null)
            throw new GoFlowException(400, "Invalid parameter (clazz):" + clazz);

        Integer valueVersion = null, locationVersion = null;
        String classId = null;
        try {
            Object object = clazz.newInstance();
            classId = ((GoFlowData)object).getClassId();
    
            Class locationClazz = ((GoFlowData)object).locationClass();
            GoFlowLocation locationObj = (GoFlowLocation)locationClazz.newInstance();
            Field locationField = locationClazz.getField("CLASS_VERSION");
            locationVersion = (Integer)locationField.get(locationObj);

            Class dataClazz = ((GoFlowData)object).dataClass();
            GoFlowValue dataObj = (GoFlowValue)dataClazz.newInstance();
            Field dataField = dataClazz.getField("CLASS_VERSION");
            valueVersion = (Integer)dataField.get(locationObj);
        } catch (SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException e) {
            // versions are optional; the request goes on without them
        } catch (Exception e) {
            // versions are optional; the request goes on without them
        } 
        if(classId==null || classId.equals(""))
            throw new GoFlowException(400, "Invalid parameter (classId):" + classId);
        String requestStr = "?locationId="+locationId+"&dataType="+classId;
        if(valueVersion!=null)
               requestStr +="&valueVersion="+valueVersion;
        if(locationVersion!=null)
            requestStr +="&locationVersion="+locationVersion;            
        if(freshness>0)
        	requestStr +="&freshness="+freshness;
        if(startDate!=null)
        	requestStr +="&startDate="+startDate;
        if(endDate!=null)
        	requestStr +="&endDate="+endDate;
        requestStr +="&isServerTS="+isServerTS;
                		
		// A null list adds nothing; an empty Vector is still serialised, by Gson as "[]", and
		// sent.
		if(filters!=null) {
			Gson gson = new GsonBuilder().create();
			// The JSON is appended as is, without encoding, after all the other parameters.
			String filtersJson = gson.toJson(filters);
			if(filtersJson!=null)
				requestStr +="&filters="+filtersJson;
		}
		try{
			String res = sendGetRequest("event/getCSDataDumpSyncUrl", requestStr);
			if(res==null)
				throw new IOException("Unable to get data dump for " + requestStr);
			else return res;
		}catch(Exception e){
			throw new GoFlowException(604, "Unable to get data dump for " + requestStr);
		}
	}
	/**
	 * A non-static inner class, so creating one needs an enclosing ServerManagerClient instance;
	 * its two String fields are package-private.
	 */
	public class FilterParam{
		String property, value;
	}
	
}
