package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void bootsToRegistrationThenMainMenuOpensAbout() throws Exception {
        MainCanvas canvas = Harness.boot();
        assertEquals(70, canvas.currentState);
        assertNotNull(canvas.strings);
        Harness.mainMenu();
        Harness.openRow(10, 15);
        Harness.key(Harness.SOFT_RIGHT);
        Harness.waitState(1);
    }
}
