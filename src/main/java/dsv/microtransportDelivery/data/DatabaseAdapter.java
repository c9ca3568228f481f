package dsv.microtransportDelivery.data;

import android.net.Uri;

public class DatabaseAdapter {

    public static final int DATABASE_VERSION = 43;
    public static final String DATABASE_NAME = "MicroTransportDelivery";
    public static final String AUTHORITY = "dsv.microtransportDelivery.data.MTContentProvider";
    //Tables Names
    public static final String USER_TABLE_NAME = "User";
    /**
     * Each table name is also the last path segment of its Uri, so renaming a table constant
     * changes that Uri too.
     */
    public static final String ORDERS_TABLE_NAME = "Orders";
    public static final String ORDER_STATUSES_TABLE_NAME = "OrderStatuses";
    public static final String DELIVERY_STATUSES_TABLE_NAME = "DeliveryStatuses";
    public static final String REJECT_REASONS_TABLE_NAME = "RejectReasons";
    /**
     * The stored name is the singular Payment, which is also the path segment of PAYMENTS_URI.
     */
    public static final String PAYMENTS_TABLE_NAME = "Payment";
    public static final String COMMODITY_ACCEPTANCE_TABLE_NAME = "CommodityAcceptance";
    public static final String ORDER_UPLOADS_TABLE_NAME = "OrderUploads";
    public static final String OPERATORS_TABLE_NAME = "Operators";
    public static final String LOCATION_UPDATES_TABLE_NAME = "LocationUpdates";
    public static final String EVENT_UPDATES_TABLE_NAME = "EventUpdates";
    public static final String LOCATION_TRACKER_TABLE_NAME = "LocationTracker";
    public static final String QC_TABLE_NAME = "QC";
    public static final String ORDER_DETAILS_TABLE_NAME = "OrderDetails";
    /**
     * The table string DeliveryRates is distinct from the column string DeliveryRate in
     * ORDER_DELIVERY_RATE.
     */
    public static final String ORDER_DELIVERY_RATES_TABLE_NAME = "DeliveryRates";
    //Tables fields
    public static final String USER_ID = "UserId";
    public static final String USER_START_PAGE = "AppStartPage";

    public static final String PASSWORD = "Password";
    /**
     * The event, location tracker and location update groups reuse the strings Latitude,
     * Longitude, Status, Speed and ReportDate, so one string serves several groups.
     */
    public static final String EVENT_ORDERHEADER_ID = "OrderHeaderId";
    public static final String EVENT_UPDATES_STATUS = "Status";
    public static final String EVENT_TYPE = "EventType";
    public static final String EVENT_UPDATES_DATE = "EventDate";
    /**
     * VehicleRouteDetailId is the same string as PAYMENT_VRD_ID and ORDER_VEHICLEROUTEDETAIL_ID.
     */
    public static final String EVENT_UPDATES_VRD_ID = "VehicleRouteDetailId";
    public static final String EVENT_LAT = "Latitude";
    public static final String EVENT_LON = "Longitude";
    public static final String LOCATION_TRACKER_TYPE = "TrackerType";
    public static final String LOCATION_TRACKER_REPORT_DATE = "ReportDate";
    public static final String LOCATION_TRACKER_LAT = "Latitude";
    public static final String LOCATION_TRACKER_LON = "Longitude";
    public static final String LOCATION_TRACKER_SPEED = "Speed";
    public static final String LOCATION_TRACKER_STATUS = "Status";
    public static final String LOCATION_TRACKER_ID = "TrackerId";
    public static final String LOCATION_UPDATE_LAT = "Latitude";
    public static final String LOCATION_UPDATE_LON = "Longitude";
    public static final String LOCATION_UPDATE_SPEED = "Speed";
    public static final String LOCATION_UPDATE_STATUS = "Status";
    public static final String LOCATION_UPDATE_REPORT_DATE = "ReportDate";
    /**
     * The constant name and the column string differ: the cheque value is stored under
     * CollectedAmount.
     */
    public static final String PAYMENT_CHEQUE_VALUE = "CollectedAmount";
    /**
     * The column string is spelled CheaqueNumber, and lookups by name must use it exactly as
     * written.
     */
    public static final String PAYMENT_CHEQUE_NUMBER = "CheaqueNumber";
    public static final String PAYMENT_BANK_NAME = "BankName";
    /**
     * The payment's user id goes in the CreatedBy column.
     */
    public static final String PAYMENT_USER_ID = "CreatedBy";
    public static final String PAYMENT_VRD_ID = "VehicleRouteDetailId";
    public static final String PAYMENT_STATUS = "Status";
    public static final String PAYMENT_IS_COLLECTED = "IsCollected";
    /**
     * Payments use RejectReasonId, unlike RejectReasonTypeId in order uploads and TypeId in the
     * reject reasons group.
     */
    public static final String PAYMENT_REJECT_REASON_ID = "RejectReasonId";


