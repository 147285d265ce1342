/*
 * Runnable that closes the owner's progress dialog and then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev455392.app1050208;

import android.widget.Toast;

final class Podcast39396ToastTask implements Runnable {
    final Podcast39396 owner;

    Podcast39396ToastTask(Podcast39396 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.removeDialog(Podcast39396.PROGRESS_DIALOG);
        // The progress dialog is closed before the toast shows.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
