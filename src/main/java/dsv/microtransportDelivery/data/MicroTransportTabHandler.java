/*
 * Turns web-service JSON responses into rows of the local SQLite store through the
 * RESTfulContentProvider. There are two entry points, and both dispatch on the URI matcher code to
 * one parser per table. handleResponse first reads the HTTP entity into a string, while
 * handleResponseNew receives the string already read. The orders parser replaces the current
 * driver's orders and their detail rows inside a transaction on the provider's database, then
 * recomputes the per-status order counts. The lookup parsers empty their table and refill it. JSON
 * and state errors are printed and not rethrown, so the caller never learns that a parse failed.
 */
package dsv.microtransportDelivery.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.common.NewResponseHandler;
import dsv.microtransportDelivery.common.RESTfulContentProvider;
import dsv.microtransportDelivery.common.ResponseHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both handler interfaces so that either callback path reaches the same private
 * parsers.
 */
public class MicroTransportTabHandler implements ResponseHandler, NewResponseHandler {

	/**
	 * Every insert, update and delete goes through this provider, and it also supplies the raw
	 * database used for direct queries and the orders transaction.
	 */
	private RESTfulContentProvider mMTContentProvider;

	/**
	 * requestTag is accepted but not stored.
	 */
	public MicroTransportTabHandler(RESTfulContentProvider microTransportContentProvider,	String requestTag) 
	{
		mMTContentProvider = microTransportContentProvider;	
	}

