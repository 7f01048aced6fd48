package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import billing.BillingServer;

/**
 * Activation at the trial gate against the billing stand-in, and the stages that lie past it.
 */
public class ActivationTest {
    private BillingServer billing;
    private Phone phone;
    private File jad;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; the JAD below carries it as Billing-Host so orders go there.
        this.billing = new BillingServer(0);
        this.jad = this.jadFor(this.billing.getPort());
    }

    @After
    public void tearDown() throws Exception {
        this.phone.stop();
        this.billing.stop();
    }

    private File jadFor(int port) throws Exception {
        File file = Files.createTempFile("game", ".jad").toFile();
        OutputStream out = new FileOutputStream(file);
        out.write(("MIDlet-1: Game,,unnamed.GameMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: unnamed\n"
                + "MIDlet-Version: 1.0.0\nBilling-Host: 127.0.0.1:" + port + "\n").getBytes("UTF-8"));
        out.close();
        return file;
    }

    private void start(boolean keepStore) throws Exception {
        this.phone = Phone.start(keepStore, "--propertiesjad", this.jad.getAbsolutePath()).toMainMenu(Phone.RIGHT_SOFT);
    }

    private void toGate() throws Exception {
        this.start(false);
        this.phone.newGame(0);
        this.phone.clearStage();
        // The gate is ready for keys only once state 14 shows with the menu as the active screen.
        this.phone.until(() -> this.phone.state() == 14 && this.phone.get(this.phone.screen, "activeScreen") == this.phone.get(this.phone.screen, "menu"));
    }

    private String message() throws Exception {
        this.phone.until(() -> this.phone.state() == 16);
        return (String) this.phone.stat("GameScreen", "messageText");
    }

    private void activate() throws Exception {
        this.toGate();
        this.billing.setPaid(true);
        this.phone.press(Phone.LEFT_SOFT);
        assertEquals("激活成功!本业务10元。", this.message());
        this.phone.press(Phone.FIRE);
        this.phone.waitForLoad();
    }

    private Object scene() throws Exception {
        return this.phone.get(this.phone.screen, "gameScene");
    }

    /** Loads stage n with the loop stopped between two frames, as the game does on the loop's own thread. */
    private void startLevel(int n) throws Exception {
        // The thread is read before stop so the join waits on the loop that was running;
        // startLevel then runs with no frame in progress.
        Thread loop = (Thread) this.phone.get(this.phone.screen, "thread");
        this.phone.call(this.phone.screen, "stop");
        loop.join();
        this.phone.call(this.scene(), "startLevel", n);
        this.phone.call(this.phone.screen, "start");
    }

    @Test
    public void unpaidReplyShowsItsStatusAndReturnsToTheActivationScreen() throws Exception {
        this.toGate();
        this.phone.press(Phone.LEFT_SOFT);
        assertEquals(15, this.phone.state());
        assertEquals("余额不足！", this.message());
        assertEquals(3, this.billing.getOrders());
        this.phone.press(Phone.FIRE);
        this.phone.until(() -> this.phone.state() == 14);
        assertTrue((Boolean) this.phone.stat("GameScreen", "firstRun"));
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.until(() -> this.phone.state() == 0);
    }

    @Test
    public void withNoServerTheNetworkErrorShows() throws Exception {
        this.toGate();
        // Stopping billing after the gate is up makes the order request itself fail.
        this.billing.stop();
        this.phone.press(Phone.LEFT_SOFT);
        assertEquals("网络连接错误，请检查您的网络状态。", this.message());
        this.phone.press(Phone.FIRE);
        this.phone.until(() -> this.phone.state() == 14);
    }

    @Test
    public void paidActivationLoadsStageOneAndLastsAfterARestart() throws Exception {
        this.activate();
        assertEquals(1, this.phone.callStatic("SceneManager", "getCurrentState"));
        assertFalse((Boolean) this.phone.stat("GameScreen", "firstRun"));
        this.phone.stop();
        // Keeping the store across the restart is what shows the activation was saved.
        this.start(true);
        assertFalse((Boolean) this.phone.stat("GameScreen", "firstRun"));
        // Item 29 opens page 4, whose item 28 resumes at stage one once activated.
        this.phone.choose(29);
        this.phone.waitForPage(4);
        this.phone.choose(28);
        this.phone.waitForLoad();
        assertEquals(1, this.phone.callStatic("SceneManager", "getCurrentState"));
    }

    @Test
    public void repliesAreReadWithRetriesAndStatusMessages() throws Exception {
        // One-element arrays let the handler lambda and the loop share values that a plain local
        // could not change.
        String[] reply = new String[1];
        int[] code = {200};
        int[] calls = new int[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ++calls[0];
            // ISO-8859-1 writes each char as one byte, so the body length matches the reply
            // string.
            byte[] body = reply[0].getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(code[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            this.jad = this.jadFor(server.getAddress().getPort());
            this.start(false);
            Object screen = this.phone.get(this.phone.screen, "menu");
            // Each row holds the HTTP code, the reply body, the message expected and how many
            // requests the task must make. Only the row whose lines end in "\n" stops after one
            // request, with the network error.
            String[][] cases = {
                {"200", "hRet=9\rstatus=5\r", "激活失败！", "3"},
                {"200", "status=0\r", "激活失败。", "3"},
                {"200", "hRet=0\nstatus=0\n", "网络连接错误，请检查您的网络状态。", "1"},
                {"404", "none", "网络连接错误!", "3"},
            };
            for (String[] c : cases) {
                code[0] = Integer.parseInt(c[0]);
                reply[0] = c[1];
                calls[0] = 0;
                // Clearing loaded first makes the wait below end on this row's task, not the last
                // row's.
                this.phone.setStat("GameScreen", "loaded", false);
                Constructor<?> task = this.phone.type("ActivationTask").getConstructors()[0];
                task.setAccessible(true);
                // Building the task starts the request against the menu screen; nothing else in
                // this test starts it.
                task.newInstance(screen);
                this.phone.until(() -> this.phone.stat("GameScreen", "loaded"));
                // The reply body is the assertion message, so a failing row names itself.
                assertEquals(c[1], c[2], this.phone.stat("GameScreen", "messageText"));
                assertEquals(c[1], Integer.parseInt(c[3]), calls[0]);
                // No failed reply may leave a saved game.
                assertFalse((Boolean) this.phone.stat("GameScreen", "hasSavedGame"));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void specialStagesHavePitsAndLedgesAndTheEventActorPansTheView() throws Exception {
        this.activate();
        this.startLevel(3);
        this.phone.waitForLoad();
        Object actor = this.phone.until(() -> this.phone.stat("Fighter", "cutsceneActor"));
        assertTrue((Boolean) this.phone.stat("Fighter", "cutsceneActive"));
        this.phone.until(() -> this.phone.stat("TileMap", "target") == actor);
        this.phone.until(() -> this.phone.stat("TileMap", "target") == this.phone.hero());
        this.phone.until(() -> !(Boolean) this.phone.stat("Fighter", "cutsceneActive"));
        // The event actor ends either dead or of a kind other than 21.
        assertTrue((Boolean) this.phone.get(actor, "dead") || (Integer) this.phone.get(actor, "kind") != 21);

        this.startLevel(15);
        this.phone.waitForLoad();
        this.phone.hold('2');
        this.phone.until(() -> this.phone.heroInt("y") < 240);
        this.phone.release('2');
        Object hero = this.phone.hero();
        this.phone.hold('6');
        // Walking right off the ledge reaches state 140; the hero must then die once and come back
        // at y and baseY 272.
        this.phone.until(() -> this.phone.heroInt("state") == 140);
        this.phone.release('6');
        this.phone.until(() -> (Integer) this.phone.get(hero, "deaths") == 1);
        this.phone.until(() -> this.phone.heroInt("state") != 140);
        assertEquals(272, this.phone.heroInt("y"));
        assertEquals(272, this.phone.heroInt("baseY"));

        this.phone.hold('2');
        this.phone.until(() -> this.phone.heroInt("y") < 268);
        this.phone.release('2');
        this.phone.hold('6');
        this.phone.until(() -> this.phone.heroInt("state") == 138);
        this.phone.release('6');
        // 40 * 16 + 16 = 656, the x the hero must pass once state 138 is reached.
        this.phone.until(() -> this.phone.heroInt("x") > 40 * 16 + 16);

        // Stage 18 opens with the event actor's cutscene while the hero walks off the ledge: the
        // landing brings up the finisher prompt.
        this.startLevel(18);
        this.phone.waitForLoad();
        this.phone.until(() -> this.phone.heroInt("state") == 139);
        this.phone.until(() -> this.phone.heroInt("state") != 139);
        assertTrue((Boolean) this.phone.get(this.phone.hero(), "finishPending"));
        // With the finisher prompt up, effectText reads 50.
        assertEquals(50, this.phone.get(this.scene(), "effectText"));
        // Four presses of '5' answer the prompt; the hero must not fall into state 140 afterwards.
        for (int i = 0; i < 4; ++i) {
            this.phone.press('5');
        }
        this.phone.until(() -> !(Boolean) this.phone.get(this.phone.hero(), "finishPending"));
        assertTrue(this.phone.heroInt("state") != 140);
    }
}
