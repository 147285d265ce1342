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
        this.owner.removeDialog(3);
        // Dialog 3 is closed first; the duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
