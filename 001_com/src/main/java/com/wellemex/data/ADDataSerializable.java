/*
 * Saves a list of ad monitoring records to one file in the app cache directory using Java object
 * serialization. read loads the whole object back and returns null when that fails, and write
 * replaces the file with the given object. Both use the same static file path, and neither lets an
 * I/O error reach the caller; errors are only logged.
 */
package com.wellemex.data;

import android.util.Log;

import com.android.live.LiveConfig2;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class ADDataSerializable implements Serializable {
    private static final long serialVersionUID = 1009988l;
    /**
     * Computed once when the class is first loaded, so LiveConfig2 must already hold a context at
     * that point or class initialisation fails.
     */
    private static String filePath = LiveConfig2.getContext().getCacheDir().getPath()+"/addata.o";

    /**
     * One stored record, holding the request id, event id, request time, end time and three lists
     * of monitoring URLs. It shares its serialVersionUID with the outer class; changing that value
     * makes existing files fail to read, and read then returns null.
     */
    public static class ListDTO implements Serializable {
        private static final long serialVersionUID = 1009988l;
        private String endTime;
        private String evtid;
        private List<String> monitorUrl;
        private List<String> monitor_middle_url;
        private List<String> monitor_over_url;
        private String reqid;
        private long requestTime;

        public String getEndTime() {
            return this.endTime;
        }

        public String getEvtid() {
            return this.evtid;
        }

        public List<String> getMonitorUrl() {
            return this.monitorUrl;
        }

        public List<String> getMonitor_middle_url() {
            return this.monitor_middle_url;
        }

        public List<String> getMonitor_over_url() {
            return this.monitor_over_url;
        }

        public long getRequestTime() {
            return this.requestTime;
        }



        public String getreqid() {
            return this.reqid;
        }

        public void setEndTime(String str) {
            this.endTime = str;
        }

        public void setEvtid(String str) {
            this.evtid = str;
        }

        public void setMonitorUrl(List<String> list) {
            this.monitorUrl = list;
        }

        public void setMonitor_middle_url(List<String> list) {
            this.monitor_middle_url = list;
        }

        public void setMonitor_over_url(List<String> list) {
            this.monitor_over_url = list;
        }



        /**
         * The only setter for reqid; getreqid reads back what it stores.
         */
        public void setReqidid(String str) {
            this.reqid = str;
        }

        public void setRequestTime(long j) {
            this.requestTime = j;
        }
    }
    /**
     * Serialised together with the outer object; stays null until setList is called.
     */
    private List<ListDTO> list;

    /**
     * Returns the stored object, or null when the file is missing, unreadable or holds another
     * type; the error is only logged. A non-null result can still carry a null list if it was
     * written that way.
     */
    public static ADDataSerializable read(){
        Log.d("Factory","filepath: "+filePath);
        FileInputStream fis = null;
        ADDataSerializable adDataSerializable = null;
        try {
        fis = new FileInputStream(filePath);
            ObjectInputStream ois = new ObjectInputStream(fis);
        adDataSerializable = (ADDataSerializable) ois.readObject();
            fis.close();
        } catch (Exception e) {
            Log.d("Factory","read fis read fail: "+e.getMessage());
            // If the failure happened after the file was opened, the stream is closed here; a
            // failure to close is logged as well.
            if(fis!=null){
            try {
                    fis.close();
            } catch (Exception e1) {
                    Log.d("Factory","read fis close fail: "+e1.getMessage());
            }
            }
        }

        return adDataSerializable;
    }
    /**
     * Writing null stores a null object, which a later read returns as null.
     */
    public static void write(ADDataSerializable myClass){
        ObjectOutputStream oos = null;
        try {
            // FileOutputStream truncates any existing file, so each write replaces all earlier
            // records instead of appending to them.
            oos = new ObjectOutputStream(new FileOutputStream(filePath));
            oos.writeObject(myClass);
            oos.close();
        } catch (Exception e) {
            Log.d("Factory","write read fail: "+e.getMessage());
            if(oos!=null){
                try {
                    oos.close();
                } catch (Exception e1) {
                    Log.d("Factory","write close fail: "+e1.getMessage());
                }
            }
        }
    }

    public List<ListDTO> getList() {
        return this.list;
    }

    public void setList(List<ListDTO> list2) {
        this.list = list2;
    }
}
