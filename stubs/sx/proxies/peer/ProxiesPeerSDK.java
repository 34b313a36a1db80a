package sx.proxies.peer;

/**
 * Stand-in for the PROXIES.SX peer SDK v1.3.2, which no reachable registry serves. The real SDK
 * shares the phone's traffic on its servers' command; this one only answers the one call that the
 * app makes. The app never initializes a session, so stop() reports that none is running.
 */
public final class ProxiesPeerSDK {
    private static final ProxiesPeerSDK INSTANCE = new ProxiesPeerSDK();

    private ProxiesPeerSDK() {}

    public static ProxiesPeerSDK getInstance() { return INSTANCE; }

    public void stop() {
        throw new IllegalStateException("No initialized session");
    }
}
