// Test-scope launcher: starts the stand-in cloud service with a seed, then runs the app in its host,
// Robolectric, as Android does (AppController, the launcher SplashActivity, readiness, TabbedActivity).
// It prints the texts of the screen it reaches and saves a PNG of it to target/screen.png.
// Run: mvn -B test -Dtest=StartApp
package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welsavik.AppRun;
import com.welsavik.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        CloudServer cloud = CloudServer.start();
        try {
            AppRun.seedOwner(cloud);
            Activity screen = AppRun.launch();
            AppRun.idle(2000);
            View root = screen.getWindow().getDecorView();
            System.out.println("Screen " + screen.getClass().getSimpleName() + ": " + AppRun.texts(root));
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            cloud.stop();
        }
    }
}
