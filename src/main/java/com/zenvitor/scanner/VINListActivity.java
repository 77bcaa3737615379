/*
 * Shows the saved VINs in a list and lets the user delete one through two chained dialogs. A row
 * tap records its position in actionItem and opens the action dialog. Choosing Delete there opens
 * the confirmation dialog, whose Yes button removes that position from the shared VINList and
 * refreshes the adapter. actionItem is the state shared by the click handlers and both dialogs,
 * and it is written to the saved instance state.
 */
package com.zenvitor.scanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenvitor.scanner.vin.VINList;
import com.zenvitor.scanner.vin.VINLookup;

public class VINListActivity extends ListActivity {
    private static final CharSequence[] DIALOG_ACTIONS = new CharSequence[] { "Delete" };
    private static final int DIALOG_ITEM_ACTION = 1;
    private static final int DIALOG_CONFIRM_DELETE = 2;
    
    private VINList vinList;
    private VINAdapter adapter;
    private ProgressDialog progress;
    private int actionItem;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vin_list);
        // A confirmation that is still open after a rotation acts on the row it was opened for.
        actionItem = savedInstanceState == null ? -1 : savedInstanceState.getInt("actionItem");
        
        vinList = VINList.instance(this);
        // The adapter is built over the list object that VINList itself mutates and persists,
        // rather than a separate list.
        adapter = new VINAdapter(this, R.layout.vin_list_item, R.id.vehicle_vin, vinList.getList());
        setListAdapter(adapter);
        
        ListView lv = getListView();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                actionItem = position;
                showDialog(DIALOG_ITEM_ACTION);
            }
        });
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("actionItem", actionItem);
    }

    /**
     * Dialogs made here are cached per id by the managed-dialog mechanism that showDialog uses, so
     * later showDialog calls reuse the instance instead of calling this again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        
        if(id == DIALOG_ITEM_ACTION) {
            dlg = new AlertDialog.Builder(this)
                .setTitle("Action")
                .setItems(DIALOG_ACTIONS, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if(0 == which) {
                            showDialog(DIALOG_CONFIRM_DELETE);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        actionItem = -1;
                    }
                })
                .show();
        } else if(id == DIALOG_CONFIRM_DELETE) {
            dlg = new AlertDialog.Builder(this)
                .setTitle("VIN")
                .setMessage("Are you sure you want to delete this VIN?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // actionItem still holds the position from the row tap or from the
                        // restored state, because choosing Delete does not change it.
                        deleteVIN(actionItem);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ;
                    }
                }).show();
        }

        return dlg;
    }

    /**
     * Runs before every showing of a cached dialog, so the confirmation's title is reset to the
     * VIN of the row now targeted, even though the dialog instance was built for an earlier tap.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if(id == DIALOG_CONFIRM_DELETE) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            alertDialog.setTitle(vinList.getList().get(actionItem).vin);
        }
    }
    
    /**
     * VINList persists the removal before the adapter is told to redraw.
     */
    protected void deleteVIN(int index) {
        vinList.removeVIN(index);
        adapter.notifyDataSetChanged();
    }
}
