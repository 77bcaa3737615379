/*
 * Checks that the VIN list screen shows one row per saved VIN, with its make and year. It also
 * checks that deleting a VIN through its row dialog and confirmation removes it from the screen
 * and from storage. The confirmation is only clicked after a pause, resume and recreate, so it
 * must survive recreation.
 */
package com.zenvitor.scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitor.scanner.vin.VINList;
import com.zenvitor.scanner.vin.VINLookup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VINListActivityTest {
    private static final String OTHER_VIN = "5YJ3E1EA8KF000001";

    @Before
    public void setUp() {
        ScannerActivityTest.resetSingletons();
    }

    @Test
    public void deleteRemovesTheVINForGood() {
        VINList.instance(RuntimeEnvironment.getApplication()).addVIN(VINLookup.instance().lookup(ScannerActivityTest.VIN));
        VINList.instance(RuntimeEnvironment.getApplication()).addVIN(VINLookup.instance().lookup(OTHER_VIN));
        // The controller is kept so the same activity can be paused and recreated later.
        ActivityController<VINListActivity> controller = Robolectric.buildActivity(VINListActivity.class).setup();
        VINListActivity activity = controller.get();

        ListView list = activity.getListView();
        // A Robolectric ListView has no child rows until populateItems lays them out.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals(ScannerActivityTest.VIN, ((TextView) row.findViewById(R.id.vehicle_vin)).getText().toString());
        assertEquals("Honda", ((TextView) row.findViewById(R.id.vehicle_make)).getText().toString());
        assertEquals("2003", ((TextView) row.findViewById(R.id.vehicle_year)).getText().toString());

        // Taps the second row, OTHER_VIN, then the first entry of its dialog.
        shadowOf(list).performItemClick(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Runs the posted work that shows the confirmation titled with that VIN.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OTHER_VIN, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The confirmation outlives a pause and a rotation.
        activity = controller.pause().resume().recreate().get();
        // After recreate, the latest dialog is the confirmation the new activity shows again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, activity.getListView().getAdapter().getCount());
        // Clearing the cached list makes instance load again, which proves the deletion was
        // stored.
        ScannerActivityTest.resetSingletons();
        assertEquals(ScannerActivityTest.VIN, VINList.instance(activity).getList().get(0).vin);
    }
}
