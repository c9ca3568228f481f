/*
 * Uploads locally queued delivery-app records to a remote web service over HTTPS, then clears or
 * re-queues them according to the server's reply. Each stage reads rows with Status '0' from a
 * content-provider table and builds either a multipart body or a JSON body. It sends that body
 * through one of the two post() helpers and treats only HTTP 200 as success. The helpers read
 * credentials from shared Global fields, so the entry methods first fill Global.UserId and
 * Global.Password, or Global.Token, when these are empty. Batched tables mark rows as in flight
 * with Status '1', delete them on success and set them back to '0' on failure, so a later run
 * sends them again.
 */
package dsv.microtransportDelivery.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.common.MultipartEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Holds no instance state: every member is static. The only shared state it reads or writes is the
 * Global fields and the provider tables behind the DatabaseAdapter URIs.
 */
public class SyncData {

	private static final String TAG = "SyncData";

	/**
	 * Endpoint root for every request. Each call appends a method name directly, so
	 * post("SavePayment", ...) targets this root followed by SavePayment, with no separator added.
	 */
	private static final String BASE_URL = "https://delivery.example/webapi/deliverywcf.svc/";
	
	/**
	 * Sends a multipart body to the named endpoint and returns the HTTP status code. result starts
	 * at 0, but every path that returns has set it from getResponseCode, because any exception
	 * propagates. The connection is disconnected in every case, so callers get only the status and
	 * never a response body.
	 */
	private static int post(String methodName, MultipartEntity entity) throws IOException {
		
		URL url = new URL(BASE_URL + methodName);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		
		int result = 0;
	    try {
	    	
	    	// Agility users authenticate with their user id and password; every other user type
	    	// sends a stored token instead. Both values are read from Global at call time, so they
	    	// must be filled in before the first post.
	    	if (Global.UserType == Global.AGILITY_USER_TYPE) {
	    		byte[] data = Global.Password.getBytes("UTF-8");
	    		// The header value is the raw user id, a colon, and the Base64 of the UTF-8
	    		// password with no line breaks. For example, user id 7 with password abc gives
	    		// 7:YWJj.
	    		connection.setRequestProperty("Authorization", "" + Global.UserId + ":" + Base64.encodeToString(data, Base64.NO_WRAP));
	    	}
	    	else {
	    		connection.setRequestProperty("Token", Global.Token);
	    	}
	    	connection.setRequestMethod("POST");
	    	// The Content-Type comes from the same entity whose bytes are written below, so the
	    	// header and the body describe one payload.
	    	connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
	    	// setDoOutput must be set before getOutputStream; without it HttpURLConnection refuses
	    	// to open a request body.
	    	connection.setDoOutput(true);
	    	connection.setUseCaches(false);
		    
	    	try (OutputStream out = connection.getOutputStream()) {
	    		// the entity content is read into one buffer and written as read
	    		byte[] buffer = new byte[(int)entity.getContentLength()];
	    		int read = entity.getContent().read(buffer);
	    		out.write(buffer, 0, read);
	        }
	    	// Reading the response code completes the request and waits for the server's status
	    	// line. Callers compare the result only with HTTP_OK (200), so every other code counts
	    	// as a failure.
	    	result = connection.getResponseCode();
	    } 
	    catch (Exception e) {
	    	// The exception is rethrown unchanged so the caller sees it, while the finally block
	    	// below still disconnects.
	    	throw e;
	    }
	    finally {
	        if (connection != null) {
	            try {
	                connection.disconnect();
	            } catch (Exception ex) {
	            	ex.printStackTrace();
	            }
	        }
	    }
	    return result;
	}
	
	/**
	 * JSON form of post: sends the string as the request body and returns the status code. It sets
	 * the same credential headers and disconnects in finally, as the multipart form does.
	 */
	private static int post(String methodName, String json) throws IOException {
		URL url = new URL(BASE_URL + methodName);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		
		int result = 0;
	    try {
	    	if (Global.UserType == Global.AGILITY_USER_TYPE) {
	    		byte[] data = Global.Password.getBytes("UTF-8");
	    		connection.setRequestProperty("Authorization", "" + Global.UserId + ":" + Base64.encodeToString(data, Base64.NO_WRAP));
	    	}
	    	else {
	    		connection.setRequestProperty("Token", Global.Token);
	    	}
	    	connection.setRequestMethod("POST");
		    connection.setRequestProperty("Accept", "application/json");
		    connection.setRequestProperty("Content-type", "application/json");
	    	connection.setDoOutput(true);
	    	connection.setUseCaches(false);
	    	
	    	try (OutputStream out = connection.getOutputStream()) {
	    		// An explicit charset keeps non-ASCII text, such as names or remarks, encoded the
	    		// same way on every device instead of depending on the platform default.
	    		byte[] buffer = json.getBytes("utf-8");
	    		out.write(buffer, 0, buffer.length);
	        }
	    	// Only this status code reaches the caller; the response body is never read.
	    	result = connection.getResponseCode();
	    } 
	    catch (Exception e) {
	    	throw e;
	    }
	    finally {
	    	if (connection != null) {
	    		try {
	    			connection.disconnect();
	    		} catch (Exception ex) {
	    			ex.printStackTrace();
	    		}
	    	}
	    }
	    return result;
	}
	
