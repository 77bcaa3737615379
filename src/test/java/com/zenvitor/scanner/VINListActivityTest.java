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
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VINListActivityTest {
    @Before
    public void setUp() {
        ScannerActivityTest.resetSingletons();
    }

    @Test
    public void deleteRemovesTheVINForGood() {
        VINList.instance(RuntimeEnvironment.getApplication()).addVIN(VINLookup.instance().lookup(ScannerActivityTest.VIN));
        VINListActivity activity = Robolectric.setupActivity(VINListActivity.class);

        ListView list = activity.getListView();
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals(ScannerActivityTest.VIN, ((TextView) row.findViewById(R.id.vehicle_vin)).getText().toString());
        assertEquals("Honda", ((TextView) row.findViewById(R.id.vehicle_make)).getText().toString());
        assertEquals("2003", ((TextView) row.findViewById(R.id.vehicle_year)).getText().toString());

        shadowOf(list).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ScannerActivityTest.VIN, shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, list.getAdapter().getCount());
        ScannerActivityTest.resetSingletons();
        assertEquals(0, VINList.instance(activity).count());
    }
}
