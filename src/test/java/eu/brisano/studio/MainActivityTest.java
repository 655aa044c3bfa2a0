/*
 * Launches MainActivity through Phone.screen and checks the screen text. With no message it shows
 * status JSON whose connected is false, and a poll sent before begin shows only
 * java.io.IOException.
 */
package eu.brisano.studio;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void showsTheStatusWithoutAMessage() throws Exception {
    assertEquals("eu.brisano.studio", RuntimeEnvironment.getApplication().getPackageName());
    assertFalse(new JSONObject(Phone.screen(null)).getBoolean("connected"));
  }

  @Test
  public void showsTheErrorOfARefusedMessage() throws Exception {
    assertEquals("java.io.IOException", Phone.screen("{\"operation\":\"poll\"}"));
  }
}
