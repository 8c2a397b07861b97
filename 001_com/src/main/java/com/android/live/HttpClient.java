package com.android.live;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class HttpClient {
    public static final ExecutorService executor = Executors.newFixedThreadPool(12);

    public interface FileCallback {
        void onResult(File file);
    }

    public interface StringCallback {
        void onResult(String resultText);
        void onError(Throwable e);
    }

    public static File prepareTempFile(File destFile) throws IOException {
        File tempFile = new File(destFile.getParentFile(), destFile.getName()+".temp");
        if (tempFile.exists()) {
            tempFile.delete();
        }

        tempFile.createNewFile();
        return tempFile;
    }

    public static File download(String path, File destFile) {
        return downloadFile(path, destFile);
    }

    public static String encodeToString(byte[] data) {
        return AesCrypto.decrypt(data);
    }

    public static byte[] encryptText(String txt) {

        return encryptBytes(txt);
    }

    public static byte[] postBytes(String addr, byte[] reqData) throws  IOException, KeyManagementException, NoSuchAlgorithmException {
        return postData(addr, reqData);
    }

    /*
    gzip压缩后使用AES方式加密,然后以post方式请求，回调得到AES解密后的字符串
     */
    public static void postEncryptedAsync(String address, byte[] data, StringCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] compressedData = GzipUtils.gzipCompress(data);
                byte[] reqData = AesCrypto.encrypt(compressedData);

                try {
                    byte[] raw = HttpClient.postBytes(address, reqData);
                    if (null != raw) {
                        String s = HttpClient.encodeToString(raw);
                        if (null != callback)
                            callback.onResult(s);
                    } else if (null != callback)
                        callback.onError(new Exception("analyze error"));
                }catch (IOException e) {
                    e.printStackTrace();
                }catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }catch (KeyManagementException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     *  将json字符串做AES加密后post到服务端，然后将返回的数据做AES解密，最后返回解密的字符串
     * @param address 服务端网络地址
     * @param text json
     * @param callback 回调函数
     */
    public static void requestAsync(String address, String text, StringCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {

                Log.i("MzEntry", "-------------> 2");
                byte[] reqData = HttpClient.encryptText(text);
                if (null == reqData) {
                    if (null != callback)
                        callback.onError(new Exception("encrypt error"));

                    return;
                }

                try {
                    byte[] raw = HttpClient.postBytes(address, reqData);
                    if (null != raw) {
                        String s = HttpClient.encodeToString(raw);
                        Log.i("MzEntry", "-------------> 3");
                        if (null != callback)
                            callback.onResult(s);
                        else if (null == s) {
                            if (null != callback)
                                callback.onError(new Exception("decrypt response error"));
                        }
                    } else {
                        if (null != callback)
                            callback.onError(new Exception("service response empty"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (null != callback)
                        callback.onError(e);
                }
            }
        });
    }

    public static void downloadAsync(String address, File destFile, FileCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = HttpClient.download(address, destFile);
                if (null != callback)
                    callback.onResult(file);
            }
        });
    }

    public static byte[] encryptBytes(String data) {
        return AesCrypto.encrypt(data.getBytes());
    }

    public static byte[] postData(String address, byte[] data) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        byte[] bytes = null;
        URL urlObj = null;

        HttpURLConnection urlConnection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;

        try {

            urlObj = new URL(address);
            urlConnection = (HttpURLConnection) urlObj.openConnection();

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("accept", "*/*");
            urlConnection.setRequestProperty("connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setRequestProperty("channel", ConfigManager.getInstance().getChannelCode());
            urlConnection.setRequestProperty("version", String.valueOf(0x1f));
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(30000);

            int contentLength;

            if (data != null) {

                outputStream = urlConnection.getOutputStream();
                contentLength = data.length;
                outputStream.write(data, 0, contentLength);
                outputStream.flush();
            }
            inputStream = urlConnection.getInputStream();

            byte[] buf = new byte[1024];

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int i = 0;

            while (true) {

                i = inputStream.read(buf);
                if (i == -1) {
                    break;
                }
                byteArrayOutputStream.write(buf, 0, i);
            }

            bytes = byteArrayOutputStream.toByteArray();
        } finally {

            try {
                if (outputStream != null) {

                    outputStream.close();
                }

                if (inputStream != null) {

                    inputStream.close();
                }
            } catch (IOException err) {

                err.printStackTrace();
            }

        }


        return bytes;
    }

    public static File downloadFile(String urlString, File downloadFile) {
        URL urlObj = null;

        HttpURLConnection urlConnection = null;
        InputStream is = null;
        OutputStream os = null;

        //临时下载文件
        File tempFile = null;

        try {
            urlObj = new URL(urlString);
            urlConnection = (HttpURLConnection) urlObj.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("accept", "*/*");
            urlConnection.setRequestProperty("connection", "Keep-Alive");
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(30000);

            tempFile = prepareTempFile(downloadFile);
            FileHelper.makeExecutable(downloadFile.getAbsolutePath());

            urlConnection.connect();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                os = new FileOutputStream(tempFile);
                is = urlConnection.getInputStream();
                byte buf[] = new byte[1024];

                int done = 0;
                while ((done = is.read(buf)) != -1) {

                    os.write(buf, 0, done);
                }

                //下载成功,将临时文件重命名
                tempFile.renameTo(downloadFile);

            } else {
                tempFile.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            try {
                if (os != null) {
                    os.close();
                }

                if (is != null) {
                    is.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return downloadFile;
    }


}
