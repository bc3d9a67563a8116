package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: runs the app in Robolectric as a user would, see README.md. Not a test (surefire
 * does not pick it up by name); run it with -Dtest=AppStart. Properties: app.activity (Audio281588 or
 * Audio281596), app.steps (';'-separated steps), app.shots (folder for the screenshots).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("app.activity", "Audio281596");
        String steps = System.getProperty("app.steps", "");
        File shots = new File(System.getProperty("app.shots", "target/screens"));
        shots.mkdirs();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(AppHost.PKG + "." + name);
        AppHost host = new AppHost();
        try {
            host.launch(cls);
            show(host, "start", shots, name, 0);
            int n = 0;
            // An empty app.steps still splits into one empty string, which is skipped, so only the
            // start screen is shown.
            for (String step : steps.split(";")) {
                step = step.trim();
                if (step.isEmpty()) continue;
                run(host, cls, step);
                // The start screen is number 0, so the steps are numbered from 1. Files are named
                // activity-n.png, so a later run with the same activity overwrites them.
                show(host, step, shots, name, ++n);
            }
        } finally {
            // The host is closed even when a step throws.
            host.close();
        }
    }

    private static void run(AppHost host, Class<? extends Activity> cls, String step) throws Exception {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        // The argument is everything after the first colon, so "ctx:a:b" gives "a:b". A step with
        // no colon gets "".
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "tap": host.tap(arg); break;                                   // tap a control by its id
            // Steps count rows from 1, and the host counts them from 0.
            case "row": host.tapRow(Integer.parseInt(arg) - 1); break;          // tap row N (1-based)
            case "long": host.longPressRow(Integer.parseInt(arg) - 1); break;   // long-press row N
            case "ctx": host.pickContextItem(arg); break;                       // context menu item by title
            case "menu": host.pickOptionsItem(arg); break;                      // options menu item by title
            case "wait": host.advance(Long.parseLong(arg)); break;              // let N ms pass
            case "seek": {                                                      // drag the seek bar to N ms
                SeekBar bar = (SeekBar) host.view("seekbar");
                bar.setProgress(Integer.parseInt(arg));
                // The listener is called directly with fromUser true, as it would be for a drag.
                shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, Integer.parseInt(arg), true);
                host.settle(300);
                break;
            }
            case "dialog": host.answerDialog(arg); break;                      // ok | cancel | back
            case "grant": host.setPermission(arg, true); break;
            case "deny": host.setPermission(arg, false); break;
            case "answer": host.answerPermissionPrompt("grant".equals(arg)); break; // the system's prompt
            case "return": host.returnFromSystemScreen(); break;               // back from a system screen
            // Any argument closes the host. The step's text is not checked.
            case "server": host.close(); break;                                 // server:down stops the local server
            // A relaunch always starts the same activity class as the first launch.
            case "relaunch": host.finishActivity(); host.launch(cls); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private static void show(AppHost host, String step, File shots, String name, int n) throws Exception {
        System.out.println("\n>>> " + step);
        System.out.print(host.screen());
        View root = host.activity.getWindow().getDecorView();
        // Before layout the decor view can be 0 by 0, and createBitmap rejects that. In that case
        // only the text screen is printed.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(shots, name + "-" + n + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getPath());
        }
    }
}
