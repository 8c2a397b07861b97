/*
 * Runs an Android service that exchanges short UDP datagrams with one remote microphone device on
 * a fixed port, each tagged with a four-character head such as "KEY:" or "HBT:". onStartCommand
 * takes the device IP from intent extras, stores it in micIp and starts the listener; it also
 * forwards IR or debug payloads and restarts the listener when the network changes. startListener
 * binds a fresh socket and submits the single ListenerTask to a single-thread executor.
 * ListenerTask loops on receive while running is true and turns each packet into a speech action,
 * a key action or a forward to ClientRegistry. Outgoing datagrams go out on short-lived threads
 * with their own throwaway sockets.
 */
package com.sellator.quavador.aimic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.device.AccessibilityUtil;

import app.device.SystemHelper;
import com.sellator.quavador.utils.SpeechUtils;
import app.authorize.SignatureChecker;
import client.ClientRegistry;

public class UdpAttentionService extends Service {
    private static final String TAG = "UdpAttentionService";
    private static final int PORT = 50882;
    /**
     * Loop flag read by ListenerTask on each pass; setting it false makes the task leave its loop
     * after its current receive returns or times out.
     */
    private boolean running = true;
    /**
     * Set true by ListenerTask when it begins and false when it ends; startListener refuses to
     * start a second listener while it is true.
     */
    private volatile boolean listening = false;
    private ExecutorService executor;
    private Future listenFuture = null;
    private ListenerTask listenTask = null;
    private Context context;
    private DatagramSocket socket = null;
    /**
     * Message codes for the handler: restartWhat triggers resetListener, while
     * heartbeatTimeoutWhat is re-armed on every heartbeat and only logs when it fires.
     */
    private int restartWhat = 201;
    private int heartbeatTimeoutWhat = 303;
    /**
     * Heartbeat timeout in milliseconds: with 20000, a heartbeat arriving at t=0 schedules the
     * timeout log at t=20 s unless another heartbeat cancels it first.
     */
    private long timeoutMs = 20000;
    private int ignoredWhat = 304;
    private long startDelayMs = 6000;
    /**
     * Only datagrams whose source address equals this value are handled; while it is null, every
     * packet is dropped.
     */
    private volatile String micIp = null;
    /**
     * Built when the service object is constructed, so the callback runs on that thread's Looper,
     * normally the main thread, rather than on the listener thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Returning false lets the Handler fall back to its own handleMessage, which does
            // nothing here.
            if (msg.what == heartbeatTimeoutWhat) {
                MyLog.d(TAG, "heart beat time out");
            } else if (msg.what == ignoredWhat) {
            } else if (msg.what == restartWhat) {
                MyLog.d(TAG, "restart listener");
                resetListener();
            }
            return false;
        }
    });

    public UdpAttentionService() {
    }

    /**
     * Tells the device whether the accessibility service is on ("ACC:") or off ("AST:"), restarts
     * wakeup, reports asr.exit and then arms the heartbeat timeout. Any exception is logged and
     * swallowed.
     */
    private void startAsrWakeup(String ip) {
        try {
            if (AccessibilityUtil.isAccessibilityServiceEnabled(context)) {
                sendPacket(ip, "ACC:");
            } else {
                sendPacket(ip, "AST:");
            }
            SpeechUtils.sendSynthesizerCommand(this, "asr.wakeup.restart");

            SpeechUtils.sendActionToMonitorService(this, "asr.Status", "asr.exit");
            handler.removeMessages(heartbeatTimeoutWhat);
            handler.sendEmptyMessageDelayed(heartbeatTimeoutWhat, timeoutMs);
        } catch (Exception e) {
            MyLog.e(TAG, "Exception in acceptButton: " + e);
        }
    }

    /**
     * Sends "END:" only when isValid is true and ip is non-empty.
     */
    private void sendEndIfValid(String ip, boolean isValid) {
        if (isValid && !TextUtils.isEmpty(ip)) {
            sendPacket(ip, "END:");
        }
    }

    /**
     * listening is cleared first so that startListener does not return early; startListener closes
     * the old socket, which makes the old task's blocking receive fail and lets the loop re-check
     * its flag.
     */
    private void resetListener() {
        listening = false;
        running = false;
        startListener();
    }

