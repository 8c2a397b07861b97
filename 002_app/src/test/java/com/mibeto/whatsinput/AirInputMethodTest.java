package com.mibeto.whatsinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mibeto.inputmethod.pinyin.PinyinDecoderService;
import com.mibeto.whatsinput.server.BackServiceBinder;
import com.mibeto.whatsinput.server.ExHttpConfig;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AirInputMethodTest {
    private final List<Integer> keys = new ArrayList<>();
    private ServiceController<AirInputMethod> controller;
    private ServiceController<BackService> back;
    private AirInputMethod ime;
    private EditText edit;
    private android.view.View inputView;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ExHttpConfig.getInstance().setPort(0);
        ExHttpConfig.getInstance().setBindAddress(InetAddress.getLoopbackAddress());
        back = Robolectric.buildService(BackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BackService.class),
                new ComponentName(app, BackService.class), back.get().onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PinyinDecoderService.class),
                new ComponentName(app, PinyinDecoderService.class),
                Robolectric.buildService(PinyinDecoderService.class).create().get().onBind(new Intent()));
        controller = Robolectric.buildService(AirInputMethod.class).create();
        ime = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 5000;
        while (ExHttpConfig.getInstance().getPort() == 0 && System.currentTimeMillis() < end) {
            Thread.yield();
        }

        Activity activity = Robolectric.setupActivity(Activity.class);
        edit = new EditText(activity);
        activity.setContentView(edit);
        edit.requestFocus();
        InputConnection ic = new InputConnectionWrapper(edit.onCreateInputConnection(new EditorInfo()), true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                keys.add(event.getAction() == KeyEvent.ACTION_DOWN ? event.getKeyCode() : -event.getKeyCode());
                return super.sendKeyEvent(event);
            }
        };
        inputView = ime.onCreateInputView();
        ime.onCreateCandidatesView();
        ReflectionHelpers.setField(ime, "mStartedInputConnection", ic);
        ReflectionHelpers.setField(ime, "mDecorViewVisible", true);
        EditorInfo info = new EditorInfo();
        info.inputType = EditorInfo.TYPE_CLASS_TEXT;
        ime.onStartInput(info, false);
        ime.onStartInputView(info, false);
    }

    @After
    public void tearDown() {
        back.destroy();
    }

    private void press(int keyCode) {
        ime.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        ime.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Reads the candidate bar as the user does and presses the number shown before the character. */
    private void choose(String character) {
        ViewGroup bar = (ViewGroup) inputView.findViewById(com.sylelin.inputmethod.R.id.candidates_container);
        for (int page = 0; page < 20; page++) {
            for (int i = 0; i < bar.getChildCount(); i++) {
                String item = ((TextView) bar.getChildAt(i)).getText().toString();
                if (item.endsWith("." + character)) {
                    press(KeyEvent.KEYCODE_0 + Integer.parseInt(item.substring(0, item.indexOf('.'))) % 10);
                    return;
                }
            }
            press(KeyEvent.KEYCODE_EQUALS);
        }
        throw new AssertionError(character + " is not among the candidates");
    }

    private int row, column;

    private ViewGroup keyRow(int r) {
        return (ViewGroup) ((ViewGroup) inputView.findViewById(com.sylelin.inputmethod.R.id.keyboard_rows)).getChildAt(r);
    }

    /** Moves over the soft keyboard with the arrows, as on the remote, and presses OK on the key. */
    private void pressSoftKey(String label) {
        ViewGroup rows = (ViewGroup) inputView.findViewById(com.sylelin.inputmethod.R.id.keyboard_rows);
        for (int r = 0; r < rows.getChildCount(); r++) {
            for (int c = 0; c < keyRow(r).getChildCount(); c++) {
                if (label.equals(((TextView) keyRow(r).getChildAt(c)).getText().toString())) {
                    for (; row != r; column = Math.min(column, keyRow(row).getChildCount() - 1)) {
                        press(row < r ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
                        row += row < r ? 1 : -1;
                    }
                    for (; column != c; column += column < c ? 1 : -1) {
                        press(column < c ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
                    }
                    press(KeyEvent.KEYCODE_DPAD_CENTER);
                    return;
                }
            }
        }
        throw new AssertionError(label + " is not on the keyboard");
    }

    /** From the keyboard's first row, up goes to the candidates; right walks them, OK takes one. */
    private void chooseOnTheBar(String character) {
        press(KeyEvent.KEYCODE_DPAD_UP);
        ViewGroup bar = (ViewGroup) inputView.findViewById(com.sylelin.inputmethod.R.id.candidates_container);
        for (int step = 0; step < 200; step++) {
            for (int i = 0; i < bar.getChildCount(); i++) {
                TextView item = (TextView) bar.getChildAt(i);
                if (item.getCurrentTextColor() == android.graphics.Color.YELLOW && item.getText().toString().endsWith("." + character)) {
                    press(KeyEvent.KEYCODE_DPAD_CENTER);
                    return;
                }
            }
            press(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        throw new AssertionError(character + " is not among the candidates");
    }

    @Test
    public void pinyinTypedOnTheSoftKeyboardCommitsTheChosenCharacters() {
        for (char c : "nihao".toCharArray()) {
            pressSoftKey(String.valueOf(c));
        }
        for (; row > 0; row--) {
            press(KeyEvent.KEYCODE_DPAD_UP);
        }
        chooseOnTheBar("你");
        chooseOnTheBar("好");
        assertEquals("你好", edit.getText().toString());
    }

    @Test
    public void theModeKeySwitchesTheSoftKeyboardToLetters() {
        pressSoftKey("中");
        assertEquals("英", ((TextView) keyRow(4).getChildAt(0)).getText().toString());
        pressSoftKey("o");
        pressSoftKey("k");
        assertEquals("ok", edit.getText().toString());
    }

    @Test
    public void typedPinyinCommitsTheChosenCharacters() {
        for (char c : "nihao".toCharArray()) {
            press(KeyEvent.KEYCODE_A + c - 'a');
        }
        choose("你");
        choose("好");
        assertEquals("你好", edit.getText().toString());
    }

    @Test
    public void voiceInputIsShownAndItsTextCommitted() {
        TextView tip = inputView.findViewById(com.sylelin.inputmethod.R.id.skb_tip);
        controller.withIntent(new Intent().putExtra("asr.Status", "asr.begin")).startCommand(0, 1);
        assertEquals(ime.getString(com.sylelin.inputmethod.R.string.ime_voice_listening), tip.getText().toString());
        controller.withIntent(new Intent().putExtra("asr.input.text", "今天天气")).startCommand(0, 2);
        assertEquals("今天天气", edit.getText().toString());
        assertEquals(android.view.View.GONE, tip.getVisibility());
    }

    @Test
    public void keyInjectionReachesTheEditorAsKeyEvents() throws Exception {
        controller.withIntent(new Intent().putExtra("asr.input.action", "asr.input.keyevent")
                .putExtra("KeyCode", KeyEvent.KEYCODE_DEL).putExtra("RepeatTimes", 2)).startCommand(0, 1);
        long end = System.currentTimeMillis() + 5000;
        while (keys.size() < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(KeyEvent.KEYCODE_DEL, -KeyEvent.KEYCODE_DEL,
                KeyEvent.KEYCODE_DEL, -KeyEvent.KEYCODE_DEL), keys);
    }

    @Test
    public void phoneMessageEditsTheTextAndGetsItsReply() throws Exception {
        LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
        if (ExHttpConfig.getInstance().getLocalAddress().isEmpty()) {
            Thread.sleep(1500); // no LAN address: the input method restarts the server
        }
        WebSocketClient phone = null;
        for (int i = 0; i < 50 && (phone == null || !phone.isOpen()); i++) {
            phone = new WebSocketClient(new URI("ws://127.0.0.1:" + ExHttpConfig.getInstance().getPort())) {
                @Override public void onOpen(ServerHandshake handshake) { }
                @Override public void onMessage(String message) { replies.add(message); }
                @Override public void onClose(int code, String reason, boolean remote) { }
                @Override public void onError(Exception ex) { }
            };
            phone.connectBlocking(1, TimeUnit.SECONDS);
        }
        assertTrue(phone.isOpen());
        phone.send("{\"type\":\"InputEdit\",\"text\":\"hello\"}");
        long end = System.currentTimeMillis() + 5000;
        while (!"hello".equals(edit.getText().toString()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("hello", edit.getText().toString());
        replies.clear();
        phone.send("{\"type\":\"InputUpdate\"}");
        String reply = replies.poll(5, TimeUnit.SECONDS);
        assertTrue(reply, reply.contains("\"type\":\"InputStart\"") && reply.contains("\"text\":\"hello\""));
        phone.closeBlocking();
    }

    @Test
    public void aServerWhosePortIsTakenIsNotReportedRunningAndALaterStartRuns() throws Exception {
        if (ExHttpConfig.getInstance().getLocalAddress().isEmpty()) {
            Thread.sleep(1500); // no LAN address: the input method restarts the server
        }
        BackServiceBinder service = BackServiceBinder.Stub.asInterface(back.get().onBind(new Intent()));
        service.stopBackService();
        ServerSocket taken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ExHttpConfig.getInstance().setPort(taken.getLocalPort());
        service.startBackService();
        long end = System.currentTimeMillis() + 5000;
        while (service.isBackServiceRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(service.isBackServiceRunning());
        taken.close();
        service.startBackService();
        boolean open = false;
        for (int i = 0; i < 50 && !open; i++) {
            try (Socket phone = new Socket(InetAddress.getLoopbackAddress(), taken.getLocalPort())) {
                open = true;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        assertTrue(open);
    }
}
