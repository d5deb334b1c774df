/*
 * Stand-in for Firebase Installations (a cloud service that can't be reached here). The token is
 * made on this machine: a random one, kept until a refresh is forced or the installation deleted.
 */
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstallations {
    private static FirebaseInstallations instance;
    private String token;

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            instance = new FirebaseInstallations();
        }
        return instance;
    }

    public synchronized Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        if (token == null || forceRefresh) {
            token = "fis-" + UUID.randomUUID();
        }
        return Tasks.forResult(new InstallationTokenResult(token));
    }

    public synchronized Task<Void> delete() {
        token = null;
        return Tasks.forResult(null);
    }
}
