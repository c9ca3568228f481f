/*
 * Uploads locally queued delivery data to a web service when Android runs a sync. onPerformSync
 * copies the token, user and password from the sync extras into shared Global fields, stops if no
 * token was given, and otherwise calls uploadDeliveries, which reads those Global fields to build
 * its auth headers. uploadDeliveries works through three tables in a fixed order through the
 * ContentProviderClient: pending orders with their capture rows go as one multipart request per
 * waybill, then pending location updates and then event updates each go as one JSON batch. Rows
 * are removed only after the server accepts them, so anything not accepted stays queued for a
 * later sync.
 */
package dsv.microtransportDelivery.data;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.common.MultipartEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONStringer;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    //region Private members

    private static final String DATE_FORMAT = "dd/MM/yyyy HH:mm";
    //endregion

    public SyncAdapter(Context context, boolean autoInitialize){
        super(context, autoInitialize);
    }
    /**
     * Passes allowParallelSyncs to the framework, which then decides whether syncs for different
     * accounts may run at the same time.
     */
    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.d("SAv1","Started : ");
        try {

            // uploadDeliveries reads these Global values, and each sync overwrites them, with null
            // for any extra that was not supplied.
            Global.Token = extras.getString("TOKEN");
            Global.UserId = extras.getString("USER");
            Global.Password = extras.getString("PASS");
            if (Global.Token == null)
                return;

            // A RemoteException or IOException thrown out of uploadDeliveries ends the whole sync
            // at that point, so any later upload pass waits for the next run.
            uploadDeliveries(provider);
         } catch (RemoteException | IOException e) {
                Log.d("SAv1:ERR:", e.toString());
                syncResult.hasHardError();
         }
    }

    /**
     * Runs three upload passes in sequence with one shared HTTP client: orders, then location
     * updates, then event updates. A network failure on a single order is caught and that order is
     * skipped, but an IOException in the location or event pass is rethrown after its rows are
     * reset, which skips any pass after it.
     */
    private void uploadDeliveries(ContentProviderClient provider) throws RemoteException, IOException{
        DefaultHttpClient httpClient = new DefaultHttpClient();
        String url = "https://sync.example/webapi/microtransportwcf.svc/DeliverOrderV2";
        HttpPost post = new HttpPost(url);
        Log.d("SAv1:URL:", url);
        // Global.UserType picks the header. The Authorization value is the user id, a colon, and
        // the Base64 of the UTF-8 password with no line breaks; for example, user u1 with password
        // ab gives u1:YWI=.
        if(Global.UserType == Global.AGILITY_USER_TYPE){
            byte[] authEncBytes = Global.Password.getBytes("UTF-8");
            String base64Password = Base64.encodeToString(authEncBytes, Base64.NO_WRAP);
            post.addHeader("Authorization", Global.UserId + ":" + base64Password);
        } else
            post.addHeader("Token", Global.Token);

        Uri uri = DatabaseAdapter.ORDERS_URI;
        Uri uri2 = DatabaseAdapter.ORDER_UPLOADS_URI;
        Log.d("SAv1:URL2:", DatabaseAdapter.ORDER_UPLOADS_URI.toString());
        // Only orders with Status '0' are uploaded, and each one is sent in its own request.
        Cursor delivered_orders = provider.query(uri, null, "Status='0'", null, null);
        if (delivered_orders.moveToFirst()) {
            Log.d("SAv1:CNT:", Integer.toString(delivered_orders.getCount()));
            do {
                String waybillNo = delivered_orders.getString(delivered_orders.getColumnIndex("WaybillNo"));
                String deliveredDate = delivered_orders.getString(delivered_orders.getColumnIndex("DeliveredDate"));
                String userId = delivered_orders.getString(delivered_orders.getColumnIndex("UserId"));
                Log.d("SAv1:WB#:", waybillNo);
                // Capture rows are matched by waybill and there may be none, one or several. The
                // text fields come from the first row only, while every row may add an image.
                Cursor cursor2 = provider.query(uri2, null, "WaybillNo=?", new String[]{waybillNo}, null);
                MultipartEntity body = new MultipartEntity();
                body.addPart("WaybillNo", waybillNo);
                body.addPart("DeliveredDate", deliveredDate);
                body.addPart("UserId", userId);
                if (cursor2.moveToFirst()) {
                    body.addPart("CaptureType", cursor2.getString(cursor2.getColumnIndex("CaptureType")));
                     String operatorId = cursor2.getString(cursor2.getColumnIndex("OperatorId"));
                     // Null optional fields are sent as empty strings, so the part is still
                     // present in the body.
                     body.addPart("OperatorId", operatorId == null? "": operatorId);
                     String receivedBy = cursor2.getString(cursor2.getColumnIndex("ReceivedBy"));
                     body.addPart("ReceivedBy", receivedBy == null? "": receivedBy);
                     String mobileNo = cursor2.getString(cursor2.getColumnIndex("MobileNo"));
                     body.addPart("MobileNo", mobileNo == null? "": mobileNo);
                     String remarks = cursor2.getString(cursor2.getColumnIndex("Remarks"));
                     body.addPart("Remarks", remarks == null? "": remarks);
                     String deliveryStatusId = cursor2.getString(cursor2.getColumnIndex("DeliveryStatusId"));
                     body.addPart("DeliveryStatusId", deliveryStatusId == null? "": deliveryStatusId);
                     Log.d("SAv1:CNT2:", Integer.toString(cursor2.getCount()));
                     // The do-while starts on the row that moveToFirst already selected, so the
                     // first row's image is included. The continue jumps to the moveToNext check,
                     // which skips rows that have no blob.
                     do {
                        byte[] upload_blob  = cursor2.getBlob(cursor2.getColumnIndex("UploadBlob"));
                        if (upload_blob == null) continue;   // a rejection has no image
                        ByteArrayInputStream imageStream = new ByteArrayInputStream(upload_blob);
                        // Both the part name and the file name are the current millisecond count
                        // followed by .jpg.
                        String attachmentName = System.currentTimeMillis() + ".jpg";
                        body.addPart(attachmentName, attachmentName, imageStream);
                        imageStream.close();

                    } while (cursor2.moveToNext());
                }
                cursor2.close();
                // The same HttpPost is reused for every order: setting the entity replaces the
                // previous order's body, while the auth header added above stays.
                post.setEntity(body);
                try {
                    HttpResponse response = httpClient.execute(post);
                    HttpEntity entity = response.getEntity();
                    String response_message = EntityUtils.toString(entity);
                    // Stripping quotes lets a reply of "Success", quotes included, become Success
                    // and match case-insensitively.
                    response_message = response_message.replace("\"", "");
                    if (response_message.equalsIgnoreCase("Success")) {
                        // Capture rows are deleted before the order row. Any other reply leaves
                        // both in place with Status '0', so the order is sent again on the next
                        // sync.
                        provider.delete(uri2, "WaybillNo=?", new String[]{waybillNo});
                        provider.delete(uri, "WaybillNo=?", new String[]{waybillNo});
                    } else
                        Log.d("SAv1:ERR:", response_message);
                } catch (ClientProtocolException e) {
                    // A protocol or network failure for one order is only logged, and the loop
                    // goes on to the next order, leaving this one queued.
                    Log.d("SAv1:ERR:", e.toString());
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.d("SAv1:ERR:", e.toString());
                    e.printStackTrace();
                }
            } while (delivered_orders.moveToNext());
         }
        delivered_orders.close();
        //Update Location Updates
        String updateUrl = "https://sync.example/webapi/microtransportwcf.svc/LocationUpdate";
        post = new HttpPost(updateUrl);
        Log.d("SAv1:URL:", updateUrl);
        if(Global.UserType == Global.AGILITY_USER_TYPE){
            byte[] authEncBytes = Global.Password.getBytes("UTF-8");
            String base64Password = Base64.encodeToString(authEncBytes, Base64.NO_WRAP);
            post.addHeader("Authorization", Global.UserId + ":" + base64Password);
        } else
            post.addHeader("Token", Global.Token);
        uri2 = DatabaseAdapter.LOCATION_UPDATES_URI;
        Log.d("SAv1:URL3:", DatabaseAdapter.LOCATION_UPDATES_URI.toString());
        // Location rows use Status as a send flag: '0' means pending and '1' means part of the
        // request now being sent.
        Cursor cursor2 = provider.query(uri2, null, "Status='0'", null, null);
        ContentValues v=new ContentValues();
        v.put("Status", "1");
        cursor2.getCount(); // runs the query before its rows are marked as being sent
        // Flipping the rows to '1' fixes which rows this request owns. Rows inserted while the
        // request is in flight keep '0' and survive the delete that follows a 200.
        provider.update(uri2, v, "Status='0'", null);
        if (cursor2.moveToFirst()) {
            try {
                JSONStringer jsonText = new JSONStringer();
                // The body has the shape {"locationUpdates":[{...}, ...]}, with one object per
                // pending row.
                jsonText.object().key("locationUpdates").array();
                Log.d("SAv1:CNT:", Integer.toString(cursor2.getCount()));
                do {
                    // ReportDate is rewritten into DATE_FORMAT (dd/MM/yyyy HH:mm) before it is
                    // sent. getColumnIndexOrThrow throws if the column is absent.
                    String d= Global.formatSqliteDateTime(cursor2.getString(cursor2.getColumnIndexOrThrow("ReportDate")), DATE_FORMAT);
                    Log.d("SAv1:date:", d);
                    jsonText.object()
                            .key("VehicleDetailId").value(cursor2.getString(cursor2.getColumnIndex("VehicleDetailId")))
                            .key("Latitude").value(cursor2.getDouble(cursor2.getColumnIndex("Latitude")))
                            .key("Longitude").value(cursor2.getDouble(cursor2.getColumnIndex("Longitude")))
                            .key("Speed").value(cursor2.getDouble(cursor2.getColumnIndex("Speed")))
                            .key("ReportDate").value(d)
                            .endObject();
                } while (cursor2.moveToNext());
                jsonText.endArray().endObject();

                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                Log.d("SAv1:Entitiy:", jsonText.toString());

                post.setEntity(new StringEntity(jsonText.toString()));
                HttpResponse response = httpClient.execute(post);
                // Only HTTP 200 counts as success. Any other status logs the response body and
                // resets the in-flight rows to '0' so they are retried.
                if(response.getStatusLine().getStatusCode() == 200){
                    response.getEntity().consumeContent(); // releases the client's connection for the event request
                    provider.delete(uri2, "Status='1'", null);
                } else {
                    Log.d("SAv1:Error:", EntityUtils.toString(response.getEntity()));
                    v=new ContentValues();
                    v.put("Status", "0");
                    provider.update(uri2, v, "Status='1'", null);
                }
            } catch (JSONException e) {
                // A failure while building the JSON resets the rows and lets the method continue
                // to the event pass.
                ContentValues v2=new ContentValues();
                v2.put("Status", "0");
                provider.update(uri2, v2, "Status='1'", null);
                e.printStackTrace();
            } catch (IOException e) {
                ContentValues v2=new ContentValues();
                v2.put("Status", "0");
                provider.update(uri2, v2, "Status='1'", null);
                // The cursor is closed here because the rethrow skips the close that follows the
                // if block.
                cursor2.close();
                throw e;
            }
        }
        cursor2.close();
        //Update Event Updates
        updateUrl = "https://sync.example/webapi/microtransportwcf.svc/EventUpdate";
        post = new HttpPost(updateUrl);
        Log.d("SAv1:URL:", updateUrl);
        if(Global.UserType == Global.AGILITY_USER_TYPE){
            byte[] authEncBytes = Global.Password.getBytes("UTF-8");
            String base64Password = Base64.encodeToString(authEncBytes, Base64.NO_WRAP);
            post.addHeader("Authorization", Global.UserId + ":" + base64Password);
        } else
            post.addHeader("Token", Global.Token);
        uri2 = DatabaseAdapter.EVENT_UPDATES_URI;
        Log.d("SAv1:URL3:", DatabaseAdapter.EVENT_UPDATES_URI.toString());
        // Event rows go through the same '0'/'1' send-flag cycle as location rows.
        cursor2 = provider.query(uri2, null, "Status='0'", null, null);
        v=new ContentValues();
        v.put("Status", "1");
        cursor2.getCount(); // runs the query before its rows are marked as being sent
        provider.update(uri2, v, "Status='0'", null);
        if (cursor2.moveToFirst()) {
            try {
                JSONStringer jsonText = new JSONStringer();
                // The body has the shape {"eventUpdates":[{...}, ...]}, with one object per
                // pending row.
                jsonText.object().key("eventUpdates").array();
                Log.d("SAv1:CNT:", Integer.toString(cursor2.getCount()));
                do {
                    // EventDate is sent exactly as stored, with no reformatting.
                    String d= cursor2.getString(cursor2.getColumnIndexOrThrow("EventDate"));

                    jsonText.object().key("VehicleRouteDetailId").value(cursor2.getString(cursor2.getColumnIndex("VehicleRouteDetailId")))
                            .key("OrderHeaderId").value(cursor2.getString(cursor2.getColumnIndex("OrderHeaderId")))
                            .key("EventDate").value(d)
                            .key("EventType").value(cursor2.getString(cursor2.getColumnIndex("EventType")))
                            .key("Latitude").value(cursor2.getDouble(cursor2.getColumnIndex("Latitude")))
                            .key("Longitude").value(cursor2.getDouble(cursor2.getColumnIndex("Longitude"))).endObject();
                } while (cursor2.moveToNext());
                jsonText.endArray().endObject();
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                Log.d("SAv1:Entitiy:", jsonText.toString());

                post.setEntity(new StringEntity(jsonText.toString()));
                HttpResponse response = httpClient.execute(post);
                // A 200 deletes the rows that were sent. Any other status resets them to '0' for
                // the next sync.
                if(response.getStatusLine().getStatusCode() == 200){
                    provider.delete(uri2, "Status='1'", null);
                } else {
                    Log.d("SAv1:Error:", EntityUtils.toString(response.getEntity()));
                    v=new ContentValues();
                    v.put("Status", "0");
                    provider.update(uri2, v, "Status='1'", null);
                }
            } catch (JSONException e) {
                ContentValues v2=new ContentValues();
                v2.put("Status", "0");
                provider.update(uri2, v2, "Status='1'", null);
                e.printStackTrace();
            } catch (IOException e) {
                // An IOException resets the rows, closes the cursor and rethrows, so onPerformSync
                // logs it.
                ContentValues v2=new ContentValues();
                v2.put("Status", "0");
                provider.update(uri2, v2, "Status='1'", null);
                cursor2.close();
                throw e;
            }
        }
        cursor2.close();
    }


 }
