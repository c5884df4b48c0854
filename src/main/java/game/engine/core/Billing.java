/*
 * Callers reset, then put each parameter, then send; the worker thread fetches the address plus
 * query and sets success and the message before calling finishActivation, so both are meant to be
 * read after that callback.
 */
package game.engine.core;

import game.GameCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// The activation request. send() asks the billing address that the setting billing.url names,
// on a thread of its own; the reply's first line is 1 when paid, the rest is the message. Then
// the game is told through finishActivation.
public final class Billing implements Runnable {

    public static boolean success;
    private final GameCanvas game;
    private final StringBuffer query = new StringBuffer();
    private String message;

    public Billing(GameCanvas game) {
        this.game = game;
    }

    public final void reset() {
        this.query.setLength(0);
        this.message = null;
        success = false;
    }

    public final void put(String name, String value) {
        // The first pair opens with '?', later ones with '&': put("a","1") then put("b","2") gives
        // ?a=1&b=2, with names and values appended as given.
        this.query.append(this.query.length() == 0 ? '?' : '&').append(name).append('=').append(value);
    }

    public final void send() {
        new Thread(this).start();
    }

    public final String getMessage() {
        return this.message;
    }

    public void run() {
        String reply = null;
        String url = SoundPlayer.setting("billing.url");
        if(url != null) {
            try {
                HttpConnection connection = (HttpConnection)Connector.open(url + this.query);
                InputStream in = connection.openInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for(int b; (b = in.read()) != -1; ) {
                    out.write(b);
                }
                in.close();
                connection.close();
                reply = new String(out.toByteArray(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // No reply, or a reply without a newline, counts as a failed connection with a fixed
        // message and leaves success unchanged.
        int lineEnd = reply == null ? -1 : reply.indexOf('\n');
        if(lineEnd < 0) {
            this.message = "网络连接失败，请稍后重试。";
        } else {
            // Paid only when the trimmed first line is exactly 1.
            success = reply.substring(0, lineEnd).trim().equals("1");
            this.message = reply.substring(lineEnd + 1).trim();
        }

        // Runs on the worker thread in every case, failure included.
        this.game.finishActivation();
    }
}