    public static final String ORDER_HWB = "HWB";
    public static final String ORDER_CUSTOMER = "Customer";
    public static final String ORDER_ETAATPOD_UTC = "ETAAtPOD_utc";
    public static final String ORDER_SHIPPER = "Shipper";
    public static final String ORDER_OPERATOR_REQUIRED = "OperatorRequired";
    public static final String ORDER_POINT = "Point";
    public static final String ORDER_DESCRIPTION = "OrderDescription";
    public static final String ORDER_TRAILER_NUMBER = "TrailerNumber";
    public static final String ORDER_VEHICLEROUTEDETAIL_ID = "VehicleRouteDetailId";
    public static final String ORDER_VEHICLE_DETAIL_ID = "VehicleDetailId";
    public static final String ORDER_VEHICLE_ID_NUMBER = "VehicleIDNumber";
    public static final String ORDER_TOTAL_ITEMS = "TotalItems";
    public static final String ORDER_TOTAL_WEIGHT = "TotalWeight";
    public static final String ORDER_OFFLOAD_START_DATE = "OffloadingStart";
    public static final String ORDER_TOTAL_WEIGHT_UNIT = "WeightUnit";
    public static final String ORDER_TYPE = "OrderType";
    public static final String ORDER_JOB_NO = "JobNo";


