package connection;

/** Why a service connection ended (7777: the service went away). */
public final class DisconnectReason {

    /**
     * Any int is accepted; only 7777 has a meaning given here.
     */
    public final int code;

    public DisconnectReason(int code) {
        this.code = code;
    }
}
