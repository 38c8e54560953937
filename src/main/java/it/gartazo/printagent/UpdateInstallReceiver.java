/*
 * Receives PackageInstaller status callbacks for the session committed by RemoteOperations.install
 * and records the outcome in the shared operation state. A callback is ignored when its
 * operationId differs from the current operation's, or when the operation has already completed.
 */
package it.gartazo.printagent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent callback) {
        RemoteOperations operations = new RemoteOperations(context);
        OperationReport operation = operations.current();
        if (operation == null || !operation.operationId.equals(callback.getStringExtra("operationId"))) {
            return;
        }
        int status = callback.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (operation.completed) {
            return;
        }
        // The system needs the user's confirmation: its confirmation intent is posted as a
        // notification, and the stage goes back to awaiting_confirmation, still incomplete.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = callback.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                operations.stage("awaiting_confirmation",
                        "Conferma l’installazione dalla notifica sul dispositivo", false, false);
                operations.notifyUser("Conferma aggiornamento",
                        "Tocca per confermare l’installazione Android", confirmation);
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            operations.stage("completed", "Aggiornamento installato", true, true);
        } else {
            // A missing status extra defaults to STATUS_FAILURE, so it is recorded here as failed.
            operations.stage("failed", "Installazione annullata o non riuscita (Android " + status + ")", true, false);
        }
    }
}