	/**
	 * Runs the upload stages in order: deliveries, location updates, events, payments, then
	 * location tracker points. Unlike uploadDeliveries, it has no QC or delivery-rate stage.
	 * Delivery failures are logged per waybill and skipped. An IOException in a later batched
	 * stage resets that table and leaves this method, so the stages after it do not run.
	 */
	public static void uploadDeliveriesLegacy(ContentResolver cr) throws RemoteException, IOException {
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(BASE_URL + "DeliverOrderV3");
		if (Global.UserType == Global.AGILITY_USER_TYPE) {
			// An empty UserId means the credentials have not been loaded in this process yet. They
			// are taken from the first user row whose HRAssetId matches the current asset and
			// stored in Global so post() can use them. If no row matches, UserId stays empty and
			// Password keeps its previous value.
			if(Global.UserId.equals(""))
			{
				Uri userUri = DatabaseAdapter.USER_URI;
				Cursor c = cr.query(userUri, null, "HRAssetId='" + Global.getHRAssetId() + "'", null, null);
				if (c != null && c.moveToFirst()) {				
					Global.UserId = c.getString(c.getColumnIndex("UserId"));
					Global.Password = c.getString(c.getColumnIndex("Password"));				
				}
				if (c != null) c.close();
				
			}
			byte[] data = Global.Password.getBytes("UTF-8");
			httpPost.addHeader("Authorization", "" + Global.UserId + ":" + Base64.encodeToString(data, Base64.NO_WRAP));
		}
		else {
			// Token users fall back to the value saved in preferences under USER_TOKEN_KEY. A
			// missing entry yields an empty string, which is then sent as the Token header.
			if(Global.Token.equals(""))
			{
				Global.Token = Global.Prefs.getString(Global.USER_TOKEN_KEY,"");			
			}
			httpPost.addHeader("Token", Global.Token);
        }
		
		Log.d(TAG, BASE_URL + "DeliverOrderV3");
		
		// Upload deliveries
		Uri ordersUri = DatabaseAdapter.ORDERS_URI;
		Uri uploadsUri = DatabaseAdapter.ORDER_UPLOADS_URI;
		Log.d(TAG, DatabaseAdapter.ORDER_UPLOADS_URI.toString());
		// Status '0' marks an order the server has not accepted yet. An order leaves this set only
		// by being deleted or by having its Status set to '1' after a 200 reply.
		Cursor c = cr.query(ordersUri, null, "Status='0'", null, null);
		if (c.moveToFirst()) {
			Log.d(TAG, Integer.toString(c.getCount()));
			do {
				String waybillno = c.getString(c.getColumnIndex("WaybillNo"));
				String deliveredDate = c.getString(c.getColumnIndex("DeliveredDate"));
				String userId = c.getString(c.getColumnIndex("UserId"));
				Log.d(TAG + ":WB#:", waybillno);
				// Fetches every upload row for this waybill. sqlEscapeString wraps the value in
				// single quotes and doubles any quote inside it, so AB'1 becomes 'AB''1' in the
				// selection.
				Cursor c2 = cr.query(uploadsUri, null, "WaybillNo=" + DatabaseUtils.sqlEscapeString(waybillno), null, null);
				
				// The multipart body always carries these three order fields. When no upload row
				// exists, they are the only parts sent.
				MultipartEntity entity = new MultipartEntity();
				entity.addPart("WaybillNo", waybillno);
				entity.addPart("DeliveredDate", deliveredDate);
				entity.addPart("UserId", userId);
				
				// The text and coordinate fields come from the first upload row only; the later
				// rows contribute just their images.
				if (c2.moveToFirst()) {
					String captureType = c2.getString(c2.getColumnIndex("CaptureType")); 
					// Null columns become empty strings, so each named part is present in the body
					// whatever the row holds.
					captureType = captureType == null ? "" : captureType;
					entity.addPart("CaptureType", captureType);
					
					String operator_id = c2.getString(c2.getColumnIndex("OperatorId"));
					operator_id = operator_id == null ? "" : operator_id;
					entity.addPart("OperatorId", operator_id);
					
					String receivedBy = c2.getString(c2.getColumnIndex("ReceivedBy"));
					receivedBy = receivedBy == null ? "" : receivedBy;
					entity.addPart("ReceivedBy", receivedBy);
					
					String mobileNo = c2.getString(c2.getColumnIndex("MobileNo"));
					mobileNo = mobileNo == null ? "" : mobileNo;
					entity.addPart("MobileNo", mobileNo);
					
					String remarks = c2.getString(c2.getColumnIndex("Remarks"));
					remarks = remarks == null ? "" : remarks;
					entity.addPart("Remarks", remarks);
					
					String deliveryStatusId = c2.getString(c2.getColumnIndex("DeliveryStatusId"));
					deliveryStatusId = deliveryStatusId == null ? "" : deliveryStatusId;
					entity.addPart("DeliveryStatusId", deliveryStatusId);
					
					String rejectReasonTypeId = c2.getString(c2.getColumnIndex("RejectReasonTypeId"));
					rejectReasonTypeId = rejectReasonTypeId == null ? "" : rejectReasonTypeId;
					entity.addPart("RejectReasonTypeId", rejectReasonTypeId);
					
					String testMethodTypeId = c2.getString(c2.getColumnIndex("TestMethodTypeId"));
					testMethodTypeId = testMethodTypeId == null ? "" : testMethodTypeId;
					entity.addPart("TestMethodTypeId", testMethodTypeId);
					
					double latitude = c2.getDouble(c2.getColumnIndex("DeliveryLatitude")); 
					entity.addPart("DeliveryLatitude", latitude + "");
					
					double longitude = c2.getDouble(c2.getColumnIndex("DeliveryLongitude"));
					entity.addPart("DeliveryLongitude", longitude + "");
					
					Log.d(TAG + ":CNT2:", Integer.toString(c2.getCount()));
					
					// The loop starts on the first row, which was already read above, and walks
					// all the rows, adding one image part for each non-null UploadBlob. For
					// example, three rows with blobs in rows one and three give two image parts.
					do {
					
						byte[] imageBytes = c2.getBlob(c2.getColumnIndex("UploadBlob"));
						if(imageBytes != null) {
	
							ByteArrayInputStream bais = new ByteArrayInputStream(imageBytes);
							// Each image part is named with the current time in milliseconds
							// followed by .jpg, and that value is used as both the part name and
							// the file name.
							String imageName = System.currentTimeMillis() + ".jpg";
							entity.addPart(imageName, imageName, bais);

							// Closing a ByteArrayInputStream has no effect, so the entity can
							// still read bais when the body is written later.
							bais.close();
							
						}
					}while(c2.moveToNext());
				}
				// The upload cursor is closed before the network call; the entity already holds
				// the values and streams it needs.
				c2.close();
				

				try {
					// A non-200 reply changes nothing locally, so the order keeps Status '0' and
					// is sent again, with its upload rows, on the next run.
					int responseCode = post("DeliverOrderV3", entity);
					if (responseCode == HttpURLConnection.HTTP_OK) {

						// The start page decides what a successful upload leaves behind. For
						// MainActivityV1 (compared ignoring case) the order row itself is deleted.
						// For any other start page, the order's upload rows are deleted and the
						// order is kept with Status '1'.
						if (Global.UserStartPage.equalsIgnoreCase("MainActivityV1")) {

							/*
							 * Delete uploaded records from database or just
							 * updating the status
							 */
							String q = "WaybillNo=" + DatabaseUtils.sqlEscapeString(waybillno);
							cr.delete(ordersUri, q, null);

						} else {
							String q = "WaybillNo=" + DatabaseUtils.sqlEscapeString(waybillno);
							cr.delete(uploadsUri, q, null);

							ContentValues values = new ContentValues();
							// Status '1' takes the order out of the Status '0' query, so it is not
							// uploaded again even though its row remains.
							values.put("Status", "1");
							cr.update(ordersUri, values, "WaybillNo=" + DatabaseUtils.sqlEscapeString(waybillno), null);
						}
					}
				} catch (ClientProtocolException e) {
					// ClientProtocolException is a subclass of IOException. In both cases the
					// error is only logged, the loop moves on to the next order, and the failed
					// order stays pending.
					Log.d(TAG + ":ERR:", e.toString());
					e.printStackTrace();
				} catch (IOException e) {
					Log.d(TAG + ":ERR:", e.toString());
					e.printStackTrace();
				}
			}
			while (c.moveToNext());
		}
		c.close();

		//upload location updates
		httpPost = new HttpPost(BASE_URL + "LocationUpdate");
		Log.d(TAG + ":URL:", BASE_URL + "LocationUpdate");
		
		if (Global.UserType == Global.AGILITY_USER_TYPE) {
    		byte[] data = Global.Password.getBytes("UTF-8");
    		httpPost.addHeader("Authorization", "" + Global.UserId + ":" + Base64.encodeToString(data, Base64.NO_WRAP));
		}
		else {
			httpPost.addHeader("Token", Global.Token);
		}
		
		Uri locationUri = DatabaseAdapter.LOCATION_UPDATES_URI;
		Log.d(TAG + ":URL3:", DatabaseAdapter.LOCATION_UPDATES_URI.toString());
		// The cursor selects the Status '0' rows, and the update then flags every '0' row as '1'
		// (in flight). The outcome of the post is then applied to all '1' rows: they are deleted
		// on 200 and reset to '0' otherwise.
		Cursor locationCursor = cr.query(locationUri, null, "Status='0'", null, null);
		ContentValues locationValues = new ContentValues();
		locationValues.put("Status", "1");
		cr.update(locationUri, locationValues, "Status='0'", null);
		if (locationCursor.moveToFirst()) {
			try {
				// The body is one JSON object holding an array, sent in a single request for all
				// pending rows. For example:
				// {"locationUpdates":[{"VehicleDetailId":"12","Latitude":1.5,"Longitude":2.5,"Speed":3.5,"ReportDate":...}]}.
				JSONStringer jsonstr = new JSONStringer().object().key("locationUpdates").array();
				Log.d(TAG + ":CNT:", Integer.toString(locationCursor.getCount()));
				do {
					// ReportDate is looked up with getColumnIndexOrThrow, so a missing column
					// throws IllegalArgumentException rather than reading index -1. The stored
					// value is passed to Global.formatSqliteDateTime with the dd/MM/yyyy HH:mm
					// pattern before it is sent.
					String reportDate = Global.formatSqliteDateTime(locationCursor.getString(locationCursor.getColumnIndexOrThrow("ReportDate")), "dd/MM/yyyy HH:mm"); 		
					Log.d(TAG + ":date:",reportDate);
					// JSONStringer rejects NaN or infinite doubles with a JSONException, which
					// sends the whole batch down the reset path below.
					jsonstr.object().key("VehicleDetailId").value(locationCursor.getString(locationCursor.getColumnIndex("VehicleDetailId")))
							.key("Latitude").value(locationCursor.getDouble(locationCursor.getColumnIndex("Latitude"))) 
							.key("Longitude").value(locationCursor.getDouble(locationCursor.getColumnIndex("Longitude"))) 
							.key("Speed").value(locationCursor.getDouble(locationCursor.getColumnIndex("Speed")))
							.key("ReportDate").value(reportDate)
							.endObject();         
				} while (locationCursor.moveToNext());
				jsonstr.endArray().endObject();
				int responseCode = post("LocationUpdate", jsonstr.toString());
				// Success removes every row still flagged '1', which is the batch that was just
				// sent.
				if (responseCode == HttpURLConnection.HTTP_OK) // delete records
															   // of LocationUpdates
															   // table where status=1
					cr.delete(locationUri, "Status='1'", null);
				else {
					Log.d(TAG + ":Error:", "LocationUpdate");
					ContentValues resetValues = new ContentValues();
					resetValues.put("Status", "0");
					cr.update(locationUri, resetValues, "Status='1'", null);
				}
			} catch (JSONException e) {
				// A JSON build error resets the batch to '0' and is swallowed, so the method goes
				// on to the events stage.
				ContentValues resetValues = new ContentValues();
				resetValues.put("Status", "0");
				cr.update(locationUri, resetValues, "Status='1'", null);
				e.printStackTrace();
			} catch (IOException e) {
				// On an I/O error the batch is reset and the cursor is closed here, because the
				// throw skips the close below. The exception then leaves uploadDeliveriesLegacy,
				// skipping the events, payments and tracker stages.
				ContentValues resetValues = new ContentValues();
				resetValues.put("Status", "0");
				cr.update(locationUri, resetValues, "Status='1'", null);
				locationCursor.close();
				throw e;
			}
		}
		locationCursor.close();

		//upload events
		httpPost = new HttpPost(BASE_URL + "EventUpdate");
		Log.d(TAG, BASE_URL + "EventUpdate");
		
		if (Global.UserType == Global.AGILITY_USER_TYPE) {
    		byte[] data = Global.Password.getBytes("UTF-8");
    		httpPost.addHeader("Authorization", "" + Global.UserId + ":" + Base64.encodeToString(data, Base64.NO_WRAP));
		}
		else {
			httpPost.addHeader("Token", Global.Token);
		}
		
		Uri eventUri = DatabaseAdapter.EVENT_UPDATES_URI;
		Log.d(TAG, DatabaseAdapter.EVENT_UPDATES_URI.toString());
		// Events follow the same flag, send, then delete-or-reset cycle as location updates,
		// against the event table.
		Cursor eventCursor = cr.query(eventUri, null, "Status='0'", null, null);
		ContentValues eventValues = new ContentValues();
		eventValues.put("Status", "1");
		cr.update(eventUri, eventValues, "Status='0'", null);
		if (eventCursor.moveToFirst()) {
			try {
				// Body shape:
				// {"eventUpdates":[{"VehicleRouteDetailId":...,"OrderHeaderId":...,"EventDate":...,"EventType":...,"Latitude":...,"Longitude":...}]}.
				// EventDate is sent as stored, without reformatting.
				JSONStringer jstr = new JSONStringer().object().key("eventUpdates").array();
				Log.d(TAG, Integer.toString(eventCursor.getCount()));
				do {
					String eventDate = eventCursor.getString(eventCursor.getColumnIndexOrThrow("EventDate"));
					jstr.object().key("VehicleRouteDetailId").value(eventCursor.getString(eventCursor.getColumnIndex("VehicleRouteDetailId")))
							.key("OrderHeaderId").value(eventCursor.getString(eventCursor.getColumnIndex("OrderHeaderId")))
							.key("EventDate").value(eventDate)
							.key("EventType").value(eventCursor.getString(eventCursor.getColumnIndex("EventType")))
							.key("Latitude").value(eventCursor.getDouble(eventCursor.getColumnIndex("Latitude"))) 
							.key("Longitude").value(eventCursor.getDouble(eventCursor.getColumnIndex("Longitude"))) 
							.endObject();      
				} while (eventCursor.moveToNext());
				jstr.endArray().endObject();
				
				int responseCode = post("EventUpdate", jstr.toString());
				
				
				// One reply decides the whole batch: on 200 all in-flight events are deleted,
				// otherwise all of them return to '0'.
				if (responseCode == HttpURLConnection.HTTP_OK) // delete records
																// of EventUpdates
																// table where
																// status=1
					cr.delete(eventUri, "Status='1'", null);
				else {
					Log.d(TAG, "EventUpdate");
					ContentValues resetValues = new ContentValues();
					resetValues.put("Status", "0");
					cr.update(eventUri, resetValues, "Status='1'", null);
				}
			} catch (JSONException e2) {
				ContentValues resetValues = new ContentValues();
				resetValues.put("Status", "0");
				cr.update(eventUri, resetValues, "Status='1'", null);
				e2.printStackTrace();
			} catch (IOException e) {
				ContentValues resetValues = new ContentValues();
				resetValues.put("Status", "0");
				cr.update(eventUri, resetValues, "Status='1'", null);
				// The cursor is closed before rethrowing, since the close after this block is
				// skipped; the payment and tracker stages then do not run.
				eventCursor.close();
				throw e;
			}
		}
		eventCursor.close();


		
		//upload payments
		httpPost = new HttpPost(BASE_URL + "SavePayment");
		Log.d(TAG, BASE_URL + "SavePayment");
		if (Global.UserType == Global.AGILITY_USER_TYPE) {
    		byte[] data = Global.Password.getBytes("UTF-8");
    		httpPost.addHeader("Authorization", "" + Global.UserId + ":" + Base64.encodeToString(data, Base64.NO_WRAP));
		}
		else {
			httpPost.addHeader("Token", Global.Token);
		}
		
		// Payments are posted one row per request, then the tracker points as one batch. An
		// IOException from the payment stage stops the tracker stage.
		sendPaymentsLegacy(httpClient, httpPost, cr);


		//send LocationTracker
		sendLocationTrackerLegacy(httpClient, httpPost, cr);

	}

	
	/**
	 * Runs the same stages as uploadDeliveriesLegacy up to the location tracker points, then QC
	 * records and delivery rates, with every request made through post(). An IOException from any
	 * batched stage resets that table's in-flight rows and propagates, so the remaining stages
	 * wait for the next call.
	 */
	public static void uploadDeliveries(ContentResolver cr) throws RemoteException,
	IOException {
		
		// Credentials must be in Global before the first post(). An empty UserId is filled from
		// the user row for the current HRAssetId, and an empty Token from preferences.
		if (Global.UserType == Global.AGILITY_USER_TYPE) {
			if(Global.UserId.equals(""))
			{
				Uri userUri = DatabaseAdapter.USER_URI;
				Cursor c = cr.query(userUri, null, "HRAssetId='" + Global.getHRAssetId() + "'", null, null);
				if (c != null && c.moveToFirst()) {				
					Global.UserId = c.getString(c.getColumnIndex("UserId"));
					Global.Password = c.getString(c.getColumnIndex("Password"));				
				}
				if (c != null) c.close();
				
			}
		}
		else {
			if(Global.Token.equals(""))
			{
				Global.Token = Global.Prefs.getString(Global.USER_TOKEN_KEY,"");			
			}
        }
		
		Log.d(TAG, BASE_URL + "DeliverOrderV3");
		
		// Upload deliveries
		Uri ordersUri = DatabaseAdapter.ORDERS_URI;
		Uri uploadsUri = DatabaseAdapter.ORDER_UPLOADS_URI;
		Log.d(TAG, DatabaseAdapter.ORDER_UPLOADS_URI.toString());
		// Only Status '0' orders are uploaded. A successful upload either deletes the order or
		// sets its Status to '1', so it is not picked up again.
		Cursor c = cr.query(ordersUri, null, "Status='0'", null, null);
		if (c.moveToFirst()) {
			Log.d(TAG, Integer.toString(c.getCount()));
			do {
				String waybillno = c.getString(c.getColumnIndex("WaybillNo"));
				String deliveredDate = c.getString(c.getColumnIndex("DeliveredDate"));
				String userId = c.getString(c.getColumnIndex("UserId"));
				Log.d(TAG + ":WB#:", waybillno);
				// Escaping the waybill keeps any quote inside it from ending the selection string
				// early.
				Cursor c2 = cr.query(uploadsUri, null, "WaybillNo=" + DatabaseUtils.sqlEscapeString(waybillno), null, null);
				
				MultipartEntity entity = new MultipartEntity();
				entity.addPart("WaybillNo", waybillno);
				entity.addPart("DeliveredDate", deliveredDate);
				entity.addPart("UserId", userId);
				
				// When no upload row matches, only WaybillNo, DeliveredDate and UserId are sent.
				if (c2.moveToFirst()) {
					String captureType = c2.getString(c2.getColumnIndex("CaptureType")); 
					captureType = captureType == null ? "" : captureType;
					entity.addPart("CaptureType", captureType);
					
					String operator_id = c2.getString(c2.getColumnIndex("OperatorId"));
					operator_id = operator_id == null ? "" : operator_id;
					entity.addPart("OperatorId", operator_id);
					
					String receivedBy = c2.getString(c2.getColumnIndex("ReceivedBy"));
					receivedBy = receivedBy == null ? "" : receivedBy;
					entity.addPart("ReceivedBy", receivedBy);
					
					String mobileNo = c2.getString(c2.getColumnIndex("MobileNo"));
					mobileNo = mobileNo == null ? "" : mobileNo;
					entity.addPart("MobileNo", mobileNo);
					
					String remarks = c2.getString(c2.getColumnIndex("Remarks"));
					remarks = remarks == null ? "" : remarks;
					entity.addPart("Remarks", remarks);
					
					String deliveryStatusId = c2.getString(c2.getColumnIndex("DeliveryStatusId"));
					deliveryStatusId = deliveryStatusId == null ? "" : deliveryStatusId;
					entity.addPart("DeliveryStatusId", deliveryStatusId);
					
					String rejectReasonTypeId = c2.getString(c2.getColumnIndex("RejectReasonTypeId"));
					rejectReasonTypeId = rejectReasonTypeId == null ? "" : rejectReasonTypeId;
					entity.addPart("RejectReasonTypeId", rejectReasonTypeId);
					
					String testMethodTypeId = c2.getString(c2.getColumnIndex("TestMethodTypeId"));
					testMethodTypeId = testMethodTypeId == null ? "" : testMethodTypeId;
					entity.addPart("TestMethodTypeId", testMethodTypeId);
					
					double latitude = c2.getDouble(c2.getColumnIndex("DeliveryLatitude")); 
					entity.addPart("DeliveryLatitude", latitude + "");
					
					double longitude = c2.getDouble(c2.getColumnIndex("DeliveryLongitude"));
					entity.addPart("DeliveryLongitude", longitude + "");
					
					Log.d(TAG + ":CNT2:", Integer.toString(c2.getCount()));
					
					// All the upload rows, starting with the first, add their non-null UploadBlob
					// as image parts named with the current milliseconds plus .jpg.
					do {
					
						byte[] imageBytes = c2.getBlob(c2.getColumnIndex("UploadBlob"));
						if(imageBytes != null) {
	
							ByteArrayInputStream bais = new ByteArrayInputStream(imageBytes);
							String imageName = System.currentTimeMillis() + ".jpg";
							entity.addPart(imageName, imageName, bais);
							bais.close();
							
						}
					}while(c2.moveToNext());
				}
				c2.close();
				

				try {
					// The response code alone decides the outcome; a non-200 reply leaves the
					// order pending for the next run.
					int responseCode = post("DeliverOrderV3", entity);
                    if (responseCode == HttpURLConnection.HTTP_OK) {
						
						// For MainActivityV1 the order is removed outright. For any other start
						// page, the upload rows are removed and the order stays with Status '1'.
						if (Global.UserStartPage.equalsIgnoreCase("MainActivityV1")) {
							
							/*
							 * Delete uploaded records from database or just
							 * updating the status
							 */
							String q = "WaybillNo=" + DatabaseUtils.sqlEscapeString(waybillno);
							cr.delete(ordersUri, q, null);
						
						} else {
							String q = "WaybillNo=" + DatabaseUtils.sqlEscapeString(waybillno);
							cr.delete(uploadsUri, q, null);
							ContentValues values = new ContentValues();
							values.put("Status", "1");
							cr.update(ordersUri, values, "WaybillNo=" + DatabaseUtils.sqlEscapeString(waybillno),null);					
						}
					}
				} catch (ClientProtocolException e) {
					// Errors are confined to this waybill, so one failed order does not stop the
					// rest of the orders.
					Log.d(TAG + ":ERR:", e.toString());
					e.printStackTrace();
				} catch (IOException e) {
					Log.d(TAG + ":ERR:", e.toString());
					e.printStackTrace();
				}
			}
			while (c.moveToNext());
		}
		c.close();
		
		//upload location updates
		Log.d(TAG + ":URL:", BASE_URL + "LocationUpdate");
		
		
		Uri locationUri = DatabaseAdapter.LOCATION_UPDATES_URI;
		Log.d(TAG + ":URL3:", DatabaseAdapter.LOCATION_UPDATES_URI.toString());
		// Location updates are flagged '1' while in flight, and the post result then deletes or
		// resets exactly the flagged rows.
		Cursor locationCursor = cr.query(locationUri, null, "Status='0'", null, null);
		ContentValues locationValues = new ContentValues();
		locationValues.put("Status", "1");
		cr.update(locationUri, locationValues, "Status='0'", null);
		if (locationCursor.moveToFirst()) {
			try {
				JSONStringer jsonstr = new JSONStringer().object().key("locationUpdates").array();
				Log.d(TAG + ":CNT:", Integer.toString(locationCursor.getCount()));
				do {
					String reportDate = Global.formatSqliteDateTime(locationCursor.getString(locationCursor.getColumnIndexOrThrow("ReportDate")), "dd/MM/yyyy HH:mm"); 		
					Log.d(TAG + ":date:",reportDate);
					jsonstr.object().key("VehicleDetailId").value(locationCursor.getString(locationCursor.getColumnIndex("VehicleDetailId")))
					.key("Latitude").value(locationCursor.getDouble(locationCursor.getColumnIndex("Latitude"))) 
					.key("Longitude").value(locationCursor.getDouble(locationCursor.getColumnIndex("Longitude"))) 
					.key("Speed").value(locationCursor.getDouble(locationCursor.getColumnIndex("Speed")))
					.key("ReportDate").value(reportDate)
					.endObject();
				} while (locationCursor.moveToNext());
				jsonstr.endArray().endObject();
				// One request carries every pending location row, so a non-200 reply returns the
				// whole batch to '0'.
				int responseCode = post("LocationUpdate", jsonstr.toString());
				if (responseCode == HttpURLConnection.HTTP_OK) // delete records
					// of LocationUpdates
					// table where status=1
					cr.delete(locationUri, "Status='1'", null);
				else {
					Log.d(TAG + ":Error:", "LocationUpdate");
					ContentValues resetValues = new ContentValues();
					resetValues.put("Status", "0");
					cr.update(locationUri, resetValues, "Status='1'", null);
				}
			} catch (JSONException e) {
				ContentValues resetValues = new ContentValues();
				resetValues.put("Status", "0");
				cr.update(locationUri, resetValues, "Status='1'", null);
				e.printStackTrace();
			} catch (IOException e) {
				ContentValues resetValues = new ContentValues();
				resetValues.put("Status", "0");
				cr.update(locationUri, resetValues, "Status='1'", null);
				// The cursor is closed here because the rethrow skips the close after the if; the
				// events and later stages are not attempted.
				locationCursor.close();
				throw e;
			}
		}
		locationCursor.close();
		
		//upload events
		Log.d(TAG, BASE_URL + "EventUpdate");
        
		Uri eventUri = DatabaseAdapter.EVENT_UPDATES_URI;
		Log.d(TAG, DatabaseAdapter.EVENT_UPDATES_URI.toString());
		// Events are flagged, sent as one batch and resolved the same way as the location updates
		// above.
		Cursor eventCursor = cr.query(eventUri, null, "Status='0'", null, null);
		ContentValues eventValues = new ContentValues();
		eventValues.put("Status", "1");
		cr.update(eventUri, eventValues, "Status='0'", null);
		if (eventCursor.moveToFirst()) {
			try {
				JSONStringer jstr = new JSONStringer().object().key("eventUpdates").array();
				Log.d(TAG, Integer.toString(eventCursor.getCount()));
				do {
					String eventDate = eventCursor.getString(eventCursor.getColumnIndexOrThrow("EventDate"));
					jstr.object().key("VehicleRouteDetailId").value(eventCursor.getString(eventCursor.getColumnIndex("VehicleRouteDetailId")))
					.key("OrderHeaderId").value(eventCursor.getString(eventCursor.getColumnIndex("OrderHeaderId")))
					.key("EventDate").value(eventDate)
					.key("EventType").value(eventCursor.getString(eventCursor.getColumnIndex("EventType")))
					.key("Latitude").value(eventCursor.getDouble(eventCursor.getColumnIndex("Latitude"))) 
					.key("Longitude").value(eventCursor.getDouble(eventCursor.getColumnIndex("Longitude"))) 
					.endObject();      
				} while (eventCursor.moveToNext());
				jstr.endArray().endObject();
				
				// All pending events go in one request, so one failure puts the whole batch back
				// in the queue.
				int responseCode = post("EventUpdate", jstr.toString());
				
				
				if (responseCode == HttpURLConnection.HTTP_OK) // delete records
					// of EventUpdates
					// table where
					// status=1
					cr.delete(eventUri, "Status='1'", null);
				else {
					Log.d(TAG, "EventUpdate");
					ContentValues resetValues = new ContentValues();
					resetValues.put("Status", "0");
					cr.update(eventUri, resetValues, "Status='1'", null);
				}
			} catch (JSONException e2) {
				ContentValues resetValues = new ContentValues();
				resetValues.put("Status", "0");
				cr.update(eventUri, resetValues, "Status='1'", null);
				e2.printStackTrace();
			} catch (IOException e) {
				ContentValues resetValues = new ContentValues();
				resetValues.put("Status", "0");
				cr.update(eventUri, resetValues, "Status='1'", null);
				eventCursor.close();
				throw e;
			}
		}
		eventCursor.close();
		
		
		//upload payments
		sendPayments(cr);
		// After payments, the tracker points, QC records and delivery rates follow in this order.
		// An IOException in one of them leaves this method, so the later stages wait for the next
		// call.
		sendLocationTracker(cr);
		
		// upload QC
		UpdateQC(cr);

		// upload DeliveryRate
		UpdateDeliveryRate(cr);

	}
	
