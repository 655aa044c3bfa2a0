/*
 * Creates the TextView before starting the worker thread, so the text posted back always has a
 * view to land on. The answer is indented two spaces by toString(2).
 */
package eu.brisano.studio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONObject;

/** Runs the message it was launched with (none: status) and shows the answer or the error. */
public class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView view = new TextView(this);
    setContentView(view);
    CloudSync sync = new CloudSync(this);
    String message = getIntent().getStringExtra("message");
    // CloudSync does network I/O, so it runs off the main thread.
    new Thread(() -> {
      String text;
      try {
        // A missing extra becomes {"operation":"status"}. A malformed message makes the JSONObject
        // constructor throw, and its text is shown like any other error.
        text = sync.execute(new JSONObject(message == null ? "{\"operation\":\"status\"}" : message)).toString(2);
      } catch (Exception error) {
        text = error.toString();
      }
      // The lambda can capture only an effectively final local, and text is assigned on two paths,
      // so it is copied into shown.
      String shown = text;
      runOnUiThread(() -> view.setText(shown));
    }).start();
  }
}
