/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev137436.app216071;

import android.widget.Toast;

final class Radio27596$18
implements Runnable {
  final Radio27596 radio;

  Radio27596$18(Radio27596 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
