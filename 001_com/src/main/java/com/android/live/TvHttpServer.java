/*
 * Runs a minimal HTTP server on a background thread for two control actions. The accept loop opens
 * a ServerSocket, moving to the next port whenever binding fails. It starts one ClientHandler
 * thread per connection and rebuilds the socket after accept errors. ClientHandler reads the
 * request headers and extracts the GET path. It answers openlogcat.action by toggling a preference
 * and startad.action with a fixed message, then closes the connection.
 */
package com.android.live;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class TvHttpServer extends Thread {

    private ServerSocket serverSocket = null;
    private boolean running = true;
    private long retryDelay = 1000;
    /**
     * May grow past the value passed to the constructor, since each failed bind moves to the next
     * port.
     */
    public int port = 0;
    /**
     * %length% is replaced per response with the body's byte count before sending.
     */
    String responseHeader = "HTTP/1.1 200 OK\n" +
            "Server: Bolutions/1\n" +
            "Content-Length: %length%\n" +
            "Connection: close\n" +
            "Content-Type: text/html; charset=UTF-8\n" +
            "\n";


    public TvHttpServer(int port) {
        DebugLog.debugLog("TVServer", "TVServer port: " + port);
        this.port = port;
    }

    @Override
    public void run() {

        DebugLog.debugLog("TVServer", "TVServer run: " + port);

        // Port 0 means disabled; the thread ends without opening a socket.
        if (this.port == 0) {
            DebugLog.debugLog("TVServer", " httpPort is 0, exit thread ");
            return;
        }


        while (running) {

            if (null == serverSocket) {
                try {
                    // Backlog 0 makes Java use its default queue length, and a null address binds
                    // to all local addresses.
                    serverSocket = new ServerSocket(port, 0, null);
                    serverSocket.setReuseAddress(true);
                } catch (Exception ex) {
                    // A failed bind moves to the next port after 500 ms, e.g. 8080 busy leads to
                    // trying 8081.
                    port++;
                    Log.d("TVServer", "port:" + port);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        ;
                    }
                }
            }

            Socket socket = null;
            if (null != serverSocket) {
                try {
                    // Blocks until a client connects.
                    socket = serverSocket.accept();
                } catch (Exception ex) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        ;
                    }
                    // After an accept error the socket is closed and nulled, so the next loop pass
                    // creates a new one on the current port.
                    if (null != serverSocket) {
                        try {
                            serverSocket.close();
                        } catch (IOException e) {
                            ;
                        }
                        // 关闭后置空，下次循环重新创建
                        serverSocket = null;
                    }
                }
            }

            if (null != socket) {
                // Each connection gets its own thread, so a slow client never holds up the accept
                // loop.
                new ClientHandler(socket).start();
            }

        }

        // Reached only once running is false.
        if (null != serverSocket) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                ;
            }
        }
    }

    class ClientHandler extends Thread {
        private Socket clientSocket;

        public ClientHandler(Socket socket) {
            clientSocket = socket;
        }


        @Override
        public void run() {
            if (clientSocket == null) {
                DebugLog.debugLog("TVServer", " socket is null : thread name : " + Thread.currentThread().getName());
                return;
            }

            try {

                DebugLog.debugLog("TVServer", "client IP : " + clientSocket.getInetAddress().getHostAddress());

                StringBuilder httpData = new StringBuilder();

                try {
                    InputStream inputStream = clientSocket.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    // Only header lines are read, stopping at the blank line that ends them; any
                    // request body is left unread.
                    while ((line = reader.readLine()) != null) {
                        httpData.append(line).append("\n");
                        if (TextUtils.isEmpty(line)) {
                            DebugLog.debugLog("TVServer", " input stream read finish, break; ");
                            break;
                        }
                    }
                } catch (Exception e) {

                }

                String data = httpData.toString();
                DebugLog.debugLog("TVServer", " receive socket data : " + data);

                if (TextUtils.isEmpty(data)) {
                    if (clientSocket != null) {
                        clientSocket.close();
                    }
                    return;
                }

                String actionName = "";
                // Data shorter than three characters makes substring throw; the outer catch
                // swallows it and finally closes the socket.
                if ("GET".equals(data.substring(0, 3))) {
                    int _get = data.indexOf("GET");
                    int _http = data.indexOf(" HTTP/");
                    // The +5 skips "GET /", so "GET /openlogcat.action?x=1 HTTP/1.1" yields
                    // "openlogcat.action?x=1".
                    String _getfile = data.substring(_get + 5, _http);
                    // Repeated slashes collapse to one, so a//b and a/b name the same action.
                    actionName = _getfile.replaceAll("[/]+", "/");
                }

                DebugLog.debugLog("TVServer", " intercept socket data and http/get data : " + actionName);

                if (TextUtils.isEmpty(actionName)) {
                    if (clientSocket != null) {
                        clientSocket.close();
                    }
                    return;
                }

                String parmas = "";
                // The part after ? becomes the params, e.g. "openlogcat.action?x=1" gives action
                // "openlogcat.action" and params "x=1".
                int pos = actionName.indexOf("?");

                if (pos != -1) {
                    String path = actionName.substring(0, pos);
                    if (!actionName.equals(path)) {
                        parmas = actionName.substring(pos + 1, actionName.length());
                    } else {
                        parmas = "";
                    }
                    actionName = path;
                }

                DebugLog.debugLog("TVServer", " intercept http/get data method name : " + actionName);
                DebugLog.debugLog("TVServer", " intercept http/get data params : " + parmas);

                //开关打印log
                if ("openlogcat.action".equals(actionName)) {
                    try {

                        // Each request flips the stored flag, so two calls in a row restore the
                        // original setting.
                        PrefsHelper.putBoolean("jdpprintopen", !PrefsHelper.getBoolean("jdpprintopen", false));

                        boolean enable = PrefsHelper.getBoolean("jdpprintopen", false);
                        String str = "logcat " + (enable ? "打开" : "关闭") + " 成功";
                        DebugLog.debugLog("TVServer", " response : " + str);

                        // Content-Length counts bytes in the platform default charset, which must
                        // match the bytes PrintWriter writes for the Chinese text.
                        String h = responseHeader.replace("%length%", "" + str.getBytes().length);
                        PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
                        out.print(h);
                        out.print(str);
                        out.flush();

                    } catch (Exception e) {
                        Log.d("TVServer", "open logcat error:" + e.getMessage());
                    }
                }


                // Only replies with a fixed message; nothing else is triggered here.
                if ("startad.action".equals(actionName)) {
                    try {
                        String str = "重新启动请求广告";
                        DebugLog.debugLog("TVServer", " start ad : " + str);
                        String h = responseHeader.replace("%length%", "" + str.getBytes().length);
                        PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
                        out.print(h);
                        out.print(str);
                        out.flush();
                    } catch (Exception e) {
                        Log.d("TVServer", "open logcat error:" + e.getMessage());
                    }
                }

            } catch (Exception e) {
                ;
            } finally {
                // Every path ends here, so unmatched actions get no response and the connection is
                // simply closed.
                try {
                    if (clientSocket != null) {
                        clientSocket.close();
                    }
                } catch (IOException ex) {
                }
            }
        }
    }
}
