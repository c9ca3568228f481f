/*
 * Robolectric tests of OrdersExpandListFragment, hosted by the minimal Host activity, and of the
 * date and time dialog fragments. The grouping test seeds the status groups and a pending
 * check-in. It then reads group and order texts straight from the adapter to check counts,
 * expansion, selection reaching Host, and search. A second test removes the fragment while its
 * background work is held and checks that the fetch still happens. The third sets each picker and
 * collects what the listeners report.
 */
package dsv.microtransportDelivery;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import dsv.microtransportDelivery.common.DateDialogFragment;
import dsv.microtransportDelivery.common.TimeDialogFragment;
import dsv.microtransportDelivery.data.DatabaseAdapter;
import dsv.microtransportDelivery.viewer.DriverOrdersTreeAdapter;
import dsv.microtransportDelivery.viewer.OrdersExpandListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Orders grouped by status in OrdersExpandListFragment, and the date and time dialogs. */
public class OrdersExpandListTest extends AppTest {

    /** An activity that hosts the fragment and implements its listeners, as the fragment requires. */
    public static class Host extends AppCompatActivity
            implements OrdersExpandListFragment.OnItemSelectedListener, OrdersExpandListFragment.OnItemActionListener {
        /**
         * The fragment is created with the activity, so the test can read its mMenu and Host can
         * add it in onCreate.
         */
        final OrdersExpandListFragment fragment = new OrdersExpandListFragment();
        /**
         * Set by onItemSelected, so the test can see which order a child click selected.
         */
        String selectedWaybillNo;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, so AppCompat finds its theme when the
            // activity is created.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            // The container needs an id so the fragment transaction can add into it.
            container.setId(View.generateViewId());
            setContentView(container);
            getFragmentManager().beginTransaction().add(container.getId(), fragment).commit();
        }

        @Override
        public void onItemSelected(long id, String waybillNo, String operatorRequired, long rowId, int groupPosition) {
            selectedWaybillNo = waybillNo;
        }

