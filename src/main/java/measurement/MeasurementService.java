package measurement;

import android.os.Bundle;
import android.os.RemoteException;
import java.util.List;

/** The remote measurement service: the app's bound service hands it over as its binder. */
public interface MeasurementService {

    /**
     * Calls cross a binder and may throw RemoteException; ConsentTask, for one, calls through
     * ServiceClient.send.
     */
    void setCurrentScreen(long screenId, String screenName, String screenClass, String packageName) throws RemoteException;

    void logEvent(String origin, String name, Bundle params, long timeMillis) throws RemoteException;

    void setUserProperty(String origin, String name, String value, long timeMillis) throws RemoteException;

    /** reason 4: consent changed. */
    void sendAppMetadata(AppMetadata metadata, int reason) throws RemoteException;

    /** kind 0: storage, 1: DMA consent. */
    void sendConsent(int kind, String serialized) throws RemoteException;

    void sendConsentState(boolean collectionDeferred) throws RemoteException;

    String getAppInstanceId(AppMetadata metadata) throws RemoteException;

    List<TriggerUriRecord> getTriggerUris(AppMetadata metadata) throws RemoteException;

    boolean supportsDmaConsent();
}
