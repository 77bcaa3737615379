/*
 * Keeps the saved vehicle list as a process-wide singleton and persists it as a JSON array string
 * in private SharedPreferences under "vin_list". The list is read once, when the singleton is
 * first created. The add, remove and clear methods each write the whole list back through commit,
 * except when they change nothing. Reading rebuilds entries through VINLookup and initialises it
 * first, because the detail objects are inner instances of that class.
 */
package com.zenvitor.scanner.vin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VINList {
    /**
     * Holds the single instance. The Context passed on the first instance call is kept for all
     * later reads and writes.
     */
    private static VINList sharedVINList = null;
    
    private final Context mContext;
    private ArrayList<VINLookup.VINDetail> mVinList;
    
    private VINList(Context context) {
        mContext = context;
        read();        
    }
    
    public ArrayList<VINLookup.VINDetail> getList() {
        return mVinList;
    }
    
    /**
     * Duplicates are matched on the vin string alone, so adding a VIN that is already present
     * keeps the stored entry and skips the write.
     */
    public void addVIN(VINLookup.VINDetail vin) {
        for (VINLookup.VINDetail v : mVinList) {
            if (vin.vin.equals(v.vin)) {
                return;
            }
        }
        
        mVinList.add(vin);
        commit();
    }
    
    /**
     * Removes the first entry whose vin string equals the argument's, not the argument object
     * itself. Nothing is written when no entry matches.
     */
    public void removeVIN(VINLookup.VINDetail vin) {
        VINLookup.VINDetail removeDetail = null;
        
        for (VINLookup.VINDetail v : mVinList) {
            if (v.vin.equals(vin.vin)) {
                removeDetail = v;
                break;
            }
        }
        
        if (removeDetail != null) {
            mVinList.remove(removeDetail);
            commit();
        }
    }
    
    public void removeVIN(int index) {
        // Positions at or past the end are ignored, and no write happens.
        if (index < mVinList.size()) {
            mVinList.remove(index);
            commit();
        }
    }
    
    public void clear() {
        mVinList.clear();
        commit();
    }
    
    public int count() {
        return mVinList.size();
    }
    
    private void commit() {
        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously and rewrites the whole array
        // every time.
        SharedPreferences prefs = mContext.getSharedPreferences("com.zenvitor.scanner.SharedPreferences", 0);
        SharedPreferences.Editor pe = prefs.edit();
        pe.putString("vin_list", getJSONFromList(mVinList));
        pe.commit();
    }
    
    private void read() {
        SharedPreferences prefs = mContext.getSharedPreferences("com.zenvitor.scanner.SharedPreferences", 0);
        String json = prefs.getString("vin_list", "");
        mVinList = getListFromJSON(json);
    }
        
    public static VINList instance(Context context) {
        if (sharedVINList == null) {
            sharedVINList = new VINList(context);
        }
        
        return sharedVINList;
    }
    
    /**
     * Produces an object of the form {"vins":[{"vin":...}]} that holds only the VIN strings,
     * unlike the stored array, which also carries year and make.
     */
    public static String getJSONForVINs(ArrayList<VINLookup.VINDetail> list) {
        JSONObject json = new JSONObject();
        JSONArray vins = new JSONArray();
        
        for (VINLookup.VINDetail detail : list) {
            JSONObject vin = new JSONObject();
            try {
                vin.put("vin", detail.vin);
                vins.put(vin);
            } catch (JSONException jse) {
            }
        }
        
        try {
            json.put("vins", vins);
        } catch (JSONException jse) {
        }
        
        return json.toString();
    }
    
    private String getJSONFromList(ArrayList<VINLookup.VINDetail> list) {
        JSONArray json = new JSONArray();
        for (VINLookup.VINDetail detail : list) {
            JSONObject vin = new JSONObject();
            try {
                vin.put("vin", detail.vin);
                vin.put("year", detail.year);
                vin.put("make", detail.make);
                json.put(vin);
            } catch (JSONException jse) {
            }
        }
        
        return json.toString();
    }
    
    /**
     * If the stored string is empty or malformed, the JSONArray constructor or a getString call
     * throws. The catch then returns whatever entries were parsed before the failure, so the first
     * read with nothing stored gives an empty list.
     */
    private ArrayList<VINLookup.VINDetail> getListFromJSON(String json) {
        ArrayList<VINLookup.VINDetail> list = new ArrayList<VINLookup.VINDetail>();
        // VINDetail is an inner class of VINLookup, so an instance must exist before entries can
        // be created. init does nothing if one already exists.
        VINLookup.init(mContext);
        VINLookup vinLookup = VINLookup.instance();
        
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                
                VINLookup.VINDetail vin = vinLookup.vinDetail(
                    jsonObject.getString("vin"),
                    jsonObject.getString("make"),
                    jsonObject.getString("year")
                    );
                
                list.add(vin);
            }
        
        } catch (JSONException jse) {
        }
    
        return list;    
    }
}
