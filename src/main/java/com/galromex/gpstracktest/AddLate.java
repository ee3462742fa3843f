/*
 * Lets the user report a train delay by picking departure and arrival stations and a train,
 * setting a delay in minutes and recording it. Station picks go through a selector screen and the
 * shared GlobalData singleton. Each station change reloads the schedule on a background task,
 * which fills connectionsList from the iRail connections query and preselects its first entry. The
 * delay counter starts at 15 and keeps stepping while plus or minus is held. Reporting first
 * requires a login. It then either opens an online compensation form for 60 minutes or more, or
 * saves an LTDelay and starts uploading pending delays.
 */
package com.galromex.gpstracktest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AddLate extends BaseActivity {
    /**
     * Delay in minutes shown in delValue; it is only changed through setDelayValue, which keeps it
     * at 15 or more.
     */
    int delayValue;

    /**
     * Connections from the last schedule fetch. It is filled on the background thread in
     * getScheduleWithArrivalDate, read on the UI thread afterwards, and shared with the train
     * selector through GlobalData.
     */
    ArrayList<LTConnection> connectionsList = new ArrayList<LTConnection>();
    /**
     * Step added on each repeat tick: 1 while plus is held, -1 while minus is held.
     */
    int direction = 1;
    private Handler mHandler = new Handler();
    /**
     * Repeats every 100 ms while a button is held by posting itself again after each step; the
     * touch listeners start it on press and remove it on release or cancel.
     */
    private Runnable mUpdateTask = new Runnable() {
        public void run() {

            setDelayValue(delayValue+direction);

            mHandler.postAtTime(this, SystemClock.uptimeMillis() + 100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_late);
        // Starts from the 15-minute minimum instead of whatever text the layout holds.
        setDelayValue(15);

        GlobalData obj = GlobalData.getInstance();
        // Clears selections left in the singleton by an earlier screen, so the refreshFields call
        // at the end finds no stations and starts no fetch.
        obj.from = null;
        obj.to = null;
        obj.selectedConnection = null;

        findViewById(R.id.fromRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                GlobalData obj =GlobalData.getInstance();
                // Tells the shared Selector which field it fills; both station rows use request
                // code 1, so onActivityResult reloads the schedule for either.
                obj.selectingFromStation = true;
                Intent intent = new Intent(AddLate.this, Selector.class);
                startActivityForResult(intent, 1);

            }
        });
        findViewById(R.id.toRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                GlobalData obj =GlobalData.getInstance();
                obj.selectingFromStation = false;
                Intent intent = new Intent(AddLate.this, Selector.class);
                startActivityForResult(intent, 1);

            }
        });

        findViewById(R.id.trainRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                GlobalData obj =GlobalData.getInstance();
                // Hands the current list to TrainSelector by reference through the singleton; its
                // pick comes back in selectedConnection under request code 2.
                obj.connectionsList = connectionsList;
                Intent intent = new Intent(AddLate.this, TrainSelector.class);
                startActivityForResult(intent, 2);

            }
        });

        findViewById(R.id.isLateBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                onIsLateBtn();

            }
        });
        findViewById(R.id.plusBtn).setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent event){
                int action = event.getAction();
                if(action == MotionEvent.ACTION_DOWN)
                {
                    direction = 1;
                    // Removing any pending tick first keeps a second press from starting a second
                    // chain that would step twice as fast.
                    mHandler.removeCallbacks(mUpdateTask);
                    mHandler.postAtTime(mUpdateTask, SystemClock.uptimeMillis() + 5);
                } else
                if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    mHandler.removeCallbacks(mUpdateTask);
                // Returning false leaves the event unconsumed, so the button keeps its normal
                // pressed handling.
                return false;
            }
        });

        findViewById(R.id.minusBtn).setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent event){
                int action = event.getAction();
                if(action == MotionEvent.ACTION_DOWN)
                {
                    direction = -1;
                    mHandler.removeCallbacks(mUpdateTask);
                    mHandler.postAtTime(mUpdateTask, SystemClock.uptimeMillis() + 5);
                } else
                if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    mHandler.removeCallbacks(mUpdateTask);
                return false;
            }
        });

        refreshFields();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the repeat chain so no tick writes to the views of a destroyed activity.
        mHandler.removeCallbacks(mUpdateTask);
        super.onDestroy();
    }

    String getSchedule(){
        // The list is cleared here and then built from one request plus one earlier request,
        // because the count passed is 2.
        connectionsList.clear();

        return getScheduleWithArrivalDate(null,2);
    }


    /**
     * Queries connections arriving by gt (default: now plus 10 minutes) and parses each connection
     * block into connectionsList in reverse response order. While recScheduleCounter is above 1,
     * it recurses once with a time just before the last added arrival, so more trains are
     * appended. Returns null on success, "nosched" for a non-empty reply without connections, and
     * "neterror" for no reply or an unreadable arrival time.
     */
    String getScheduleWithArrivalDate(Date gt,int recScheduleCounter){
        String resp = null;
        GlobalData obj = GlobalData.getInstance();
        Date now = new Date();
        Date gtime = new Date(now.getTime() + 10*60*1000);
        if (gt != null) {
            gtime = gt;
        }

        DateFormat formatter1 = new SimpleDateFormat("ddMMyy");
        DateFormat formatter2 = new SimpleDateFormat("HHmm");

        String language=Locale.getDefault().getLanguage();

        // For the API lang parameter, French and Dutch device languages map to FR and NL, and all
        // others map to EN.
        switch(language) {
            case "fr":
                language="FR";
                break;
            case "nl":
                language="NL";
                break;
            default:
                language="EN";
                break;
        }

        String frStr = obj.from.Name;
        String toStr = obj.to.Name;

        // Only the part before the first slash is sent, e.g. "A/B" becomes "A".
        if (frStr.contains("/")) {
            frStr = frStr.substring(0,frStr.indexOf("/"));
        }
        if (toStr.contains("/")) {
            toStr = toStr.substring(0,toStr.indexOf("/"));
        }


        // timeSel=arrive makes date and time the target arrival, formatted as ddMMyy and HHmm from
        // gtime.
        String mURL = "http://api.irail.be/connections/?to=" + GlobalData.encodeString(toStr) + "&from=" + GlobalData.encodeString(frStr) + "&date=" + formatter1.format(gtime) + "&timeSel=arrive&typeOfTransport=train&time=" +formatter2.format(gtime) +"&lang=" + language;
        String html = GlobalData.getUnSafeHTTP(mURL);
        if ((html != null) && (html.contains("connections"))) {
            String istr;
            LTConnection iConn;

            ArrayList<LTConnection> conList = new ArrayList<LTConnection>();

            // Each pass takes the text before the next closing connection tag as one block; blocks
            // that fail ParseFromString are dropped.
            while (html.contains("</connection")) {
                istr = html.substring(0,html.indexOf("</connection"));
                // Cutting just past the start of the matched tag moves the search on, so the next
                // pass finds the following block.
                html = html.substring(html.indexOf("</connection")+5);
                iConn = new LTConnection();

                if (iConn.ParseFromString(istr)) {
                    conList.add(iConn);
                }

            }

            for (int i=(conList.size()-1); i>=0; i--) { //we need to fix the order of these!
                connectionsList.add(conList.get(i));
            }

            if (recScheduleCounter > 1 && !connectionsList.isEmpty()) {
                // This is the last element after the reversal, i.e. the first block of this
                // response.
                String lastarr = connectionsList.get(connectionsList.size()-1).arrivaltime;
                //convert lastarr to new Date with the time of lastarr
                if (lastarr.contains(":")) {
                    int m = Integer.parseInt(lastarr.substring(lastarr.indexOf(":") + 1));
                    int h = Integer.parseInt(lastarr.substring(0, lastarr.indexOf(":")));
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(gtime);
                    int ch = cal.get(Calendar.HOUR_OF_DAY);
                    int cm = cal.get(Calendar.MINUTE);
                    // Hour and minute difference from the arrival to gtime, wrapped into one day.
                    // Example: gtime 10:20 and arrival 9:50 give hd 1 and md -30, then md 30 and
                    // hd 0, so nd is 31 minutes before gtime, at 9:49.
                    int md = cm - m;
                    int hd = ch - h;
                    if (hd < 0) {
                        hd = hd + 24;
                    }
                    if (md < 0) {
                        md = md + 60;
                        hd = hd - 1;
                    }

                    Date nd = new Date(gtime.getTime() - (hd*60+md+1) * 60 * 1000);
                    getScheduleWithArrivalDate(nd,recScheduleCounter-1); //the trains already found stand, even if no earlier ones come
                } else {
                    resp = "neterror"; //unreadable arrival time is treated as a network problem
                }
            }

        } else if ((html != null) && (html.length() != 0)) {
            resp = "nosched"; //there is a response, but it does not contain a schedule (at least not a useful one)
        } else {
            resp = "neterror";//network error - there is no html page
        }
        return resp;
    }



    /**
     * Runs after any station change. It disables the train and report rows and empties the train
     * label until a fetch succeeds, and it fetches only when both stations are set.
     */
    void refreshFields(){
        findViewById(R.id.trainRL).setClickable(false);
        findViewById(R.id.isLateBtn).setClickable(false);
        ((TextView) findViewById(R.id.trainLabel)).setText("");
        connectionsList.clear();

        GlobalData obj =GlobalData.getInstance();

        if (obj.from!=null)
        ((TextView) findViewById(R.id.fromLabel)).setText(obj.from.Name);

        if (obj.to!=null)
        ((TextView) findViewById(R.id.toLabel)).setText(obj.to.Name);

        if ((obj.from!=null)&&(obj.to!=null)){

            new AsyncTask<Void, Void, String>() {
                ProgressDialog progressDialog;

                @Override
                protected String doInBackground(Void... params) {
                    return getSchedule();
                }

                @Override
                protected void onPostExecute(String resp) {
                    // null means success; an empty list still reports that no suitable trains were
                    // found.
                    if (resp == null) {
                        GlobalData obj = GlobalData.getInstance();
                        if (connectionsList.size() > 0) {
                            // The first connection is preselected, so the report button has a
                            // train even if the user never opens the selector.
                            obj.selectedConnection = connectionsList.get(0);
                            ((TextView) findViewById(R.id.trainLabel)).setText(obj.selectedConnection.departtime + " -> " + obj.selectedConnection.arrivaltime);
                            findViewById(R.id.trainRL).setClickable(true);
                            findViewById(R.id.isLateBtn).setClickable(true);
                        } else {
                            GlobalData.showTAlertWithTitleMessage(getResources().getString(R.string.error_getting_the_schedule), getResources().getString(R.string.no_suitable_trains_found));
                        }
                    } else {
                        if (resp.contains("neterror")) {
                            GlobalData.showTAlertWithTitleMessage(getResources().getString(R.string.error_getting_the_schedule), getResources().getString(R.string.check_your_internet_connection));
                        } else {
                            GlobalData.showTAlertWithTitleMessage(getResources().getString(R.string.error_getting_the_schedule), getResources().getString(R.string.no_suitable_trains_found));
                        }
                    }

                    // Dismissed on every path, after any alert is shown.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                protected void onPreExecute() {
                    // Shown before the fetch and made non-cancelable, so the user cannot change
                    // the screen while connectionsList is being filled.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(AddLate.this);
                        progressDialog.setMessage(getString(R.string.onnetwork));
                        progressDialog.show();
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                    }
                }
            }.execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is a station pick, 2 a train pick and 3 a login; resultCode is not checked.
        if (requestCode==1){
            refreshFields();
        }
        else if (requestCode==2) {
            ((TextView) findViewById(R.id.trainLabel)).setText(GlobalData.getInstance().selectedConnection.departtime + " -> " + GlobalData.getInstance().selectedConnection.arrivaltime);
        }
        else if (requestCode==3) {
            GlobalData obj  = GlobalData.getInstance();
            // Resumes the report only if the login screen left a non-empty login.
            if ((obj.TALogin!=null)&&(obj.TALogin.length()>0)) onIsLateBtn();
        }
    }


    void onIsLateBtn(){
        GlobalData obj = GlobalData.getInstance();
        // Without a login the report waits for request code 3, whose result calls back into this
        // method.
        if ((obj.TALogin==null)||(obj.TALogin.length()==0)) {
            Intent intent = new Intent(this, TALogin.class);
            startActivityForResult(intent, 3);
        } else {
            // A delay of 60 minutes or more records nothing and offers the online compensation
            // form instead.
            if (delayValue>=60) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.your_delay_is_more_then_60_minutes_long);
                builder.setMessage(R.string.you_can_have_direct_compensation_do_you_want_to_proceed_to_online_form);
                builder.setCancelable(true);
                builder.setPositiveButton(
                        R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String url = "http://www.b-rail.be/nat/apps/compensations/onecompensation.php?lang=F";
                                // The form's lang parameter is N for a Dutch device language and F
                                // otherwise.
                                if (Locale.getDefault().getLanguage().equals("nl")) {
                                    url = "http://www.b-rail.be/nat/apps/compensations/onecompensation.php?lang=N";
                                }
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(
                        R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else {
                final LTConnection iCon = obj.selectedConnection;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.confirm_your_delay);
                // Message format arguments in order: from name, to name, departure, arrival,
                // delay.
                builder.setMessage(getString(R.string.the_train_from__to___is_late_for__minutes,obj.from.Name, obj.to.Name,iCon.departtime,iCon.arrivaltime,delayValue));
                builder.setCancelable(true);
                builder.setPositiveButton(
                        R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                onConfirmedLate();
                            }
                        });
                builder.setNegativeButton(
                        R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }


    /**
     * Records the selected train with the delay. It builds an LTDelay, computes the delayed
     * arrival, stores and saves it, updates the counters, starts the upload and opens Reports. It
     * is reached only from the confirm dialog, so the delay is 15 to 59.
     */
    void onConfirmedLate(){
        GlobalData obj = GlobalData.getInstance();

        LTDelay newDelay = new LTDelay();
        newDelay.iten = obj.selectedConnection;
        // Seconds since the epoch, narrowed to int.
        newDelay.timestamp = (int) (System.currentTimeMillis() / 1000L);
        newDelay.delayValue = delayValue;
        newDelay.uploaded = false;
        newDelay.depF = newDelay.iten.departtime;
        newDelay.from = obj.from.Name;
        newDelay.to = obj.to.Name;

        String lastarr = newDelay.iten.arrivaltime;
        int  arr_h=0,arr_min=0;
        // An arrival without a colon counts as 0:00.
        if (lastarr.contains(":")) {
            arr_min = Integer.parseInt(lastarr.substring(lastarr.indexOf(":") + 1));
            arr_h = Integer.parseInt(lastarr.substring(0, lastarr.indexOf(":")));

        }
        // Example: arrival 23:50 plus 25 gives 75 minutes, which carries to 24:15 and wraps to
        // "0:15". Only the minutes get a leading zero.
        arr_min+=delayValue;
        while (arr_min>=60) {
            arr_min-=60;
            arr_h+=1;
        }
        if (arr_h>=24) {
            arr_h-=24;
        }

        if (arr_min<10) {
            newDelay.arrF = arr_h + ":0" + arr_min;
        } else {
            newDelay.arrF = arr_h + ":" + arr_min;
        }

        obj.delays.add(newDelay);
        obj.saveUser();

        // Because of the 15 minimum, the first counter rises on each report; the second counts
        // reports of 30 to 59 minutes.
        if (delayValue>=15) obj.shortDelaysNum++;
        if (delayValue>=30) obj.longDelaysNum++;

        obj.uploadPendingDelays();
        GlobalData.showTAlertWithTitleMessage(getString(R.string.information_saved),null);

        Intent intent = new Intent(this, Reports.class);
        startActivity(intent);

    }

    /**
     * Stores nVal clamped to a minimum of 15, with no upper bound, and shows it; holding minus
     * therefore stops at 15.
     */
    void setDelayValue(int nVal){
        delayValue=nVal;
        if (delayValue<15) delayValue =15;



        ((TextView) findViewById(R.id.delValue)).setText("" + delayValue);
    }

}