    private void sendDebugCommand(String ip, byte[] cmd) {
        // Builds a packet of 4 + cmd.length bytes with the ASCII "DBG:" head first, so a 3-byte
        // command becomes a 7-byte datagram.
        byte[] bs = new byte[cmd.length + 4];
        System.arraycopy("DBG:".getBytes(), 0, bs, 0, 4);
        System.arraycopy(cmd, 0, bs, 4, cmd.length);
        sendBytes(ip, bs);
    }

    private void sendHeartbeat(String ip) {
        sendPacket(ip, "HBT:");
    }

    private void sendIrCommand(String ip, byte[] cmd) {
        byte[] bs = new byte[cmd.length + 4];
        System.arraycopy("UAT:".getBytes(), 0, bs, 0, 4);
        System.arraycopy(cmd, 0, bs, 4, cmd.length);
        sendBytes(ip, bs);
    }

    /**
     * Each send runs on a new thread because Android forbids network I/O on the main thread;
     * failures are only logged.
     */
    private void sendPacket(final String host, final String message) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress serverAddress = InetAddress.getByName(host);
                    byte[] sendData = message.getBytes();
                    // An unbound socket gets an ephemeral local port, so this sender does not
                    // clash with the listener bound to PORT.
                    DatagramSocket socket = new DatagramSocket();
                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, serverAddress, PORT);
                    socket.send(sendPacket);
                    MyLog.i(TAG, "Sent " + sendData.length + " bytes message" + " to " + host + ", " + SignatureChecker.toHex(sendData));
                    socket.disconnect();
                    socket.close();
                } catch (UnknownHostException e) {
                    MyLog.e(TAG, "Failure. UnknownHostException in sendMessage: " + host);
                } catch (SocketException e) {
                    MyLog.e(TAG, "Failure. SocketException in sendMessage: " + e);
                } catch (IOException e) {
                    MyLog.e(TAG, "Failure. IOException in sendMessage: " + e);
                }
            }
        })).start();
    }

    /**
     * Same as sendPacket but sends raw bytes without a charset conversion; used for the IR and
     * debug payloads.
     */
    private void sendBytes(final String host, final byte[] data) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress serverAddress = InetAddress.getByName(host);
                    DatagramSocket socket = new DatagramSocket();
                    DatagramPacket sendPacket = new DatagramPacket(data, data.length, serverAddress, PORT);
                    socket.send(sendPacket);
                    MyLog.i(TAG, "Sent " + data.length + " bytes message" + " to " + host + ", " + SignatureChecker.toHex(data));
                    socket.disconnect();
                    socket.close();
                } catch (UnknownHostException e) {
                    MyLog.e(TAG, "Failure. UnknownHostException in sendMessage: " + host);
                } catch (SocketException e) {
                    MyLog.e(TAG, "Failure. SocketException in sendMessage: " + e);
                } catch (IOException e) {
                    MyLog.e(TAG, "Failure. IOException in sendMessage: " + e);
                }
            }
        })).start();
    }

    /**
     * Recreates the listening socket and schedules the ListenerTask; any setup failure clears
     * running and leaves no listener.
     */
    private void startListener() {
        if (listening) {
            MyLog.i(TAG, "Listener has already been ruuning!\n");
            return;
        }
        try {
            // Closing the old socket releases the port and makes a pending receive in the old task
            // throw; the 100 ms polling waits until isClosed reports true.
            if (socket != null && !socket.isClosed()) {
                do {
                    socket.close();
                    Thread.sleep(100);
                } while (!socket.isClosed());
                socket = null;
                MyLog.e(TAG, "close listener server!!!");
            }

            MyLog.d(TAG, "create listener server");
            // The socket is created unbound so that address reuse can be enabled before bind,
            // which has to happen in that order.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(PORT));
            // The 5-second receive timeout lets the loop wake up and re-check running even when no
            // packets arrive.
            socket.setSoTimeout(5000);
        } catch (Exception e) {
            e.printStackTrace();
            running = false;
            return;
        }
        // cancel(true) interrupts the old task's thread; the closed socket is what actually ends
        // its receive call.
        if (listenFuture != null && !listenFuture.isDone()) {
            MyLog.e(TAG, "force cancel listen thread");
            listenFuture.cancel(true);
        }
        running = true;
        // One ListenerTask instance is reused; it keeps no per-run state, since its buffer is
        // allocated inside run.
        if (listenTask == null) {
            listenTask = new ListenerTask();
        }
        // With a single-thread executor, the new run starts only after any previous run has
        // returned.
        listenFuture = executor.submit(listenTask);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        listening = false;
        // Executor with one thread, so at most one listener loop runs at a time.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.d(TAG, "onStartCommand===========");
        // Each extra is handled on its own, so one intent may start the listener, send commands
        // and request a restart together.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String contact = bundle.getString("com.sellator.udpmic.CONTACT");
                String ip = bundle.getString("com.sellator.udpmic.IP");
                // The listener starts only when both contact and ip are present; micIp is set
                // first so the address filter already matches the first packets.
                if (!TextUtils.isEmpty(contact) && !TextUtils.isEmpty(ip)) {
                    MyLog.d(TAG, "start udp mic service task now");
                    micIp = ip;
                    startListener();
                    startAsrWakeup(ip);
                }

                byte[] irCmd = bundle.getByteArray("com.sellator.udpmic.ir.cmd");
                // IR and debug commands need only a non-empty ip, not the contact extra.
                if (irCmd != null && !TextUtils.isEmpty(ip)) {
                    sendIrCommand(ip, irCmd);
                }

                byte[] dbgCmd = bundle.getByteArray("com.sellator.udpmic.dbg.cmd");
                if (dbgCmd != null && !TextUtils.isEmpty(ip)) {
                    sendDebugCommand(ip, dbgCmd);
                }

                String network = bundle.getString("action.network");
                if (!TextUtils.isEmpty(network)) {
                    MyLog.d(TAG, "receive network msg:" + network);
                    // The restart is posted to the handler, so resetListener runs on the handler's
                    // thread instead of inside this call.
                    if (network.equals("action.network.change")) {
                        handler.sendEmptyMessage(restartWhat);
                    }
                }
            }
        }
        // Returns whatever start mode the base Service class gives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients reach the service only through start intents.
        return null;
    }

    /**
     * Receive loop on the executor thread: it filters packets by micIp and dispatches on the first
     * four characters of the payload.
     */
    class ListenerTask implements Runnable {
        ListenerTask() {
        }

        @Override
        public void run() {
            try {
                MyLog.i(TAG, "Listener started!");
                listening = true;
                // 1024-byte buffer: longer datagrams are truncated to it, and getLength gives the
                // part actually received.
                final byte[] receiveData = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                while (running) {
                    try {
                        socket.receive(receivePacket);
                        String data = new String(receiveData, 0, receivePacket.getLength());
                        final String address = receivePacket.getAddress().getHostAddress();
                        // Packets from any address other than micIp are skipped before any
                        // parsing.
                        if (!address.equals(micIp)) {
                            continue;
                        }
                        MyLog.i(TAG, "Packet received from " + receivePacket.getAddress() + " with contents: " + data);
                        // A payload shorter than four characters makes substring throw a runtime
                        // exception, which the IOException catch below does not take, so it
                        // reaches the outer catch and the loop ends.
                        String head = data.substring(0, 4);
                        if (head.equals("KEY:")) {
                            // The text after the head is turned into an int with
                            // BaseUtils.parseString2Int and passed to SpeechUtils.requireKeyAction
                            // with the fixed extra arguments -1, 1 and 0.
                            String keyCodeStr = data.substring(4);
                            int keyCode = BaseUtils.parseString2Int(keyCodeStr);
                            MyLog.d(TAG, "got udp key, " + keyCode);
                            SpeechUtils.requireKeyAction(context.getApplicationContext(), keyCode, -1, 1, 0);
                        } else if (head.equals("DEF:")) {
                            String keyCodeStr = data.substring(4);
                            MyLog.d(TAG, "got udp key, " + keyCodeStr);
                            if (!TextUtils.isEmpty(keyCodeStr)) {
                                int keyCode = -1;
                                // Mapped in two steps: a name becomes a small code, then the code
                                // picks an action, so "DEF:VOICE_UP" gives 1 and sends the keyup
                                // action, while an unknown name stays at -1 and does nothing.
                                switch (keyCodeStr) {
                                    case "VOICE_DOWN":
                                        keyCode = 0;
                                        break;
                                    case "VOICE_UP":
                                        keyCode = 1;
                                        break;
                                    case "KEY_HOME":
                                        keyCode = 2;
                                        break;
                                    case "VOICE_DOWN_SILENT":
                                        keyCode = 3;
                                        break;
                                    case "VOICE_UP_SILENT":
                                        keyCode = 4;
                                        break;
                                    default:
                                        break;
                                }
                                switch (keyCode) {
                                    case 0:// VOICE_DOWN
                                        SpeechUtils.sendActionToMonitorService(context, "asr.aimic.action", "asr.aimic.udp.voice.keydown");
                                        break;
                                    case 1:// VOICE_UP
                                        SpeechUtils.sendActionToMonitorService(context, "asr.aimic.action", "asr.aimic.udp.voice.keyup");
                                        break;
                                    case 2:// KEY_HOME
                                        SystemHelper.goHome(context);
                                        break;
                                    case 3:// VOICE_DOWN_SILENT
                                        SpeechUtils.sendActionToMonitorService(context, "asr.aimic.action", "asr.aimic.voice.keydown.silent");
                                        break;
                                    case 4:// VOICE_UP_SILENT
                                        SpeechUtils.sendActionToMonitorService(context, "asr.aimic.action", "asr.aimic.voice.keyup.silent");
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (head.equals("ASR:")) {
                            // Everything after the head is passed on unchanged as the recognized
                            // text.
                            String asrText = data.substring(4);
                            SpeechUtils.sendActionToMonitorService(context, "asr.aimic.result.text", asrText);
                        } else if (head.equals("END:")) {
                            sendEndIfValid(address, false);
                        } else if (head.equals("HBT:")) {
                            // Echoes the heartbeat back to the sender, pushes the 20 s timeout
                            // forward and reports the address to ClientRegistry.
                            sendHeartbeat(address);
                            handler.removeMessages(heartbeatTimeoutWhat);
                            handler.sendEmptyMessageDelayed(heartbeatTimeoutWhat, timeoutMs);
                            try {
                                ClientRegistry.get(context).onHeartbeat(address);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                            continue;
                        } else if (head.equals("UAT:")) {
                            try {
                                // The payload is the datagram minus its head: a 10-byte "UAT:"
                                // packet yields a 6-byte array copied from offset 4.
                                final byte[] bs = new byte[receivePacket.getLength() - 4];
                                System.arraycopy(receiveData, 4, bs, 0, receivePacket.getLength() - 4);
                                (new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ClientRegistry.get(context).sendBytes(address, bs);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })).start();
                                continue;
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                continue;
                            }
                        } else if (head.equals("INF:")) {
                            try {
                                final byte[] bs = new byte[receivePacket.getLength() - 4];
                                System.arraycopy(receiveData, 4, bs, 0, receivePacket.getLength() - 4);
                                (new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Decodes the payload with the platform default
                                            // charset before forwarding it as text.
                                            String cmd = new String(bs);
                                            ClientRegistry.get(context).sendText(address, cmd);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })).start();
                                continue;
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                continue;
                            }
                        } else {
                            // Unknown heads are only logged; the loop goes on.
                            MyLog.w(TAG, receivePacket.getAddress() + " receive invalid message: " + data);
                        }
                    } catch (IOException ie) {
                        // receive timeouts and socket errors: check the running flag and keep listening
                    }
                }
                // Reached only once running is false; this run closes the socket it is using and
                // clears listening so a later startListener can proceed.
                MyLog.i(TAG, "Listener ending");
                socket.disconnect();
                socket.close();
                listening = false;
            } catch (Exception e2) {
                // Runtime errors in parsing, or a socket that is null when first used, end the
                // task here; listening is cleared so a new listener can be started.
                MyLog.e(TAG, "SocketException in Listener " + e2);
                sendEndIfValid(null, false);
                listening = false;
            }
        }
    }
}