    public static final String ORDER_DELIVERY_NO = "DeliveryNo";
    public static final String ORDER_NOTE1 = "Note1";
    public static final String ORDER_MASTERWAYBILL_NO = "MasterWaybillNo";
    public static final String ORDER_WAYBILL_NO = "WaybillNo";
    public static final String ORDER_CONTAINER_SIZE = "ContainerSize";
    public static final String ORDER_CONTAINER_NO = "ContainerNumber";
    /**
     * Status is also the string of ORDER_DELIVERY_STATUS, EVENT_UPDATES_STATUS, PAYMENT_STATUS,
     * QC_STATUS and both location groups' status constants.
     */
    public static final String ORDER_STATUS = "Status";
    public static final String ORDER_DOCUMENTS_COUNT = "DocumentsCount";
    public static final String ORDER_CONTAINER_TYPE = "ContainerType";
    public static final String ORDER_DESTINATION = "Destination";
    public static final String ORDER_ARABIC_NAME = "ArabicName";
    /**
     * Same string as QC_USER_ID.
     */
    public static final String ORDER_QCBy = "QCBy";
    public static final String QC_UPDATES_DATE = "QCDate";
    public static final String QC_USER_ID = "QCBy";
    /**
     * Same VehicleDetailId string as ORDER_VEHICLE_DETAIL_ID.
     */
    public static final String QC_VEHICLE_DETAIL_ID = "VehicleDetailId";
    public static final String QC_STATUS = "Status";
    public static final String ORDER_STATE_ID = "OrderStateId";
    public static final String ORDER_EXTERNAL_CUSTOMER_REF = "ExternalCustomerRef";
    /**
     * OrderStatus is a separate column string from Status in ORDER_STATUS and from OrderStatusId
     * in ORDER_STATUS_ID.
     */
    public static final String ORDER_ORDER_STATUS = "OrderStatus";
    public static final String ORDER_IS_COD = "IsCOD";
    public static final String ORDER_IS_PAID = "IsPaid";
    public static final String ORDER_HAS_AVL = "HasAVL";
    public static final String ORDER_TAKE_DELIVERY_RATE = "TakeDeliveryRate";
    public static final String ORDER_DELIVERY_RATE = "DeliveryRate";
    public static final String ORDER_CHECKIN_DATE = "CheckInTime";
    public static final String ORDER_CHECKOUT_DATE = "CheckOutTime";
    public static final String ORDER_LOADING_FINISH_DATE = "LoadingFinishDate";
    public static final String ORDER_DELIVERED_DATE = "DeliveredDate";
    /**
     * Resolves to Status like ORDER_STATUS, so on one table both constants name the same column.
     */
    public static final String ORDER_DELIVERY_STATUS = "Status";
    /**
     * DELIVERY_STATUS_ID maps to TypeId and DELIVERY_STATUS_TYPE_ID maps to ParentId, so these
     * constant names don't line up with their column names.
     */
    public static final String DELIVERY_STATUS_ID = "TypeId";
    public static final String DELIVERY_STATUS_NAME = "Name";
    public static final String DELIVERY_STATUS_TYPE_ID = "ParentId";
    /**
     * Name is shared with DELIVERY_STATUS_NAME, OPERATOR_NAME, COMMODITY_ACCEPTANCE_NAME and
     * ORDER_STATUS_NAME.
     */
    public static final String REJECT_REASON_NAME = "Name";
    public static final String REJECT_REASON_TYPE_ID= "TypeId";
    /**
     * Reject reasons keep their delivery status in ParentId, the same string that
     * DELIVERY_STATUS_TYPE_ID uses.
     */
    public static final String REJECT_REASON_DELIVERY_STATUS_ID ="ParentId";
    /**
     * HRASSET_ID and OPERATOR_HRASSET_ID are the same string.
     */
    public static final String HRASSET_ID = "HRAssetId";
    public static final String OPERATOR_HRASSET_ID = "HRAssetId";
    public static final String OPERATOR_NAME = "Name";

    public static final String ORDER_UPLOAD_OPERATOR_ID= "OperatorId";
    /**
     * The commodity acceptance type of an upload is stored in the TestMethodTypeId column.
     */
    public static final String ORDER_UPLOAD_COMMODITY_ACCEPTANCE_TYPE_ID= "TestMethodTypeId";
    public static final String ORDER_UPLOAD_REJECT_REASON_TYPE_ID = "RejectReasonTypeId";
    public static final String ORDER_UPLOAD_DELIVERY_STATUS_ID = "DeliveryStatusId";
    public static final String ORDER_UPLOAD_RECEIVED_BY= "ReceivedBy";
    public static final String ORDER_UPLOAD_REMARKS= "Remarks";
    public static final String ORDER_UPLOAD_MOBILE_NO= "MobileNo";
    public static final String ORDER_UPLOAD_DELIVERY_LAT= "DeliveryLatitude";
    public static final String ORDER_UPLOAD_DELIVERY_LON= "DeliveryLongitude";
    public static final String ORDER_UPLOAD_BLOB= "UploadBlob";
    public static final String ORDER_UPLOAD_CAPTURE_TYPE= "CaptureType";
    public static final String ORDER_UPLOAD_IS_SIGNATURE_IMAGE= "IsSignatureImage";
    /**
     * TypeId again, matching DELIVERY_STATUS_ID and REJECT_REASON_TYPE_ID.
     */
    public static final String COMMODITY_ACCEPTANCE_TYPE_ID = "TypeId";
    public static final String COMMODITY_ACCEPTANCE_NAME= "Name";