	@Override
	public void handleResponse(HttpResponse response, Uri uri, int uriMatcherCode)throws IOException {

		// Matcher codes not listed here fall to default, and the response is ignored.
		switch(uriMatcherCode)
		{
		case MTContentProvider.ORDERS:
			try {
			
				// readJSON returns an empty string when reading fails, and ParseOrders treats that
				// the same as an empty response.
				String buffer = readJSON(response.getEntity());
				
				ParseOrders(buffer);
	
			} catch (IllegalStateException e) {
				// The exception is only printed, so handleResponse returns normally after a failed
				// parse.
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			break;
			
		case MTContentProvider.OPERATORS:
			try {
				
				String buffer  = readJSON(response.getEntity());
				
				ParseOperators(buffer);
	
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			break;
		case MTContentProvider.DELIVERY_STATUSES:
			try {
			
				String buffer = readJSON(response.getEntity());
				
				ParseDeliveryStatuses(buffer);
	
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			break;
			
		case MTContentProvider.REJECT_REASONS:
			try {
			
				String buffer  = readJSON(response.getEntity());
				
				ParseRejectReasons(buffer);
	
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			break;
			
		case MTContentProvider.COMMODITY_ACCEPTANCE:
			try {
	
				String buffer  = readJSON(response.getEntity());
				
				ParseCommodityAcceptance(buffer);
	
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			break;

		default:
			break;

		}

     }

	/**
	 * Either resets pending orders when the response is blank, or rebuilds the current driver's
	 * orders from GetDriverOrdersV2Result and then refreshes the per-status counts.
	 */
	private void ParseOrders(String buffer) throws JSONException, IllegalStateException, IOException {
		
		// For a blank or whitespace-only response such as "   ", rows with Status 2 are set back
		// to 1. Nothing is deleted or inserted, the counts are not recomputed, and Global.Mode is
		// left unchanged.
		if (buffer == null || buffer.isEmpty() || buffer.trim().isEmpty()) {
			ContentValues cv = new ContentValues();
			cv.put("Status", 1);
			mMTContentProvider.update(DatabaseAdapter.ORDERS_URI, cv, "Status=2", null);
		}
		else
		{
	
		SQLiteDatabase db = mMTContentProvider.getDatabase();

		JSONObject jObject = new JSONObject(buffer);
		// A missing result key throws here, before the transaction begins, so no existing rows are
		// touched.
		JSONArray jObjectResult = jObject.getJSONArray("GetDriverOrdersV2Result");
		
		db.beginTransaction();
		// Rows with Status 1 or 2 for this HRAssetId are removed first. Rows with Status 0 survive
		// and are checked per waybill below.
		try {
		// --- delete this driver's (HRAssetId) orders with Status 1 or 2
		mMTContentProvider.delete(DatabaseAdapter.ORDERS_URI, 
									"(Status='1' OR Status='2')"
									+ "  AND HRAssetId='" + Global.getHRAssetId() +"'" 
									,null);
		//---
		
		//--- the request returned no orders
		if(jObjectResult.length()==0)
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("OrderStatus", 0);
			mMTContentProvider.update(DatabaseAdapter.ORDERS_URI, contentValues, "1=2",null);	// the condition matches no rows
		}
		//---

		for (int i = 0; i < jObjectResult.length(); i++) {
			
			JSONObject objOrder = jObjectResult.getJSONObject(i);
			
			String waybillNo = objOrder.getString("WaybillNo");
			String destination = objOrder.getString("Destination");
			String customer = objOrder.getString("Customer");
			String customerCode = objOrder.getString("CustomerCode");

			ContentValues cv = new ContentValues();
			
			// When the destination text equals the customer name, the customer code is stored
			// instead. For example, Destination "X", Customer "X" and CustomerCode "C1" store
			// Destination "C1".
			if (destination.equals(customer))
			cv.put("Destination", customerCode);
			else
			cv.put("Destination", objOrder.getString("Destination"));

			cv.put("Customer", objOrder.getString("Customer"));

			cv.put("WaybillNo", waybillNo);
			cv.put("DeliveryNo", objOrder.getString("DeliveryNo"));
			cv.put("OperatorRequired", objOrder.getString("OperatorRequired"));
			// Freshly downloaded orders get Status "1", the same value the delete above matches as
			// '1'.
			cv.put("Status", "1"); 
			cv.put("OrderDescription", objOrder.getString("OrderDescription"));
			cv.put("HWB", objOrder.getString("HWB"));
			cv.put("MasterWaybillNo", objOrder.getString("MasterWaybillNo"));
			// When the value is JSON null, the column is left out of the insert, so the row gets
			// the table's default.
			if (!objOrder.isNull("TotalItems")) {
				cv.put("TotalItems", objOrder.getDouble("TotalItems"));
			}
			if (!objOrder.isNull("TotalWeight")) {
				cv.put("TotalWeight", objOrder.getDouble("TotalWeight"));
			}
			cv.put("ContainerNumber", objOrder.getString("ContainerNumber"));
			cv.put("ContainerType", objOrder.getString("ContainerType"));
			cv.put("ContainerSize", objOrder.getString("ContainerSize"));
			cv.put("WeightUnit", objOrder.getString("WeightUnit"));
			cv.put("ExternalCustomerRef", objOrder.getString("ExternalCustomerRef"));
			cv.put("VehicleIDNumber", objOrder.getString("VehicleIDNumber"));
			cv.put("LoadingFinishDate", objOrder.getString("LoadingFinishDate"));
			cv.put("VehicleDetailId", objOrder.getString("VehicleDetailId"));
			cv.put("HasAVL", objOrder.getString("HasAVL"));
			cv.put("VehicleRouteDetailId", objOrder.getString("VehicleRouteDetailId"));
			cv.put("ArabicName", objOrder.getString("ArabicName"));

			cv.put("CheckOutTime", objOrder.getString("CheckOutTime"));
			cv.put("CheckInTime", objOrder.getString("CheckInTime"));
			cv.put("DeliveredDate", objOrder.getString("DeliveredDate"));
			cv.put("OffloadingStart", objOrder.getString("OffloadingStart"));
			// getInt throws JSONException for a missing or non-numeric value, which ends the loop
			// before setTransactionSuccessful, so the transaction is rolled back.
			cv.put("DocumentsCount", objOrder.getInt("DocumentsCount"));
			cv.put("OrderStateId", objOrder.getString("OrderStateId"));
			cv.put("QCBy", objOrder.getString("QCBy"));
			cv.put("TakeDeliveryRate", objOrder.getInt("TakeDeliveryRate"));
			cv.put("Shipper", objOrder.getString("Shipper"));
			cv.put("TrailerNumber", objOrder.getString("TrailerNumber"));
			cv.put("Note1", objOrder.getString("Note1"));

			//--- order status 
			if (!objOrder.getString("CheckOutTime").equals("")) {
				cv.put("OrderStatus", 4);
			} else
			if (!objOrder.getString("DeliveredDate").equals("")) {
				cv.put("OrderStatus", 3);
			} else
			if (!objOrder.getString("OffloadingStart").equals("")) {
				cv.put("OrderStatus", 2);
			} else
			if (!objOrder.getString("CheckInTime").equals("")) {
				cv.put("OrderStatus", 1);
			}else{
				cv.put("OrderStatus", 0);
			}
			//---end of order status ----

			cv.put("HRAssetId",Global.getHRAssetId());
			
			// strip the "/Date(...)/" wrapper from the ETA
			cv.put("ETAAtPOD_utc", objOrder.getString("ETAAtPOD_utc").replace("/Date(", "").replace(")/", ""));
			cv.put("Point", objOrder.getString("Point"));

			cv.put("IsCOD", objOrder.getString("IsCOD"));
			cv.put("IsPaid", objOrder.getString("IsPaid"));

			// Only the exact value "Collection" is kept. A missing, null or any other value is
			// stored as "Delivery".
			if (!objOrder.isNull("OrderType") && objOrder.getString("OrderType").equals("Collection"))
				cv.put("OrderType", objOrder.getString("OrderType"));
			else
				cv.put("OrderType", "Delivery");

			// This looks for a row with this waybill still at Status '0'. Such rows are the only
			// ones the earlier delete left in place for this driver.
			Cursor c = db.query("Orders", null, "WaybillNo=? AND Status='0'", new String[] { waybillNo }, null, null, null);
			
			if(c.getCount()==0)
			{	// replace the order unless a copy with Status 0 and the same waybill already exists

				// All rows with this waybill are deleted before the insert, so the waybill is not
				// stored twice.
				db.delete("Orders", "WaybillNo=?", new String[] { objOrder.getString("WaybillNo") });
				mMTContentProvider.insert(DatabaseAdapter.ORDERS_URI, cv, mMTContentProvider.getDatabase());			
				
			}
			c.close();
			
			// Detail rows are replaced even when the order row above was kept. When OrderDetails
			// is null, the waybill ends up with no detail rows.
			mMTContentProvider.delete(DatabaseAdapter.ORDER_DETAILS_URI, "WaybillNo=?", new String[] { waybillNo });

			if(!objOrder.isNull("OrderDetails"))
			{
				JSONArray orderDetailsJArray = objOrder.getJSONArray("OrderDetails");
					for (int j = 0; j < orderDetailsJArray.length(); j++) {
						
						JSONObject orderDetailsJobj =  orderDetailsJArray.getJSONObject(j);
						ContentValues cv2 = new ContentValues();
						cv2.put("OrderDetailId", orderDetailsJobj.getString("OrderDetailId"));
						// The detail's WaybillNo comes from the detail object itself, not from the
						// parent order.
						cv2.put("WaybillNo", orderDetailsJobj.getString("WaybillNo"));
						cv2.put("ItemCode", orderDetailsJobj.getString("ItemCode"));
						cv2.put("ItemDescription", orderDetailsJobj.getString("ItemDescription"));
						cv2.put("UOM", orderDetailsJobj.getString("UOM"));
						cv2.put("ItemQuantity", orderDetailsJobj.getInt("ItemQuantity"));

						mMTContentProvider.insert(DatabaseAdapter.ORDER_DETAILS_URI, cv2, mMTContentProvider.getDatabase());
		
					}
			}

		} 
		// This is reached only when every order parsed. Otherwise endTransaction rolls back the
		// work done on db.
		db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		// The counts are computed after the transaction ends and are limited to the current
		// driver. The HRAssetId is embedded as a quoted literal.
		String whereCurrentHrAssetId = " AND HRAssetId='"+ Global.getHRAssetId() +"'" ;


		// Each of the five blocks counts the driver's orders with OrderStatus n and writes that
		// count to the ORDER_STATUSES row with OrderStatusId n. For example, three orders at
		// OrderStatus 0 set OrdersCount 3 on row 0.
		Cursor orderStatus0Cursor = db.query("Orders", null, "OrderStatus=0"+ whereCurrentHrAssetId , null, null,null, null);
		ContentValues contentValues = new ContentValues();
		contentValues.put("OrdersCount", orderStatus0Cursor.getCount());
		mMTContentProvider.update(DatabaseAdapter.ORDER_STATUSES_URI, contentValues, "OrderStatusId=" + 0 ,null);
		orderStatus0Cursor.close();
		
		Cursor orderStatus1Cursor = db.query("Orders", null, "OrderStatus=1"+ whereCurrentHrAssetId, null, null,null, null);
		ContentValues contentValues1 = new ContentValues();
		contentValues1.put("OrdersCount", orderStatus1Cursor.getCount());
		mMTContentProvider.update(DatabaseAdapter.ORDER_STATUSES_URI, contentValues1, "OrderStatusId=" + 1 ,null);
		orderStatus1Cursor.close();
		
		Cursor orderStatus2Cursor = db.query("Orders", null, "OrderStatus=2"+ whereCurrentHrAssetId , null, null,null, null);
		ContentValues contentValues2 = new ContentValues();
		contentValues2.put("OrdersCount", orderStatus2Cursor.getCount());
		mMTContentProvider.update(DatabaseAdapter.ORDER_STATUSES_URI, contentValues2, "OrderStatusId=" + 2 ,null);
		orderStatus2Cursor.close();
		
		Cursor orderStatus3Cursor = db.query("Orders", null, "OrderStatus=3"+ whereCurrentHrAssetId, null, null,null, null);
		ContentValues contentValues3 = new ContentValues();
		contentValues3.put("OrdersCount", orderStatus3Cursor.getCount());
		mMTContentProvider.update(DatabaseAdapter.ORDER_STATUSES_URI, contentValues3, "OrderStatusId=" + 3 ,null);
		orderStatus3Cursor.close();
		
		Cursor orderStatus4Cursor = db.query("Orders", null, "OrderStatus=4"+ whereCurrentHrAssetId, null, null,null, null);
		ContentValues contentValues4 = new ContentValues();
		contentValues4.put("OrdersCount", orderStatus4Cursor.getCount());
		mMTContentProvider.update(DatabaseAdapter.ORDER_STATUSES_URI, contentValues4, "OrderStatusId=" + 4 ,null);
		orderStatus4Cursor.close();
		
		// The mode is set only after a non-blank response has been fully processed.
		Global.Mode = 1;
		}

	}
	
	/**
	 * Replaces the operators table with the entries in GetOperatorsResult. A blank response leaves
	 * the existing rows untouched.
	 */
	private void ParseOperators(String buffer) throws JSONException, IllegalStateException, IOException {
		
		if (buffer == null || buffer.isEmpty() || buffer.trim().isEmpty()) {
			return;
		}
		JSONObject jObject = new JSONObject(buffer);
		JSONArray jArray = jObject.getJSONArray("GetOperatorsResult");
		// The clear happens only after the array is found, so a missing key keeps the old rows.
		// Unlike the other lookups, no placeholder row is added.
		DeleteLookUps(DatabaseAdapter.OPERATORS_TABLE_NAME);

		for (int i = 0; i < jArray.length(); i++) {
			
			JSONObject obj = jArray.getJSONObject(i);
			ContentValues cv = new ContentValues();
			cv.put("Name", obj.getString("Name"));
			cv.put("HRAssetId", obj.getString("HRAssetId"));
			mMTContentProvider.insert(DatabaseAdapter.OPERATORS_URI, cv, mMTContentProvider.getDatabase());
		
		}

	}
	
	/**
	 * Refills the delivery statuses from GetTypesResult. The "Select..." row is inserted first,
	 * with empty TypeId and ParentId, so it precedes every real entry.
	 */
	private void ParseDeliveryStatuses(String buffer) throws JSONException, IllegalStateException, IOException {

		if (buffer == null || buffer.isEmpty() || buffer.trim().isEmpty()) {
			return;
		}
		JSONObject jObject = new JSONObject(buffer);
		JSONArray jArray = jObject.getJSONArray("GetTypesResult");
		DeleteLookUps(DatabaseAdapter.DELIVERY_STATUSES_TABLE_NAME);
		//------ placeholder entry
		ContentValues cv = new ContentValues();
		cv.put("Name", "Select...");
		cv.put("TypeId", "");
		cv.put("ParentId", "");
		
		mMTContentProvider.insert(DatabaseAdapter.DELIVERY_STATUSES_URI, cv, mMTContentProvider.getDatabase());
		//------
		for (int i = 0; i < jArray.length(); i++) {
			
			JSONObject obj = jArray.getJSONObject(i);
			// Entries named "NA" in any letter case are skipped.
			if (obj.getString("Name").equalsIgnoreCase("NA")) continue;
			ContentValues cv1 = new ContentValues();
			cv1.put("Name", obj.getString("Name"));
			cv1.put("TypeId", obj.getString("TypeId"));
			cv1.put("ParentId", obj.getString("ParentId"));
			mMTContentProvider.insert(DatabaseAdapter.DELIVERY_STATUSES_URI, cv1, mMTContentProvider.getDatabase());

		}

	}
	
	/**
	 * Same flow as ParseDeliveryStatuses, including the placeholder and the "NA" skip, but it
	 * writes to the reject reasons table.
	 */
	private void ParseRejectReasons(String buffer) throws JSONException, IllegalStateException, IOException {

		if (buffer == null || buffer.isEmpty() || buffer.trim().isEmpty()) {
			return;
		}
		JSONObject jObject = new JSONObject(buffer);
		JSONArray jArray = jObject.getJSONArray("GetTypesResult");
		DeleteLookUps(DatabaseAdapter.REJECT_REASONS_TABLE_NAME);
		//------ placeholder entry
		ContentValues cv = new ContentValues();
		cv.put("Name", "Select...");
		cv.put("ParentId", "");
		cv.put("TypeId", "");
		
		mMTContentProvider.insert(DatabaseAdapter.REJECT_REASONS_URI, cv, mMTContentProvider.getDatabase());
		//------
		for (int i = 0; i < jArray.length(); i++) {
			
			JSONObject obj = jArray.getJSONObject(i);
			if (obj.getString("Name").equalsIgnoreCase("NA")) continue;
			ContentValues cv1 = new ContentValues();
			cv1.put("Name", obj.getString("Name"));
			cv1.put("TypeId", obj.getString("TypeId"));
			cv1.put("ParentId", obj.getString("ParentId"));
			mMTContentProvider.insert(DatabaseAdapter.REJECT_REASONS_URI, cv1, mMTContentProvider.getDatabase());

		}

	}
	
	/**
	 * Same flow as the other type lookups, but the rows carry only Name and TypeId, with no
	 * ParentId.
	 */
	private void ParseCommodityAcceptance(String buffer) throws JSONException, IllegalStateException, IOException {
		
		if (buffer == null || buffer.isEmpty() || buffer.trim().isEmpty()) {
			return;
		}
		JSONObject jObject = new JSONObject(buffer);
		JSONArray jArray = jObject.getJSONArray("GetTypesResult");
		DeleteLookUps(DatabaseAdapter.COMMODITY_ACCEPTANCE_TABLE_NAME);
		//------ placeholder entry
		ContentValues cv = new ContentValues();
		cv.put("Name", "Select...");
		cv.put("TypeId", "");
		
		mMTContentProvider.insert(DatabaseAdapter.COMMODITY_ACCEPTANCE_URI, cv, mMTContentProvider.getDatabase());
		//------
		for (int i = 0; i < jArray.length(); i++) {
			
			JSONObject obj = jArray.getJSONObject(i);
			if (obj.getString("Name").equalsIgnoreCase("NA")) continue;
			ContentValues cv1 = new ContentValues();
			cv1.put("Name", obj.getString("Name"));
			cv1.put("TypeId", obj.getString("TypeId"));
			mMTContentProvider.insert(DatabaseAdapter.COMMODITY_ACCEPTANCE_URI, cv1, mMTContentProvider.getDatabase());
	
		}

	}
	
	
	/**
	 * Concatenates the body's lines without separators, so line breaks are dropped, which is
	 * harmless for JSON. On an IOException it returns whatever text was read before the error,
	 * which may be empty.
	 */
	private String readJSON(HttpEntity entity) {
		
		StringBuilder responseBuilder = new StringBuilder();
		try {
			InputStream is = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null) {
				responseBuilder.append(line);
			}
			is.close();
		} catch (IOException e) {

			e.printStackTrace();
		}

		return responseBuilder.toString();

		
	}
	
	/**
	 * Deletes every row of the named table directly on the database, not through the provider's
	 * delete.
	 */
	private void DeleteLookUps(String lookUpTable)
	{
		SQLiteDatabase db = mMTContentProvider.getDatabase();
		db.delete(lookUpTable, null, null);
		

	}
	
	 /**
	  * Same dispatch as handleResponse, but the body arrives as a string and is passed straight to
	  * the parsers. Unknown codes are ignored, and parse errors are printed and not rethrown.
	  */
	 @Override
	 public void handleResponseNew(String response, int uriMatcherCode)throws IOException {

		    switch(uriMatcherCode)
			{
			case MTContentProvider.ORDERS:
				try {
					ParseOrders(response);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
				break;
				
			case MTContentProvider.OPERATORS:
				try {
					ParseOperators(response);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
				break;
			case MTContentProvider.DELIVERY_STATUSES:
				try {
					ParseDeliveryStatuses(response);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
				break;
			case MTContentProvider.COMMODITY_ACCEPTANCE:
				try {
					ParseCommodityAcceptance(response);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
				break;
			case MTContentProvider.REJECT_REASONS:
				try {
					ParseRejectReasons(response);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
				break;
			
			default:
				break;
			}
	 }
	
}
