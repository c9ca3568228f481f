/*
 * Shows the trip documents for one vehicle detail id and opens a chosen document in another app.
 * Once the view exists, getDocumentsLis asks LoginService for the list, with mAppReceiver as the
 * reply channel and callerId 116 as the tag. The receiver fills the RecyclerView when the list
 * arrives. Tapping a row starts a download tagged 117, and that result is opened with an
 * ACTION_VIEW intent. mView, mPb and mPD are set before any service call and are read later when
 * results come back.
 */
package dsv.microtransportDelivery.viewer;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dsv.microtransportDelivery.R;
import dsv.microtransportDelivery.common.AppResultReceiver;
import dsv.microtransportDelivery.data.LoginService;
import dsv.microtransportDelivery.data.TripDocument;

import java.io.File;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class TripDocumentsListFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the vehicle detail id and onCreate reads it back.
     */
    private static final String ARG_VEHICLE_DETAIL_ID = "param1";
    private DividerItemDecoration mDividerItemDecoration;
    RecyclerView mRecyclerView;
    ArrayList<TripDocument> mTripDocumentsList = new ArrayList<>();
    TripDocumentsAdapter mTripDocumentsAdapter;
    public static final byte VEIWDOCUMENTS_ACTION_ID=4;
    public TripDocumentsListFragment() {
        // Required empty public constructor
    }
    /**
     * Stays null when the fragment has no arguments, and is then sent to the service as null.
     */
    private String mVehicleDetailId;
    View mView;
    /**
     * Found in getDocumentsLis and hidden by the receiver when the list request finishes or fails.
     */
    ProgressBar mPb;
    /**
     * Created on each row tap and dismissed by the receiver when a result arrives whose callerId
     * is not 116.
     */
    ProgressDialog mPD;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param vehicleDetailId the trip's vehicle detail id.
     *
     * @return A new instance of fragment TripDocumentsListFragment.
     */
    public static TripDocumentsListFragment newInstance(String vehicleDetailId) {
        // Passing the id through arguments rather than a field lets the framework restore it when
        // it recreates the fragment.
        TripDocumentsListFragment fragment = new TripDocumentsListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VEHICLE_DETAIL_ID, vehicleDetailId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mVehicleDetailId = getArguments().getString(ARG_VEHICLE_DETAIL_ID);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        OrdersListFragmentV1 mApv1 = (OrdersListFragmentV1) getFragmentManager().findFragmentById(R.id.orders_list_fragment);

        // The back menu is offered only when no OrdersListFragmentV1 is found at
        // R.id.orders_list_fragment, meaning this list is on screen without it.
        if (!(mApv1 != null)) {
            setHasOptionsMenu(true);
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.back_action, menu);
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden before any menu item is handled, including items this method
        // passes to super.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        switch (item.getItemId()) {
            case R.id.miBack:

                // Back pops the fragment back stack, so the previous fragment returns.
                getFragmentManager().popBackStack();
                return true;


        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_documents_list_fragment, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView =  view.findViewById(R.id.rvTripDocuments);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());




        mDividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(), LinearLayoutManager.VERTICAL);

        mRecyclerView.addItemDecoration(mDividerItemDecoration);
        // Kept so that getDocumentsLis can find the progress bar without being passed the view.
        this.mView = view;

        // Loading starts as soon as the views exist, and the list stays hidden until the service
        // answers.
        getDocumentsLis( mVehicleDetailId);
    }

    /**
     * Hides the list and drops its adapter so stale rows are not shown while loading. The call
     * returns at once, and the reply arrives later through mAppReceiver.
     */
    public void getDocumentsLis(String vehicleDetailsId) {
        mRecyclerView.setVisibility(View.GONE);
        mRecyclerView.setAdapter(null);
        mPb =   mView.findViewById(R.id.pbLoadingTD);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this.getActivity(),LoginService.class);
        intent.putExtra("receiver", mAppReceiver);
        intent.putExtra("command", "tripdocuments");
        // Tag 116 is echoed back in the result, letting the receiver tell a list reply from a
        // download reply.
        intent.putExtra("callerId",116);
        intent.putExtra("vehicledetailid",vehicleDetailsId);
        this.getActivity().startService(intent);
    }
    /**
     * new Handler() binds to the looper of the thread that builds the fragment, so onReceiveResult
     * runs there and can touch views.
     */
    AppResultReceiver mAppReceiver = new AppResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A result that arrives after the fragment has left its manager is dropped without
            // touching any views.
            if(getFragmentManager()==null) return;

            // callerId 116: document list request, otherwise a document download
            int callerId=resultData.getInt("callerId");
            // result code 2: error, 1: finished
            switch(resultCode) {
                case 2:
                    if(callerId==116) {
                        mPb.setVisibility(View.GONE);
                    }else{
                        mPD.dismiss();
                    }
                    break;
                case 1:
                    if(callerId==116) {
                        // The whole list is replaced, and a new adapter is built each time rather
                        // than the old one being updated.
                        mTripDocumentsList = resultData.getParcelableArrayList("Data");

                        mTripDocumentsAdapter = new TripDocumentsAdapter(R.layout.trip_documents_list_item, mTripDocumentsList, new TripDocumentsAdapter.OnItemClickListener() {
                            @Override public void onItemClick(TripDocument item) {
                                // Shown before the download starts and dismissed by whichever
                                // result comes back, whether code 1 or 2.
                                mPD = ProgressDialog.show(getActivity(), "", "Downloading....", true);
                                Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(),LoginService.class);
                                intent.putExtra("receiver", mAppReceiver);
                                intent.putExtra("command", "donloadtripdocument");
                                intent.putExtra("callerId",117);
                                intent.putExtra("TripDocumentId",item.TripDocumentId);
                                intent.putExtra("DocumentName",item.DocumentName);

                                getActivity().startService(intent);
                            }
                        });
                        mRecyclerView.setAdapter(mTripDocumentsAdapter);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mPb.setVisibility(View.GONE);
                    }else{
                        try {
                            mPD.dismiss();

                            // The MIME type is guessed from the extension of the encoded name. For
                            // example, "Delivery note.pdf" becomes "Delivery+note.pdf", which
                            // still ends in .pdf and gives application/pdf. An unknown extension
                            // gives a null type.
                            String docName = URLEncoder.encode(resultData.getString("DocumentName"));
                            // For a download result, "Data" holds a local file path, while for a
                            // list result it holds the parcelable list.
                            String fileToOpen=resultData.getString("Data");
                            String mimeType = URLConnection.guessContentTypeFromName(docName);

                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            if (Build.VERSION.SDK_INT > 23) {
                                intent.setDataAndType(FileProvider.getUriForFile(getActivity(),
                                        getActivity().getApplicationContext().getPackageName() + ".data.FileProvider",
                                        new File(fileToOpen)), mimeType);
                            } else {
                                intent.setDataAndType(Uri.fromFile(new File(fileToOpen)), mimeType);
                            }
                            // Lets the viewer app read the content URI without holding storage
                            // permission itself.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);


                        } catch (ActivityNotFoundException ex) {
                            // Raised by startActivity when no installed app handles the guessed
                            // type.
                            Toast.makeText(getActivity(), "File format is not supported,install file viewer app", Toast.LENGTH_LONG).show();

                        }
                    }

                    break;
                // Any result code other than 1 or 2 is ignored, and the progress bar or dialog
                // stays up.
                default:

                    break;
            }
        }
    };
    @Override
    public void onDetach() {
        super.onDetach();
        // Hands the receiver null when the fragment detaches.
        mAppReceiver.setReceiver(null);
    }
}
