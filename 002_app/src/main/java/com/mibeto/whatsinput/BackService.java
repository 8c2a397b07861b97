package com.mibeto.whatsinput;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.mibeto.whatsinput.server.BackServiceBinder;
import com.mibeto.whatsinput.server.BackServiceListener;
import com.mibeto.whatsinput.server.ExHttpConfig;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;

/**
 * The phone remote-input server: a WebSocket server on the LAN. The phone's JSON messages go to the
 * input method's listener, and what the input method sends goes to every connected phone.
 */
public class BackService extends Service {
    private BackServiceListener listener;
    private WebSocketServer server;

    private final BackServiceBinder.Stub binder = new BackServiceBinder.Stub() {
        @Override
        public void registerListener(BackServiceListener backServiceListener) {
            listener = backServiceListener;
        }

        @Override
        public void sendMessage(String msg) {
            WebSocketServer s = server;
            if (s != null && msg != null) {
                s.broadcast(msg);
            }
        }

        @Override
        public synchronized void startBackService() {
            if (server != null) {
                return;
            }
            server = new WebSocketServer(new InetSocketAddress(ExHttpConfig.getInstance().getBindAddress(), ExHttpConfig.getInstance().getPort())) {
                @Override
                public void onOpen(WebSocket conn, ClientHandshake handshake) {
                    try {
                        if (listener != null) {
                            listener.onOpen();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                }

                @Override
                public void onMessage(WebSocket conn, String message) {
                    try {
                        if (listener != null) {
                            listener.onMessage(message);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(WebSocket conn, Exception ex) {
                    // No conn: the server itself failed (its port could not be bound, say) and has
                    // stopped, so it is dropped and a later start can try again.
                    if (conn == null) {
                        synchronized (binder) {
                            if (server == this) {
                                server = null;
                                ExHttpConfig.getInstance().setRunning(false);
                            }
                        }
                    }
                }

                @Override
                public void onStart() {
                    ExHttpConfig.getInstance().setPort(getPort());
                    ExHttpConfig.getInstance().setRunning(true);
                    try {
                        if (listener != null) {
                            listener.onStart();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };
            server.setReuseAddr(true);
            server.start();
        }

        @Override
        public synchronized void stopBackService() {
            WebSocketServer s = server;
            server = null;
            if (s == null) {
                return;
            }
            try {
                s.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ExHttpConfig.getInstance().setRunning(false);
            try {
                if (listener != null) {
                    listener.onStop();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean isBackServiceRunning() {
            return server != null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        try {
            binder.startBackService();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return binder;
    }

    @Override
    public void onDestroy() {
        try {
            binder.stopBackService();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