    public static final String ORDER_STATUS_ID = "OrderStatusId";
    public static final String ORDER_STATUS_NAME = "Name";
    public static final String ORDER_STATUS_COUNT = "OrdersCount";
    public static final String ORDER_DETAIL_ID = "OrderDetailId";
    /**
     * Same WaybillNo string as ORDER_WAYBILL_NO and ORDER_DELIVERY_RATES_WAYBILL_NO.
     */
    public static final String ORDER_DETAIL_WAYBILL_NO = "WaybillNo";
    public static final String ORDER_DETAIL_ITEM_QTY = "ItemQuantity";
    public static final String ORDER_DETAIL_UOM = "UOM";
    public static final String ORDER_DETAIL_ITEM_CODE = "ItemCode";
    public static final String ORDER_DETAIL_ITEM_DESC = "ItemDescription";
    public static final String ORDER_DELIVERY_RATES_WAYBILL_NO = "WaybillNo";
    // The URIs

    public static final Uri ORDERS_URI = Uri.parse("content://" + AUTHORITY + "/" + ORDERS_TABLE_NAME);
    /**
     * The segment ORDERS_DISTINCT_TRIP is not a table name; this Uri has no table constant behind
     * it.
     */
    public static final Uri ORDERS_DISTINCT_TRIP_URI = Uri.parse("content://" + AUTHORITY + "/" + "ORDERS_DISTINCT_TRIP");
    public static final Uri USER_URI = Uri.parse("content://" + AUTHORITY + "/" + USER_TABLE_NAME);
    public static final Uri ORDER_UPLOADS_URI = Uri.parse("content://" + AUTHORITY + "/" + ORDER_UPLOADS_TABLE_NAME);
    public static final Uri OPERATORS_URI = Uri.parse("content://" + AUTHORITY + "/" + OPERATORS_TABLE_NAME);
    public static final Uri DELIVERY_STATUSES_URI = Uri.parse("content://" + AUTHORITY + "/" + DELIVERY_STATUSES_TABLE_NAME);
    public static final Uri LOCATION_UPDATES_URI = Uri.parse("content://" + AUTHORITY + "/" + LOCATION_UPDATES_TABLE_NAME);
    public static final Uri EVENT_UPDATES_URI = Uri.parse("content://" + AUTHORITY + "/" + EVENT_UPDATES_TABLE_NAME);
    public static final Uri PAYMENTS_URI = Uri.parse("content://" + AUTHORITY + "/" + PAYMENTS_TABLE_NAME);
    public static final Uri REJECT_REASONS_URI = Uri.parse("content://" + AUTHORITY + "/" + REJECT_REASONS_TABLE_NAME);
    public static final Uri ORDER_STATUSES_URI = Uri.parse("content://" + AUTHORITY + "/" + ORDER_STATUSES_TABLE_NAME);
    /**
     * DELIVERY_ORDERS is likewise a bare path segment with no table constant.
     */
    public static final Uri DELIVERRY_ORDERS_URI = Uri.parse("content://" + AUTHORITY + "/" + "DELIVERY_ORDERS");
    public static final Uri COMMODITY_ACCEPTANCE_URI = Uri.parse("content://" + AUTHORITY + "/" + COMMODITY_ACCEPTANCE_TABLE_NAME);
    public static final Uri LOCATION_TRACKER_URI = Uri.parse("content://" + AUTHORITY + "/" + LOCATION_TRACKER_TABLE_NAME);
    public static final Uri QC_URI = Uri.parse("content://" + AUTHORITY + "/" + QC_TABLE_NAME);
    public static final Uri ORDER_DETAILS_URI = Uri.parse("content://" + AUTHORITY + "/" + ORDER_DETAILS_TABLE_NAME);
    /**
     * Together the 17 Uris cover all 15 table names above plus the two bare segments.
     */
    public static final Uri ORDER_DELIVERY_RATES_URI = Uri.parse("content://" + AUTHORITY + "/" + ORDER_DELIVERY_RATES_TABLE_NAME);
}
