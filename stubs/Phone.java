// Stand-in for the phone: with the stand-in key store and sync service, launches MainActivity
// under Robolectric for each line of standard input, as its message, and prints the screen.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import eu.brisano.studio.MainActivity;

import java.security.Security;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.*;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class Phone {
  public static void main(String[] args) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    System.exit(JUnitCore.runClasses(Phone.class).wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    Security.addProvider(new AndroidKeyStore());
    System.setProperty("studio.sync.url", new SyncServer().url());
    System.out.println("sync service: " + System.getProperty("studio.sync.url"));
    Scanner in = new Scanner(System.in);
    while (in.hasNextLine()) System.out.println(screen(in.nextLine()));
  }

  /** Launches MainActivity with the message (null: none) and waits for the text on its screen. */
  public static String screen(String message) throws Exception {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("message", message);
    ViewGroup content = Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(android.R.id.content);
    TextView view = (TextView) content.getChildAt(0);
    // On a phone the main thread runs the posted setText by itself. Here the looper is idled by
    // hand for at most 3000 rounds of 10 ms, so a slower answer gives an empty string.
    for (int i = 0; i < 3000 && view.length() == 0; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return view.getText().toString();
  }
}
