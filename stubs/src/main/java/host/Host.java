/*
 * Host set-up for running the apps under Robolectric, where there is no device: the device files that the
 * serial port and printer stand-ins use, and a read-out of what a screen shows (its views' texts, and a
 * PNG of it when Robolectric's native graphics run).
 */
package host;

import Pelledor_serialport_api.SerialPort;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Host {
    private Host() {
    }

    /** Makes the file that stands for a device path, so that the device is present. */
    public static File device(String path) throws IOException {
        File file = SerialPort.file(path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /** The texts of the views that the activity's window shows, one a line, in layout order. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file of the given size. */
    public static void png(Activity activity, File file, int width, int height) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
