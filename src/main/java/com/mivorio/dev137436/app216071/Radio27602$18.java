/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev137436.app216071;

import android.widget.Toast;

final class Radio27602$18 implements Runnable {
  final Radio27602 radio;
  
  Radio27602$18(Radio27602 _radio) {
    this.radio = _radio;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