	/**
	 * send payments via Rest
	 */
	private static void sendPayments(ContentResolver cr) throws IOException{
		
		// Unlike the batched stages, each payment row is its own request. It is built as
		// {"Payment":{...}} from the row's route, cheque, bank, amount, creator, collection-flag
		// and reject-reason columns.
		Uri paymentUri = DatabaseAdapter.PAYMENTS_URI;
		Log.d(TAG, DatabaseAdapter.PAYMENTS_URI.toString());
		Cursor p = cr.query(paymentUri, null, "Status='0'", null, null);
		// Update all to 1 which means we are sending
		ContentValues paymentValues = new ContentValues();
		paymentValues.put("Status", "1");
		// Flagging the rows before sending lets every failure path find the in-flight rows by
		// Status '1' and return them to '0'.
		cr.update(paymentUri, paymentValues, "Status='0'", null);
		if (p.moveToFirst()) {

			try {
				Log.d(TAG, Integer.toString(p.getCount()));

				do {
					JSONStringer requestJson = new JSONStringer().object()
							.key("Payment").object()
							.key("VehicleRouteDetailId")
							.value(p.getString(p
									.getColumnIndex("VehicleRouteDetailId")))
									.key("CheaqueNumber")
									.value(p.getString(p
											.getColumnIndex("CheaqueNumber")))
											.key("BankName")
											.value(p.getString(p
													.getColumnIndex("BankName")))
													.key("CollectedAmount")
													.value(p.getDouble(p
															.getColumnIndex("CollectedAmount")))
															.key("CreatedBy")
															.value(p.getString(p
																	.getColumnIndex("CreatedBy")))
																	.key("IsCollected")
																	.value(p.getString(p
																			.getColumnIndex("IsCollected")))
																			.key("RejectReasonId")
																			.value(p.getString(p
																					.getColumnIndex("RejectReasonId")))
																					.endObject().endObject();
					Log.d(TAG, requestJson.toString());
					// Each row waits for its own reply before the next row is sent.
					int responseCode = post("SavePayment", requestJson.toString());
					
					if (responseCode == HttpURLConnection.HTTP_OK) // delete the record just sent
						cr.delete(paymentUri, "_id=?", new String[] { p.getString(p.getColumnIndex("_id")) });

					else {
						Log.d(TAG, "SavePayment");
						ContentValues resetValues = new ContentValues();
						resetValues.put("Status", "0");
						// A non-200 reply returns every row still flagged '1' to '0', including
						// rows of this batch not posted yet; the loop then continues with the next
						// row.
						cr.update(paymentUri, resetValues, "Status='1'", null);
					}
				} while (p.moveToNext());

			} catch (JSONException e) {
				ContentValues resetValues = new ContentValues();
				resetValues.put("Status", "0");
				cr.update(paymentUri, resetValues, "Status='1'", null);
				// JSON errors are swallowed after the reset, so sendPayments returns normally and
				// the next stage runs.
				e.printStackTrace();
			} catch (IOException e) {
				ContentValues resetValues = new ContentValues();
				resetValues.put("Status", "0");
				cr.update(paymentUri, resetValues, "Status='1'", null);
				// The exception propagates to the caller after the reset, with the cursor closed
				// here because the final close is skipped.
				p.close();
				throw e;
			}
		}
		p.close();
	}
	/**
	 * Send LocationTracker via rest
	 */
	private static void sendLocationTracker(ContentResolver cr) throws IOException
	{
		// Sends all pending tracker points in one request, using the same flag, post, then
		// delete-or-reset cycle as the location updates.
		Log.d(TAG + ":URL:", BASE_URL + "LocationTracker");
		
		Uri locationTrackerUri = DatabaseAdapter.LOCATION_TRACKER_URI;
		Log.d(TAG + ":URL3:", DatabaseAdapter.LOCATION_TRACKER_URI.toString());
		
		Cursor trackerCursor = cr.query(locationTrackerUri, null, "Status='0'", null, null);
		
		// Update all to 1 which means we are sending
		ContentValues trackerValues = new ContentValues();
		trackerValues.put("Status", "1");
		cr.update(locationTrackerUri, trackerValues, "Status='0'", null);
		if (trackerCursor.moveToFirst()) {
			try {
				// Body:
				// {"locationTracker":[{"TrackerType":...,"TrackerId":...,"Latitude":...,"Longitude":...,"Speed":...,"ReportDate":...}]}.
				// ReportDate is reformatted through Global.formatSqliteDateTime, as for location
				// updates.
				JSONStringer jsonstr = new JSONStringer().object().key("locationTracker").array();
				Log.d(TAG + ":CNT:", Integer.toString(trackerCursor.getCount()));
				do {
					String reportDate = Global.formatSqliteDateTime(trackerCursor.getString(trackerCursor.getColumnIndexOrThrow("ReportDate")), "dd/MM/yyyy HH:mm"); 		
					Log.d(TAG + ":date:",reportDate);
					jsonstr.object().key("TrackerType").value(trackerCursor.getString(trackerCursor.getColumnIndex("TrackerType")))
					.key("TrackerId").value(trackerCursor.getString(trackerCursor.getColumnIndex("TrackerId")))
					.key("Latitude").value(trackerCursor.getDouble(trackerCursor.getColumnIndex("Latitude"))) 
					.key("Longitude").value(trackerCursor.getDouble(trackerCursor.getColumnIndex("Longitude"))) 
					.key("Speed").value(trackerCursor.getDouble(trackerCursor.getColumnIndex("Speed")))
					.key("ReportDate").value(reportDate)
					.endObject();          
				} while (trackerCursor.moveToNext());
				jsonstr.endArray().endObject();
				int responseCode = post("LocationTracker", jsonstr.toString());
				if (responseCode == HttpURLConnection.HTTP_OK) // delete records
					// of LocationTracker
					// table where status=1
					cr.delete(locationTrackerUri, "Status='1'", null);
				else {
					Log.d(TAG + ":Error:", "LocationTracker");
					ContentValues resetValues = new ContentValues();
					resetValues.put("Status", "0");
					cr.update(locationTrackerUri, resetValues, "Status='1'", null);
				}
			} catch (JSONException e) {
				ContentValues resetValues = new ContentValues();
				resetValues.put("Status", "0");
				cr.update(locationTrackerUri, resetValues, "Status='1'", null);
				e.printStackTrace();
			} catch (IOException e) {
				ContentValues resetValues = new ContentValues();
				resetValues.put("Status", "0");
				cr.update(locationTrackerUri, resetValues, "Status='1'", null);
				// The cursor is closed before the rethrow; the QC and delivery-rate stages of
				// uploadDeliveries then do not run.
				trackerCursor.close();
				throw e;
			}
		}
		trackerCursor.close();
	}
	
