package it.gartazo.printagent;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's start, also opened by the update notification: shows the current operation and lets
 * the user install or cancel the downloaded update.
 */
public final class MainActivity extends Activity {
    private RemoteOperations operations;
    private TextView status;
    private Button cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        operations = new RemoteOperations(this);
        operations.recoverAfterStart();
        status = new TextView(this);
        Button install = new Button(this);
        install.setText("Installa aggiornamento");
        install.setOnClickListener(view -> {
            try {
                operations.install();
                refresh();
            } catch (Exception e) {
                status.setText(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            }
        });
        cancel = new Button(this);
        cancel.setText("Annulla aggiornamento");
        cancel.setOnClickListener(view -> {
            operations.cancel();
            refresh();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(status);
        layout.addView(install);
        layout.addView(cancel);
        setContentView(layout);
        // Without this permission Android 13 and later hide the update notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // UpdateInstallReceiver may have changed the stage while the screen was away.
        refresh();
    }

    private void refresh() {
        OperationReport operation = operations.current();
        status.setText(operation == null
                ? "Nessuna operazione in corso"
                : operation.stage + ": " + operation.message);
        cancel.setEnabled(operation != null && !operation.completed);
    }
}
