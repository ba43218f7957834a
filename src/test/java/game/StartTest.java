/*
 * Checks that a key on the title screen opens the main menu with its five entries in order.
 */
package game;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MIDletRunner.class)
public class StartTest extends GameTest {

    @Test
    public void aKeyOnTheTitleBringsUpTheMainMenu() throws Exception {
        toMainMenu();
        assertArrayEquals(new int[] {10, 7, 11, 8, 9}, engine().order);
    }
}