		/**
		 * send QC 
		 */
		private static void UpdateQC(ContentResolver cr) throws IOException{
					
			// Posts each pending QC row to SaveQC as
			// {"vehicleDetailQC":{"VehicleDetailId":...,"QCBy":...}} and deletes that row by _id
			// on a 200 reply.
			Uri qcUri = DatabaseAdapter.QC_URI;
			Log.d(TAG, DatabaseAdapter.QC_URI.toString());
			Cursor q = cr.query(qcUri, null, "Status='0'", null, null);
			// Update all to 1 which means we are sending
			ContentValues qcValues = new ContentValues();
			qcValues.put("Status", "1");
			cr.update(qcUri, qcValues, "Status='0'", null);
			if (q.moveToFirst()) {

				try {
					Log.d(TAG, Integer.toString(q.getCount()));

					do {
						JSONStringer requestJson = new JSONStringer().object()
								.key("vehicleDetailQC").object()
								.key("VehicleDetailId")
								.value(q.getString(q.getColumnIndex("VehicleDetailId")))
								.key("QCBy")
								.value(q.getString(q.getColumnIndex("QCBy")))
								.endObject().endObject();

						Log.d(TAG, requestJson.toString());
						int responseCode = post("SaveQC", requestJson.toString());
						
						if (responseCode == HttpURLConnection.HTTP_OK) // delete the record just sent
							cr.delete(qcUri, "_id=?", new String[] { q.getString(q.getColumnIndex("_id")) });

						else {
							Log.d(TAG, "SaveQC");
							ContentValues resetValues = new ContentValues();
							resetValues.put("Status", "0");
							// A failed row returns all in-flight QC rows to '0', and the loop goes
							// on to the next row.
							cr.update(qcUri, resetValues, "Status='1'", null);
						}
						

					} while (q.moveToNext());

				} catch (JSONException e) {
					ContentValues resetValues = new ContentValues();
					resetValues.put("Status", "0");
					cr.update(qcUri, resetValues, "Status='1'", null);
					e.printStackTrace();
				} catch (IOException e) {
					ContentValues resetValues = new ContentValues();
					resetValues.put("Status", "0");
					cr.update(qcUri, resetValues, "Status='1'", null);
					q.close();
					throw e;
				}
			}
			q.close();
		}
		
	
		/**
		 * Send DeliveryRate via rest
		 */

