/*
 * Runs one location query off the main thread and hands the resulting list to a DBRequestInterface
 * listener. onPreExecute optionally shows a blocking progress dialog. doInBackground chooses a
 * LocationDbHandler query by identify and stores its list in the result field, and onPostExecute
 * closes the dialog and passes identify and that list back. Whenever onPostExecute runs, the
 * listener gets a non-null list, which is empty when parameters are missing or identify is
 * unknown.
 */
package com.norlavex.android.service.data.sql;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.norlavex.android.system.library.interfaces.DBRequestInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class LocationDbRequestTask extends AsyncTask<Object, Object, Object> {
    public static final int LOAD_INBOUND_PROVINCE = 1000;
    public static final int LOAD_OUTBOUND_COUNTRY = 1001;
    public static final int LOAD_LOCATION_BY_KEYWORD = 1002;

    private DBRequestInterface listener;
    private int identify;
    private Context ct;
    /**
     * Set only in doInBackground and read in onPostExecute; the value doInBackground returns is
     * not what the listener receives.
     */
    private List<?> result;
    private JSONObject paras;
    private String loadString;
    private ProgressDialog progressDialog;


    public LocationDbRequestTask(DBRequestInterface listener, Context ct, int identify, JSONObject paras, String msg){
        this.paras = new JSONObject();
        this.listener = listener;
        this.identify = identify;
        this.ct = ct;
        this.paras = paras;
        this.loadString = msg;
    }

    @Override
    protected void onPreExecute()
    {
        // msg must not be null; an empty msg means no dialog is shown, and onPostExecute checks
        // the same condition before cancelling it.
        if(!loadString.isEmpty()){
            progressDialog = new ProgressDialog(ct);
            progressDialog.setMessage(loadString);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object... voids) {
        LocationDbHandler db = new LocationDbHandler();

        switch(identify){
            case LOAD_INBOUND_PROVINCE:
                // Without the key, the early return leaves result null, which onPostExecute turns
                // into an empty list.
                if(!paras.containsKey("active")){
                    return new ArrayList<>();
                }
                boolean flag = false;
                // The value is read as a string and parsed, so "1" gives true and "0" or "-2" give
                // false; a non-integer throws NumberFormatException.
                if(Integer.parseInt(paras.get("active").toString()) > 0){
                    flag = true;
                }
                result = db.loadChinaProvinces(ct, flag);
                break;
            case LOAD_OUTBOUND_COUNTRY:
                if(!paras.containsKey("active")){
                    return new ArrayList<>();
                }
                flag = false;
                if(Integer.parseInt(paras.get("active").toString()) > 0){
                    flag = true;
                }
                result = db.loadOutboundCountries(ct, flag);
                break;
            case LOAD_LOCATION_BY_KEYWORD:
                if(!paras.containsKey("keyword")){
                    return new ArrayList<>();
                }
                result = db.loadLocationByKeyword(ct, paras.get("keyword").toString());
                break;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object voids) {
        if(!loadString.isEmpty()){
            progressDialog.cancel();
        }
        if(result == null){
            this.result = new ArrayList<>();
        }
        this.listener.onDBRequestTaskCompleted(this.identify, result);

        super.onPostExecute(voids);
    }
}