        @Override
        public void onItemActionClick(int action) {
        }
    }

    @Test
    public void ordersAreGroupedByStatusAndTheSearchNarrowsGroupsAndOrders() throws Exception {
        signedIn("driver1", "pass1", "A-100", "P-100");
        // the status groups, as MainActivity inserts them in online mode
        String[] statuses = {"Check In", "Start Offloading", "Deliver", "Check Out", "Checked Out"};
        for (int i = 0; i < statuses.length; i++) {
            ContentValues values = new ContentValues();
            values.put("OrderStatusId", i);
            values.put("OrdersCount", 0);
            values.put("Name", statuses[i]);
            app.getContentResolver().insert(DatabaseAdapter.ORDER_STATUSES_URI, values);
        }
        // the driver checked in at the second stop; the list's upload sends it before the orders are fetched
        pendingCheckIn("VRD-102", "05/01/2026 08:00");

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ExpandableListView list = host.findViewById(R.id.expListView);
        DriverOrdersTreeAdapter adapter = (DriverOrdersTreeAdapter) list.getExpandableListAdapter();
        // The group texts carry each group's order count in parentheses, and the fifth status,
        // Checked Out, is not listed.
        waitUntil(() -> groups(list).toString().equals("[Check In(2), Start Offloading(1), Deliver(0), Check Out(0)]"));

        // Clicking group 0's view expands it, after which its children are WB1001 and WB1002.
        list.performItemClick(adapter.getGroupView(0, false, null, list), 0, adapter.getGroupId(0));
        waitUntil(() -> orders(list, 0).toString().equals("[WB1001, WB1002]"));
        // performItemClick on an ExpandableListView takes a flat position, so the child's packed
        // position is converted first.
        int first = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        list.performItemClick(adapter.getChildView(0, 0, false, null, list), first, adapter.getChildId(0, 0));
        assertEquals("WB1001", host.selectedWaybillNo);

        // The fragment's mMenu holds the search item, because the Host sets no options menu of its
        // own.
        SearchView search = (SearchView) host.fragment.mMenu.findItem(R.id.miSearch).getActionView();
        search.setQuery("WB1003", false);
        // A waybill search keeps only the groups holding a match and only the matching orders
        // inside them.
        waitUntil(() -> groups(list).toString().equals("[Start Offloading(1)]") && orders(list, 0).toString().equals("[WB1003]"));
        // the group's orders asked for anew: closing and opening the group
        list.performItemClick(adapter.getGroupView(0, true, null, list), 0, adapter.getGroupId(0));
        list.performItemClick(adapter.getGroupView(0, false, null, list), 0, adapter.getGroupId(0));
        waitUntil(() -> list.isGroupExpanded(0) && orders(list, 0).toString().equals("[WB1003]"));

        // the adapter's filter: the statuses of the orders whose delivery number starts with the text
        try (Cursor filtered = adapter.runQueryOnBackgroundThread("dn-9003")) {
            assertEquals(1, filtered.getCount());
            filtered.moveToFirst();
            assertEquals(1, filtered.getInt(filtered.getColumnIndex("OrderStatusId")));
        }

        // a search that matches orders of several statuses, one of them checked out: that group stays out
        ContentValues checkedOut = new ContentValues();
        // WB1002 is moved to status 4. The expected groups for "WB100" still leave Checked Out
        // out.
        checkedOut.put("OrderStatus", 4);
        app.getContentResolver().update(DatabaseAdapter.ORDERS_URI, checkedOut, "WaybillNo='WB1002'", null);
        search.setQuery("WB100", false);
        waitUntil(() -> groups(list).toString().equals("[Check In(2), Start Offloading(1)]"));
    }

    @Test
    public void theUploadAndFetchStillRunWhenTheListIsClosedMeanwhile() throws Exception {
        signedIn("driver1", "pass1", "A-100", "P-100");
        // Counting the pieces of the log split on the orders URL tells whether a fetch was logged
        // later.
        int fetches = serverLog().split("driverordersV2/A-100").length;
        List<Runnable> held = OrderTest.holdBackgroundTasks();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // commitNow removes the fragment at once, while its tasks are still held.
        host.getFragmentManager().beginTransaction().remove(host.fragment).commitNow();
        OrderTest.release(held);
        waitUntil(() -> serverLog().split("driverordersV2/A-100").length > fetches);
    }

    @Test
    public void dateAndTimeDialogsReportWhatIsSet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> reported = new ArrayList<>();

        // Months are zero-based as in DatePicker. The listener reports the picker's values
        // unchanged, so month 2 is reported as 2.
        DateDialogFragment date = DateDialogFragment.newInstance(activity, 2026, 0, 5);
        date.setDateDialogFragmentListener((year, month, day) -> reported.add(year + "-" + month + "-" + day));
        date.show(activity.getFragmentManager(), DateDialogFragment.TAG);
        activity.getFragmentManager().executePendingTransactions();
        DatePickerDialog datePicker = (DatePickerDialog) date.getDialog();
        // Day 5 shows the dialog opens on the day passed to newInstance.
        assertEquals(5, datePicker.getDatePicker().getDayOfMonth());
        datePicker.updateDate(2026, 2, 14);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        TimeDialogFragment time = TimeDialogFragment.newInstance(activity, 9, 15);
        time.setTimeDialogFragmentListener((hour, minute) -> reported.add(hour + ":" + minute));
        time.show(activity.getFragmentManager(), TimeDialogFragment.TAG);
        activity.getFragmentManager().executePendingTransactions();
        TimePickerDialog timePicker = (TimePickerDialog) time.getDialog();
        timePicker.updateTime(16, 45);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Both dialogs report in the order their buttons were pressed, with each value as set on
        // the picker.
        assertEquals("[2026-2-14, 16:45]", reported.toString());
    }

    /** The group rows' texts, as the list shows them. */
    private static List<String> groups(ExpandableListView list) {
        List<String> texts = new ArrayList<>();
        // getGroupView with a null convertView builds a fresh view each time, so the texts come
        // from the adapter's data rather than from the list's layout.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            texts.add(((TextView) list.getExpandableListAdapter().getGroupView(g, false, null, list)
                    .findViewById(android.R.id.text1)).getText().toString());
        }
        return texts;
    }

    /** The waybills of a group's order rows. */
    private static List<String> orders(ExpandableListView list, int group) {
        List<String> texts = new ArrayList<>();
        // The children are read through the adapter for the given group, not from the rows the
        // list has laid out.
        for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(group); c++) {
            texts.add(((TextView) list.getExpandableListAdapter().getChildView(group, c, false, null, list)
                    .findViewById(R.id.tvWaybillNo)).getText().toString());
        }
        return texts;
    }
}
