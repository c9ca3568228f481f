/*
 * Keeps a local SQLite copy of delivery orders, uploads, lookup lists and tracking rows behind
 * content URIs, and for orders and some lookups also starts a background fetch from a remote
 * service. Each call matches its URI against sUriMatcher to pick a table, then reads or writes
 * through the one writable database opened in init. init runs from onCreate, which the Context
 * constructor also triggers, and must finish before any query, insert, update or delete. Writes
 * notify the request URI, and order writes also notify the delivery-orders URI so grouped cursors
 * reload. Responses to background fetches go to MicroTransportTabHandler objects built by the two
 * handler hooks.
 */
package dsv.microtransportDelivery.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import dsv.microtransportDelivery.common.FileHandlerFactory;
import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.common.NewResponseHandler;
import dsv.microtransportDelivery.common.RESTfulContentProvider;
import dsv.microtransportDelivery.common.ResponseHandler;

import java.net.MalformedURLException;

public class MTContentProvider extends RESTfulContentProvider {

	// Used for the UriMatcher
	public static final int USER = 1;
	public static final int USER_ID_CODE = 2;
	public static final int ORDERS_DISTINCT_TRIP = 6;
	public static final int ORDERS = 7;
	public static final int ORDER_ID_CODE = 8;
	public static final int ORDER_UPLOADS = 9;
	public static final int ORDER_UPLOAD_ID_CODE = 10;
	public static final int OPERATORS = 11;
	public static final int DELIVERY_STATUSES = 12;
	public static final int LOCATION_UPDATES = 13;
	public static final int EVENT_UPDATES = 14;
	public static final int REJECT_REASONS = 15;
	public static final int ORDER_STATUSES = 16;
	public static final int DELIVERY_ORDERS = 17;
	public static final int PAYMENTS = 18;
	public static final int COMMODITY_ACCEPTANCE = 19;
	public static final int LOCATION_TRACKER = 20;
	public static final int QC = 21;
	public static final int ORDERDETAILS = 22;
	public static final int ORDERDELIVERYRATES =23;

	/**
	 * Each of these names serves both as a URI path and as the SQLite table that path reads and
	 * writes.
	 */
	public static final String User = "User";
	public static final String Orders = "Orders";
	public static final String Order_Uploads = "OrderUploads";
	public static final String Operators = "Operators";

	/**
	 * Every URI uses this class's fully-qualified name as its authority. "#" matches only a
	 * numeric segment, so Orders/12 gives ORDER_ID_CODE while Orders/abc matches nothing.
	 * DELIVERY_ORDERS and ORDERS_DISTINCT_TRIP have no table of their own; both read the Orders
	 * table.
	 */
	private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(MTContentProvider.class.getName(), Orders, ORDERS);
		sUriMatcher.addURI(MTContentProvider.class.getName(), Orders + "/#", ORDER_ID_CODE);
		sUriMatcher.addURI(MTContentProvider.class.getName(), "ORDERS_DISTINCT_TRIP", ORDERS_DISTINCT_TRIP);
		