		private static void UpdateDeliveryRate(ContentResolver cr) throws IOException{
					
			// Posts each pending delivery-rate row to the DeliveryRate endpoint as
			// {"deliveryRateModel":{"WaybillNo":...,"DeliveryRate":...}}, one request per row.
			Uri deliveryRateUri = DatabaseAdapter.ORDER_DELIVERY_RATES_URI;
			Log.d(TAG, DatabaseAdapter.ORDER_DELIVERY_RATES_URI.toString());
			Cursor d = cr.query(deliveryRateUri, null, "Status='0'", null, null);
			// Update all to 1 which means we are sending
			ContentValues deliveryRateValues = new ContentValues();
			deliveryRateValues.put("Status", "1");
			cr.update(deliveryRateUri, deliveryRateValues, "Status='0'", null);
			if (d.moveToFirst()) {

				try {
					Log.d(TAG, Integer.toString(d.getCount()));

					do {
						// DeliveryRate is read with getFloat and widened to double by
						// JSONStringer.value. A stored 2.5 is therefore sent as 2.5, while 0.1 is
						// sent as 0.10000000149011612.
						JSONStringer requestJson = new JSONStringer().object()
								.key("deliveryRateModel").object()
								.key("WaybillNo")
								.value(d.getString(d.getColumnIndex("WaybillNo")))
								.key("DeliveryRate")
								.value(d.getFloat(d.getColumnIndex("DeliveryRate")))
								.endObject().endObject();

						Log.d(TAG, requestJson.toString());
						int responseCode = post("DeliveryRate", requestJson.toString());
						
						if (responseCode == HttpURLConnection.HTTP_OK) // delete the record just sent
							cr.delete(deliveryRateUri, "_id=?", new String[] { d.getString(d.getColumnIndex("_id")) });

						else {
							Log.d(TAG, "DeliveryRate");
							ContentValues resetValues = new ContentValues();
							resetValues.put("Status", "0");
							cr.update(deliveryRateUri, resetValues, "Status='1'", null);
						}
						
						
					} while (d.moveToNext());

				} catch (JSONException e) {
					ContentValues resetValues = new ContentValues();
					resetValues.put("Status", "0");
					cr.update(deliveryRateUri, resetValues, "Status='1'", null);
					e.printStackTrace();
				} catch (IOException e) {
					ContentValues resetValues = new ContentValues();
					resetValues.put("Status", "0");
					cr.update(deliveryRateUri, resetValues, "Status='1'", null);
					d.close();
					throw e;
				}
			}
			d.close();
		}

