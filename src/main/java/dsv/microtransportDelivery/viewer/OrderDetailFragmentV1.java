/*
 * Shows one transport order's details, loaded by order id from the app's content provider, and
 * passes the driver's actions to the host activity. newInstance stores the id in the arguments,
 * onCreate reads it back, and onCreateView inflates the layout, wires the buttons and calls
 * setTexts. setTexts fills the labels from the order row, decides which action buttons show, keeps
 * the vehicle detail id that the sign, scan, documents and QC buttons send on, and builds an
 * InvoiceForPrint from the order detail rows when printing is on. The host must implement both
 * listener interfaces; this is checked on attach, and attaching throws otherwise.
 */
package dsv.microtransportDelivery.viewer;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dsv.microtransportDelivery.R;
import dsv.microtransportDelivery.common.Global;
import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.data.InvoiceForPrint;
import dsv.microtransportDelivery.data.InvoiceForPrintDetails;

import java.util.ArrayList;

public class OrderDetailFragmentV1 extends Fragment
{
    /**
     * Bundle key shared by newInstance, which writes the order id, and onCreate, which reads it,
     * so both must use this one constant.
     */
    private static final String ARG_ORDER_ID = "Order_Id";

    public static final byte     COMPLETE = 3;
    /**
     * Stays 0 when the fragment has no arguments; setTexts skips loading only for -1.
     */
    public long             mOrder_Id;
    LinearLayout            mOrderDetailsButtons;
    String                  mOrderStateId;
    /**
     * Starts empty and is set from the order row in setTexts; the sign, scan, documents and QC
     * handlers read it when clicked, not when wired.
     */
    String                  mVehicleDetailId = "";
    Button                  mBtnQCBy;
    FloatingActionButton    mBtnPrint;
    private OnFragmentInteractionListener mListener;
    private OnQCListener    mQCListener;
    View mView;
    TextView mTextViewPoint;
    /**
     * Header and line items for a printed invoice, rebuilt on each setTexts call while the print
     * button is visible.
     */
    private InvoiceForPrint mInvoiceForPrint;

    public OrderDetailFragmentV1()
    {
        // Required empty public constructor
    }