		sUriMatcher.addURI(MTContentProvider.class.getName(), User, USER);
		sUriMatcher.addURI(MTContentProvider.class.getName(), User + "/#", USER_ID_CODE);
		sUriMatcher.addURI(MTContentProvider.class.getName(), Order_Uploads, ORDER_UPLOADS);
		sUriMatcher.addURI(MTContentProvider.class.getName(), Order_Uploads + "/#", ORDER_UPLOAD_ID_CODE);
		sUriMatcher.addURI(MTContentProvider.class.getName(), Operators, OPERATORS);
		sUriMatcher.addURI(MTContentProvider.class.getName(), "DeliveryStatuses", DELIVERY_STATUSES);
		sUriMatcher.addURI(MTContentProvider.class.getName(), "LocationUpdates", LOCATION_UPDATES);
		sUriMatcher.addURI(MTContentProvider.class.getName(), "EventUpdates", EVENT_UPDATES);
		sUriMatcher.addURI(MTContentProvider.class.getName(), "Payment", PAYMENTS);
		sUriMatcher.addURI(MTContentProvider.class.getName(), "RejectReasons", REJECT_REASONS);
		sUriMatcher.addURI(MTContentProvider.class.getName(), "OrderStatuses", ORDER_STATUSES);
		sUriMatcher.addURI(MTContentProvider.class.getName(), "DELIVERY_ORDERS", DELIVERY_ORDERS);
		sUriMatcher.addURI(MTContentProvider.class.getName(), "CommodityAcceptance", COMMODITY_ACCEPTANCE);
		sUriMatcher.addURI(MTContentProvider.class.getName(), "LocationTracker", LOCATION_TRACKER);
		sUriMatcher.addURI(MTContentProvider.class.getName(), "QC", QC);
		sUriMatcher.addURI(MTContentProvider.class.getName(), "OrderDetails", ORDERDETAILS);
		sUriMatcher.addURI(MTContentProvider.class.getName(),"DeliveryRates" , ORDERDELIVERYRATES);
	}
	/**
	 * Both are set together in init; mDb stays open for the provider's lifetime and every CRUD
	 * method below goes through it.
	 */
	private DatabaseHelper mOpenHelper;
	private SQLiteDatabase mDb;

	/**
	 * Base address of the remote service; query appends a resource path and the current asset or
	 * personal id to it.
	 */
	private static final String QUERY_URI = "https://transport-api.example/webapi/microtransportwcf.svc";
	/**
	 * Fixed directory handed to the superclass constructor; init later assigns mFileHandlerFactory
	 * a factory rooted in the context's own cache directory.
	 */
	private static final String FILE_CACHE_DIR = "/data/data/com.oreilly.demo.pa.finchvideo/file_cache";

	//Constructors
	public MTContentProvider() {
		// The framework creates providers through this no-argument constructor and then calls
		// onCreate, which opens the database.
		super(new FileHandlerFactory(FILE_CACHE_DIR));
	}

	/**
	 * Lets app code build a provider directly: attachInfo stores the context and calls onCreate,
	 * so init has run and mDb is open when this constructor returns.
	 */
	public MTContentProvider(Context context) {
		super(new FileHandlerFactory(FILE_CACHE_DIR));
		attachInfo(context, null);
	}

	/**
	 * Returns true once init has opened the database; an exception thrown in init propagates
	 * instead of producing false.
	 */
	@Override
	public boolean onCreate() {
		this.init();
		return true;
	}

	/**
	 * Creates the schema on first open and rebuilds it when DatabaseAdapter.DATABASE_VERSION is
	 * higher than the version stored in the file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		private DatabaseHelper(Context context, String dbName,
				SQLiteDatabase.CursorFactory factory) {
			super(context, dbName, factory, DatabaseAdapter.DATABASE_VERSION);
		}

		/**
		 * SQLiteOpenHelper calls this only when the database file has no schema yet, so later
		 * edits to createTables reach existing installs only through onUpgrade after a version
		 * bump.
		 */
		@Override
		public void onCreate(SQLiteDatabase sqLiteDatabase) {
			createTables(sqLiteDatabase);
		}

		/**
		 * Builds fifteen tables, each with an autoincrement _id key.
		 */
		private void createTables(SQLiteDatabase sqLiteDatabase) {
			
			// OrderStatus is INTEGER, so the <2 filter and min(OrderStatus) in query compare
			// numbers. Status and flag columns such as IsCOD are TEXT, so max() over them compares
			// strings.
			sqLiteDatabase.execSQL("CREATE TABLE Orders" +
					" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					" Destination TEXT," +
					" Customer TEXT," +
					" DeliveryNo TEXT," +
					" WaybillNo TEXT," +
					" Status TEXT," +
					" OperatorRequired TEXT," +
					" HRAssetId TEXT," +
					" DeliveredDate TEXT," +
					" OrderDescription TEXT," +
					" HWB TEXT," +
					" MasterWaybillNo TEXT," +
					" TotalItems DOUBLE," +
					" TotalWeight DOUBLE," +
					" JobNo TEXT," +
					" ContainerNumber TEXT," +
					" ContainerType TEXT," +
					" ContainerSize TEXT," +
					" WeightUnit TEXT," +
					" ExternalCustomerRef TEXT," +
					" VehicleIDNumber TEXT," +
					" LoadingFinishDate TEXT," +
					" VehicleDetailId TEXT," +
					" HasAVL TEXT," + 
					" UserId TEXT," + 
					" CheckInTime TEXT," +
					" CheckOutTime TEXT," +
					" ArabicName TEXT," +
					" OrderStatus INTEGER," +
					" OffloadingStart TEXT," +
					" ETAAtPOD_utc TEXT," +
					" Point TEXT," +
					" IsCOD TEXT," +
					" IsPaid TEXT," +
					" OrderType TEXT," +
					" DocumentsCount INTEGER," +
					" OrderStateId TEXT," +
					" QCBy TEXT," +
					" Shipper TEXT,"+
					" TrailerNumber TEXT,"+
					" Note1 TEXT,"+
					" TakeDeliveryRate INTEGER," + 
					" VehicleRouteDetailId TEXT);");
			Log.d("sqLiteDatabase", "Orders table Created");

			// ItemCode, ItemDescription and UOM use nocase collation, so equality filters on them
			// match whatever the letter case.
			sqLiteDatabase.execSQL("CREATE TABLE OrderDetails" +
					" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					" OrderDetailId TEXT ," +
					" WaybillNo TEXT," +
					" ItemCode TEXT collate nocase," +
					" ItemDescription TEXT collate nocase," +
					" UOM TEXT collate nocase," +
					" ItemQuantity INTEGER);");
			Log.d("sqLiteDatabase", "OrderDetails table Created");
			
			// DeliveryRate has NUMERIC affinity, so SQLite stores a well-formed text value such as
			// 12.5 as a number.
			sqLiteDatabase.execSQL("CREATE TABLE DeliveryRates"+
								" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
								" WaybillNo TEXT ," +
								" Status TEXT," +
								" DeliveryRate NUMERIC);");
			Log.d("sqLiteDatabase","OrderDeliveryRates table Created");								

			// UploadBlob is a BLOB column, so binary content is stored inside the row itself.
			sqLiteDatabase.execSQL("CREATE TABLE OrderUploads" +
					" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					" WaybillNo TEXT," +
					" OperatorId TEXT," +
					" DeliveryStatusId TEXT," +
					" CaptureType TEXT," +
					" ReceivedBy TEXT," +
					" MobileNo TEXT," +
					" Remarks TEXT," +
					" IsSignatureImage TEXT," +
					" RejectReasonTypeId TEXT," +
					" DeliveryLatitude DOUBLE ," +
					" DeliveryLongitude DOUBLE ," +
					" TestMethodTypeId TEXT," +
					" UploadBlob BLOB);");
			Log.d("sqLiteDatabase", "Order Uploads table Created");

			// UserId is case-insensitive, so a lookup finds the row whatever case the id was typed
			// in.
			sqLiteDatabase.execSQL("CREATE TABLE User" +
					" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					" UserId TEXT collate nocase," +
					" Password TEXT," +
					" AppStartPage TEXT," +
					" HRAssetId TEXT);");
			Log.d("sqLiteDatabase", "User table Created");
			sqLiteDatabase.execSQL("CREATE TABLE Operators" +
					" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					" HRAssetId TEXT ," +
					" Name TEXT);");
			sqLiteDatabase.execSQL("CREATE TABLE DeliveryStatuses" +
					" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					" TypeId TEXT ," +
					" ParentId TEXT ," +
					" Name TEXT);");
			// ReportDate defaults to the UTC insert time when the caller leaves it out;
			// LocationTracker and QC use the same default for their date columns.
			sqLiteDatabase.execSQL("CREATE TABLE LocationUpdates" +
					" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					" VehicleDetailId TEXT," +
					" Latitude DOUBLE ," +
					" Longitude DOUBLE ," + 
					" Speed DOUBLE ," +
					" ReportDate DATETIME DEFAULT CURRENT_TIMESTAMP ," + 
					" Status TEXT);");
			sqLiteDatabase.execSQL("CREATE TABLE EventUpdates" +
					" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					" VehicleRouteDetailId TEXT," +					
					" OrderHeaderId TEXT ," +
					" EventDate TEXT ," + 
					" EventType TEXT ," + 
					" Latitude DOUBLE ," +
					" Longitude DOUBLE ," + 
					" Status TEXT);");
			sqLiteDatabase.execSQL("CREATE TABLE Payment" +
					" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					" VehicleRouteDetailId TEXT," +
					" IsCollected TEXT," + 
					" CheaqueNumber TEXT ," + 
					" BankName TEXT ," +
					" CollectedAmount DOUBLE ," + 
					" RejectReasonId TEXT ," +
					" CreatedBy TEXT ," + 					
					" Status TEXT);");
			Log.d("sqLiteDatabase", "Delivery Statuses table Created");
			sqLiteDatabase.execSQL("CREATE TABLE RejectReasons" +
					" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					" TypeId TEXT ," +
					" ParentId TEXT ," +
					" Name TEXT);");			
			Log.d("sqLiteDatabase", "Reject Reasons table Created");
			sqLiteDatabase.execSQL("CREATE TABLE OrderStatuses" +
					" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					" OrderStatusId INTEGER ," +
					" OrdersCount INTEGER ," +
					" Name TEXT);");
			sqLiteDatabase.execSQL("CREATE TABLE CommodityAcceptance" +
					" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					" TypeId TEXT ," +			
					" Name TEXT );");
			sqLiteDatabase.execSQL("CREATE TABLE LocationTracker" +
									" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
									" TrackerType TEXT," +
									" TrackerId TEXT," +
									" Latitude DOUBLE ," +
									" Longitude DOUBLE ," + 
									" Speed DOUBLE ," +
									" ReportDate DATETIME DEFAULT CURRENT_TIMESTAMP ," + 
									" Status TEXT);");
			Log.d("sqLiteDatabase", "Commodity Acceptance table Created");
			sqLiteDatabase.execSQL("CREATE TABLE QC" +
									" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
									" VehicleDetailId TEXT ," +			
									" QCBy TEXT," +
									" Status TEXT," +
									" QCDate DATETIME DEFAULT CURRENT_TIMESTAMP );");
			Log.d("sqLiteDatabase", "QC table Created");

		}

		/**
		 * Drops each table and recreates it, so every locally held order, upload and queued
		 * tracking row is lost on a version bump. IF EXISTS keeps this from failing when an older
		 * schema lacked a table. A table added to createTables needs a matching DROP here, or the
		 * recreate fails because the table already exists.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Orders;");
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS OrderUploads;");
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS User;");
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Operators;");
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS DeliveryStatuses;");
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS LocationUpdates;");
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS EventUpdates;");
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Payment;");
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS RejectReasons;");
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS OrderStatuses;");
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS CommodityAcceptance;");
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS LocationTracker;");
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS QC;");
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS OrderDetails;");
			sqLiteDatabase.execSQL("DROP TABLE IF EXISTS DeliveryRates;");

			createTables(sqLiteDatabase);
		}
	}

	/**
	 * getWritableDatabase opens or creates the file and runs onCreate or onUpgrade synchronously,
	 * so schema setup happens on the thread that creates the provider.
	 */
	private void init() {
		mOpenHelper = new DatabaseHelper(getContext(), DatabaseAdapter.DATABASE_NAME, null);
		mDb = mOpenHelper.getWritableDatabase();
		// Needs getContext, which is only set after attachInfo, so this cannot move into a
		// constructor.
		mFileHandlerFactory = new FileHandlerFactory(getContext().getCacheDir() + "/file_cache");

	}

	/**
	 * Hands the shared connection to the superclass so its code reaches the same database as this
	 * class.
	 */
	@Override
	public SQLiteDatabase getDatabase() {
		return mDb;
	}

	//Methods
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArguments, String sortOrder) {
		Cursor c = null;
		ContentValues statusValues = null;

		// Each case reads local rows at once. For orders and several lookup lists a marker
		// selection also starts a background fetch. The notification URI lets observers of the
		// returned cursor hear of later writes to that URI.
		switch (sUriMatcher.match(uri)) {
		// The caller's selection is ANDed with an asset filter and ORDER_STATUS<2. With a null
		// selection and asset A1 the clause is (<HRASSET_ID col>='A1' OR <ORDER_VEHICLE_DETAIL_ID
		// col>='A1') AND <ORDER_STATUS col><2. A "1=1" selection is kept, giving 1=1 AND (...).
		case DELIVERY_ORDERS:
			// Orders of this asset, grouped per route stop
			String deliverySelection = ((selection == null || selection.equals("")) ? "" : selection + " AND ") + 
			"(" +	DatabaseAdapter.HRASSET_ID + "='" + Global.getHRAssetId() + 
			"' OR " + DatabaseAdapter.ORDER_VEHICLE_DETAIL_ID + "='" + Global.getHRAssetId() + "') AND " + 
			DatabaseAdapter.ORDER_STATUS + "<2";
			// One row per stop: the nine plain columns form the GROUP BY key, count(WaybillNo)
			// gives the number of orders at that stop, min(OrderStatus) gives the lowest status,
			// and max() picks one value for per-order fields. Example: three orders at one stop
			// with OrderStatus 0, 1, 1 give OrdersCount 3 and Status 0.
			String[] columns = new String[] { "Customer","ArabicName",
					"VehicleRouteDetailId","VehicleIDNumber",
					"ETAAtPOD_utc","Destination","Point",
					"Shipper","TrailerNumber",
					"max(Note1) as Note1",
					"max(ExternalCustomerRef) as ExternalCustomerRef",
					"count(WaybillNo) AS OrdersCount,min(OrderStatus) AS Status,max(OrderDescription) AS OrderDescription,max(IsCOD) AS IsCOD,max(IsPaid) AS IsPaid"};
			c = mDb.query(Orders, columns, deliverySelection, selectionArguments, 
					"Customer,ArabicName,VehicleRouteDetailId,VehicleIDNumber,ETAAtPOD_utc,Destination,Point,Shipper,TrailerNumber",
					null, sortOrder);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			// "1=1" marks a full refresh. The cursor above has already been read from local data.
			// Next, rows whose ORDER_STATUS column equals 1 get Status 2 through this provider's
			// own update. Then the driver's order list is requested again under the ORDERS code.
			if ("1=1".equals(selection)){
				statusValues = new ContentValues();
				statusValues.put("Status", 2);
				String whereClause = DatabaseAdapter.ORDER_STATUS + "=1";
				update(DatabaseAdapter.ORDERS_URI, statusValues, whereClause, null);

				try {
					asyncNewQueryRequest(Orders, QUERY_URI+"/driverordersV2/" + Global.getHRAssetId(), ORDERS);
				} catch (MalformedURLException e) {
					e.printStackTrace();

				}
			}
			break;
		case ORDERS:
			// Null, empty and "1=1" selections are dropped, leaving only the asset filter.
			// Selection Status='X' with asset A1 becomes Status='X' AND <HRASSET_ID col>='A1'.
			// Unlike DELIVERY_ORDERS, this matches HRAssetId alone and applies no status limit.
			String ordersSelection = ((selection == null || selection.equals("") || selection.equals("1=1")) ? "" : selection + " AND ") + DatabaseAdapter.HRASSET_ID + "='"
			+ Global.getHRAssetId() + "'";
			c = mDb.query(Orders, projection, ordersSelection, selectionArguments, null, null,
					sortOrder);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			// The same "1=1" marker starts a fetch of this asset's orders, but here no status rows
			// are rewritten first.
			if ("1=1".equals(selection)) {
			try {
				asyncNewQueryRequest(Orders, QUERY_URI+"/driverordersV2/" + Global.getHRAssetId(), ORDERS);
			} catch (MalformedURLException e) {
				e.printStackTrace();

			}
			}
			break;
		case ORDER_ID_CODE:
			// The id comes from the last path segment, which the # pattern limits to digits. The
			// caller's selection is ignored, and no notification URI is set, so this cursor does
			// not hear later writes.
			c = mDb.query(Orders, projection,
					"_id=" + uri.getLastPathSegment(), selectionArguments, null,
					null, null);
			break;
		case ORDERS_DISTINCT_TRIP:
			// The caller's selection is pasted after Where as the only filter, so one must be
			// supplied. The result lists each distinct VehicleDetailId and HasAVL pair among the
			// matching orders.
			c = mDb.rawQuery("SELECT DISTINCT VehicleDetailId,HasAVL FROM " + Orders 
					+" Where "+selection, selectionArguments);
			break;

		case USER:
			c = mDb.query(User, projection, selection, selectionArguments, null,
					null, null);
			break;
		case ORDER_UPLOADS:
			c = mDb.query(Order_Uploads, projection, selection, selectionArguments,
					null, null, null);
			break;
		case ORDER_UPLOAD_ID_CODE:
			c = mDb.query(Order_Uploads, projection,
					"_id=" + uri.getLastPathSegment(), selectionArguments, null,
					null, null);
			break;
		case OPERATORS:
			// Rows with an empty HRAssetId sort first, because the CASE gives them 0 and every
			// other row 1; within each group rows sort by name. Example: ('', Zed) comes before
			// ('A7', Bob).
			c = mDb.query(Operators, projection,
					selection, selectionArguments, null,
					null, "case when HRAssetId='' then 0 else 1 End, Name ASC");
			c.setNotificationUri(getContext().getContentResolver(), uri);
			// Only an empty-string selection starts the remote refresh; null or any filter reads
			// local rows only. The delivery status, reject reason and commodity acceptance cases
			// below follow the same rule.
			if ("".equals(selection)) {
				try {
					asyncNewQueryRequest(Operators, QUERY_URI+"/operators/?personalid=" + Global.PersonalId, OPERATORS);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			break;
		case DELIVERY_STATUSES:
			c = mDb.query("DeliveryStatuses", projection,
					selection, selectionArguments, null,
					null, null);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			if ("".equals(selection)) {
				try {
					asyncNewQueryRequest("DeliveryStatuses", QUERY_URI+"/types/?typetypeid=036B3A8795FF4120BACD58B32A2BD832&personalid=" + Global.PersonalId, DELIVERY_STATUSES);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			break;
		case LOCATION_UPDATES:
			c = mDb.query("LocationUpdates", projection,
					selection, selectionArguments, null,
					null, null);
			break;
		case EVENT_UPDATES:
			c = mDb.query("EventUpdates", projection,
					selection, selectionArguments, null,
					null, null);
			break;
		case PAYMENTS:
			c = mDb.query("Payment", projection,
					selection, selectionArguments, null,
					null, null);
			break;
		case REJECT_REASONS:
			c = mDb.query("RejectReasons", projection,
					selection, selectionArguments, null,
					null, null);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			if ("".equals(selection)) {
				try {
					asyncNewQueryRequest("RejectReasons", QUERY_URI+"/types/?typetypeid=GUIDFORRejectReasonType&personalid=" + Global.PersonalId, REJECT_REASONS);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			break;
		case ORDER_STATUSES:
			// This list is never fetched from the service in this method, yet the cursor still
			// hears later writes through its notification URI.
			c = mDb.query("OrderStatuses", projection,
					selection, selectionArguments, null,
					null, null);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case COMMODITY_ACCEPTANCE:
			c = mDb.query("CommodityAcceptance", projection,
					selection, selectionArguments, null,
					null, null);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			if ("".equals(selection)) {
				try {
					asyncNewQueryRequest("CommodityAcceptance", QUERY_URI+"/types/?typetypeid=A79CBB3DBC1543768E9229176DF1F790&personalid=" + Global.PersonalId, COMMODITY_ACCEPTANCE);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			break;
		case LOCATION_TRACKER:
			c = mDb.query("LocationTracker", projection,
					selection, selectionArguments, null,
					null, null);
			break;
		case QC:
			c = mDb.query("QC", projection,
					selection, selectionArguments, null,
					null, null);
			break;
			case ORDERDETAILS:
			c = mDb.query("OrderDetails",projection,selection,selectionArguments,
					null,null,null);
			break;
		case ORDERDELIVERYRATES:
			c = mDb.query("DeliveryRates",projection,selection,selectionArguments,
					null,null,null);
			break;
			

		// An unmatched URI fails here, whereas update, insert and delete skip the write for one.
		default:
			throw new IllegalArgumentException(
					"unsupported uri: " + QUERY_URI);
		}

		return c;
	}
	/**
	 * Both handler hooks return the same handler type, built with this provider and the tag given
	 * to the request.
	 */
	@Override
	protected ResponseHandler newResponseHandler(String requestTag) {
		return new MicroTransportTabHandler(this, requestTag);
	}
	@Override
	protected NewResponseHandler newResponseHandlerNew(String requestTag) {
		return new MicroTransportTabHandler(this, requestTag);
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArguments) {
		// Writes use the caller's selection, so a null selection updates every row of the table.
		// Codes without a case, such as ORDER_ID_CODE, write nothing.
		switch (sUriMatcher.match(uri)) {
		case ORDERS:
			mDb.update(Orders, values, selection, selectionArguments);
			// Orders changes also notify the delivery-orders URI so the grouped per-stop view
			// reloads.
			getContext().getContentResolver().notifyChange(DatabaseAdapter.DELIVERRY_ORDERS_URI, null);
			break;
		case USER:
			mDb.update(User, values, selection, selectionArguments);
			break;
		case LOCATION_UPDATES:
			mDb.update("LocationUpdates", values, selection, selectionArguments);
			break;
		case EVENT_UPDATES:
			mDb.update("EventUpdates", values, selection, selectionArguments);
			break;
		case PAYMENTS:
			mDb.update("Payment", values, selection, selectionArguments);
			break;
		case ORDER_STATUSES:
			mDb.update("OrderStatuses", values, selection, selectionArguments);
			break;
		case LOCATION_TRACKER:
			mDb.update("LocationTracker", values, selection, selectionArguments);
			break;
		case QC:
			mDb.update("QC", values, selection, selectionArguments);
			break;
			case ORDERDETAILS:
			mDb.update("OrderDetails",values,selection,selectionArguments);
			break;
		case ORDERDELIVERYRATES:
			mDb.update("DeliveryRates",values,selection,selectionArguments);
			break;
		}
		// The request URI is notified whether or not a case wrote anything.
		getContext().getContentResolver().notifyChange(uri, null);
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Delegates to the three-argument form, handing it the provider's own database.
		insert(uri, values, mDb);
		return null;
	}

	/**
	 * Exposes the match codes so other code can route a URI with the same table mapping as this
	 * class.
	 */
	@Override
	public int getUriMatcher(Uri uri) {
		return sUriMatcher.match(uri);	
	}

	@Override
	public Uri insert(Uri uri, ContentValues values, SQLiteDatabase database) {
		// Every case writes through mDb. EventUpdates, LocationUpdates and Payment use
		// insertOrThrow, so a failed insert there raises SQLException to the caller; the other
		// tables use insert, which returns -1. The new row id is not passed back; the method
		// returns the request URI.
		switch (sUriMatcher.match(uri)) {
		case ORDERS:
			mDb.insert(Orders, Orders, values);
			// Order inserts also notify the grouped delivery-orders URI, as update and delete do.
			getContext().getContentResolver().notifyChange(DatabaseAdapter.DELIVERRY_ORDERS_URI, null);
			break;
		case ORDER_UPLOADS:
			mDb.insert(Order_Uploads, Order_Uploads, values);
			break;
		case USER:
			mDb.insert(User, User, values);
			break;
		case OPERATORS:
			mDb.insert(Operators, Operators, values);
			break;
		case DELIVERY_STATUSES:
			mDb.insert("DeliveryStatuses", "DeliveryStatuses", values);
			break;
		case EVENT_UPDATES:
			mDb.insertOrThrow("EventUpdates", "EventUpdates", values);
			break;
		case LOCATION_UPDATES:
			mDb.insertOrThrow("LocationUpdates", "LocationUpdates", values);
			break;
		case PAYMENTS:
			mDb.insertOrThrow("Payment", "Payment", values);
			break;
		case REJECT_REASONS:
			mDb.insert("RejectReasons", "RejectReasons", values);
			break;
		case ORDER_STATUSES:
			mDb.insert("OrderStatuses", "OrderStatuses", values);
			break;
		case COMMODITY_ACCEPTANCE:
			mDb.insert("CommodityAcceptance", "CommodityAcceptance", values);
			break;
		case LOCATION_TRACKER:
			mDb.insert("LocationTracker", "LocationTracker", values);
			break;
		case QC:
			mDb.insert("QC", "QC", values);
			break;
		case ORDERDETAILS:
			mDb.insert("OrderDetails","OrderDetails",values);
			break;
		case ORDERDELIVERYRATES:
			mDb.insert("DeliveryRates","DeliveryRates",values);
			break;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		// Deletes by the caller's selection, so a null selection removes every row of the table.
		// ORDER_STATUSES and the id-based codes have no case here, so deletes through them change
		// nothing but still send a notification.
		switch (sUriMatcher.match(uri)) {
		case ORDERS:
			mDb.delete(Orders, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(DatabaseAdapter.DELIVERRY_ORDERS_URI, null);
			break;
		case ORDER_UPLOADS:
			mDb.delete(Order_Uploads, selection, selectionArgs);
			break;
		case USER:
			mDb.delete(User, selection, selectionArgs);
			break;
		case OPERATORS:
			mDb.delete(Operators, selection, selectionArgs);
			break;
		case DELIVERY_STATUSES:
			mDb.delete("DeliveryStatuses", selection, selectionArgs);
			break;
		case EVENT_UPDATES:
			mDb.delete("EventUpdates", selection, selectionArgs);
			break;
		case LOCATION_UPDATES:
			mDb.delete("LocationUpdates", selection, selectionArgs);
			break;
		case PAYMENTS:
			mDb.delete("Payment",selection, selectionArgs);
			break;
		case REJECT_REASONS:
			mDb.delete("RejectReasons", selection, selectionArgs);
			break;
		case COMMODITY_ACCEPTANCE:
			mDb.delete("CommodityAcceptance",selection, selectionArgs);
			break;
		case LOCATION_TRACKER:
			mDb.delete("LocationTracker",selection, selectionArgs);
			break;
		case QC:
			mDb.delete("QC",selection, selectionArgs);
			break;
		case ORDERDETAILS:
			mDb.delete("OrderDetails",selection,selectionArgs);
			break;
		case ORDERDELIVERYRATES:
			mDb.delete("DeliveryRates",selection,selectionArgs);
			break;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return 0;
	}
}
