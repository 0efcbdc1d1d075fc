package com.elnotra.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.webileapps.fragments.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: runs MainActivity under Robolectric and plays the page's part. Each line of the calls
 * file is {@code Service action [JSON args]}, or {@code wait MS}; every plugin result that reaches
 * the page is printed. With a second argument, a PNG of the window is written there at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallsPage
{
    public static void main(String[] args)
    {
        System.setProperty("calls.file", args[0]);
        System.setProperty("calls.png", args.length > 1 ? args[1] : "");
        boolean ok = true;
        for (Failure failure : JUnitCore.runClasses(CallsPage.class).getFailures())
        {
            System.out.println(failure.getTrace());
            ok = false;
        }
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception
    {
        MainActivity activity = CordovaPage.startMainActivity();
        CordovaPage page = new CordovaPage(activity);
        System.out.println("MainActivity started; plugin manager " + (activity.getAppView().getPluginManager() != null ? "up" : "missing"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls.file"))))
        {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            String[] parts = line.split("\\s+", 3);
            if (parts[0].equals("wait"))
                page.waitFor(Long.parseLong(parts[1]));
            else
                page.exec(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]");
            for (CordovaPage.Result result : page.poll())
                System.out.println("< " + result);
        }
        String png = System.getProperty("calls.png");
        if (!png.isEmpty())
        {
            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window written to " + png);
        }
    }
}