    /**
     * Use this Fragment instance factory method to
     * create a new instance of
     * this fragment using the provided parameters.
     *
     * @param orderId Order Id.
     * @return A new instance of fragment OrderDetailFragmentV1.
     */
    public static OrderDetailFragmentV1 newInstance(long orderId)
    {
        // Passing the id through setArguments keeps it in the bundle the platform keeps for the
        // fragment, so onCreate can read it again after the fragment is recreated.
        OrderDetailFragmentV1 fragment = new OrderDetailFragmentV1();
        Bundle args = new Bundle();
        args.putLong(ARG_ORDER_ID, orderId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mOrder_Id = getArguments().getLong(ARG_ORDER_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.orderdetails_fragment_v1, container, false);
        // Holds the order's coordinates as text; the map button reads its current text when
        // clicked, not a stored value.
        mTextViewPoint = mView.findViewById(R.id.tvPoint);

        Button btnMap = mView.findViewById(R.id.btnMap);
        btnMap.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Point is stored as "longitude,latitude"
                String[] coords = mTextViewPoint.getText().toString().split(",");
                // Only a text with exactly one comma is used; an empty point splits into one part,
                // so the click does nothing.
                if (coords.length == 2)
                {
                    try
                    {
                        // The stored order is swapped for the navigation query, so "24.1,56.9"
                        // becomes "google.navigation:q=56.9,24.1".
                        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + coords[1] + "," + coords[0]);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // Limits the intent to the Google Maps app; if it is not installed,
                        // startActivity throws ActivityNotFoundException, which is shown as a
                        // toast.
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getActivity(), "Google Maps can not be found", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        });

        Button   btnSign     = (Button) mView.findViewById(R.id.btnSign);
        btnSign.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 2 = signature mode
                mListener.onFragmentInteraction(CaptureFragment.SIGN, mVehicleDetailId);
            }
        });

        Button btnScan = (Button) mView.findViewById(R.id.btnScan);
        btnScan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // 1 = scan mode
                OrderDetailFragmentV1.this.mListener.onFragmentInteraction(CaptureFragment.SCAN, mVehicleDetailId);
            }
        });

        mOrderDetailsButtons = (LinearLayout) mView.findViewById(R.id.llOrderDetailsButtons);
        mBtnQCBy = (Button) mView.findViewById(R.id.btnQCBy);
        mBtnPrint = mView.findViewById( R.id.btnPrint );

        // The print button is made visible only when a print service is set up; setTexts later
        // uses this visibility to decide whether to build the invoice.
        if (Global.PrintService != null)
        {
            mBtnPrint.setVisibility( View.VISIBLE );
            mBtnPrint.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        // Prints by order id; the handler passes only the context and mOrder_Id.
                        Global.PrintInvoice( mView.getContext (), mOrder_Id );
                    }
                }
            );
        }

        // Must run last, because setTexts uses mView, mTextViewPoint, mOrderDetailsButtons,
        // mBtnQCBy and mBtnPrint, all of which are assigned above.
        setTexts();

        return mView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Bundle arguments = this.getArguments();
        OrdersListFragmentV1 ordersListFragment = (OrdersListFragmentV1)getFragmentManager().findFragmentById(R.id.orders_list_fragment);

        // When no fragment with the orders_list_fragment id is found, this fragment adds its own
        // back action to the options menu.
        if(ordersListFragment == null)
        {
            this.setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        menuInflater.inflate(R.menu.back_action, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Hides the soft keyboard, using this fragment's window token, before any menu action,
        // including items passed on to super.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);

        switch(item.getItemId())
        {
            case R.id.miBack:
                // Back returns to the previous fragment on the back stack and does not finish the
                // activity.
                getFragmentManager().popBackStack();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setTexts()
    {
        long orderId = mOrder_Id;
        // An id of -1 leaves the layout's default texts and builds no invoice.
        if(orderId == -1)return;

        TextView tvConsignee = (TextView)mView.findViewById( R.id.tvConsignee );
        TextView tvOrderDesc = (TextView)mView.findViewById( R.id.tvOrderDesc );
        TextView tvMasterWaybillNo = (TextView)mView.findViewById( R.id.tvMasterWaybillNo );
        TextView tvExternalRefNo = (TextView)mView.findViewById( R.id.tvExternalRefNo );
        TextView tvHWB = (TextView)mView.findViewById( R.id.tvHWB );
        TextView tvJobNo = (TextView)mView.findViewById( R.id.tvJobNo );
        TextView tvVehicleIDNumber = (TextView)mView.findViewById( R.id.tvVehicleIDNumber );
        TextView tvTotalItems = (TextView)mView.findViewById( R.id.tvTotalItems );
        TextView tvWeight = (TextView)mView.findViewById( R.id.tvWeight );
        TextView tvWightUnit = (TextView)mView.findViewById( R.id.tvWightUnit );
        TextView tvContainerNo = (TextView)mView.findViewById( R.id.tvContainerNo );
        TextView tvContainerSize = (TextView)mView.findViewById( R.id.tvContainerSize );
        TextView tvDestination = (TextView)mView.findViewById( R.id.tvDestination );
        TextView tvLoadingDate = (TextView)mView.findViewById( R.id.tvLoadingDate );
        TextView tvShipper = (TextView)mView.findViewById( R.id.tvShipper );
        TextView tvTrailerNumber = (TextView)mView.findViewById( R.id.tvTrailerNumber );
        TextView tvNote1 = (TextView)mView.findViewById( R.id.tvNote1 );
        String sWaybillNo = "";

        // Addresses a single order by appending its id to ORDERS_URI, e.g. id 42 gives ORDERS_URI
        // followed by "/42".
        String url = DatabaseAdapter.ORDERS_URI.toString() + "/" +orderId;

        Uri uri = Uri.parse(url);

        Cursor c = getActivity().getContentResolver().query(uri,null,null,null,null);
        if(c != null)
        {
            c.moveToFirst();
            // Only the first row is read; if there is none, the labels keep their layout text and
            // sWaybillNo stays as initialised.
            if(c.getCount()>0)
            {
                String orderType = c.getString(c.getColumnIndexOrThrow("OrderType"));
                // Collection orders hide the action button row but keep its space; the state check
                // below can still set it to GONE.
                if(orderType.equalsIgnoreCase("Collection"))mOrderDetailsButtons.setVisibility(View.INVISIBLE);
                else mOrderDetailsButtons.setVisibility(View.VISIBLE);

                int documentCount = c.getInt(c.getColumnIndexOrThrow("DocumentsCount"));

                Button btnViewDocuments = (Button)mView.findViewById(R.id.btnViewDocuments);

                mVehicleDetailId = c.getString(c.getColumnIndexOrThrow("VehicleDetailId"));
                if(documentCount > 0)
                {
                    // Adds underline to the existing paint flags with a bitwise OR, so any flags
                    // already set are kept.
                    btnViewDocuments.setPaintFlags(btnViewDocuments.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    btnViewDocuments.setVisibility(View.VISIBLE);
                    btnViewDocuments.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // 4 = documents view mode
                            mListener.onFragmentInteraction(TripDocumentsListFragment.VEIWDOCUMENTS_ACTION_ID,mVehicleDetailId);
                        }
                    });
                }
                else
                {
                    btnViewDocuments.setVisibility(View.INVISIBLE);
                }

                String point = c.getString(c.getColumnIndexOrThrow("Point"));
                // An empty or missing point leaves tvPoint unchanged, so the map button then
                // depends on the layout's own text.
                if(point != null  && !point.isEmpty()) mTextViewPoint.setText(c.getString(c.getColumnIndexOrThrow("Point")));

                tvConsignee.setText(c.getString(c.getColumnIndexOrThrow("Customer")));
                tvOrderDesc.setText(c.getString(c.getColumnIndexOrThrow("OrderDescription")));
                tvMasterWaybillNo.setText(c.getString(c.getColumnIndexOrThrow("MasterWaybillNo")));
                tvExternalRefNo.setText(c.getString(c.getColumnIndexOrThrow("ExternalCustomerRef")));
                tvContainerNo.setText(c.getString(c.getColumnIndexOrThrow("ContainerNumber")));
                tvContainerSize.setText(c.getString(c.getColumnIndexOrThrow("ContainerSize")) + " " + c.getString(c.getColumnIndexOrThrow("ContainerType")));
                tvWightUnit.setText(c.getString(c.getColumnIndexOrThrow("WeightUnit")));
                tvTotalItems.setText(c.getString(c.getColumnIndexOrThrow("TotalItems")));
                tvWeight.setText(c.getString(c.getColumnIndexOrThrow("TotalWeight")));
                tvHWB.setText(c.getString(c.getColumnIndexOrThrow("HWB")));
                tvVehicleIDNumber.setText(c.getString(c.getColumnIndexOrThrow("VehicleIDNumber")));
                tvJobNo.setText(c.getString(c.getColumnIndexOrThrow("JobNo")));
                tvDestination.setText(c.getString(c.getColumnIndexOrThrow("Destination")));
                tvLoadingDate.setText(c.getString(c.getColumnIndexOrThrow("LoadingFinishDate")));
                tvShipper.setText(c.getString(c.getColumnIndexOrThrow("Shipper")));
                tvTrailerNumber.setText(c.getString(c.getColumnIndexOrThrow("TrailerNumber")));
                tvNote1.setText(c.getString(c.getColumnIndexOrThrow("Note1")));
                mOrderStateId = c.getString(c.getColumnIndexOrThrow("OrderStateId"));
                // This check runs after the order type check, so for orders in this state the
                // button row is removed from the layout whatever the type.
                if(mOrderStateId.equalsIgnoreCase("OrderHeaderCreatedState"))
                {
                    mOrderDetailsButtons.setVisibility(View.GONE);
                    {
                        String qcBy = c.getString(c.getColumnIndexOrThrow("QCBy"));
                        // A blank QCBy counts as not yet checked, e.g. "  " trims to empty, so the
                        // QC button is offered.
                        if(qcBy == null  || qcBy .isEmpty() || qcBy.trim().isEmpty())
                        {
                            mBtnQCBy.setVisibility(View.VISIBLE);

                            mBtnQCBy.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // Reports the QC to the host, then hides the button so it is
                                    // not pressed twice in this view; the button can appear again
                                    // the next time setTexts runs if QCBy is still blank in the
                                    // data.
                                    mQCListener.onQC(mVehicleDetailId,mOrder_Id);
                                    mBtnQCBy.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    }
                }

                // The waybill number links the order to its detail rows in the invoice query
                // below.
                sWaybillNo = c.getString(c.getColumnIndexOrThrow("WaybillNo"));
            }
            c.close();
        }

        // The invoice header is copied from the label texts just filled, so it must come after the
        // order row is read; CardNo, RegNo, Vat, InvAmt and RemQty get fixed starting values.
        if ( mBtnPrint.getVisibility() == View.VISIBLE )
        {
            mInvoiceForPrint = new InvoiceForPrint();
            mInvoiceForPrint.CardNo = "";
            mInvoiceForPrint.Owner = tvConsignee.getText().toString();
            mInvoiceForPrint.VehicleNo = tvVehicleIDNumber.getText().toString();
            mInvoiceForPrint.InvNo = sWaybillNo;
            mInvoiceForPrint.RegNo = 0;
            mInvoiceForPrint.Vat = 0;
            mInvoiceForPrint.InvAmt = 0;
            mInvoiceForPrint.RemQty = 0;
            mInvoiceForPrint.InvoiceDetails = new ArrayList<>();

            String sOrderDetailsUri = DatabaseAdapter.ORDER_DETAILS_URI.toString();

            Uri uriOrderDetaiils = Uri.parse( sOrderDetailsUri );

            String sFilter = "WaybillNo=?";
            // Fetches every order detail row whose WaybillNo matches this order's waybill, passed
            // as a bound argument and not written into the filter.
            c = getActivity().getContentResolver().query( uriOrderDetaiils, null, sFilter, new String[] { String.valueOf( sWaybillNo ) }, null );
            if (c != null)
            {
                c.moveToFirst();
                int nCount = c.getCount();
                // moveToFirst has already moved to the first row, so the do-while adds that row
                // before calling moveToNext; e.g. three matching rows give three invoice lines.
                if ( nCount > 0 )
                {
                    do
                    {
                        InvoiceForPrintDetails invoiceForPrintDetails = new InvoiceForPrintDetails();
                        invoiceForPrintDetails.Item = c.getString( c.getColumnIndexOrThrow( "ItemDescription" ) );
                        // Quantity is read as an int even though the other columns are read as
                        // strings.
                        invoiceForPrintDetails.QTY = c.getInt( c.getColumnIndexOrThrow("ItemQuantity") );
                        invoiceForPrintDetails.UOM = c.getString( c.getColumnIndexOrThrow("UOM") );
                        mInvoiceForPrint.InvoiceDetails.add( invoiceForPrintDetails );
                    } while ( c.moveToNext() );
                }
                c.close();
            }
        }

    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Both attach overloads forward to onAttachToContext, so the interface checks are done in
        // one place.
        onAttachToContext(context);
    }

    /*
     * Deprecated in API 23
     * Use onAttachToContext instead
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // On API 23 and later the Context overload runs and does the checks, so this guard keeps
        // onAttachToContext from running twice for one attach.
        if (Build.VERSION.SDK_INT < 23)
        {
            onAttachToContext(activity);
        }
    }

    /**
     * Called when the fragment attaches to the context
     */
    protected void onAttachToContext(Context context)
    {
        // The interaction listener is checked first, so a host lacking both interfaces is reported
        // as missing OnFragmentInteractionListener.
        if (context instanceof OnFragmentInteractionListener)
        {
            mListener = (OnFragmentInteractionListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        if (context instanceof OnQCListener)
        {
            mQCListener = (OnQCListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString()
                    + " must implement OnQCListener");
        }

    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops the host reference after detaching, so the fragment does not keep the activity
        // alive.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener
    {
        /**
         * Receives a mode constant chosen by the pressed button and the vehicle detail id read
         * from the current order.
         */
        public void onFragmentInteraction(byte fragmentMode,String vehicleDetailId);
    }

    public interface OnQCListener
    {
        /**
         * Receives the vehicle detail id and order id of the order whose QC button was pressed.
         */
        public  void onQC(String vehicledetailId, long orderId);
    }
}
