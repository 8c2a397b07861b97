/*
 * Downloads one URL into a file on a background thread, reports percent progress to an
 * UpdateListener and turns the outcome into that listener's onFinished codes. The AsyncTask
 * callbacks pass their work to download, updateProgress and notifyResult, and onPreExecute calls
 * onStart before any bytes move. Cancelling works by asking listener.onCancel between buffer
 * reads, not through AsyncTask cancel. The connection field is shared so that onCancelled can
 * disconnect it.
 */
package app.update3;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask {
    private UpdateListener listener;
    private HttpURLConnection connection;

    public DownloadTask(UpdateListener listener){
        this.listener = listener;
    }

    /**
     * params must hold the URL, the directory and the file name in that order, and an existing
     * file is overwritten. Returns "success" or "fail".
     */
    protected String download(String... params) {
        String result = "fail";
        String fileUrl = params[0];
        String directory = params[1];
        String fileName = params[2];

        InputStream in = null;
        FileOutputStream out = null;
        try {
            URL url = new URL(fileUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15*1000);
            connection.setReadTimeout(15*1000);
            in = connection.getInputStream();
            int contentLength = connection.getContentLength();
            File file = new File(directory,fileName);

            out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int len=0;
            int downloaded = 0;

            try {
                // onCancel is checked before each read, so a cancel stops the copy after at most
                // one more 4096-byte buffer.
                while (!listener.onCancel() && (len = in.read(buffer)) != -1) {
                    downloaded = downloaded + len;
                    // For 2048 of 8192 bytes this gives 25. With an unknown length of -1 the
                    // result is negative.
                    int percent = (int)((float)downloaded / contentLength * 100);
                    //发布进度
                    publishProgress(new Integer[]{percent});

                    out.write(buffer, 0, len);
                }
            } catch (IOException e) {
            }
            out.flush();
            Thread.sleep(3000);
            // A cancelled or interrupted read leaves len above -1 and downloaded short of the
            // length, so the result stays "fail".
            if(downloaded == contentLength || (contentLength < 0 && len == -1)){//下载完成
                result =  "success";
            }else{//取消下载
                result =  "fail";//没有处理无网络的情况
            }
        } catch (Exception e) {
        } finally{
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                result = "fail";
            }
        }
        return result;
    }

    protected void notifyResult(String s) {
        // The cancel flag is checked before the result string, so a user cancel reports "cancel"
        // even though download returned "fail".
        if(listener.onCancel()){
            listener.onFinished(false, "cancel");
        }else if("success".equals(s)){
            listener.onFinished(true, null);
        }else if("netfail".equals(s)){//无网络
            listener.onFinished(false, "confail");
        }else{//下载出现什么问题
            listener.onFinished(false, "updatefail");
        }
        super.onPostExecute(s);
    }

    protected void updateProgress(Integer... values){
        listener.onProgress(values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return download((String[]) objects);
    }

    @Override
    protected void onProgressUpdate(Object[] objects) {
        updateProgress((Integer[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        notifyResult((String) o);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        if(connection!=null){
            connection.disconnect();
        }
        super.onCancelled();
    }

}