	/**
	 * Send payments via rest; the given request only receives the JSON headers.
	 */
	private static void sendPaymentsLegacy(DefaultHttpClient client,HttpPost post,ContentResolver cr) throws  IOException{
		
		// Works row by row like sendPayments: it flags the pending rows, posts each one as its own
		// request, deletes it by _id on 200, and resets the in-flight rows otherwise.
		Uri paymentUri = DatabaseAdapter.PAYMENTS_URI;
		Log.d(TAG, DatabaseAdapter.PAYMENTS_URI.toString());
		Cursor p = cr.query(paymentUri, null, "Status='0'", null, null);
		// Update all to 1 which means we are sending
		ContentValues paymentValues = new ContentValues();
		paymentValues.put("Status", "1");
		cr.update(paymentUri, paymentValues, "Status='0'", null);
		if (p.moveToFirst()) {

			try {
				Log.d(TAG, Integer.toString(p.getCount()));

				do {
					JSONStringer requestJson = new JSONStringer().object()
							.key("Payment").object()
							.key("VehicleRouteDetailId")
							.value(p.getString(p
									.getColumnIndex("VehicleRouteDetailId")))
									.key("CheaqueNumber")
									.value(p.getString(p
											.getColumnIndex("CheaqueNumber")))
											.key("BankName")
											.value(p.getString(p
													.getColumnIndex("BankName")))
													.key("CollectedAmount")
													.value(p.getDouble(p
															.getColumnIndex("CollectedAmount")))
															.key("CreatedBy")
															.value(p.getString(p
																	.getColumnIndex("CreatedBy")))
																	.key("IsCollected")
																	.value(p.getString(p
																			.getColumnIndex("IsCollected")))
																			.key("RejectReasonId")
																			.value(p.getString(p
																					.getColumnIndex("RejectReasonId")))
																					.endObject().endObject();

					// These headers are set on the passed request again on every iteration.
					post.setHeader("Accept", "application/json");
					post.setHeader("Content-type", "application/json;charset=utf-8");
					Log.d(TAG, requestJson.toString());
					int responseCode = post("SavePayment", requestJson.toString());
					
					if (responseCode == HttpURLConnection.HTTP_OK) // delete the record just sent
						cr.delete(paymentUri, "_id=?", new String[] { p.getString(p.getColumnIndex("_id")) });
				
					else {
						Log.d(TAG, "SavePayment");
						ContentValues resetValues = new ContentValues();
						resetValues.put("Status", "0");
						cr.update(paymentUri, resetValues, "Status='1'", null);
					}
				} while (p.moveToNext());

			} catch (JSONException e) {
				ContentValues resetValues = new ContentValues();
				resetValues.put("Status", "0");
				cr.update(paymentUri, resetValues, "Status='1'", null);
				e.printStackTrace();
			} catch (IOException e) {
				ContentValues resetValues = new ContentValues();
				resetValues.put("Status", "0");
				cr.update(paymentUri, resetValues, "Status='1'", null);
				p.close();
				throw e;
			}
		}
		p.close();
		
	}
	/**
	 * Send LocationTracker via rest
	 */
	private static void sendLocationTrackerLegacy(DefaultHttpClient client,HttpPost post,ContentResolver cr) throws IOException
	{
		// The request passed in is replaced by a new one for the LocationTracker endpoint, with
		// credential headers taken from Global.
		post = new HttpPost(BASE_URL + "LocationTracker");
		Log.d(TAG + ":URL:", BASE_URL + "LocationTracker");
		
		if (Global.UserType == Global.AGILITY_USER_TYPE) {
    		byte[] data = Global.Password.getBytes("UTF-8");
    		post.addHeader("Authorization", "" + Global.UserId + ":" + Base64.encodeToString(data, Base64.NO_WRAP));
		}
		else {
			post.addHeader("Token", Global.Token);
        }
		
		Uri locationTrackerUri = DatabaseAdapter.LOCATION_TRACKER_URI;
		Log.d(TAG + ":URL3:", DatabaseAdapter.LOCATION_TRACKER_URI.toString());
		
		Cursor trackerCursor = cr.query(locationTrackerUri, null, "Status='0'", null, null);
		
		// Update all to 1 which means we are sending
		ContentValues trackerValues = new ContentValues();
		trackerValues.put("Status", "1");
		// Flags the pending points as in flight, so every outcome below acts on the Status '1'
		// rows.
		cr.update(locationTrackerUri, trackerValues, "Status='0'", null);
		if (trackerCursor.moveToFirst()) {
			try {
				JSONStringer jsonstr = new JSONStringer().object().key("locationTracker").array();
				Log.d(TAG + ":CNT:", Integer.toString(trackerCursor.getCount()));
				do {
					String reportDate = Global.formatSqliteDateTime(trackerCursor.getString(trackerCursor.getColumnIndexOrThrow("ReportDate")), "dd/MM/yyyy HH:mm"); 		
					Log.d(TAG + ":date:",reportDate);
					jsonstr.object().key("TrackerType").value(trackerCursor.getString(trackerCursor.getColumnIndex("TrackerType")))
					.key("TrackerId").value(trackerCursor.getString(trackerCursor.getColumnIndex("TrackerId")))
					.key("Latitude").value(trackerCursor.getDouble(trackerCursor.getColumnIndex("Latitude"))) 
					.key("Longitude").value(trackerCursor.getDouble(trackerCursor.getColumnIndex("Longitude"))) 
					.key("Speed").value(trackerCursor.getDouble(trackerCursor.getColumnIndex("Speed")))
					.key("ReportDate").value(reportDate)
					.endObject();          
				} while (trackerCursor.moveToNext());
				jsonstr.endArray().endObject();
				int responseCode = post("LocationTracker", jsonstr.toString());
				if (responseCode == HttpURLConnection.HTTP_OK) // delete records
					// of LocationTracker
					// table where status=1
					cr.delete(locationTrackerUri, "Status='1'", null);
				else {
					Log.d(TAG + ":Error:", "LocationTracker");
					ContentValues resetValues = new ContentValues();
					resetValues.put("Status", "0");
					cr.update(locationTrackerUri, resetValues, "Status='1'", null);
				}
			} catch (JSONException e) {
				ContentValues resetValues = new ContentValues();
				resetValues.put("Status", "0");
				cr.update(locationTrackerUri, resetValues, "Status='1'", null);
				e.printStackTrace();
			} catch (IOException e) {
				ContentValues resetValues = new ContentValues();
				resetValues.put("Status", "0");
				// The rows are reset, the cursor is closed and the exception is rethrown, so
				// uploadDeliveriesLegacy ends with this exception.
				cr.update(locationTrackerUri, resetValues, "Status='1'", null);
				trackerCursor.close();
				throw e;
			}
		}
		trackerCursor.close();
	}
}
