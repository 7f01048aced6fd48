package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class FrontEndTest {
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (this.phone != null) {
            this.phone.stop();
        }
    }

    private int state() throws Exception {
        return (Integer) this.phone.stat("GameScreen", "state");
    }

    private Object menu() throws Exception {
        return this.phone.get(this.phone.screen, "pageMenu");
    }

    /**
     * Starts the game and answers the music prompt with the given soft key, then waits for the
     * main menu to take keys.
     */
    private void toMainMenu(int softKey) throws Exception {
        this.phone = Phone.start(Files.createTempDirectory("store").toFile());
        final Object intro = this.phone.until(() -> this.phone.get(this.phone.screen, "emptyScreen"));
        this.phone.until(() -> (Integer) this.phone.get(intro, "stage") == 24);
        this.phone.press(softKey);
        this.phone.until(() -> this.phone.get(this.phone.screen, "activeScreen") == this.phone.get(this.phone.screen, "menu"));
        this.phone.until(() -> (Boolean) this.phone.call(this.menu(), "isCursorShown"));
    }

    @Test
    public void launchShowsThePromptThenTheMainMenuWithMusic() throws Exception {
        this.toMainMenu(Phone.LEFT_SOFT);
        assertEquals(0, state());
        assertEquals(0, this.phone.get(this.menu(), "page"));
        assertEquals(0, this.phone.stat("BaseScreen", "lastX"));
        assertTrue((Boolean) this.phone.callStatic("SoundPlayer", "isSoundOn"));
    }
}
