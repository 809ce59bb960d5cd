package com.nordeto.geazyalbumtop;

import android.widget.Toast;

final class Audio472452Closure19 implements Runnable {
	final Audio472452 this$0;

	Audio472452Closure19(Audio472452 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
