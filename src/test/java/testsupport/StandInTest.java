package testsupport;

import org.junit.After;
import org.junit.Before;

import schoolserver.SchoolServer;

/** A test against the school-server stand-in, which runs for each test method as start() sets it up. */
public abstract class StandInTest {
    protected SchoolServer server;

    /** The stand-in with the test's data, e.g. AppTest.server("absent"). */
    protected abstract SchoolServer start() throws Exception;

    @Before
    public void startServer() throws Exception {
        server = start();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
